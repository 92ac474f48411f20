/*
 * Drives the client's printing end to end through the CUPS queue FaxPDF1. The setup stores a
 * printer configuration and one unprinted picture record, starts the service, JavaFX and the
 * client, pauses printing, then opens the main screen. The four tests run in their declared order
 * and share the client's state. The first resumes printing. The second and third test how a full
 * queue and a refusing queue hold pictures back. The last checks that settings changed on the
 * screen reach the local database when the client stops, and that its worker threads end.
 */
package com.miveren.faxlinebot.member.client;

import static com.miveren.faxlinebot.member.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.view.controller.Startup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.FaxLineServiceStandIn;

/**
 * Auto-print on the CUPS-PDF queue FaxPDF1 (made by .ci/run), pause, queue limit, settings saved on exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrintTest {

	/**
	 * pdfCount counts the files here to tell that a job really came out of the queue, not just
	 * that the client marked it printed.
	 */
	static final File PDF_DIR = new File(System.getProperty("user.home"), "PDF");
	static FaxLineServiceStandIn service;
	static Parent main;

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingFolder();
		// Stored before the client starts so that it loads FaxPDF1 as its first printer, which the
		// first test asserts.
		BusinessDBLogic.savePrinterConfig("FaxPDF1", "", "A4", "1000", "5", "");
		// The record added next names fax-a.png, so the picture must sit in pic/ under that name
		// before the print checker looks for it.
		Files.copy(new File(BASEDIR, "src/test/resources/line-picture.png").toPath(), new File("pic/fax-a.png").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		BusinessDBLogic.addLinePicRecord("A0000000000000000000000000000001", "1", "王小明", "fax-a.png", "2026-12-10 09:00:00");
		service = startService();
		startFx();
		startClient();
		// Set on the FX thread and before the main screen opens, so the checker finds printing
		// paused from its first pass and the record stays unprinted until the button is pressed.
		fx(() -> {
			ServiceInfo.pausePrint = true;
			return null;
		});
		main = openMainScreen("FAX0001");
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	private static int pdfCount() {
		// list() gives null while the folder does not exist yet, which counts as zero files.
		String[] files = PDF_DIR.list();
		return files == null ? 0 : files.length;
	}

	/**
	 * Depends on the paused state left by the setup; it is also the run that produces the report
	 * row the third test counts as row 0.
	 */
	@Test
	@Order(1)
	void pausedCheckerPrintsNothingAndResumedOnePrintsAndMarks() throws Exception {
		assertEquals("FaxPDF1", ServiceInfo.printerJobOperator[0].getName());
		int before = pdfCount();
		// Gives the paused checker time to have run; the record must still read "否" afterwards.
		Thread.sleep(4000);
		assertEquals("否", queryOne("lib/localstorage.db", "SELECT pic_print FROM line_pic_record"));

		// Fired without waiting for the FX thread; the polls below observe the effect.
		fxLater(() -> fireButton(main, "繼續列印"));
		// A failing query is treated as not yet printed, so the poll keeps trying until the
		// timeout instead of failing at once.
		waitFor("record printed", 20000, () -> {
			try {
				return "是".equals(queryOne("lib/localstorage.db", "SELECT pic_print FROM line_pic_record"));
			} catch (Exception e) {
				return false;
			}
		});
		// Both the print table and the report table show the same record in row 0, and both must
		// switch to "是".
		waitFor("table marked", 20000, () -> "是".equals(ServiceInfo.picDownloadPrintTableView.getItems().get(0).getPicPrintStatus().get())
				&& "是".equals(ServiceInfo.picDownloadReportTableView.getItems().get(0).getPicPrintStatus().get()));
		// The PDF is written by CUPS after the job is accepted, so it is awaited separately and
		// may lag behind the database mark.
		waitFor("PDF from CUPS-PDF", 30000, () -> pdfCount() > before);
		assertEquals("1", fx(() -> ServiceInfo.totalPrintedLabel.getText()));
	}

	/**
	 * Runs a CUPS command with the test's console and fails the test on any nonzero exit code.
	 */
	private static void cups(String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	@Order(2)
	void pictureHeldByAFullQueueIsPrintedOnceTheQueueDrains() throws Exception {
		// A disabled queue keeps accepting jobs but does not print them, so the job sent by lp
		// below stays waiting and the queue holds one job.
		cups("cupsdisable", "FaxPDF1");
		try {
			cups("lp", "-d", "FaxPDF1", new File("pic/fax-a.png").getPath());
			// With one waiting job and a limit of 1 the queue counts as full, so the new record
			// must still read "否" after four seconds.
			ServiceInfo.printQueueLimitStopPrint = 1;
			Files.copy(new File("pic/fax-a.png").toPath(), new File("pic/fax-b.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
			BusinessDBLogic.addLinePicRecord("B0000000000000000000000000000002", "2", "陳美玲", "fax-b.png", "2026-12-10 09:05:00");
			Thread.sleep(4000);
			assertEquals("否", queryOne("lib/localstorage.db", "SELECT pic_print FROM line_pic_record WHERE pic_no='2'"));
		} finally {
			// Re-enabled in finally so later tests get a working queue even if an assertion fails;
			// once it drains below the limit the held picture must print.
			cups("cupsenable", "FaxPDF1");
		}
		waitFor("held picture printed", 30000, () -> {
			try {
				return "是".equals(queryOne("lib/localstorage.db", "SELECT pic_print FROM line_pic_record WHERE pic_no='2'"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	@Order(3)
	void pageThePrinterRefusesIsNotMarkedPrinted() throws Exception {
		// The queue now refuses new jobs, so the pushed picture is downloaded but its print fails.
		cups("cupsreject", "FaxPDF1");
		try {
			// The service names the file in the URL; the client stores that last path segment as
			// pic_name, which the query below selects by.
			String url = service.pushPicture("FAX0001", "U1003", new File(BASEDIR, "src/test/resources/line-picture.png"));
			String name = url.substring(url.lastIndexOf('/') + 1);
			// Two rows, because the record printed in the first test occupies row 0.
			waitFor("report row", 10000, () -> ServiceInfo.picDownloadReportTableView.getItems().size() == 2);
			Thread.sleep(4000);
			assertEquals("否", fx(() -> ServiceInfo.picDownloadReportTableView.getItems().get(1).getPicPrintStatus().get()));
			// An empty pic_print_time shows that the refused job left no print time behind.
			assertEquals("", queryOne("lib/localstorage.db", "SELECT pic_print_time FROM line_pic_record WHERE pic_name='" + name + "'"));
		} finally {
			// Restored in finally so the queue accepts jobs again whatever the assertions did.
			cups("cupsaccept", "FaxPDF1");
		}
	}

	@Test
	@Order(4)
	void settingsChangedOnTheScreenAreSavedByStop() throws Exception {
		// The queue limit is committed by its action event; the alert limit is left holding
		// non-numeric text to test the rejection below.
		fx(() -> {
			((ComboBox<String>) main.lookup("#printer2ComboBox")).setValue("FaxPDF2");
			((ComboBox<String>) main.lookup("#paperComboBox")).setValue("A3");
			((TextField) main.lookup("#queueLimitTextField")).setText("3");
			((TextField) main.lookup("#queueLimitTextField")).fireEvent(new javafx.event.ActionEvent());
			((TextField) main.lookup("#alertLimitTextField")).setText("abc");
			return null;
		});
		// Fired without waiting, since the non-numeric text brings up an alert that closeAlert
		// then dismisses and reads.
		fxLater(() -> ((TextField) main.lookup("#alertLimitTextField")).fireEvent(new javafx.event.ActionEvent()));
		assertEquals("請輸入數字", closeAlert());
		fx(() -> {
			((TextField) main.lookup("#alertLimitTextField")).setText("20");
			((TextField) main.lookup("#alertLimitTextField")).fireEvent(new javafx.event.ActionEvent());
			return null;
		});
		// The second printer and the queue limit are applied to the running client at once, before
		// anything is saved.
		assertEquals("FaxPDF2", ServiceInfo.printerJobOperator[1].getName());
		assertEquals(3, ServiceInfo.printQueueLimitStopPrint);

		// The expected string traces every value: FaxPDF1 from the setup, FaxPDF2, A3, 20 from the
		// alert-limit field, 3 from the queue-limit field, and an empty sound path, which leaves
		// the trailing "|".
		new Startup().stop();
		assertEquals("FaxPDF1|FaxPDF2|A3|20|3|", String.join("|", new String[] {
				queryOne("lib/localstorage.db", "SELECT value FROM client_info WHERE item='printer_1'"),
				queryOne("lib/localstorage.db", "SELECT value FROM client_info WHERE item='printer_2'"),
				queryOne("lib/localstorage.db", "SELECT value FROM client_info WHERE item='print_type'"),
				queryOne("lib/localstorage.db", "SELECT value FROM client_info WHERE item='paper_limit'"),
				queryOne("lib/localstorage.db", "SELECT value FROM client_info WHERE item='queue_limit'"),
				queryOne("lib/localstorage.db", "SELECT value FROM client_info WHERE item='sound_path'") }));
		// Each thread gets up to ten seconds to end after stop; the assertion then requires both
		// to be finished.
		ServiceInfo.connectionController.join(10000);
		ServiceInfo.printJobQueueCheckerTask.join(10000);
		assertEquals(false, ServiceInfo.connectionController.isAlive() || ServiceInfo.printJobQueueCheckerTask.isAlive());
	}
}
