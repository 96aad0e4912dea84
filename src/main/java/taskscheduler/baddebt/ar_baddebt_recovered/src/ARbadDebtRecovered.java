/*
 * A Quartz job that creates credit memos for recovered bad debt for one company and emails the
 * list of memos it created. execute hands the whole run to fnConstructEmail. That method reads the
 * recipients, company code, branch code and optional filing cycle name from the job data map. It
 * then resolves a branch id list and a filing cycle, asks BadDebtRecoveredSession for the
 * invoices, and calls createCM for each one. Any failure reaches execute, which sends a fixed
 * error email via fnSendErrorEmail and unschedules the firing trigger.
 */
package taskscheduler.baddebt.ar_baddebt_recovered.src;

import com.vlee.bean.accounting.BadDebtRecoveredSession;
import com.vlee.bean.application.AppConfigManager;
import com.vlee.ejb.accounting.Branch;
import com.vlee.ejb.accounting.BranchNut;
import com.vlee.ejb.accounting.CreditMemoIndexObject;
import com.vlee.ejb.accounting.ProfitCostCenter;
import com.vlee.ejb.accounting.ProfitCostCenterNut;
import com.vlee.ejb.accounting.TaxFilingIndexNut;
import com.vlee.ejb.accounting.TaxFilingIndexObject;
import com.vlee.util.Log;
import com.vlee.util.QueryObject;
import com.vlee.util.TimeFormat;
import com.vlee.util.Utilities;
import com.vlee.util.mail.SendMail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;
import java.util.Vector;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * This plugin automatically creates "Credit Memo for Bad Debt Recovered" for all
 * received invoices (that were written off as bad debt) within the current Filing Cycle.
 *
 */
public class ARbadDebtRecovered implements Job {
	
	/**
	 * Get company code, branch and email-to of particular company code from trigger's job data map and run "fnConstructEmail"
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Failures inside fnConstructEmail arrive here as the RuntimeException it wraps them in,
		// or as an unchecked exception raised before its own try.
		try {

			Log.printDebug("################## start to ConstructEmail() #################3");
	    	// get company code and email-to data from trigger's job data map, etc
			fnConstructEmail(context);
		} catch (Exception ex) {
			System.out.println("############ ARbadDebtRecovered : Exception ");
			// send an email to pre-defined receiver
        	fnSendErrorEmail("");
	        ex.printStackTrace();
	        
	        // Wrapping passes the cause to Quartz, and the unschedule flag applies to the trigger
	        // that fired this run.
	        JobExecutionException jee = new JobExecutionException(ex);
	        // this job will never be re-fired again.
	        jee.setUnscheduleFiringTrigger(true);
	        throw jee;
		}
	}
	
	/**
	 * To send an email to pre-defined receiver if an error occurred
	 * @param message error message (currently unused)
	 */
	public void fnSendErrorEmail(String message) {
		System.out.println("fnSendErrorEmail");
		// The send has its own try, so a mail failure is printed and swallowed instead of
		// replacing the exception execute is handling.
		try {
			
			String[] email_to       = null;
			String email_subject = "";
			String email_content = "";
			String email_tag = "";

			email_to = new String[1];
			// There is one recipient, read from application config, and the message parameter is
			// not used in the body.
			email_to[0] = AppConfigManager.getProperty("RECEIVER-EMAIL-ADDRESS");
			email_subject = "Notification : AR Bad Debt Recovered Plugin";		
			email_content = "Error retrieving necessary data. Please contact Example Support Team.";		

			email_content += "<br>";		
			email_content += "<br>";		
			email_content += "<font size=-3>" + email_tag + "</font>";
			
			SendMail.sendMailAdvance(email_to, null, null, email_subject, email_content);
			
		} catch (Exception ex) {
			System.out.println("############ ARbadDebtRecovered.fnSendErrorEmail : Exception ");
	        ex.printStackTrace();
		}
	}
	
	/**
	 * to construct email message
	 * @param context JobExecutionContext
	 */
	public void fnConstructEmail(JobExecutionContext context) {

		// get company code, email-to data from trigger's job data map, etc		
		Log.printDebug("ARbadDebtRecovered: Start fnConstructEmail");
		
		String branchList = "";
		
		String[] email_cc = null; // keep it null 
		String[] email_bcc = null; // keep it null
		String email_subject  = "";
		String email_tag      = "";
		
		String email_content = "";	  
		
		JobDataMap dataMap = context.getJobDetail().getJobDataMap();
		// A missing TO key gives null here, so replaceAll throws before the try below. Spaces are
		// stripped before splitting on commas, so "a@x, b@y" becomes ["a@x", "b@y"].
		String to 		  = dataMap.getString("TO").replaceAll(" ", "");
		String[] email_to = to.split(","); // retrieve list of email addresses for "to"
		String companyCode = dataMap.getString("company_code");
		
		String branch = dataMap.getString("branch");
		String filingCycle	= dataMap.getString("filing_cycle_name");        

		Log.printDebug("ARbadDebtRecovered : company_code:"+companyCode);
		Log.printDebug("ARbadDebtRecovered : filingCycle:"+filingCycle);
		
		Log.printDebug("ARbadDebtRecovered : email_to:"+to);
		
		Timestamp currentDate = TimeFormat.getCurrentDate();	
		// The date is moved to day 1 of the current month and used only in the timing check. For
		// example, any run in April compares as 1 April.
		currentDate = TimeFormat.set(currentDate, Calendar.DAY_OF_MONTH, 1);	 

			
		// The lookup runs outside the try, and its null result is rejected inside it.
		ProfitCostCenter pccEJB = ProfitCostCenterNut.getObjectByCode(companyCode);
		
		try {
			if (pccEJB == null) {
				Log.printDebug("ARbadDebtRecovered : the company code does not exist");
				throw new Exception("the company code does not exist");
			}
		
			// check branches
			Branch branchEJB = BranchNut.getObjectByCode(branch);
			// branch is all branches
			if(branchEJB == null){
			       
				// No branch matched the code, so every branch pkid of the company is joined with
				// commas: ids 3 and 7 give "3,7". A company with no branches leaves the list
				// empty.
				String selectStatement = "SELECT pkid FROM acc_branch_index "+ "WHERE acc_pccenterid = " + pccEJB.getPkid();
		        
		        QueryObject qry = new QueryObject(new String[] { "" });
		        ArrayList arr = new ArrayList(qry.query(selectStatement));
		        
		        for (int cnt1 = 0; cnt1 < arr.size(); cnt1++) {
		                TreeMap columns = (TreeMap) arr.get(cnt1);
		                Integer branchId = (Integer) columns.get("pkid");
		                if(cnt1 > 0){
		                	branchList += ",";
		                }
		                branchList += branchId.toString();
		        }
				
			}else{
				branchList = branchEJB.getPkid().toString();
			}
			
			Vector vecResult = null;
			TaxFilingIndexObject taxObj = null; 
			
			// Without a configured name, the search takes unlocked cycles of this company that
			// started before today and ended on or before today, with the latest end date first.
			if(Utilities.isNullOrEmpty(filingCycle)){

				String[] theCondition = {
						"pc_center IN (" + pccEJB.getPkid() + ")",
						"date_start<'"+ TimeFormat.strDisplayDate() + "'",
						"date_end<='" + TimeFormat.strDisplayDate() + "'",
						"status != 'LOCKED'" };
				QueryObject query = new QueryObject(theCondition);
				query.setOrder(" ORDER BY date_end DESC ");

				vecResult = new Vector(TaxFilingIndexNut.getObjects(query));
				
				if (vecResult.size() <= 0) {
					Log.printDebug("ARbadDebtRecovered : The filing cycle does not exist or is locked");
					throw new Exception(
							"The filing cycle does not exist or is locked");
				}
				// Only the first row, the most recently ended cycle, is used.
				taxObj = (TaxFilingIndexObject) vecResult.get(0);
				Log.printDebug("ARbadDebtRecovered : The filing cycle is :"+taxObj.name);
				// the following condition checks current date in between filing cycle end date and a month after it
				boolean rightTiming = currentDate.compareTo(taxObj.dateEnd) >= 0
						&& currentDate.compareTo(TimeFormat.add(taxObj.dateEnd, 0, 1, 0)) <= 0;
				
				// if rightTiming = false, the plugin is run at wrong timing...
				if (!rightTiming) {
					// Because currentDate is the first of the month, a cycle ending 31 March
					// passes for a run on any April day. A run on 31 March itself fails, since 1
					// March is before the end date.
					throw new Exception("The plugin should run between filing cycle end date and submission date (1 month later)");
				}
				
			} else{
				
				String[] theCondition = {
						"pc_center IN (" + pccEJB.getPkid() + ")",
						"name ='" + filingCycle.replace("'", "''") + "'",
						"status != 'LOCKED'" };
				QueryObject query = new QueryObject(theCondition);

				vecResult = new Vector(TaxFilingIndexNut.getObjects( query));
				if (vecResult.size() <= 0) {
					Log.printDebug("ARbadDebtRecovered : The filing cycle does not exist or is locked");
					throw new Exception(
							"The filing cycle does not exist or is locked");
				}
				taxObj = (TaxFilingIndexObject) vecResult.get(0);
				Log.printDebug("ARbadDebtRecovered : The filing cycle is :"+taxObj.name);
			}

			
			// generate CMs
			
			Integer userId = new Integer(500);
			
			// The session carries a fixed user id, and its userid field is later passed to
			// createCM for each memo.
			BadDebtRecoveredSession obj = new BadDebtRecoveredSession(userId);
			
			obj.setPCCenter(pccEJB.getPkid());
			
			obj.setBranchIdLogic(branchList);
			
			obj.setTaxFilingCycle(taxObj.pkid.toString());
			
			// This runs after the company, branch list and cycle are set on the session, and the
			// loop below reads obj.treeInvoice after it.
			obj.generateReport(); // generate invoice list
			
			Vector vecRow = new Vector(obj.treeInvoice.values());
			
			Log.printVerbose("ARbadDebtRecovered: vecRow.size: "+vecRow.size());
			// create CMs
			for(int cnt1 = 0; cnt1 < vecRow.size(); cnt1++){
				BadDebtRecoveredSession.RptRow row = (BadDebtRecoveredSession.RptRow) vecRow.get(cnt1);
				
				
				Log.printVerbose("ARbadDebtRecovered: Creating CM for INV: "+ row.invoicePkid.toString());
				// Each invoice gets its own try, so one failed createCM is only printed and the
				// rest still run. Memos that are created collect in obj.vecCreatedCM, which is the
				// only source for the email list.
				try{
					BadDebtRecoveredSession.createCM(row.invoicePkid, row.totalCMAmt, row.totalCMTaxAmt, row.totalDoclinkAmt, obj.userid, obj.getDateTo(), obj.getDateFrom(), obj.vecCreatedCM);
				}catch (Exception e) {
					e.printStackTrace();
				}								
			}
			
			// generate email content
			String cmList = "";
			for(int cnt2 = 0; cnt2 < obj.vecCreatedCM.size(); cnt2++){
				CreditMemoIndexObject cmObj = (CreditMemoIndexObject) obj.vecCreatedCM.get(cnt2);
				
				if(cnt2 > 0){
					cmList += "<br>";
				}
				
				// Pkids 12 and 15 give "CM12<br>CM15". If none were created, the list is empty but
				// the email is still sent.
				cmList += "CM" + cmObj.pkid.toString();
			}
			
			email_content = "Dear Valued Customer, <br> <br>  Please be informed that the following Credit Memos have been automatically created by the <b>AR Bad Debt Recovered</b> plug-in.";
			email_content += "<br>Please make sure that these Credit Memos are filed in <b>" + taxObj.name + "</b> Filing Cycle for GST submission to Kastam.<br><br>";
			email_content += cmList;
			email_content += "<br><br>Thank you.";
			
			// build subject from the filing cycle name
			email_subject = "AR Bad Debt Recovered for "+taxObj.name+" Filing Cycle.";
																
			Log.printDebug("Sending by email.. address..." + String.join(",", email_to));
						
			// send email direct
			SendMail.sendMailAdvance(email_to, email_cc, email_bcc,
              		email_subject, email_content);			

		} catch (Exception e) {
			// Wrapping lets the method throw checked failures without declaring them, and execute
			// then handles them.
			throw new RuntimeException(e);
		}
		
		// This is reached only when the whole run finished without an exception.
		Log.printDebug("ARbadDebtRecovered : End fnConstructEmail");
	}
}
