/*
 * Client WebSocket endpoint for one server connection. On connect it tunes the session and
 * publishes itself and a connected flag in ServiceInfo. Each text frame is URL-encoded,
 * AES-decrypted with the configured private key, parsed as JSON and routed by its api_name to a
 * handler from the static icommandreg registry. Close and error clear that shared state, and a
 * one-shot latch lets another thread wait for the close.
 */
package com.miveren.faxlinebot.member.client.websocket;

import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandRegister;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class EntranceEventSocket extends WebSocketAdapter {
	private static final Logger log = Logger.getLogger(EntranceEventSocket.class);
    private final CountDownLatch closeLatch;
    private Session session = null;
    /**
     * Shared by every instance and dereferenced on each text message, so it must be assigned
     * before any message arrives.
     */
    public static ICommandRegister icommandreg;
    
    public EntranceEventSocket() {
    	this.closeLatch = new CountDownLatch(1);
    }
    
    /**
     * Returns true once onWebSocketClose has run, or false if the wait times out first.
     */
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
        return this.closeLatch.await(duration, unit);
    }
    
    @Override
    public void onWebSocketConnect(Session session) {    //連線成功
        super.onWebSocketConnect(session);
        this.session = session;
        session.setIdleTimeout(ServiceConfig.getSessionIdleTimeout());
        // Caps inbound text and binary frames at 2 * 1024 * 1024 = 2,097,152 bytes each.
        session.getPolicy().setMaxTextMessageSize(2 * 1024 * 1024);
        session.getPolicy().setMaxBinaryMessageSize(2 * 1024 * 1024);
        ServiceInfo.connectionStatus = true;
        ServiceInfo.source = this;
        log.info("連線 → " + session.getRemote().getInetSocketAddress());
    }

    @Override
    public void onWebSocketText(String message) {  //訊息數據傳送
        try {
            // A decryption failure, bad JSON or a missing api_name key raises an exception that
            // the catch below logs; the frame is dropped and the session stays open.
            JSONObject job = new JSONObject(ServiceUtil.AESDecrypt(URLEncoder.encode(message, "utf-8"), ServiceConfig.getPrivateKey()));
            String commandName = job.getString("api_name");
            log.info("接收命令→ " + job.toString());
            ICommandHandler icommandh = icommandreg.getAllCommandHandler().get(commandName);
            if (icommandh != null) {
            	icommandh.handleCommand(job);
            } else {
            	log.error("無法辨識命令 → " + commandName);
            }
        } catch (JSONException | InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
        	log.info("解析接收資料異常，", e);
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {  //關閉連線
    	session.close();
    	// Only the socket that is still ServiceInfo.source clears the shared state, so a stale
    	// socket closing after a newer one connected does not mark the newer connection down.
    	if (ServiceInfo.source == this) {
    		ServiceInfo.connectionStatus = false;
    		ServiceInfo.source = null;
    	}
    	closeLatch.countDown();
        log.info("關閉連線 → " + session.getRemoteAddress());
    }

    @Override
    public void onWebSocketError(Throwable cause) {   //連線異常
        super.onWebSocketError(cause);
        // Unlike close, an error clears the shared state whether or not this socket is the current
        // source.
        ServiceInfo.connectionStatus = false;
        ServiceInfo.source = null;   
        log.error("連線異常 → " + cause.getMessage());
    }
}
