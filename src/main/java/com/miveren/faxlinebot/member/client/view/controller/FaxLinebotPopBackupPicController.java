/*
 * Backs up the local "pic" directory into a new folder on a chosen file system root. initialize
 * offers every root, preselects the first and proposes a timestamp as the folder name. The backup
 * handler joins root and name, creates that folder and copies the directory's contents into it,
 * refusing when the folder already exists.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FaxLinebotPopBackupPicController implements Initializable{
	private static final Logger log = Logger.getLogger(FaxLinebotPopBackupPicController.class);
	@FXML private ComboBox<String> driveSelectComboBox;
	@FXML private TextField backupFileNameTextField;

	public void initialize(URL location, ResourceBundle resources) {
		File[] roots = File.listRoots();
		ObservableList<String> allDriveLetters = FXCollections.observableArrayList();
		for (int i = 0; i < roots.length; i++) {
			allDriveLetters.add(i, roots[i].toString());
		}
		driveSelectComboBox.setItems(allDriveLetters);
		// The default name uses the yyyy-MM-dd_HH-mm-ss pattern of the current time, so each
		// backup gets a fresh name unless the user edits it.
		driveSelectComboBox.setValue(roots[0].toString());
		backupFileNameTextField.setText(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis()));
	}
	
	@FXML public void onClick_backupDataCancelHandler() {
		ServiceInfo.slaveStage.close();
	}
	
	@FXML public void onClick_backupDataHandler() {
		try {
			// Root strings end with a separator, so plain concatenation gives a folder directly
			// under the root, e.g. "D:\" plus "backup" yields "D:\backup".
			String targetFolder = driveSelectComboBox.getSelectionModel().getSelectedItem() + backupFileNameTextField.getText();
			log.info(targetFolder);
			File folder = new File(targetFolder);
			//folder
			if (!folder.exists()) {
				// create folder
				Path targetPath = Paths.get(targetFolder);
				Files.createDirectory(targetPath);
				
				// "pic" is a relative path, so it resolves against the process's working
				// directory.
				File srcFolder = new File("pic");
				File dstFolder = new File(targetFolder);
				FileUtils.copyDirectory(srcFolder, dstFolder);
				
				Alert alert = new Alert(AlertType.INFORMATION);
				alert.setTitle("確認");
				alert.setContentText("備份成功");
				alert.showAndWait();
				ServiceInfo.slaveStage.close();
			}
			else {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("目錄已存在");
				alert.showAndWait();
			}
		} catch (IOException e) {
			log.info("備份資料失敗，", e);
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("備份資料失敗");
			alert.showAndWait();
		}
	}
}
