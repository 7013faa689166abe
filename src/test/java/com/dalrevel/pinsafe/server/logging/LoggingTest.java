package com.dalrevel.pinsafe.server.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.job.JobScheduler;
import com.dalrevel.pinsafe.server.reporting.PINsafeReporting;
import com.dalrevel.pinsafe.server.reporting.ReportRunner;
import com.dalrevel.pinsafe.server.ui.LogViewer;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.XMLLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.mock.web.MockServletContext;

/**
 * The XML log as the server sets it up: PINsafeLogManager's appender, its rolling policy and index,
 * the log viewer, and the log tidy job, in the Swivel home of TestServer.
 */
class LoggingTest {

	private static PINsafeLogManager manager;

	private static File logs;

	@BeforeAll
	static void startLogging() throws Exception {
		TestServer.start();
		manager = PINsafeLogManager.getInstance();
		logs = new File(PathStore.getPath(PathStore.Paths.LogPath));
	}

	private static boolean contains(LogFileInfo info, String text) {
		if (info == null || info.getDetails() == null) {
			return false;
		}
		for (LogDetails detail : info.getDetails()) {
			if (detail.getMessage().contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (java.io.FileNotFoundException e) {
				// the current log file is briefly missing while it is rolled over
			}
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/** Writes a rolled log file holding one event logged the given number of days ago. */
	private static File writeOldLog(int daysAgo, String message) throws IOException {
		long time = System.currentTimeMillis() - daysAgo * 86400000L;
		File file = new File(logs, "pinsafe_" + new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date(time)) + ".log");
		LoggingEvent event = new LoggingEvent(Logger.class.getName(), Logger.getLogger("test"), time, Level.INFO, message, null);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(new XMLLayout().format(event));
		}
		return file;
	}

	@Test
	void loggedLinesAreReadBackFromTheCurrentAndRolledFilesAndSearched() throws Exception {
		ConfigurationGroup xml = ConfigurationStore.getSection("logging").getGroup("xml");
		xml.setLong("filesize", 1);
		manager.reloadConfiguration(xml, null, null);
		try {
			PINsafeLogger logger = PINsafeLogger.getLogger(LoggingTest.class);
			// The first event alone passes 1 KB, so the next one rolls the file over.
			logger.info("LOGTEST_BEFORE_ROLLOVER", "x".repeat(1100));
			waitFor(() -> contains(manager.getLatestLogFile(), "LOGTEST_BEFORE_ROLLOVER"));
			logger.info("LOGTEST_AFTER_ROLLOVER");
			waitFor(() -> contains(manager.getLatestLogFile(), "LOGTEST_AFTER_ROLLOVER")
					&& contains(manager.getPreviousLogFile(manager.getLatestLogFile()), "LOGTEST_BEFORE_ROLLOVER"));

			LogFileInfo latest = manager.getLatestLogFile();
			assertFalse(contains(latest, "LOGTEST_BEFORE_ROLLOVER"));
			LogFileInfo previous = manager.getPreviousLogFile(latest);
			assertTrue(previous.getFilename().startsWith("pinsafe_"));
			assertEquals(latest.getStartTime(), manager.getNextLogFile(previous).getStartTime());
			assertEquals(previous.getStartTime(), manager.getLogContaining(previous.getStartTime()).getStartTime());

			// The viewer's download: the search finds the event in the rolled file, and only that one.
			String page = new Viewer().download(Map.of("search", "LOGTEST_BEFORE", "download", "1"));
			assertTrue(page.contains("LOGTEST_BEFORE_ROLLOVER"), page);
			assertFalse(page.contains("LOGTEST_AFTER_ROLLOVER"), page);
		} finally {
			xml.setLong("filesize", 256);
			manager.reloadConfiguration(xml, null, null);
		}
	}

	@Test
	void aLogWithAnEventCutOffStillGivesEveryWholeEvent() throws Exception {
		// 400 events, the eleventh cut short as when the server stopped while writing it and then
		// went on logging.
		File file = File.createTempFile("pinsafe_cut", ".log");
		file.deleteOnExit();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (int i = 0; i < 400; i++) {
				String event = new XMLLayout().format(new LoggingEvent(Logger.class.getName(), Logger.getLogger("test"),
						1000L + i, Level.INFO, "LOGTEST_EVENT " + i, null));
				out.write(i == 10 ? event.substring(0, 40) : event);
			}
		}
		assertEquals(399, new LogFileReader().readLogFile(file).size());
	}

	@Test
	void theViewerPagedFromAnEventsTimeShowsThatEvent() throws Exception {
		PINsafeLogger.getLogger(LoggingTest.class).info("LOGTEST_PAGED");
		waitFor(() -> contains(manager.getLatestLogFile(), "LOGTEST_PAGED"));
		long time = manager.getLatestLogFile().getDetails().stream()
				.filter(d -> d.getMessage().contains("LOGTEST_PAGED")).findFirst().get().getTimestamp();
		// From that time forward, and back from it: the event at the bound is in range.
		for (String bound : new String[] { "startTime", "endTime" }) {
			String page = new Viewer().download(Map.of("search", "LOGTEST_PAGED", bound, String.valueOf(time), "download", "1"));
			assertTrue(page.contains("LOGTEST_PAGED"), bound + ": " + page);
		}
	}

	@Test
	void logTidyCompressesThenDeletesFilesByTheirAgeInDays() throws Exception {
		File ancient = writeOldLog(40, "LOGTEST_ANCIENT");
		File old = writeOldLog(10, "LOGTEST_OLD");
		File recent = writeOldLog(2, "LOGTEST_RECENT");
		LogLoader.getInstance().reindex();
		ConfigurationGroup xml = ConfigurationStore.getSection("logging").getGroup("xml");
		xml.setLong("logcompressdays", 7);
		xml.setLong("logdeletedays", 30);

		// Files older than 7 days go into one archive named after the cutoff day.
		new PINsafeLogTidy().execute(null);
		Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.DAY_OF_YEAR, -7);
		File archive = new File(logs, "log_archive_" + new SimpleDateFormat("yyyyMMdd").format(cutoff.getTime()) + ".zip");
		assertFalse(ancient.exists());
		assertFalse(old.exists());
		assertTrue(recent.exists());
		try (ZipFile zip = new ZipFile(archive)) {
			assertNotNull(zip.getEntry(ancient.getName()));
			assertNotNull(zip.getEntry(old.getName()));
			assertNull(zip.getEntry(recent.getName()));
		}

		// The next run deletes the archive, whose earliest event is older than 30 days.
		new PINsafeLogTidy().execute(null);
		assertFalse(archive.exists());
		assertTrue(recent.exists());
	}

	@Test
	void scheduledJobsAreLoggedAsPhrasesNotKeys() throws Exception {
		// The start-up jobs, then a report schedule "everymin", as Startup and PINsafeReporting schedule them.
		MockServletContext context = new MockServletContext();
		context.setAttribute("org.quartz.impl.StdSchedulerFactory.KEY", new StdSchedulerFactory());
		JobScheduler.getInstance().scheduleJobs(context);
		JobScheduler.getInstance().scheduleCronJob(PINsafeReporting.JOB_PREFIX + "everymin", ReportRunner.class, "0 * * * * ?", null);
		waitFor(() -> contains(manager.getLatestLogFile(), "Job pinsafe report scheduled: everymin"));
		assertTrue(contains(manager.getLatestLogFile(), "Job session queue scheduled"));
		assertFalse(contains(manager.getLatestLogFile(), "LOG_JOB_"));
	}

	@Test
	void errorsAreMailedThroughTheSmtpServerOnItsConfiguredPort() throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		ConfigurationGroup smtp = ConfigurationStore.getSection("logging").getGroup("smtp");
		try {
			ConfigurationGroup server = ConfigurationStore.getSection("server").getGroup("smtp");
			server.setString("host", "127.0.0.1");
			server.setLong("port", greenMail.getSmtp().getPort());
			smtp.getChoice("trigger").setValue("ERROR");
			smtp.getChoice("level").setValue("ERROR");
			smtp.setString("toerrors", "admin@example.com");
			smtp.setString("from", "pinsafe@example.com");
			TestServer.apply(smtp);

			PINsafeLogger.getLogger(LoggingTest.class).error("LOGTEST_MAILED");
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).contains("LOGTEST_MAILED"));
		} finally {
			smtp.setString("toerrors", "");
			TestServer.apply(smtp);
			greenMail.stop();
		}
	}

	/** Calls the log viewer's GET with the given parameters and returns what it sends. */
	private static class Viewer extends LogViewer {
		String download(Map<String, String> params) throws Exception {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ServletOutputStream out = new ServletOutputStream() {
				public void write(int b) { body.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener listener) { }
			};
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getParameter".equals(m.getName()) ? params.get(a[0]) : null);
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> "getOutputStream".equals(m.getName()) ? out : null);
			executeGet(request, response, "admin", null);
			return body.toString("UTF-8");
		}
	}
}
