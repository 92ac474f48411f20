/*
 * Runs a long-lived loop that, while the login state is -1 and printing is not paused, fetches
 * unprinted picture records from the database. Each record is handed to the thread pool as a
 * PrintImageDocumentOperatorTask and marked printed as soon as it is queued. The loop also plays
 * the alert sound while a fetched batch is larger than the configured limit, alternates records
 * between two printers when both slots are set, and waits while the chosen printer's queue is at
 * its configured size. It ends only when ServiceInfo.endConnection is found set; each caught
 * exception is logged and followed by a one-second pause before the next pass.
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.common.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Printer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 未列印圖片檔案檢查執行緒</br>
 * 作用:當打印機狀態正常且偵測到有未列印圖片檔案時，將其列印
 */
public class PrintJobQueueCheckerTask implements Runnable {
    private static final Logger log = Logger.getLogger(PrintJobQueueCheckerTask.class);
    /**
     * Being static, this value is shared by every instance of the task and kept between batches;
     * it is compared with each record's pic_no before printing.
     */
    private static String lastPrintPaperNo="";
    public PrintJobQueueCheckerTask() {
    }

    public void run() {
        log.info("自動打印處理程序啟動");
        // Each pass fetches one batch of records, works through it, then pauses 500 ms before
        // fetching again.
        while (true) {
            //判斷被要求停止
            if (ServiceInfo.endConnection) {
                log.info("自動打印處理程序停止");
                break;
            }
            try {
                //閒置狀態則檢查是否有需要列印的檔案
                if (ServiceInfo.loginWaitStatus == -1) {
                    String nextOperator="";
                    // This is reset for each batch, so alternation starts again at printer 0 after
                    // every fetch: -1 goes to 0, 0 to 1, and 1 back to 0.
                    int nextOperatorNo=-1;
                    if(!ServiceInfo.pausePrint){
                        JSONArray unPrintJAR = BusinessDBLogic.getPicRecordFilterByUnPrint();
                        for(int i=0;i<unPrintJAR.length();i++){
                            //判斷暫停列印
                            if(ServiceInfo.pausePrint){
                                log.info("暫停打印");
                                break;
                            }
                            //偵測當前未列印超過上限
                            int overCount = unPrintJAR.length();
                            if (overCount > ServiceInfo.printJobAlertOverLimit) {
                                if (ServiceInfo.alertPlayer != null) {
                                    ServiceInfo.alertPlayer.play();
                                }
                                log.info("未打印文檔超過設定值 → " + ServiceInfo.printJobAlertOverLimit + "，當前未打印文檔數 → " + overCount);
                            } else {
                                // Stopping is skipped while testPlaySound is set.
                                if (ServiceInfo.alertPlayer != null && !ServiceInfo.testPlaySound) {
                                    ServiceInfo.alertPlayer.stop();
                                }
                            }
                            //判斷是否無打印機
                            if(ServiceInfo.printerJobOperator[0]==null && ServiceInfo.printerJobOperator[1]==null){
                                Thread.sleep(1000);
                                break;
                            }

                            // Only records whose pic_print is "否" are sent; any other record just
                            // gets the 500 ms pause at the end of the iteration.
                            if(unPrintJAR.getJSONObject(i).getString("pic_print").equals("否"))
                            {
                                log.info("上次列印單號:" + lastPrintPaperNo+"，本次列印單號:"+ unPrintJAR.getJSONObject(i).getString("pic_no"));
                                if (!lastPrintPaperNo.equals("")) {
                                    if (unPrintJAR.getJSONObject(i).getString("pic_no").equals(lastPrintPaperNo)) {
                                        lastPrintPaperNo = "";
                                        i+=1;
                                        Thread.sleep(500);
                                        continue;
                                    } else {
                                        lastPrintPaperNo = unPrintJAR.getJSONObject(i).getString("pic_no");
                                    }
                                }
                                //多台 0 ->1 0->1
                                if(ServiceInfo.printerJobOperator[0]!=null&&ServiceInfo.printerJobOperator[1]!=null){
                                    log.info("兩台打印機");
                                    if (nextOperatorNo==-1||nextOperatorNo==1){
                                        nextOperatorNo=0;
                                    }else if (nextOperatorNo==0){
                                        nextOperatorNo=1;
                                    }
                                    //選擇打印機
                                    nextOperator=ServiceInfo.printerJobOperator[nextOperatorNo].getName();
                                }else if(ServiceInfo.printerJobOperator[0]==null||ServiceInfo.printerJobOperator[1]!=null){
                                    log.info("第一台無打印機");
                                    Thread.sleep(1000);
                                    break;
                                }else{
                                    log.info("一台打印機");
                                    nextOperatorNo=0;
                                    nextOperator=ServiceInfo.printerJobOperator[nextOperatorNo].getName();
                                }
                                // Decrementing i cancels the loop's increment, so the same record
                                // is tried again after 500 ms. With two printers the flip above
                                // has already run, so the retry goes to the other printer. The
                                // pause check also runs again on each retry.
                                if(ServiceUtil.getPrinterJobQueueCount(nextOperator)>=ServiceInfo.printQueueLimitStopPrint){
                                    log.info("打印機 "+ ServiceInfo.printerJobOperator[nextOperatorNo].getName()+" 佇列累積超過設定 "+ServiceInfo.printQueueLimitStopPrint);
                                    i-=1;
                                    Thread.sleep(500);
                                    continue;
                                }
                                String title=unPrintJAR.getJSONObject(i).getString("pic_sender");
                                String filename=unPrintJAR.getJSONObject(i).getString("pic_name");
                                String uuid=unPrintJAR.getJSONObject(i).getString("uuid");
                                String no=unPrintJAR.getJSONObject(i).getString("pic_no");
                                String timestamp=unPrintJAR.getJSONObject(i).getString("pic_timestamp");
                                String picPath="pic"+File.separator+filename;
                                File file=new File(picPath);
                                // A missing file skips only this record. Its database row stays
                                // unprinted, so a later batch tries it again.
                                if(!file.exists()){
                                    log.info("找不到檔案 "+title);
                                    Thread.sleep(1000);
                                    continue;
                                }
                                // The stored timestamp must follow yyyy-MM-dd HH:mm:ss. A value
                                // that does not parse throws ParseException, which ends the batch
                                // through the catch below.
                                Date date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);

                                // The page layout uses the selected paper type in portrait
                                // orientation with the printer's minimum hardware margins.
                                PageLayout pageLayout = ServiceInfo.printerJobOperator[nextOperatorNo].createPageLayout(ServiceInfo.selectPrintPaperType, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
                                ThreadPool.getInstance().putThread(
                                        new PrintImageDocumentOperatorTask(
                                                ServiceInfo.printerJobOperator[nextOperatorNo],
                                                pageLayout,
                                                new FileInputStream(file),
                                                uuid,
                                                no,
                                                new SimpleDateFormat("yyyy年M月d日 HH時mm分").format(date),
                                                title,
                                                filename
                                        )
                                );
                                // The record is marked printed as soon as the task is queued,
                                // before the print outcome is known.
                                // PrintImageDocumentOperatorTask sets it back to not printed if
                                // the job fails.
                                BusinessDBLogic.setRecordPrinted(uuid);
                                Thread.sleep(2000);
                            }
                            Thread.sleep(500);
                        }
                    }else{
                        log.info("暫停列印");
                        if (ServiceInfo.alertPlayer != null) {
                            ServiceInfo.alertPlayer.stop();
                        }
                    }
                } else {
                    Thread.sleep(1000);
                    continue;
                }
                // After a finished or abandoned batch, endConnection is checked again so the loop
                // can stop without waiting another full pass.
                if (!ServiceInfo.endConnection) {
                    Thread.sleep(500);
                } else {
                    log.info("自動打印處理程序停止");
                    break;
                }
            } catch (InterruptedException | IOException | ParseException | SecurityException | IllegalArgumentException | SQLException | JSONException e) {
                // InterruptedException is also swallowed here, so interrupting the thread does not
                // end the loop; only endConnection does.
                log.info("自動打印處理程序異常",e);
                try {
                    Thread.sleep(1000); //失敗後暫停
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
        }
    }
}
