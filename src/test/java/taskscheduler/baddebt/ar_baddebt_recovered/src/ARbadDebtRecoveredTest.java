/*
 * Checks the bad debt recovered job end to end against a freshly rebuilt database and a local
 * GreenMail SMTP server. Each test seeds the same rows, calls the job's execute directly with job
 * data, then compares the recovery memos dated at the cycle end and the captured mail bodies.
 */
package taskscheduler.baddebt.ar_baddebt_recovered.src;

import static org.junit.Assert.*;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.*;
import com.vlee.bean.application.AppConfigManager;
import com.vlee.util.*;

import java.nio.file.*;
import java.sql.DriverManager;
import java.time.*;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.*;
import org.quartz.*;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.*;

public class ARbadDebtRecoveredTest {
	/**
	 * Invoice 10 recovers its 12.75 payment, with tax 0.77. Invoice 20 has relief of 100 less an
	 * earlier 40, which caps its 150 paid at 60, with tax 3.60. Invoice 30 is paid outside the
	 * cycle, invoice 40 sits under the other profit center and invoice 50 has no relief.
	 */
	static final String MEMOS = "[{amount=12.75, branch=1, invoice_id=10, tax_amount=0.77},"
			+ " {amount=60.00, branch=2, invoice_id=20, tax_amount=3.60}]";

	@Rule
	public GreenMailRule mail = new GreenMailRule(new ServerSetup(2525, "localhost", "smtp"));

	@Before
	public void loadData() throws Exception {
		// The clock is static and other tests fix it, so each test restores it first.
		TimeFormat.clock = Clock.systemDefaultZone();
		// Dropping everything the user owns and rerunning schema.sql gives each test identical
		// rows and keys. The earlier recovery of 40 is dated at the cycle start, outside the
		// half-open window.
		DriverManager.getConnection(AppConfigManager.getProperty("DB-URL"), AppConfigManager.getProperty("DB-USER"),
				AppConfigManager.getProperty("DB-PASSWORD")).createStatement().execute("DROP OWNED BY CURRENT_USER;"
				+ new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")))
				+ "INSERT INTO acc_pccenter_index VALUES (1, 'C1'), (2, 'C2');"
				+ "INSERT INTO acc_branch_index VALUES (1, 'B1', 1), (2, 'B2', 1), (3, 'B3', 2);"
				+ "INSERT INTO acc_tax_filing_index VALUES (1, 1, 'NOV', '2026-11-01', '2026-12-01', 'OPEN');"
				+ "INSERT INTO cust_credit_memo_index (branch, invoice_id, category, amount, tax_amount) VALUES"
				+ " (1, 10, 'BAD DEBT RELIEF', 100, 6), (2, 20, 'BAD DEBT RELIEF', 60, 4),"
				+ " (2, 20, 'BAD DEBT RELIEF', 40, 2), (1, 30, 'BAD DEBT RELIEF', 100, 6), (3, 40, 'BAD DEBT RELIEF', 100, 6);"
				+ "INSERT INTO cust_credit_memo_index (invoice_id, category, amount, doc_date) VALUES (20, 'BAD DEBT RECOVERED', 40, '2026-11-01');"
				+ "INSERT INTO acc_doclink VALUES (1, 1, 10, 12.75, '2026-11-10'), (2, 2, 20, 100, '2026-11-05'),"
				+ " (3, 3, 20, 50, '2026-11-20'), (4, 4, 30, 100, '2026-10-15'), (5, 5, 40, 100, '2026-11-10'),"
				+ " (6, 6, 50, 100, '2026-11-10');");
	}

	static void run(String to, String branch, String filingCycle) throws JobExecutionException {
		new ARbadDebtRecovered().execute(new JobExecutionContextImpl(null, new TriggerFiredBundle(JobBuilder
				.newJob(ARbadDebtRecovered.class).usingJobData("TO", to).usingJobData("company_code", "C1")
				.usingJobData("branch", branch).usingJobData("filing_cycle_name", filingCycle).build(),
				(OperableTrigger) TriggerBuilder.newTrigger().build(), null, false, null, null, null, null), null));
	}

	static void clock(String date) {
		// Fixed at 01:00 UTC with a UTC zone, so the clock's local date is the given day.
		TimeFormat.clock = Clock.fixed(Instant.parse(date + "T01:00:00Z"), ZoneOffset.UTC);
	}

	static String memos() {
		// TreeMap rows print their columns in key order, which matches the MEMOS layout.
		return new QueryObject(new String[0]).query("SELECT branch, invoice_id, amount, tax_amount FROM"
				+ " cust_credit_memo_index WHERE category = 'BAD DEBT RECOVERED' AND doc_date = '2026-12-01'").toString();
	}

	String mailed() throws Exception {
		MimeMessage[] sent = mail.getReceivedMessages();
		String[] mails = new String[sent.length];
		for (int i = 0; i < sent.length; i++) {
			assertEquals("AR Bad Debt Recovered for NOV Filing Cycle.", sent[i].getSubject());
			// Greedy matching keeps the text between the last two <br><br> markers, and sorting
			// makes delivery order irrelevant.
			mails[i] = GreenMailUtil.getBody(sent[i]).replaceAll(".*<br><br>(.*)<br><br>.*", "$1");
		}
		Arrays.sort(mails);
		return Arrays.toString(mails);
	}

	@Test
	public void namedCycleForOneBranchThenAllBranches() throws Exception {
		// Only invoice 10 is under B1, so invoice 20 is left to the second run, which skips the
		// already recovered invoice 10. Each of the first run's two receivers gets its mail.
		run("a@x, b@x", "B1", "NOV");
		run("c@x", "ALL", "NOV");
		assertEquals(MEMOS, memos());
		assertEquals("[CM7, CM7, CM8]", mailed());
	}

	@Test
	public void currentCycleRunsInTheMonthAfterItsEnd() throws Exception {
		// An empty cycle name, with the clock in the month after the cycle ends, is expected to
		// pick that cycle and mail both memos in one message.
		clock("2026-12-11");
		run("a@x", "ALL", "");
		assertEquals(MEMOS, memos());
		assertEquals("[CM7<br>CM8]", mailed());
	}

	@Test
	public void failedRunMailsTheReceiverAndUnschedulesTheTrigger() throws Exception {
		// With the clock well past the only cycle, the run is expected to throw, ask for its
		// trigger to be unscheduled and mail the support receiver.
		clock("2027-02-10");
		try {
			run("a@x", "B1", "");
			fail();
		} catch (JobExecutionException ex) {
			assertTrue(ex.unscheduleFiringTrigger());
		}
		assertEquals("support@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}
}
