/*
 * Starts and ends the JavaFX client. start adjusts the process, registers the command handler,
 * starts the connection thread and shows the login view; stop records printer settings, cancels
 * timers, stops the thread pool and force-ends the process. State is shared through static fields
 * of ServiceInfo that other screens fill in.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.manager.CommandRegister;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ThreadPool;
import com.miveren.faxlinebot.member.client.websocket.EntranceEventSocket;
import com.miveren.faxlinebot.member.client.websocket.controller.WebsocketConnectionController;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class Startup extends Application {

	private final static Logger log = Logger.getLogger(Startup.class);

	@Override
	public void start(Stage primaryStage) throws Exception {
		log.info("啟動");
		// Turns off JavaMail's splitting of long MIME parameters; set at startup so it is in place
		// before any message is built.
		System.setProperty("mail.mime.splitlongparameters", "false");
		// Asks the Windows wmic tool to change the priority of processes with the client's
		// executable name; exec does not wait for it and its output is ignored.
		Runtime.getRuntime().exec(
				"wmic process where name=\"FaxLinebotMemberClient.exe\" CALL setpriority 32768");
		// 註冊訊息處理器
		EntranceEventSocket.icommandreg = new CommandRegister();
		// 啟動網路連線控制
		ServiceInfo.connectionController = new Thread(new WebsocketConnectionController());
		// The connection runs on its own thread, so the FX thread is free to load and show the
		// login window.
		ServiceInfo.connectionController.start();
		try {
			Parent root = FXMLLoader
					.load(getClass().getResource("/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotLoginDisplayView.fxml"));
			Scene scene = new Scene(root);
			scene.getStylesheets().add(getClass().getResource("/com/miveren/faxlinebot/member/client/view/resource/application.css").toExternalForm());
			primaryStage.setTitle(ServiceConfig.version());
			primaryStage.getIcons().add(new Image("file:favicon.png"));
			primaryStage.setScene(scene);
			primaryStage.setResizable(false);
			primaryStage.show();
			// Stored only after show succeeds.
			ServiceInfo.primaryStage = primaryStage;
		} catch (IOException e) {
			log.info("啟動服務異常", e);
			ServiceInfo.updateLineFriendsButton.setDisable(false);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("處理畫面異常");
			alert.showAndWait();
			// Platform.exit ends the FX runtime, which calls stop below.
			Platform.exit();
		}
	}

	/**
	 * 關閉程式.
	 */
	@Override
	public void stop() throws Exception {
		// Shared flags are set first, before timers and threads are stopped.
		ServiceInfo.closeEvent = true;
		ServiceInfo.endConnection = true;

		// The null checks cover a session where these timers were never created.
		if (ServiceInfo.pingTimer != null) {
			ServiceInfo.pingTimer.cancel();
			ServiceInfo.pingTimer = null;
		}

		if (ServiceInfo.downloadEmailImageMonitor != null) {
			ServiceInfo.downloadEmailImageMonitor.cancel();
			ServiceInfo.downloadEmailImageMonitor = null;
		}

		String printer1Name = "";
		String printer2Name = "";
		// A slot with no printer is saved as an empty name.
		if (ServiceInfo.printerJobOperator[0] == null) {
			printer1Name = "";
		} else {
			printer1Name = ServiceInfo.printerJobOperator[0].getName();
		}
		if (ServiceInfo.printerJobOperator[1] == null) {
			printer2Name = "";
		} else {
			printer2Name = ServiceInfo.printerJobOperator[1].getName();
		}
		String soundPath = "";
		if (ServiceInfo.soundFilePathTextField != null) {
			soundPath = ServiceInfo.soundFilePathTextField.getText();
		}
		// Settings are saved only when the print queue checker exists; otherwise
		// selectPrintPaperType and the limits are not read.
		if (ServiceInfo.printJobQueueCheckerTask != null) {
			log.info("儲存設定值");
			BusinessDBLogic.savePrinterConfig(printer1Name, printer2Name, ServiceInfo.selectPrintPaperType.getName(),
					String.valueOf(ServiceInfo.printJobAlertOverLimit),
					String.valueOf(ServiceInfo.printQueueLimitStopPrint), soundPath);
		}

		// The pool is stopped before the forced kill.
		ThreadPool.getInstance().stop();
		// 強制結束
		Runtime.getRuntime().exec("taskkill /F /IM FaxLinebotMemberClient.exe /T");
		// Once taskkill ends the process, this log line and Platform.exit may not run.
		log.info("退出程式");
		Platform.exit();
	}

	public static void main(String[] args) {
		// launch creates a Startup instance and calls start on the FX thread.
		launch(args);
	}
}
