/*
 * Runs on a timer and, on each tick, checks the shared login-wait state in ServiceInfo, adjusts
 * it, and then sends a websocket heartbeat. A status of 0 is changed to -2, the connection flag is
 * cleared and the login button is re-enabled. A status of 1 counts ticks until the limit and then
 * marks the connection down and resets the counter. A status of -1 drains the stored list of
 * pictures to re-fetch, handing each one to the thread pool as a DownloadImageTask.
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ThreadPool;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定時偵測登入狀態
 */
public class PingTimerTask extends TimerTask {
    private static final Logger log = Logger.getLogger(PingTimerTask.class);

    public PingTimerTask() {
    }

    public void run() {
        try {
            // With the limit at 1 and status 1, one tick raises the counter from 0 to 1. The next
            // tick sees 1 >= 1, logs the failure, clears connectionStatus and resets the counter
            // to 0, so a pending login is reported unresponsive on every second tick.
            int limitCounter=1;
            log.info("重登狀態:" + ServiceInfo.loginWaitStatus + "，重登計數:" + ServiceInfo.loginWaitStatusCounter);
            // Moving the status straight to -2 makes this block run once each time the status
            // becomes 0; the button is skipped when it has not been set.
            if (ServiceInfo.loginWaitStatus == 0) {
                ServiceInfo.loginWaitStatus = -2;
                ServiceInfo.connectionStatus=false;
                if (ServiceInfo.loginButton != null) {
                    ServiceInfo.loginButton.setDisable(false);
                }
            }
            if (ServiceInfo.loginWaitStatus == 1 && ServiceInfo.loginWaitStatusCounter >= limitCounter) {
                log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入失敗，服務無回應");
                ServiceInfo.connectionStatus=false;
            }

            // The counter is reset only after the failure block above has read it, so both checks
            // in one tick see the same value.
            if (ServiceInfo.loginWaitStatus == 1 && ServiceInfo.loginWaitStatusCounter >= limitCounter) {
                ServiceInfo.loginWaitStatusCounter = 0;
            } else if (ServiceInfo.loginWaitStatus == 1 && ServiceInfo.loginWaitStatusCounter < limitCounter) {
                ServiceInfo.loginWaitStatusCounter++;
            }
            // Each record is deleted before its download task is queued, so the next tick does not
            // queue the same picture again while its download may still be running.
            if (ServiceInfo.loginWaitStatus == -1) {
                //重收圖片
                JSONArray pic_reget_list=BusinessDBLogic.getLinePicRegetRecordList();
                for (int i=0;i<pic_reget_list.length();i++){
                    JSONObject job=pic_reget_list.getJSONObject(i);
                    log.info("重收圖片→ "+ job);
                    BusinessDBLogic.deleteLinePicRegetRecord(job.getString("uuid"));
                    ThreadPool.getInstance().putThread(new DownloadImageTask(
                            job.getString("url"),
                            job.getString("file_name"),
                            job.getString("uuid"),
                            job.getString("pic_no"),
                            job.getString("sender_name"),
                            job.getString("timestamp")
                    ));
                }
            }
            //心跳
            WebsocketServiceHandler.ping();
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
                IllegalBlockSizeException | BadPaddingException | JSONException | IOException e) {
            // Errors from the heartbeat and JSON errors from reading a re-fetch record land here;
            // nothing is rethrown, so the timer keeps scheduling this task.
            log.error("心跳包異常",e);
        } catch (SQLException e) {
            // A database failure while reading or deleting re-fetch records skips the heartbeat
            // for this tick only.
            log.error("處理重收圖片列表異常",e);
        }
    }
}
