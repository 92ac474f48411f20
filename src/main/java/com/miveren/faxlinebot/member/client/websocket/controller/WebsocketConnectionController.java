/*
 * Supervises the server connection in a loop that polls shared ServiceInfo flags about once a
 * second. While disconnected it discards any old client and ping timer and starts a new Jetty
 * client and socket, whose connect callback sets the flag the next pass reads. On the first
 * connected pass it re-enables the login button and starts a ping timer; after a reconnect it logs
 * in again with stored credentials. Setting ServiceInfo.endConnection stops the client and ends
 * the loop.
 */
package com.miveren.faxlinebot.member.client.websocket.controller;

import com.miveren.faxlinebot.member.client.common.task.PingTimerTask;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.EntranceEventSocket;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.net.URI;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class WebsocketConnectionController implements Runnable {

	private static final Logger log = Logger.getLogger(WebsocketConnectionController.class);
	private static final int reconnectTimeout = 1000;
	private boolean kickPing = false;
	private boolean breakConnection = false;
	private URI uri = null;
	private ClientUpgradeRequest request = null;
	public WebSocketClient client = null;
	public Session session;
	public EntranceEventSocket socket;

	@Override
	public void run() {
		while (true) {
			try {
				if (ServiceInfo.endConnection) {
					// 避免再連線
					if (client != null) {
						log.info("停止重新連線");
						ServiceInfo.connectionStatus = false;
						client.stop();
						client = null;
						socket.awaitClose(1, TimeUnit.SECONDS);
					}
					break;
				}
				ServiceInfo.setOnlineStatus();
				if (!ServiceInfo.connectionStatus) {
					log.info("連線中");
					// Promotes a waiting status of -1 to 1, which later allows the automatic
					// re-login.
					if(ServiceInfo.loginWaitStatus == -1) {ServiceInfo.loginWaitStatus = 1;};
					ServiceInfo.connectionStatus = false;
					// A live ping timer means an earlier connection existed, so breakConnection
					// marks that the next connected pass should log in again, and kickPing is
					// reset so a new timer starts.
					if (ServiceInfo.pingTimer != null) {
						ServiceInfo.pingTimer.cancel();
						ServiceInfo.pingTimer = null;
						kickPing = false;
						breakConnection = true;
					}
					if (client != null) {
						client.stop();
						client = null;
					}
					client = new WebSocketClient();
					socket = new EntranceEventSocket();
					request = new ClientUpgradeRequest();
					request.setHeader("Content-type", "application/json; charset=utf-8");
					request.setHeader("Accept", "application/json");
					uri = URI.create(ServiceConfig.getServerTargetURL());
					client.start();
					client.connect(socket, uri, request);
					// Waits at most one second; the latch opens early only if this new socket
					// closes.
					socket.awaitClose(1, TimeUnit.SECONDS);
					ServiceInfo.client = client;
					Thread.sleep(reconnectTimeout);
					continue;
				} else {
					if (ServiceInfo.endConnection) { // 避免再連線
						if (client != null) {
							log.info("停止重新連線");
							ServiceInfo.connectionStatus = false;
							client.stop();
							client = null;
							socket.awaitClose(1, TimeUnit.SECONDS);
						}
						break;
					}
					ServiceInfo.connectionStatus = true;
					if (!kickPing) {
						if (ServiceInfo.loginButton != null) {
							Platform.runLater(() -> ServiceInfo.loginButton.setDisable(false));
						}
						log.info("啟動心跳包");
						kickPing = true;
						ServiceInfo.pingTimer = new Timer();
						// First ping after 1000 ms, then every 30000 ms.
						ServiceInfo.pingTimer.schedule(new PingTimerTask(), 1 * 1000, 30 * 1000);
						Thread.sleep(2 * 1000);
						continue;
					} else if (breakConnection && !ServiceInfo.loginAccount.equals("")
							          && !ServiceInfo.loginPassword.equals("")) {
						// Reached only once the ping timer is running, with breakConnection set
						// and both stored credentials non-empty; the flag is cleared first so
						// re-login is tried once per reconnect.
						breakConnection = false;
						if(ServiceInfo.loginWaitStatus == 1) {
							log.info("斷線重新登入");
							ServiceInfo.loginWaitStatusCounter = 0;
							WebsocketServiceHandler.memberLogin(ServiceInfo.loginAccount, ServiceInfo.loginPassword);
						}
					}
					Thread.sleep(reconnectTimeout);
				}
			} catch (Exception e) {
				log.info("無法連線", e);
				// After any failure, wait one second and force the disconnected state so the next
				// pass builds a new client.
				try {
					Thread.sleep(reconnectTimeout);
					ServiceInfo.connectionStatus = false;
					client.stop();
					client = null;
					socket.awaitClose(1, TimeUnit.SECONDS);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
	}
}
