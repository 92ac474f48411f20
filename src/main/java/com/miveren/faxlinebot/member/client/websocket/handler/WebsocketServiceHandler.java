/*
 * Builds signed JSON commands for the member client and sends them AES-encrypted over a shared
 * websocket connection held in ServiceInfo. Each public method reads session state from
 * ServiceInfo (account, token, login UUID), computes an MD5 hash, puts the same values into a
 * JSONObject under fixed keys, and hands it to sendMessage. The hash input is the API name, then
 * the command's own values, and finally the configured private key. sendMessage is the single exit
 * point: it encrypts and writes the text, or, when no live connection exists, frees JavaFX objects
 * and may show an error dialog. Ping and login need no prior session state, but every other
 * command relies on the token and login UUID being set beforehand.
 */
package com.miveren.faxlinebot.member.client.websocket.handler;

import com.miveren.faxlinebot.member.client.common.entity.CommandName;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the class keeps no state of its own besides the logger, so callers
 * use it directly without creating an instance.
 */
public class WebsocketServiceHandler {
    private static final Logger log = Logger.getLogger(WebsocketServiceHandler.class);

    // 送出命令
    private static synchronized void sendMessage(JSONObject parameters) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, JSONException {
        // A null connection and a closed connection both take the failure branch. Because the
        // method is static synchronized, concurrent callers are queued on the class lock and their
        // messages are written one at a time.
        if (ServiceInfo.source != null && ServiceInfo.source.isConnected()) {
            // The whole JSON text, including any password or hash, is encrypted with the same
            // private key that ends every hash input.
            String senddata = ServiceUtil.AESEncrypt(parameters.toString(), ServiceConfig.getPrivateKey());
            ServiceInfo.source.getRemote().sendString(senddata);
            // 只記錄命令名稱, 避免密碼寫入日誌
            log.info("送出命令→ " + parameters.optString("api_name"));
        } else {
            // The failure is only logged here. No exception is raised, so callers cannot tell that
            // the command was dropped.
            log.info("送出命令→ " + "已斷線無法送出命令");
            // Session-bound JavaFX objects are freed whenever a send fails, including failed pings
            // and logins, before any dialog is queued.
            ServiceInfo.releaseAllJavaFxObject();
            // 如果送出失敗跳出窗格(除了ping pong,登入)
            if (!parameters.getString("api_name").equals(CommandName.PING_PONG.getCommandName())
                    && !parameters.getString("api_name").equals(CommandName.FRONTEND_MEMBER_LOGIN.getCommandName())) {
                // The alert is created inside Platform.runLater because JavaFX dialogs must be
                // built and shown on the FX application thread, while this method can be reached
                // from other threads. Ping and login are excluded, so a dropped heartbeat or login
                // attempt stays silent. getString throws if api_name is absent, but every caller
                // here sets it.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("錯誤");
                        alert.setContentText("送出命令失敗");
                        // showAndWait blocks only this queued runnable until the user closes the
                        // dialog, and the sending thread has already returned.
                        alert.showAndWait();
                    }
                });
            }
        }
    }

    // ping
    public static void ping() throws JSONException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.PING_PONG.getCommandName();
        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        // The timestamp is in whole seconds, truncated by integer division. For example, 12,345 ms
        // becomes 12.
        parameters.put("timestamp", (System.currentTimeMillis() / 1000));

        // Ping carries no hash, account or token, so it works before login.
        sendMessage(parameters);
    }

    // 登入
    public static void memberLogin(String loginAccount, String loginPassword) throws JSONException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_MEMBER_LOGIN.getCommandName();
        // The values are joined with no separators. With account "a" and password "p", the input
        // is the API name, then "ap", then the private key.
        String hash = ServiceUtil.md5(apiName + loginAccount + loginPassword + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", loginAccount);
        parameters.put("login_password", loginPassword);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 送出文字訊息給朋友們
    public static void lineSendTextMessage(JSONArray lineFriendIDs, String message) throws JSONException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_LINE_SEND_TEXT_MESSAGE.getCommandName();
        String token = ServiceInfo.token;
        // Token is read once into a local so the hash and login_account agree. The login UUID
        // appears twice: inside the composite account string and again before the token.
        // lineFriendIDs enters as its compact JSON text, e.g. ["x","y"], so its element order
        // affects the digest.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + lineFriendIDs + message + ServiceInfo.loginUUID + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        // login_account is a composite "account:token:uuid". For account "bob", token "t1" and
        // UUID "u9" it becomes "bob:t1:u9", which is the same string that opens the hash input.
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        parameters.put("line_friends_id", lineFriendIDs);
        parameters.put("line_text_message", message);
        parameters.put("login_uuid", ServiceInfo.loginUUID);
        parameters.put("token", ServiceInfo.token);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 送出圖片訊息給朋友們
    public static void lineSendImageMessage(JSONArray lineFriendIDs, String message, String fileType) throws JSONException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_LINE_SEND_IMAGE_MESSAGE.getCommandName();
        String token = ServiceInfo.token;
        // This follows the text-message layout, with fileType appended after message. Reordering
        // any of the concatenated parts changes the digest.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + lineFriendIDs + message + fileType + ServiceInfo.loginUUID + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        parameters.put("line_friends_id", lineFriendIDs);
        // The message value is stored unchanged under line_image_message, beside its type.
        parameters.put("line_image_message", message);
        parameters.put("line_image_type", fileType);
        parameters.put("login_uuid", ServiceInfo.loginUUID);
        parameters.put("token", token);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 向後台要求更新好友列表
    public static void lineFriendsListUpdate() throws JSONException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_LINE_FRIENDS_LIST_UPDATE.getCommandName();
        String token = ServiceInfo.token;
        // The hash covers only the API name, the composite account and the token, because this
        // request has no parameters of its own.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        parameters.put("token", ServiceInfo.token);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 刪除一個好友
    public static void deleteLineFriend(String lineUUID) throws NoSuchAlgorithmException, JSONException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_LINE_FRIENDS_DELETE.getCommandName();
        String token = ServiceInfo.token;
        // The single friend UUID sits between the composite account string and the token in the
        // hash input.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + lineUUID + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        parameters.put("line_uuid", lineUUID);
        parameters.put("token", ServiceInfo.token);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 修改好友名稱
    public static void modifyLineFriendName(String lineUUID, String lineName) throws NoSuchAlgorithmException, JSONException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_LINE_FRIENDS_MODIFY.getCommandName();
        String token = ServiceInfo.token;
        // lineUUID comes before lineName in the hash input. Swapping them, or changing either
        // value, gives a different hash.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + lineUUID + lineName + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        parameters.put("line_uuid", lineUUID);
        parameters.put("line_name", lineName);
        parameters.put("token", ServiceInfo.token);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 修改密碼
    public static void changeMemberPassword(String password) throws NoSuchAlgorithmException, JSONException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_MEMBER_CHANGE_PASSWORD.getCommandName();
        String token = ServiceInfo.token;
        // The new password goes into the hash input followed by the login UUID, then the token and
        // the private key.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + password + ServiceInfo.loginUUID + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        // The new password is sent in the JSON payload, which sendMessage encrypts before writing
        // and leaves out of its log line.
        parameters.put("new_password", password);
        parameters.put("login_uuid", ServiceInfo.loginUUID);
        parameters.put("token", ServiceInfo.token);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 金流繳費通知
    public static void payNotification(String payAmount, String payAccountLast5, String payTimestamp) throws NoSuchAlgorithmException, JSONException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_MEMBER_PAY_NOTIFICATION.getCommandName();
        String token = ServiceInfo.token;
        // Here the login UUID comes immediately after the composite string, so the text "uuid"
        // appears twice in a row before the amount, the last-5 digits and the timestamp.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + ServiceInfo.loginUUID + payAmount + payAccountLast5 + payTimestamp + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        parameters.put("login_uuid", ServiceInfo.loginUUID);
        // All three payment values are passed through as strings exactly as received. No
        // formatting or numeric parsing happens here.
        parameters.put("pay_amount", payAmount);
        parameters.put("pay_account_last5", payAccountLast5);
        parameters.put("pay_timestamp", payTimestamp);
        parameters.put("token", ServiceInfo.token);
        parameters.put("hash", hash);

        sendMessage(parameters);
    }

    // 更新管理員資訊
    public static void memberUpdateInfoAdmin(String downloadPicCount,String notPrintPicCount) throws NoSuchAlgorithmException, JSONException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        String apiName = CommandName.FRONTEND_UPDATE_ADMIN_INFO.getCommandName();
        String token = ServiceInfo.token;
        // Both count strings are concatenated directly, so "1" and "23" hash the same as "12" and
        // "3". The hash inputs end with the token and key, as in the other commands.
        String hash = ServiceUtil.md5(apiName + ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID + downloadPicCount + notPrintPicCount + token + ServiceConfig.getPrivateKey());

        JSONObject parameters = new JSONObject();
        parameters.put("api_name", apiName);
        parameters.put("login_account", ServiceInfo.loginAccount + ":" + token + ":" + ServiceInfo.loginUUID);
        parameters.put("download_pic_count", downloadPicCount);
        parameters.put("printed_pic_count", notPrintPicCount);
        parameters.put("token", ServiceInfo.token);
        parameters.put("hash", hash);

        // Like every command here, this returns without waiting for any reply.
        sendMessage(parameters);
    }
}
