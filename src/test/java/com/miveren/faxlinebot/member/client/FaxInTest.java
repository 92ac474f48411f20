/*
 * Ordered tests that share one logged-in client of FAX0001, one database and one pic/ folder. Each
 * test's counts build on the previous one: 1 record after the first push, 2 after the retry, 4
 * after the two-page fax, 5 after the POP3 fax, 6 with the old record, then none after clearing.
 * The e-mail monitor is cancelled so each mail check runs only when the test calls
 * DownloadEmailImageTask.
 */
package com.miveren.faxlinebot.member.client;

import static com.miveren.faxlinebot.member.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.task.DownloadEmailImageTask;
import com.miveren.faxlinebot.member.client.common.task.PingTimerTask;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.FaxLineServiceStandIn;

/** LINE pictures pushed by the service, e-mail TIFF faxes, the report and its filters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FaxInTest {

	static FaxLineServiceStandIn service;
	static Parent main;
	static final File PICTURE = new File(BASEDIR, "src/test/resources/line-picture.png");

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingFolder();
		service = startService();
		startFx();
		startClient();
		// Set before the main screen opens. The later counts of unprinted pictures ("1/1" and the
		// 未列印 filter) assume pictures are not printed.
		ServiceInfo.pausePrint = true;
		main = openMainScreen("FAX0001");
		// the test runs the e-mail task itself
		ServiceInfo.downloadEmailImageMonitor.cancel();
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	private static String db(String sql) throws Exception {
		return queryOne("lib/localstorage.db", sql);
	}

	/**
	 * Any failure, such as a missing table or a non-numeric result, gives -1, so waitFor keeps
	 * polling instead of throwing.
	 */
	private static int rows(String sql) {
		try {
			return Integer.parseInt(db(sql));
		} catch (Exception e) {
			return -1;
		}
	}

	private static int reportRows() throws Exception {
		return fx(() -> ServiceInfo.picDownloadReportTableView.getItems().size());
	}

	/** A black-and-white TIFF of the given pages, CCITT group 4 as fax machines send it. */
	static File faxTiff(File dir, String name, int pages) throws Exception {
		// Each page is 200 × 280 one-bit pixels. It is painted white, then a single black pixel is
		// set at x = 10 + page index, so with pages = 2 the pixels sit at (10,10) and (11,10) and
		// the pages differ.
		File file = new File(dir, name);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			// A write sequence is needed for more than one page in the file; endWriteSequence
			// finishes it before the stream closes.
			writer.prepareWriteSequence(null);
			for (int p = 0; p < pages; p++) {
				BufferedImage page = new BufferedImage(200, 280, BufferedImage.TYPE_BYTE_BINARY);
				Graphics2D g = page.createGraphics();
				g.fillRect(0, 0, 200, 280);
				g.dispose();
				page.setRGB(10 + p, 10, 0);
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// "CCITT T.6" is the name ImageIO's TIFF writer uses for group 4 compression.
				param.setCompressionType("CCITT T.6");
				writer.writeToSequence(new IIOImage(page, null, null), param);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
		return file;
	}

	@Test
	@Order(1)
	void pushedPictureReachesPicTheRecordAndTheTables() throws Exception {
		String url = service.pushPicture("FAX0001", "U1001", PICTURE);
		// The picture's file name is the last path segment of the returned URL.
		String name = url.substring(url.lastIndexOf('/') + 1);
		// The database is empty at the start, so the pushed picture is the only record.
		waitFor("record", 10000, () -> rows("SELECT COUNT(*) FROM line_pic_record") == 1);
		assertTrue(new File("pic", name).isFile());
		// U1001 comes through as sender 王小明, and pic_no 1 marks it as that sender's first picture.
		assertEquals("王小明|1", db("SELECT pic_sender || '|' || pic_no FROM line_pic_record WHERE pic_name='" + name + "'"));
		waitFor("tables", 10000, () -> "1".equals(ServiceInfo.totalDownloadCountLabel.getText()));
		PicDownloadReportDataModel row = fx(() -> ServiceInfo.picDownloadPrintTableView.getItems().get(0));
		assertEquals(name, row.getPicName().get());
		assertEquals("王小明", fx(() -> ServiceInfo.picDownloadTotalTableView.getItems().get(0).getPicSender().get()));
		assertEquals(1, (int) fx(() -> ServiceInfo.picDownloadTotalTableView.getItems().get(0).getPicCount().get()));
		// the status report counts the new picture: 1 downloaded, 1 not printed
		waitFor("status report", 10000, () -> "1/1".equals(service.lastStatusReport));
	}

	@Test
	@Order(2)
	void failedDownloadWaitsAndIsFetchedByThePingRetry() throws Exception {
		// While pictures are held, the download fails and the client files the picture in
		// line_pic_reget instead of pic/.
		service.holdPictures(true);
		String url = service.pushPicture("FAX0001", "U1002", PICTURE);
		String name = url.substring(url.lastIndexOf('/') + 1);
		waitFor("reget record", 10000, () -> rows("SELECT COUNT(*) FROM line_pic_reget") == 1);
		assertTrue(!new File("pic", name).exists());
		service.holdPictures(false);
		// Runs the ping task on the test thread instead of waiting for its timer; the retry is
		// expected there.
		new PingTimerTask().run();
		waitFor("retried picture", 10000, () -> new File("pic", name).isFile()
				&& rows("SELECT COUNT(*) FROM line_pic_record WHERE pic_sender='陳美玲'") == 1);
		// A successful retry removes the picture from line_pic_reget.
		assertEquals(0, rows("SELECT COUNT(*) FROM line_pic_reget"));
	}

	@Test
	@Order(3)
	void tiffFaxMailBecomesJpegPagesCountedForItsSenderByImapAndPop3(@TempDir File dir) throws Exception {
		// The flag turns true at the first change made off the FX thread and then stays true,
		// because compareAndSet only succeeds from false.
		AtomicBoolean offFxThread = new AtomicBoolean();
		fx(() -> {
			ServiceInfo.picDownloadReportTableView.getItems().addListener(
					(ListChangeListener<PicDownloadReportDataModel>) change -> offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
			return null;
		});
		service.deliverFax("FAX0001", "office01@fax.example", faxTiff(dir, "fax.tif", 2));
		new DownloadEmailImageTask().run();
		// 4 = the 2 LINE pictures from the earlier tests + the 2 fax pages.
		waitFor("report rows", 10000, () -> ServiceInfo.picDownloadReportTableView.getItems().size() == 4);
		assertFalse(offFxThread.get());
		// The sender name is the mail address's local part. Its download count counts pages, not
		// mails.
		assertEquals("2", db("SELECT download_total_count FROM mail_sender_list WHERE sender_name='office01'"));
		// Each page becomes its own record, numbered per sender from 1.
		assertEquals("1,2", db("SELECT group_concat(pic_no) FROM line_pic_record WHERE pic_sender='office01'"));
		// The pushed LINE pictures don't end in .jpg, so only the fax pages are listed; sorting
		// puts page 0 first.
		String[] pages = new File("pic").list((d, n) -> n.endsWith(".jpg"));
		Arrays.sort(pages);
		assertEquals(2, pages.length);
		assertTrue(pages[0].startsWith("fax_") && pages[0].endsWith(".tif_0.jpg"));
		for (String page : pages) {
			BufferedImage image = ImageIO.read(new File("pic", page));
			assertNotNull(image);
			// Pages keep the TIFF's 200-pixel width after conversion.
			assertEquals(200, image.getWidth());
		}

		// Switches the next mail checks to POP3 on port 23000 + 110 = 23110.
		ServiceInfo.emailProtocol = "0";
		ServiceInfo.emailPort = String.valueOf(MAIL_PORT_BASE + 110);
		service.deliverFax("FAX0001", "office01@fax.example", faxTiff(dir, "fax.p2.tif", 1));
		// pic/ unusable: the fax can't be saved, so it stays in the mailbox for the next run
		File pic = new File("pic");
		File aside = new File("pic-aside");
		// A plain file named pic takes the folder's place, so saving a page into pic/ fails.
		assertTrue(pic.renameTo(aside) && pic.createNewFile());
		new DownloadEmailImageTask().run();
		// The folder is put back before the counts are checked.
		assertTrue(pic.delete() && aside.renameTo(pic));
		// The failed run counted nothing: still 2.
		assertEquals("2", db("SELECT download_total_count FROM mail_sender_list WHERE sender_name='office01'"));
		// The kept mail is fetched on the next run, bringing the count to 3.
		new DownloadEmailImageTask().run();
		assertEquals("3", db("SELECT download_total_count FROM mail_sender_list WHERE sender_name='office01'"));
		assertEquals(1, new File("pic").list((d, n) -> n.startsWith("fax.p2_") && n.endsWith(".tif_0.jpg")).length);
		// A further run finds no new mail, so the total stays at 5 = 2 LINE + 2 + 1 fax pages.
		new DownloadEmailImageTask().run();
		assertEquals(5, rows("SELECT COUNT(*) FROM line_pic_record"));
		waitFor("totals", 10000, () -> "5".equals(ServiceInfo.totalDownloadCountLabel.getText()));
	}

	@Test
	@Order(4)
	void filtersReturnTheirRowsAndClearEmptiesAll() throws Exception {
		// A printed record dated 2020-01-05 with number 77. It is the only one matching the number
		// and date filters, and it is left out by the unprinted filter.
		BusinessDBLogic.addLinePicRecord("B0000000000000000000000000000001", "77", "林大華", "old.png", "2020-01-05 10:00:00");
		BusinessDBLogic.setRecordPrinted("B0000000000000000000000000000001");
		fx(() -> {
			((TextField) main.lookup("#filterNoTextField")).setText("77");
			fireButton(main, "依序號");
			return null;
		});
		assertEquals(1, reportRows());
		// Filtering by number leaves filter mode 3.
		assertEquals(3, ServiceInfo.printDownloadFilterMode);
		fx(() -> {
			((DatePicker) main.lookup("#filterStartDatePicker")).setValue(LocalDate.of(2020, 1, 1));
			((DatePicker) main.lookup("#filterEndDatePicker")).setValue(LocalDate.of(2020, 1, 5));
			fireButton(main, "依日期");
			return null;
		});
		// The range ends on 2020-01-05 and still matches the record at 10:00 that day, so the end
		// date covers the whole day.
		assertEquals(1, reportRows());
		assertEquals("old.png", fx(() -> ServiceInfo.picDownloadReportTableView.getItems().get(0).getPicName().get()));
		fx(() -> {
			fireButton(main, "未列印");
			return null;
		});
		// All but the printed old record, 6 - 1 = 5.
		assertEquals(5, reportRows());
		fx(() -> {
			fireButton(main, "全部紀錄");
			return null;
		});
		assertEquals(6, reportRows());
		assertEquals(0, ServiceInfo.printDownloadFilterMode);

		// fxLater, because the number check opens a modal alert that would block fx.
		fxLater(() -> {
			((TextField) main.lookup("#filterNoTextField")).setText("七");
			fireButton(main, "依序號");
		});
		assertEquals("序號請輸入數字", closeAlert());

		// The alert this opens is answered with OK before the totals are checked.
		fxLater(() -> fireButton(main, "清除所有紀錄"));
		closeAlert();
		waitFor("cleared", 10000, () -> "0".equals(ServiceInfo.totalDownloadCountLabel.getText()));
		assertEquals(0, reportRows());
		assertEquals(0, rows("SELECT COUNT(*) FROM line_pic_record") + rows("SELECT COUNT(*) FROM mail_sender_list"));
	}
}
