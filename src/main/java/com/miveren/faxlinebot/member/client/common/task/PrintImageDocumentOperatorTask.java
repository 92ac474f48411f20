/*
 * Prints one stored picture, with a caption line above it, as a single page on a given JavaFX
 * printer. It then records the outcome in the two on-screen tables, the printed and not-printed
 * counters and the database. The scene graph is built on the calling pool thread. The PrinterJob
 * work and all table updates are posted to the FX application thread with Platform.runLater, so
 * they run after run() has already gone on to report totals to the admin side over the websocket.
 * The task owns the image stream and closes it at the end of run().
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;
import com.sun.javafx.print.PrintHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.print.PageLayout;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.transform.Scale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * 列印圖檔
 */
public class PrintImageDocumentOperatorTask implements Runnable {
    private static final Logger log = Logger.getLogger(PrintImageDocumentOperatorTask.class);
    private PageLayout pageLayout;
    private Printer operator;
    private FileInputStream imagestream;
    /**
     * uuid keys the database update when printing fails, and filename finds the matching rows in
     * both tables; no, timestamp and lineFriendName appear only in the caption and the logs.
     */
    private String uuid;
    private String no;
    private String timestamp;
    private String lineFriendName;
    private String filename;
    public PrintImageDocumentOperatorTask(Printer operator, PageLayout pageLayout, FileInputStream imagestream,String uuid,String no,String timestamp,String lineFriendName,String filename) {
        this.operator = operator;
        this.pageLayout = pageLayout;
        this.imagestream = imagestream;
        this.uuid=uuid;
        this.no=no;
        this.timestamp=timestamp;
        this.lineFriendName=lineFriendName;
        this.filename=filename;
    }

    public void run() {
        log.info("打印文件 → 打印機名稱:"+ operator.getName()+"  傳真LINE:"+timestamp+"  標籤: "+lineFriendName+" 序號:"+no+" 檔名: "+filename);
        ImageView imageView = new ImageView();
        // The Image constructor reads the whole stream while it runs, so closing imagestream at
        // the end of run() does not affect the picture already loaded.
        imageView.setImage(new Image(imagestream));
        imageView.setSmooth(true);
        imageView.setCache(true);
        // With preserveRatio off, the picture is stretched to fill the printable area minus 30
        // units of height and 3 of width; for example, a 595 by 842 printable area gives a 592 by
        // 812 image.
        imageView.setPreserveRatio(false);
        imageView.setFitHeight(pageLayout.getPrintableHeight() - 30);
        imageView.setFitWidth(pageLayout.getPrintableWidth() - 3);
        imageView.setLayoutX(2);
        imageView.setLayoutY(40);

        Label label=new Label();
        label.setText("傳真LINE "+timestamp+"  標籤: "+lineFriendName+"  序號第 "+no+" 張");
        label.setStyle("-fx-font-size: 13pt;");
        label.setLayoutX(3);
        label.setLayoutY(3);


        BorderPane pane = new BorderPane();
        pane.setTop(label);
        pane.setCenter(imageView);
        pane.prefHeight(pageLayout.getPrintableHeight());
        pane.prefWidth(pageLayout.getPrintableWidth());
        // Each scale factor is the printable size divided by the pane's current size; for example,
        // a pane 600 wide on a page 595 wide gets scaleX of about 0.992, so the pane fits the page
        // exactly on each axis.
        double scaleX = pageLayout.getPrintableWidth() / pane.getBoundsInParent().getWidth();
        double scaleY = pageLayout.getPrintableHeight() / pane.getBoundsInParent().getHeight();
        pane.getTransforms().add(new Scale(scaleX, scaleY));
        pane.layout();
        // A one-element array lets the print lambda store the result that markPrinted later reads;
        // both run one after the other on the FX thread.
        boolean[] pagePrinted = { false };
        try {
            // On failure this marks the record not printed and stops. On success it stamps the
            // print time on the matching rows, saves that time for the report row, then recounts
            // the totals over the whole report table and shows them in the two labels.
            Runnable markPrinted = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The flag stays false both when printPage rejects the page and when
                        // endJob fails.
                        if (!pagePrinted[0]) {
                            log.info("打印失敗 → 打印機名稱:" + operator.getName() + " 檔名: " + filename);
                            BusinessDBLogic.setRecordNotPrinted(uuid);
                            return;
                        }
                        String printTime = ServiceUtil.nowDateTime();
                        //回報訊息(列印確認)
                        for (int i=0; i< ServiceInfo.picDownloadReportTableView.getItems().size(); i++){
                            if(ServiceInfo.picDownloadReportTableView.getItems().get(i).getPicName().getValue().equals(filename)){
                                ServiceInfo.picDownloadReportTableView.getItems().get(i).setPicPrintStatus("是");
                                ServiceInfo.picDownloadReportTableView.getItems().get(i).setPrintTime(printTime);
                                BusinessDBLogic.updateLinePicRecordPrintTime(ServiceInfo.picDownloadReportTableView.getItems().get(i).getUUID().getValue(),printTime);
                                break;
                            }
                        }
                        //更新列表
                        for (int i=0; i< ServiceInfo.picDownloadPrintTableView.getItems().size(); i++){
                            if(ServiceInfo.picDownloadPrintTableView.getItems().get(i).getPicName().getValue().equals(filename)){
                                ServiceInfo.picDownloadPrintTableView.getItems().get(i).setPicPrintStatus("是");
                                ServiceInfo.picDownloadPrintTableView.getItems().get(i).setPrintTime(printTime);
                                break;
                            }
                        }
                        ServiceInfo.picDownloadReportTableView.refresh();
                        ServiceInfo.picDownloadPrintTableView.refresh();
                        // Both counters are rebuilt from scratch on each call, and any row whose
                        // status is not exactly "是" counts as not printed.
                        ServiceInfo.printed=0;
                        ServiceInfo.notprint=0;
                        for(int j=0;j<ServiceInfo.picDownloadReportTableView.getItems().size();j++){
                            if(ServiceInfo.picDownloadReportTableView.getItems().get(j).getPicPrintStatus().getValue().equals("是")){
                                ServiceInfo.printed++;
                            }else{
                                ServiceInfo.notprint++;
                            }
                        }
                        ServiceInfo.totalNotPrintLabel.setText(String.valueOf(ServiceInfo.notprint));
                        ServiceInfo.totalPrintedLabel.setText(String.valueOf(ServiceInfo.printed));
                    } catch (SQLException e) {
                        log.info("打印處理程序更新表格資料異常",e);
                    }
                }
            };
            Platform.runLater(()->{
                PrinterJob pjob = PrinterJob.createPrinterJob(operator);
                pjob.getJobSettings().setPrintQuality(PrintQuality.LOW);
                // The configured DPI is used for both the horizontal and the vertical print
                // resolution.
                pjob.getJobSettings().setPrintResolution(PrintHelper.createPrintResolution(ServiceConfig.getDPI(), ServiceConfig.getDPI()));
                pjob.getJobSettings().setJobName("傳真LINE文件");
                if (pjob.printPage(pageLayout, pane)) {
                    pagePrinted[0] = pjob.endJob();
                }
                // 列印結束後才標記 (printPage 執行中仍會處理其他 UI 工作)
                markPrinted.run();
            });
            //更新後台
            int notPrintCount = BusinessDBLogic.getPicNotPrintCount();
            // These counts are read right after the print job is posted and before markPrinted has
            // run. They therefore show the database as the checker left it, with this record
            // already counted as printed.
            WebsocketServiceHandler.memberUpdateInfoAdmin(String.valueOf(BusinessDBLogic.getPicPrintedCount() + notPrintCount), String.valueOf(notPrintCount));
            log.info("更新狀態至控台");
        } catch (SQLException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | JSONException | IOException e) {
            // Database and websocket errors from the admin report end up here. SQL errors inside
            // markPrinted are handled within markPrinted itself.
            log.info("打印處理程序異常",e);
        }
        // The stream is closed whether or not the admin report succeeded, because the image was
        // already read when it was built.
        try {
            imagestream.close();
        } catch (IOException e) {
            log.info("打印處理程序關閉異常",e);
        }
    }
}
