/*
 * Runs as a JavaFX application that fetches a remote version descriptor into the working
 * directory. If the descriptor allows updates and its version differs from the one BusinessDBLogic
 * has stored, it downloads and extracts an update archive and stores the new version. It then
 * deletes both downloaded files and restarts the client, and it restarts even after a failure.
 */
package com.miveren.faxlinebot.member.updater;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Updater main class
 */
public class Startup extends Application {

	private static final Logger log = Logger.getLogger(Startup.class);
	
	@Override
	public void start(Stage primaryStage) throws Exception {


		log.info("開始更新程序");
		
		Alert alert = new Alert(Alert.AlertType.NONE);
		alert.setTitle("訊息");
		alert.setContentText("確認版本中");
		alert.show();

		// The descriptor and archive names are appended directly to this base, so it should end
		// with a separator.
		String targetURL = System.getProperty("faxlinebot.update.url", "https://downloads.example/update/");
		String localPath = System.getProperty("user.dir");

		try {
			ServiceUtil.getUpdateSSLURL(targetURL + "version", "version");
			Thread.sleep(1000);
			
			alert.setAlertType(Alert.AlertType.NONE);
			alert.close();

			File versionFile = new File("version");
			String versionInfo = "";
			if (versionFile.exists()) {
				versionInfo = FileUtils.readFileToString(versionFile, "UTF-8");
			}

			// The descriptor format is flag_fileName; for example, "Y_update-2.31" gives flag "Y",
			// file "update-2.31" and remote version "2.31". A missing file yields "", and index 1
			// then throws into the catch below.
			String isUpdate = versionInfo.split("_")[0];
			String updateFileName = versionInfo.split("_")[1];

			if (isUpdate.equals("Y")) {
				String remoteVersion = updateFileName.split("-")[1].trim();
				String localVersion = BusinessDBLogic.getLocalVersionControl();

				// Versions are compared as exact strings, so any difference triggers a download,
				// not only a newer version.
				if (!remoteVersion.equals(localVersion)) {
					log.info("下載更新檔案:" + targetURL + updateFileName);
					ServiceUtil.getUpdateSSLURL(targetURL + updateFileName, "update.zip");

					// The stored version is changed only after extraction succeeds, so a failed
					// download or extract keeps the old version for the next run.
					ZipFile zFile = new ZipFile("update.zip");
					zFile.extractAll(localPath);

					// Update local sqlite DB Version
					BusinessDBLogic.modifyLocalVersionControl(remoteVersion);

				} else {
					log.info("版本相同，跳過更新-> remote:" + remoteVersion + "，local:" + localVersion);
				}
			} else {
				log.info("未開放更新");
			}

			File updateFile = new File("update.zip");
			if (updateFile.exists()) {
				FileUtils.forceDelete(updateFile);
			}

			if (versionFile.exists()) {
				FileUtils.forceDelete(versionFile);
			}

		} catch (Exception e) {
			log.info("更新處理程序異常", e);
		}

		log.info("更新程序完成");

		// Force-kills the client and all javaw.exe processes, waiting for each, then relaunches
		// the client from the working directory.
		Runtime.getRuntime().exec("taskkill /F /IM FaxLinebotMemberClient.exe").waitFor();
		Runtime.getRuntime().exec("taskkill /F /IM javaw.exe").waitFor();
		Runtime.getRuntime().exec(new String[] { localPath + "\\FaxLinebotMemberClient.exe" });

		Platform.exit();
		System.exit(0);
	}

	/** 程序結束 */
	@Override
	public void stop() {

		Platform.exit();
		System.exit(0);
	}

	public static void main(String[] args) throws ZipException {
		launch(args);
	}
}
