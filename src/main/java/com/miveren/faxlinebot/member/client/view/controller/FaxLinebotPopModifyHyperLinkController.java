/*
 * Backs a pop-up window that edits one saved hyperlink entry. On load it copies the name and URL
 * of the selected entry from the shared link list into the two inputs. On save it stores them,
 * reloads the whole list from the database, repaints all eight link buttons on the main window and
 * closes the pop-up. The selected slot, the cached JSON list, the buttons and the pop-up stage all
 * live in static fields of ServiceInfo, so the selection and the list must be set before this
 * window opens.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FaxLinebotPopModifyHyperLinkController implements Initializable {

	private static final Logger log = Logger.getLogger(FaxLinebotPopModifyHyperLinkController.class);

	@FXML
	private TextField hyperLinkTextField;
	@FXML
	private TextArea hyperLinkTextArea;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		try {
			// hyperLinkSelection is one-based while the JSON array is zero-based, so selection 3
			// reads element 2; a selection outside the array raises JSONException and ends in the
			// error alert below.
			JSONObject data = ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1);
			hyperLinkTextField.setText(data.getString("item_name"));
			hyperLinkTextArea.setText(data.getString("url"));
			hyperLinkTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) { // focus in
					// Deferred with runLater so it runs after the focus change has been handled;
					// if anchor and caret differ, the selection is collapsed to an empty range at
					// the caret, so the first keystroke does not replace the loaded text.
					Platform.runLater(() -> {
						int caretPosition = hyperLinkTextField.getCaretPosition();
						if (hyperLinkTextField.getAnchor() != caretPosition) {
							hyperLinkTextField.selectRange(caretPosition, caretPosition);
						}
					});
				}
			});
		} catch (JSONException e) {
			// The window still opens after this alert, with whichever fields were filled before
			// the exception.
			log.info("載入頁面異常，", e);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("載入頁面異常");
			alert.showAndWait();
		}
	}

	@FXML
	public void onClick_saveHyperLinkHandler() {
		try {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("確認");
			alert.setContentText("是否確認儲存");
			// Any result other than CANCEL goes on to save.
			if (alert.showAndWait().get() == ButtonType.CANCEL) {
				return;
			}
			// The slot is passed as its one-based number in string form, e.g. "3", the same
			// numbering initialize uses to read the list.
			BusinessDBLogic.saveHyperLinkInfo(String.valueOf(ServiceInfo.hyperLinkSelection),
					hyperLinkTextField.getText(), hyperLinkTextArea.getText());
			alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("訊息");
			alert.setContentText("儲存成功");
			alert.showAndWait();

			// 重新取得連結資料
			ServiceInfo.hyperLinkData = BusinessDBLogic.getHyperLink();

			// All eight slots follow one rule: a non-empty item_name gives the green style and
			// shows the name, an empty one gives the gray style and the add prompt. setAll
			// replaces every style class, so "button" is listed again to keep the base style. The
			// list needs at least eight entries or getJSONObject throws here.
			if (!ServiceInfo.hyperLinkData.getJSONObject(0).getString("item_name").equals("")) {
				ServiceInfo.hyperLink1Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink1Button.setText(ServiceInfo.hyperLinkData.getJSONObject(0).getString("item_name"));
			} else {
				ServiceInfo.hyperLink1Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink1Button.setText("點擊新增");
			}
			if (!ServiceInfo.hyperLinkData.getJSONObject(1).getString("item_name").equals("")) {
				ServiceInfo.hyperLink2Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink2Button.setText(ServiceInfo.hyperLinkData.getJSONObject(1).getString("item_name"));
			} else {
				ServiceInfo.hyperLink2Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink2Button.setText("點擊新增");
			}
			if (!ServiceInfo.hyperLinkData.getJSONObject(2).getString("item_name").equals("")) {
				ServiceInfo.hyperLink3Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink3Button.setText(ServiceInfo.hyperLinkData.getJSONObject(2).getString("item_name"));
			} else {
				ServiceInfo.hyperLink3Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink3Button.setText("點擊新增");
			}
			if (!ServiceInfo.hyperLinkData.getJSONObject(3).getString("item_name").equals("")) {
				ServiceInfo.hyperLink4Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink4Button.setText(ServiceInfo.hyperLinkData.getJSONObject(3).getString("item_name"));
			} else {
				ServiceInfo.hyperLink4Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink4Button.setText("點擊新增");
			}
			if (!ServiceInfo.hyperLinkData.getJSONObject(4).getString("item_name").equals("")) {
				ServiceInfo.hyperLink5Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink5Button.setText(ServiceInfo.hyperLinkData.getJSONObject(4).getString("item_name"));
			} else {
				ServiceInfo.hyperLink5Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink5Button.setText("點擊新增");
			}
			if (!ServiceInfo.hyperLinkData.getJSONObject(5).getString("item_name").equals("")) {
				ServiceInfo.hyperLink6Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink6Button.setText(ServiceInfo.hyperLinkData.getJSONObject(5).getString("item_name"));
			} else {
				ServiceInfo.hyperLink6Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink6Button.setText("點擊新增");
			}
			if (!ServiceInfo.hyperLinkData.getJSONObject(6).getString("item_name").equals("")) {
				ServiceInfo.hyperLink7Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink7Button.setText(ServiceInfo.hyperLinkData.getJSONObject(6).getString("item_name"));
			} else {
				ServiceInfo.hyperLink7Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink7Button.setText("點擊新增");
			}
			if (!ServiceInfo.hyperLinkData.getJSONObject(7).getString("item_name").equals("")) {
				ServiceInfo.hyperLink8Button.getStyleClass().setAll("button", "hyperLinkGreenButton");
				ServiceInfo.hyperLink8Button.setText(ServiceInfo.hyperLinkData.getJSONObject(7).getString("item_name"));
			} else {
				ServiceInfo.hyperLink8Button.getStyleClass().setAll("button", "hyperLinkGrayButton");
				ServiceInfo.hyperLink8Button.setText("點擊新增");
			}

			// Reached only when the save, the reload and all eight repaints succeed; any exception
			// skips it and leaves the pop-up open behind the error alert.
			ServiceInfo.slaveStage.close();
		} catch (JSONException | SQLException e) {
			// If the exception came after saveHyperLinkInfo, the database already holds the new
			// values while some buttons still show the old ones.
			log.info("儲存連結異常，", e);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("儲存連結異常");
			alert.showAndWait();
		}
	}

	@FXML
	public void onClick_cancelHyperLinkHandler() {
		// Leaves the database and the cached list untouched.
		ServiceInfo.slaveStage.close();
	}

}
