package com.dalrevel.pinsafe.server.reporting;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.ui.Reporting;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Reports from the shipped reports.xml run against the internal (Derby) database of TestServer: an
 * instant report from the console page, a scheduled report written to the reports folder and
 * mailed to a mail server on 127.0.0.1, and the reports folder tidy job.
 */
class ReportingTest {

	private static GreenMail greenMail;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		// Installed into the Swivel home conf folder as the start command does.
		Files.copy(Path.of("src/main/webapp/WEB-INF/conf/reports.xml"),
				Path.of(PathStore.getPath(PathStore.Paths.ReportDefinitionsFile)), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(Path.of(PathStore.getPath(PathStore.Paths.ReportScheduleFile)),
				"<reports><report name=\"nightly\" report=\"repositoryusers\" schedule=\"0 0 1 * * ?\" enabled=\"true\""
				+ " format=\"CSV\" filename=\"users_%d.txt\" email=\"true\">"
				+ "<params><param name=\"repository\" value=\"reportrepo\"/></params></report></reports>");

		Database database = DatabaseManager.getDatabase();
		int repository = database.createServer("reportrepo", false);
		assertNotNull(database.addUser("reportalice", "reportalice", repository, "reportrepo"));
		assertNotNull(database.addUser("reportbob", "reportbob", repository, "reportrepo"));
		int other = database.createServer("otherrepo", false);
		assertNotNull(database.addUser("reportcarol", "reportcarol", other, "otherrepo"));

		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		ConfigurationGroup smtp = ConfigurationStore.getSection("server").getGroup("smtp");
		smtp.setString("host", "127.0.0.1");
		smtp.setLong("port", greenMail.getSmtp().getPort());

		PINsafeReporting.getInstance().configure();
	}

	@AfterAll
	static void stop() {
		greenMail.stop();
	}

	@Test
	void instantReportExportsTheUsersAsCsvAndXml() throws Exception {
		String csv = new ReportingPage().get(Map.of("report", "users", "runReport", "1", "export", "csv"));
		assertTrue(csv.startsWith("\"#\",\"Username\",\"Repository\"\n"), csv);
		assertTrue(csv.contains(",\"reportalice\",\"reportrepo\"\n"), csv);
		assertTrue(csv.contains(",\"reportcarol\",\"otherrepo\"\n"), csv);

		String xml = new ReportingPage().get(Map.of("report", "repositoryusers", "runReport", "1", "param_repository", "otherrepo", "export", "xml"));
		assertTrue(xml.contains("<column>reportcarol</column>"), xml);
		assertFalse(xml.contains("reportalice"), xml);
	}

	@Test
	void scheduledReportIsWrittenToTheReportsFolderAndMailed() throws Exception {
		ConfigurationGroup reporting = ConfigurationStore.getSection("policy").getGroup("reporting");
		reporting.setString("destemail", "admin@example.test");
		reporting.getChoice("emailtype").setValue(PINsafeReporting.EMAIL_TYPE_ATTACHED);
		PINsafeReporting.getInstance().reloadConfiguration(reporting, null, null);

		JobDetail job = new JobDetail(PINsafeReporting.JOB_PREFIX + "nightly", "DEFAULT", ReportRunner.class);
		SimpleTrigger trigger = new SimpleTrigger(job.getName(), "DEFAULT");
		trigger.getJobDataMap().put(PINsafeReporting.REPORT_DEF_NAME, "nightly");
		new ReportRunner().execute(new JobExecutionContext(null,
				new TriggerFiredBundle(job, trigger, null, false, new Date(), new Date(), null, null), new ReportRunner()));

		File report = new File(PathStore.getPath(PathStore.Paths.ReportsPath), "users_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
		String csv = Files.readString(report.toPath());
		assertEquals("\"#\",\"Username\"\n1,\"reportalice\"\n2,\"reportbob\"\n", csv);

		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("admin@example.test", mail.getAllRecipients()[0].toString());
		assertTrue(mail.getSubject().startsWith("Swivel report: nightly @ "), mail.getSubject());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertEquals(report.getName(), parts.getBodyPart(parts.getCount() - 1).getFileName());
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(parts.getCount() - 1)).contains("reportbob"));
	}

	@Test
	void aNewScheduleCanBeStartedWhenNoScheduleFileExistsYet() throws Exception {
		Path file = Path.of(PathStore.getPath(PathStore.Paths.ReportScheduleFile));
		byte[] kept = Files.readAllBytes(file);
		Files.delete(file);
		try {
			PINsafeReporting reporting = PINsafeReporting.getInstance();
			reporting.loadReportDefinitions();
			// The schedule page's first step: name the schedule and pick its report.
			Map<String, String> form = Map.of("setreport", "Set", "scheduleName", "weekly", "scheduleReport", "users");
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getParameter".equals(m.getName()) ? form.get(a[0]) : null);
			List<String> errors = new ArrayList<>();
			assertEquals("users", reporting.updateSchedule(request, errors).getDefinition().getName());
			assertTrue(errors.isEmpty(), errors.toString());
		} finally {
			Files.write(file, kept);
			PINsafeReporting.getInstance().loadReportDefinitions();
		}
	}

	@Test
	void reportTidyDeletesAncientReportsAndZipsOldOnes() throws Exception {
		File folder = new File(PathStore.getPath(PathStore.Paths.ReportsPath));
		folder.mkdirs();
		long day = 86400000L;
		File ancient = new File(folder, "tidy_ancient.txt");
		File old = new File(folder, "tidy_old.txt");
		File fresh = new File(folder, "tidy_fresh.txt");
		for (File file : new File[] { ancient, old, fresh }) {
			Files.writeString(file.toPath(), file.getName(), StandardCharsets.UTF_8);
		}
		// By default reports are zipped after 60 days and deleted after 180.
		ancient.setLastModified(System.currentTimeMillis() - 200 * day);
		old.setLastModified(System.currentTimeMillis() - 90 * day);

		new ReportTidyJob().execute(null);

		assertFalse(ancient.exists());
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		File[] zips = folder.listFiles((dir, name) -> name.startsWith("reports_") && name.endsWith(".zip"));
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			assertNotNull(zip.getEntry("tidy_old.txt"));
			assertNull(zip.getEntry("tidy_ancient.txt"));
			assertNull(zip.getEntry("tidy_fresh.txt"));
		}
	}

	/** Calls the console's /reporting/instant page with the given parameters and returns what it sends. */
	private static class ReportingPage extends Reporting {
		String get(Map<String, String> params) throws Exception {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ServletOutputStream out = new ServletOutputStream() {
				public void write(int b) { body.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener listener) { }
			};
			Map<String, Object> attributes = new HashMap<>();
			HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
					(p, m, a) -> "setAttribute".equals(m.getName()) ? attributes.put((String) a[0], a[1]) : attributes.get(a[0]));
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
					(p, m, a) -> {
						switch (m.getName()) {
							case "getPathInfo": return "/instant";
							case "getParameter": return params.get(a[0]);
							case "getSession": return session;
							default: return null;
						}
					});
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> "getOutputStream".equals(m.getName()) ? out : null);
			executeGet(request, response, "admin", null);
			return body.toString("UTF-8");
		}
	}
}
