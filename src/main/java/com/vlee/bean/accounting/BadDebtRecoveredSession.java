/*
 * Builds a report of invoices whose bad debt relief, under one profit center and branch list, met
 * payments in a tax filing cycle, and inserts recovery memos for them. setTaxFilingCycle,
 * setPCCenter and setBranchIdLogic must all be called before generateReport fills treeInvoice.
 * createCM then writes one memo per report row and appends its key holder to the vector passed in.
 */
package com.vlee.bean.accounting;

import com.vlee.ejb.accounting.CreditMemoIndexObject;
import com.vlee.ejb.accounting.TaxFilingIndexNut;
import com.vlee.ejb.accounting.TaxFilingIndexObject;
import com.vlee.util.QueryObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.TreeMap;
import java.util.Vector;

/** Bad debts recovered within a filing cycle */
public class BadDebtRecoveredSession {
	public Integer userid;
	public TreeMap treeInvoice = new TreeMap();
	public Vector vecCreatedCM = new Vector();
	Integer pcCenter;
	String branchIds;
	TaxFilingIndexObject cycle;

	public BadDebtRecoveredSession(Integer userid) {
		this.userid = userid;
	}

	public void setPCCenter(Integer pkid) {
		pcCenter = pkid;
	}

	public void setBranchIdLogic(String branchIds) {
		this.branchIds = branchIds;
	}

	/**
	 * Takes the first acc_tax_filing_index row with that pkid; if none matches, next() throws
	 * NoSuchElementException. The date getters and generateReport read cycle, so this call must
	 * come first.
	 */
	public void setTaxFilingCycle(String pkid) {
		cycle = (TaxFilingIndexObject) TaxFilingIndexNut.getObjects(new QueryObject(new String[] { "pkid = " + pkid }))
				.iterator().next();
	}

	public Timestamp getDateFrom() {
		return cycle.dateStart;
	}

	public Timestamp getDateTo() {
		return cycle.dateEnd;
	}

	public static class RptRow {
		public Integer invoicePkid;
		public BigDecimal totalCMAmt, totalCMTaxAmt, totalDoclinkAmt;
	}

	public void generateReport() {
		// (date_start, date_end], as the memos are dated at its end
		String inCycle = " doc_date > '" + getDateFrom() + "' AND doc_date <= '" + getDateTo() + "'";
		// Relief memos are summed per invoice over the branches that are both in branchIds and
		// under pcCenter, then joined to payments in the cycle. Invoices that already have a
		// recovery memo in the cycle are dropped. For example, relief of 60 and 40 with tax 4 and
		// 2, plus payments of 100 and 50, gives amt 100, tax 6 and paid 150.
		for (Object obj : new QueryObject(new String[0]).query("SELECT cm.*, dl.paid FROM (SELECT invoice_id,"
				+ " SUM(amount) AS amt, SUM(tax_amount) AS tax FROM cust_credit_memo_index WHERE category = 'BAD DEBT RELIEF'"
				+ " AND branch IN (" + branchIds + ") AND branch IN (SELECT pkid FROM acc_branch_index WHERE acc_pccenterid = "
				+ pcCenter + ") GROUP BY invoice_id) cm JOIN (SELECT invoice_id, SUM(amount) AS paid FROM acc_doclink"
				+ " WHERE" + inCycle + " GROUP BY invoice_id) dl USING (invoice_id) WHERE NOT EXISTS (SELECT 1"
				+ " FROM cust_credit_memo_index rc WHERE rc.invoice_id = cm.invoice_id AND category = 'BAD DEBT RECOVERED'"
				+ " AND" + inCycle + ")")) {
			TreeMap columns = (TreeMap) obj;
			RptRow row = new RptRow();
			row.invoicePkid = (Integer) columns.get("invoice_id");
			row.totalCMAmt = (BigDecimal) columns.get("amt");
			row.totalCMTaxAmt = (BigDecimal) columns.get("tax");
			row.totalDoclinkAmt = (BigDecimal) columns.get("paid");
			treeInvoice.put(row.invoicePkid, row);
		}
	}

	public static void createCM(Integer invoicePkid, BigDecimal totalCMAmt, BigDecimal totalCMTaxAmt,
			BigDecimal totalDoclinkAmt, Integer userid, Timestamp dateTo, Timestamp dateFrom, Vector vecCreatedCM) {
		// what the earlier recoveries left of the relief
		BigDecimal amount = totalDoclinkAmt.min(totalCMAmt.subtract((BigDecimal) ((TreeMap) new QueryObject(new String[0])
				.query("SELECT COALESCE(SUM(amount), 0) AS s FROM cust_credit_memo_index WHERE invoice_id = " + invoicePkid
						+ " AND category = 'BAD DEBT RECOVERED'").iterator().next()).get("s")));
		CreditMemoIndexObject cm = new CreditMemoIndexObject();
		// Tax is scaled by amount over relief and rounded half up to 2 places: 6 × 60 / 100 =
		// 3.60, and 6 × 12.75 / 100 = 0.765 → 0.77. A relief total of zero makes divide throw
		// ArithmeticException. The memo takes the lowest relief branch and is dated at the cycle
		// end; RETURNING lets executeQuery yield the new pkid.
		cm.pkid = (Integer) ((TreeMap) new QueryObject(new String[0]).query("INSERT INTO cust_credit_memo_index"
				+ " (branch, invoice_id, category, amount, tax_amount, doc_date, userid, remarks) SELECT MIN(branch), "
				+ invoicePkid + ", 'BAD DEBT RECOVERED', " + amount + ", "
				+ totalCMTaxAmt.multiply(amount).divide(totalCMAmt, 2, RoundingMode.HALF_UP) + ", '" + dateTo + "', "
				+ userid + String.format(", 'Bad Debt Recovered from %tF to %tF'", dateFrom, dateTo)
				+ " FROM cust_credit_memo_index WHERE invoice_id = " + invoicePkid
				+ " AND category = 'BAD DEBT RELIEF' RETURNING pkid").iterator().next()).get("pkid");
		vecCreatedCM.add(cm);
	}
}
