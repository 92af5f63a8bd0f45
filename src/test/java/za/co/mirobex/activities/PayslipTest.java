/*
 * Checks the payslip pager opened from the payroll icon. It holds one page per payslip, with
 * header fields and totals in text views and earnings and deductions as HTML tables loaded into
 * WebViews. A page and its data fill in asynchronously, so the test waits first for the fragment's
 * view, then for the totals, then for the tables.
 */
package za.co.mirobex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.mirobex.model.Employee;

@RunWith(RobolectricTestRunner.class)
public class PayslipTest extends AppTestBase {

    /**
     * Reads the text of one TextView inside a page view.
     */
    private static String field(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void payslipPagesShowDetailsTotalsAndTables() {
        ActMain main = loggedIn("mmokoena", "secret1").get();
        waitFor("the payslips", () -> Employee.getPayslipHistory().getPayslipCount() == 2);
        main.findViewById(R.id.img_frag_status_payroll_PayrollIcon).performClick();
        ActPayslipViewPager pager = next(main, ActPayslipViewPager.class).get();
        ViewPager viewPager = pager.findViewById(R.id.viewpager);
        assertEquals(2, viewPager.getAdapter().getCount());
        // instantiateItem returns page 0's fragment, whose view stays null until the fragment has
        // been created.
        waitFor("the first page", () -> ((Fragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).getView() != null);
        View page = ((Fragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).getView();
        // The nett value is total earnings less deductions: 47400.00 − 12200.00 = 35200.00.
        waitFor("the payslip's totals", () -> field(page, R.id.tvPayslip_NettValue).equals("35200.00"));
        assertEquals("2025-10-01 - 2025-10-31", field(page, R.id.tvPayslip_Period));
        assertEquals("Monthly", field(page, R.id.tvPayslip_RunType));
        assertEquals("E100", field(page, R.id.tvPayslip_EmpNo));
        assertEquals("45000.00", field(page, R.id.tvPayslip_ROP));
        assertEquals("Operations", field(page, R.id.tvPayslip_CostCentre));
        assertEquals("Bank transfer", field(page, R.id.tvPayslip_PayMethod));
        assertEquals("47400.00", field(page, R.id.tvPayslip_TotalEarningsValue));
        assertEquals("12200.00", field(page, R.id.tvPayslip_TotalDeductionsValue));
        WebView earnings = page.findViewById(R.id.layoutPayslip_Earnings);
        WebView deductions = page.findViewById(R.id.layoutPayslip_Deductions);
        // Both tables load separately from the totals, so both are awaited before their exact rows
        // are checked.
        waitFor("the tables", () -> shadowOf(earnings).getLastLoadData().data.contains("Overtime")
                && shadowOf(deductions).getLastLoadData().data.contains("Staff loan"));
        // Earnings rows put a right-aligned quantity before the description, while deduction rows
        // put two right-aligned amounts after it.
        assertTrue(shadowOf(earnings).getLastLoadData().data.contains("<td align=\"right\">6.00</td><td align=\"left\">Overtime</td><td align=\"right\">2400.00</td>"));
        assertTrue(shadowOf(deductions).getLastLoadData().data.contains("<td align=\"left\">Staff loan</td><td align=\"right\">1000.00</td><td align=\"right\">8000.00</td>"));
    }
}
