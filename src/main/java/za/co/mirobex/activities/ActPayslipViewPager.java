/*
 * Pages through the employee's payslips in a ViewPager, with one FragPayslip per payslip. onCreate
 * styles the action bar with up navigation and builds the fragment list once from
 * Employee.getPayslipHistory(). It then hands that list to a FragmentPagerAdapter that simply
 * indexes into it. With no payslip history the list is empty and the pager has no pages.
 */
package za.co.mirobex.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import za.co.mirobex.fragments.FragPayslip;
import za.co.mirobex.model.Employee;
import za.co.mirobex.model.Payslip;
import za.co.mirobex.model.PayslipHistory;

public class ActPayslipViewPager extends FragmentActivity {

  PayslipPageAdapter pageAdapter;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.act_payslip_page_view);
    ActionBar actionBar = getActionBar();
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_header));
    actionBar.setDisplayOptions(
            ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

    List<Fragment> fragments = getPayslipFragments();
    pageAdapter =
        new PayslipPageAdapter(getSupportFragmentManager(), fragments);
    ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
    pager.setAdapter(pageAdapter);
  }

  /**
   * Pages follow the order of getPayslipList. A null history yields an empty list rather than
   * null.
   */
  private List<Fragment> getPayslipFragments() {
    PayslipHistory payslipHistory = Employee.getPayslipHistory();
    List<Fragment> fragList = new ArrayList<Fragment>();
    if (payslipHistory != null) {
      for (Payslip payslip : payslipHistory.getPayslipList()) {
        fragList.add(FragPayslip.newInstance(payslip));
      }
    }
    return fragList;
  }

  /**
   * getCount equals the list size, so getItem is asked only for positions 0 to size - 1. The list
   * is fixed when the activity is created.
   */
  private class PayslipPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public PayslipPageAdapter(FragmentManager fm, List<Fragment> fragments) {
      super(fm);
      this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
      return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

  }

}
