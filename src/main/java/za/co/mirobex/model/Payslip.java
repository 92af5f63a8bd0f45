/*
 * Holds the summary of one payslip and fills it from a server feed. The constructor records the
 * period, end date, payroll IDs and run type ID. loadDataFromJSON requests that period and run
 * type with the employee's credentials, and the task's onPostExecute copies fields from each
 * payslip-type record into the setters, then sends a local broadcast so a view can refresh. Money
 * totals are formatted to two decimals, or set to "0.00" when missing or not numeric. The earnings
 * and deductions breakdowns are created on first access and keep a reference to this payslip.
 */
package za.co.mirobex.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;

public class Payslip
{
	private String						period;
	private String						periodEndDate;
	private String						runtype;
	private String						rateOfPay;
	private String						costCentre;
	private String						employeeNumber;
	private String						payMethod;
	private String						title;
	private String						nettPay;
	private String						totalEarnings;
	private String						totalDeductions;
	private PayslipEarningsBreakdown	earningsBreakdown		= null;
	private PayslipDeductionsBreakdown	deductionsBreakdown		= null;
	private int							payrollID;
	private int							payrollDetailID;
	private int							runtypeID;

	/**
	 * Set when the object is created, so Employee.getContext() must already return a valid context
	 * before any Payslip is constructed.
	 */
	SharedPreferences					preferences				= PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
	private String						connectionUrl;

	/**
	 * runtype, the money totals and the text fields stay null until a fetch completes.
	 */
	public Payslip(String period, String endDate, int payrollID, int payrollDetailID, int runtypeID)
	{
		this.period = period;
		this.payrollID = payrollID;
		this.periodEndDate = endDate;
		this.payrollDetailID = payrollDetailID;
		this.runtypeID = runtypeID;
	}

	/**
	 * For example, period "P" and runtypeID 3 end the URL with "&startdate=P&runtype_id=3". It
	 * returns true once the request has started and false only if starting it threw.
	 */
	public boolean loadDataFromJSON()
	{
		boolean result = true;

		try
		{
			connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
			String url =
					connectionUrl + EnumJSONCalls.GET_PAYSLIP.toString() + "?Web_Login=" + Employee.getLoginName() + "&Web_Password=" + Employee.getPassword()
							+ "&startdate=" + getPeriod() + "&runtype_id=" + getRuntypeID();
			new ReadJSONFeedTask().execute(url);
			// Matched by one incProgressVal call for each payslip-type record in onPostExecute.
			Employee.incProgressMax();
		}
		catch (Exception ex)
		{
			Toast toast = Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + ex, Toast.LENGTH_LONG);
			toast.show();
			result = false;
		}

		return result;
	}

	private class ReadJSONFeedTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			return new JSONReader().readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A blank response leaves every field unchanged and sends no broadcast.
			if (result.trim().length() > 0)
			{
				try
				{
					JSONArray jsonArray = new JSONArray(result);
					JSONObject jsonObject = null;
					String type = null;

					// If several records have the payslip type, each one overwrites the fields, so
					// the last one wins.
					for (int i = 0; i < jsonArray.length(); i++)
					{
						jsonObject = jsonArray.getJSONObject(i);
						type = jsonObject.getString("type");
						if (type.compareToIgnoreCase(EnumJSONCalls.GET_PAYSLIP.toString()) == 0)
						{
							Employee.incProgressVal();
							// Replaces the period given to the constructor, which changes toString
							// and the startdate sent by later loads.
							setPeriod(jsonObject.getString("startdate"));
							setRuntype(jsonObject.getString("RunType"));
							setRateOfPay(jsonObject.getString("RateOfPay1"));
							setCostCentre(jsonObject.getString("CostCentre"));
							setEmployeeNumber(jsonObject.getString("EmployeeNumber"));
							setPayMethod(jsonObject.getString("PayMethod"));
							setTitle(jsonObject.getString("Title"));
							try
							{
								// "0.00" keeps two decimals and at least one integer digit: 1234.5
								// becomes "1234.50" and 0.5 becomes "0.50".
								DecimalFormat df = new DecimalFormat("0.00");
								setNettPay(df.format(jsonObject.getDouble("NettPay")));
							}
							catch (Exception ex)
							{
								setNettPay("0.00");
							}
							try
							{
								DecimalFormat df = new DecimalFormat("0.00");
								setTotalEarnings(df.format(jsonObject.getDouble("TotalEarnings")));
							}
							catch (Exception ex)
							{
								setTotalEarnings("0.00");
							}
							try
							{
								DecimalFormat df = new DecimalFormat("0.00");
								setTotalDeductions(df.format(jsonObject.getDouble("TotalDeductions")));
							}
							catch (Exception ex)
							{
								setTotalDeductions("0.00");
							}
						}
					}
					// Send message to the Activity to update data in views:
					Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_PAYSLIP));
					// Carries the type of the last record read, or null for an empty array.
					intent.putExtra("json_call", type);
					LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Toast toast = Toast.makeText(Employee.getContext(), "Payslip.java onPostExecute Exception: " + ex, Toast.LENGTH_LONG);
					toast.show();
					Log.d("onPostExecute", String.valueOf(ex.getLocalizedMessage()));
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return this.period;
	}

	public int getPayrollID()
	{
		return payrollID;
	}

	public void setPayrollID(int payrollID)
	{
		this.payrollID = payrollID;
	}

	public int getPayrollDetailID()
	{
		return payrollDetailID;
	}

	public void setPayrollDetailID(int payrollDetailID)
	{
		this.payrollDetailID = payrollDetailID;
	}

	public int getRuntypeID()
	{
		return runtypeID;
	}

	public String getPeriod()
	{
		return period;
	}

	public void setRuntypeID(int runtypeID)
	{
		this.runtypeID = runtypeID;
	}

	/**
	 * Created once and cached, so every later call returns the same instance.
	 */
	public PayslipEarningsBreakdown getEarningsBreakdown()
	{
		if (earningsBreakdown == null)
		{
			earningsBreakdown = new PayslipEarningsBreakdown(this);
		}
		return earningsBreakdown;
	}

	public PayslipDeductionsBreakdown getDeductionsBreakdown()
	{
		if (deductionsBreakdown == null)
		{
			deductionsBreakdown = new PayslipDeductionsBreakdown(this);
		}
		return deductionsBreakdown;
	}

	public SharedPreferences getPreferences()
	{
		return preferences;
	}

	/**
	 * Only affects loads started after this call, since loadDataFromJSON reads the URL from these
	 * preferences.
	 */
	public void setPreferences(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}

	public String getConnectionUrl()
	{
		return connectionUrl;
	}

	/**
	 * Overwritten by the next loadDataFromJSON.
	 */
	public void setConnectionUrl(String connectionUrl)
	{
		this.connectionUrl = connectionUrl;
	}

	public String getRuntype()
	{
		return runtype;
	}

	public void setRuntype(String runtype)
	{
		this.runtype = runtype;
	}

	public String getRateOfPay()
	{
		return rateOfPay;
	}

	public void setRateOfPay(String rateOfPay)
	{
		this.rateOfPay = rateOfPay;
	}

	public String getCostCentre()
	{
		return costCentre;
	}

	public void setCostCentre(String costCentre)
	{
		this.costCentre = costCentre;
	}

	public String getEmployeeNumber()
	{
		return employeeNumber;
	}

	public void setEmployeeNumber(String employeeNumber)
	{
		this.employeeNumber = employeeNumber;
	}

	public String getPayMethod()
	{
		return payMethod;
	}

	public void setPayMethod(String payMethod)
	{
		this.payMethod = payMethod;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getNettPay()
	{
		return nettPay;
	}

	public void setNettPay(String nettPay)
	{
		this.nettPay = nettPay;
	}

	public void setPeriod(String period)
	{
		this.period = period;
	}

	public String getTotalEarnings()
	{
		return totalEarnings;
	}

	public String getTotalDeductions()
	{
		return totalDeductions;
	}

	public void setTotalEarnings(String totalEarnings)
	{
		this.totalEarnings = totalEarnings;
	}

	public void setTotalDeductions(String totalDeductions)
	{
		this.totalDeductions = totalDeductions;
	}

	public String getPeriodEndDate()
	{
		return periodEndDate;
	}

	public void setPeriodEndDate(String periodEndDate)
	{
		this.periodEndDate = periodEndDate;
	}


}
