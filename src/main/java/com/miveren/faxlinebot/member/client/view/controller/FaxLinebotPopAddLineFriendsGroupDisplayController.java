/*
 * Dialog for creating, editing or deleting a LINE friend group. initialize publishes the table and
 * count label through ServiceInfo and loads the group's member IDs into
 * ServiceInfo.friendGroupSetupQueueList; there are none when ServiceInfo.lineFriendGroupID is "0".
 * It then fills the table with every friend from ServiceInfo.friendsInfoList and ticks those
 * already in the list. Each checkbox cell adds or removes its row's ID in that shared list and
 * updates the count label. The OK and delete handlers ask for confirmation, call a BusinessDBLogic
 * write, close ServiceInfo.slaveStage on success and rebuild the group table held in
 * ServiceInfo.lineFriendsGroupTableView.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsGroupDataModel;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class FaxLinebotPopAddLineFriendsGroupDisplayController implements Initializable{
	private static final Logger log = Logger.getLogger(FaxLinebotPopAddLineFriendsGroupDisplayController.class);
	@FXML private Label selectCountLabel;
	@FXML private TextField lineFriendSetupGroupNameTextField;
	@FXML private Button lineFriendGroupCancelButton;
	@FXML private TableView<LineFriendsListDataModel> lineFriendSetupGroupListTableView;
	@FXML private TableColumn<LineFriendsListDataModel, Boolean> lineFriendsSetupGroupBooleanCol;
	@FXML private TableColumn<LineFriendsListDataModel, String> lineFriendsSetupGroupNameCol;
	@FXML private TableColumn<LineFriendsListDataModel, String> lineFriendsSetupGroupIDCol;

	public void initialize(URL location, ResourceBundle resources) {
		try {
			// The static cell class below holds no reference to this controller, so the label and
			// table are published through ServiceInfo for its checkbox listener to reach.
			ServiceInfo.selectCountLabel = selectCountLabel;
			ServiceInfo.lineFriendSetupGroupListTableView = lineFriendSetupGroupListTableView;
			ServiceInfo.friendGroupSetupQueueList = new ArrayList<>();
			lineFriendSetupGroupNameTextField.setText(ServiceInfo.lineFriendGroupName);
			// When the field gains focus, the selection is collapsed to the caret inside
			// Platform.runLater, which runs after the focus change has been processed; if anchor
			// and caret already match, nothing is selected and nothing changes.
			lineFriendSetupGroupNameTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					Platform.runLater(() -> {
						int caretPosition = lineFriendSetupGroupNameTextField.getCaretPosition();
						if (lineFriendSetupGroupNameTextField.getAnchor() != caretPosition) {
							lineFriendSetupGroupNameTextField.selectRange(caretPosition, caretPosition);
						}
					});
				}
			});

			// Columns read the model's observable properties directly, so the checkbox column's
			// value is the row's selection property that the cell binds to.
			lineFriendsSetupGroupBooleanCol.setCellValueFactory(cellData -> cellData.getValue().getSelection());
			lineFriendsSetupGroupNameCol.setCellValueFactory(cellData -> cellData.getValue().getFriendName());
			lineFriendsSetupGroupIDCol.setCellValueFactory(cellData -> cellData.getValue().getFriendUID());

			lineFriendsSetupGroupBooleanCol.setCellFactory(new Callback<TableColumn<LineFriendsListDataModel, Boolean>, TableCell<LineFriendsListDataModel, Boolean>>() {
				@Override
				public TableCell<LineFriendsListDataModel, Boolean> call(TableColumn<LineFriendsListDataModel, Boolean> param) {
					return new LineFriendsSetupCheckBoxTableCell<>("");
				}
			});

			ArrayList<String> friendsList = new ArrayList<>();
			// "0" marks a new group with no stored members; otherwise the stored member string is
			// split on "_", e.g. "Ua_Ub" gives the IDs "Ua" and "Ub".
			if (!ServiceInfo.lineFriendGroupID.equals("0")) {
				String[] data = BusinessDBLogic.getLineFriendsGroupListByID(ServiceInfo.lineFriendGroupID).split("_");
				for (int i = 0; i < data.length; i++) {
					friendsList.add(data[i]);
				}
			}
			// From here on the checkbox listeners edit this list, and its size is what the count
			// label shows.
			ServiceInfo.friendGroupSetupQueueList = friendsList;

			ObservableList<LineFriendsListDataModel> lineFriendObservableList = FXCollections.observableArrayList();
			// Every friend gets one row in friendsInfoList order; a row starts ticked only when
			// its line_friend_id appears among the group's member IDs.
			for (int i = 0; i < ServiceInfo.friendsInfoList.length(); i++) {
				lineFriendObservableList.add(
						i,
						new LineFriendsListDataModel(
								(friendsList.indexOf(ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_id")) == -1 ? false : true),
								ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_name"),
								ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_id")
								)
						);
			}

			// Items are set last, so an exception in any step above leaves the table without these
			// items and only the error alert is shown.
			lineFriendSetupGroupListTableView.setItems(lineFriendObservableList);
		}catch(Exception e) {
			log.info("載入資料異常", e);
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("載入資料異常");
			alert.showAndWait();
		}
	}
	
	@FXML public void onClick_lineFriendGroupCancelHandler() {
		ServiceInfo.slaveStage.close();
	}
	
	@FXML public void onClick_lineFriendGroupOKHandler(){
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("確認");
		alert.setContentText("是否確認修改");
		// Only an explicit Cancel aborts; any other result of the dialog continues.
		if(alert.showAndWait().get() == ButtonType.CANCEL){
			return;
		}
		// Validation runs after confirmation, so an empty name is reported only once the user has
		// already confirmed.
		if(lineFriendSetupGroupNameTextField.getText().equals("")) {
			alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("群組名稱未填寫");
			alert.showAndWait();
			return;
		}
		
		// Stored in ServiceInfo before the database call, which takes no arguments.
		ServiceInfo.lineFriendGroupName = lineFriendSetupGroupNameTextField.getText();
		
		try {
			//add
			int status = -1;
			// Same "0" convention as in initialize: "0" inserts a new group, and any other ID
			// updates the existing one.
			if(ServiceInfo.lineFriendGroupID.equals("0")) {
				status = BusinessDBLogic.addLineFriendsGroupList();
			}
			//update
			else {
				status = BusinessDBLogic.updateLineFriendsGroupList();
			}
			
			// Only a status of exactly 1 counts as success; any other value shows the error and
			// leaves the dialog open.
			if(status != 1) {
				alert = new Alert(AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("更新群組異常");
				alert.showAndWait();
				return;
			}
			alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("確認");
			alert.setContentText("修改成功");
			alert.showAndWait();
			// The dialog closes before the refresh, so a failure while reloading groups shows its
			// alert with the dialog already gone.
			ServiceInfo.slaveStage.close();
			
			//refresh
			ObservableList<LineFriendsGroupDataModel> lineFriendGroupObservableList = FXCollections.observableArrayList();
			// The rebuilt list always starts with a fixed row whose ID is "0", followed by each
			// database group at index i + 1; for example, two groups end up at rows 1 and 2.
			lineFriendGroupObservableList.add(0,
										new LineFriendsGroupDataModel(
												false,
												"全部好友",
												"0"
											)
								);
			JSONArray jar = BusinessDBLogic.getLineFriendsGroupList();
			for (int i = 0; i < jar.length(); i++) {
				lineFriendGroupObservableList.add(i + 1,
						new LineFriendsGroupDataModel(
								false,
								jar.getJSONObject(i).getString("groupName"),
								jar.getJSONObject(i).getString("groupID")
								)
						);
			}
			
			// Replacing the items of the group table kept in ServiceInfo updates that other window
			// right away.
			ServiceInfo.lineFriendsGroupTableView.setItems(lineFriendGroupObservableList);
		} catch (SQLException | JSONException e) {
			log.info("更新群組異常，", e);
			alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("更新群組異常");
			alert.showAndWait();
		}
	}
	
	@FXML public void onClick_lineFriendGroupDeleteHandler() {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("確認");
		alert.setContentText("是否確認修改");
		if(alert.showAndWait().get() == ButtonType.CANCEL){
			return;
		}
		
		try {
			//delete
			int status = BusinessDBLogic.deleteLineFriendsGroupList();
			if(status != 1) {
				alert = new Alert(AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("更新群組異常");
				alert.showAndWait();
				return;
			}
			
			alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("確認");
			alert.setContentText("修改成功");
			alert.showAndWait();
			ServiceInfo.slaveStage.close();
			
			//refresh
			ObservableList<LineFriendsGroupDataModel> lineFriendGroupObservableList = FXCollections.observableArrayList();
			lineFriendGroupObservableList.add(0,
										new LineFriendsGroupDataModel(
												false,
												"全部好友",
												"0"
											)
								);
			JSONArray jar = BusinessDBLogic.getLineFriendsGroupList();
			for (int i = 0; i < jar.length(); i++) {
				lineFriendGroupObservableList.add(i + 1,
						new LineFriendsGroupDataModel(
								false,
								jar.getJSONObject(i).getString("groupName"),
								jar.getJSONObject(i).getString("groupID")
								)
						);
			}
			
			ServiceInfo.lineFriendsGroupTableView.setItems(lineFriendGroupObservableList);
		} catch (SQLException | JSONException e) {
			log.info("更新群組異常，", e);
			alert = new Alert(AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("更新群組異常");
			alert.showAndWait();
		}
	}
	
	/**
	 * Cell that shows a checkbox bound to the row's Boolean property and mirrors each tick into
	 * ServiceInfo.friendGroupSetupQueueList.
	 */
	public static class LineFriendsSetupCheckBoxTableCell<S, T> extends TableCell<S, T> {
        private final CheckBox cb = new CheckBox();
        /**
         * The property currently bound to cb, kept so it can be unbound when the cell is reused
         * for another row.
         */
        private ObservableValue<T> ov;
        public LineFriendsSetupCheckBoxTableCell(String param) {
            this.cb.setAlignment(Pos.CENTER);
            this.setAlignment(Pos.CENTER);
            setGraphic(cb);
            this.cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					if(newValue) {
						// The row's ID is read from the table's third column; because initialize
						// filled the list with friend IDs, that column must hold the ID for the
						// duplicate check and the removal to match. A null value from an empty row
						// is never added.
						if(ServiceInfo.friendGroupSetupQueueList.indexOf(ServiceInfo.lineFriendSetupGroupListTableView.getColumns().get(2).getCellData(getIndex())) == -1){
							if(ServiceInfo.lineFriendSetupGroupListTableView.getColumns().get(2).getCellData(getIndex()) != null) {
								ServiceInfo.friendGroupSetupQueueList.add(ServiceInfo.lineFriendSetupGroupListTableView.getColumns().get(2).getCellData(getIndex())+"");
							}
						}
					}
					else {
						// Removal passes the string form, so remove(Object) drops the matching
						// entry rather than treating the value as an index.
						if(ServiceInfo.friendGroupSetupQueueList.indexOf(ServiceInfo.lineFriendSetupGroupListTableView.getColumns().get(2).getCellData(getIndex())) >= 0) {
							if(ServiceInfo.lineFriendSetupGroupListTableView.getColumns().get(2).getCellData(getIndex()) != null) {
								ServiceInfo.friendGroupSetupQueueList.remove(ServiceInfo.lineFriendSetupGroupListTableView.getColumns().get(2).getCellData(getIndex())+"");
							}
						}
					}
					// The count is the list size, e.g. three ticked friends show "3 位".
					ServiceInfo.selectCountLabel.setText(ServiceInfo.friendGroupSetupQueueList.size() + " 位");
				}
			});
        }
 
        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                setGraphic(cb);
                if (ov instanceof BooleanProperty) {
                    // Cells are reused across rows, so the old binding is dropped first; otherwise
                    // ticking this cell would also change the previous row's property.
                    cb.selectedProperty().unbindBidirectional((BooleanProperty) ov);
                }
                ov = getTableColumn().getCellObservableValue(getIndex());
                if (ov instanceof BooleanProperty) {
                    // Binding copies the row's value into cb, which fires the listener above; the
                    // indexOf checks keep that from adding an ID twice.
                    cb.selectedProperty().bindBidirectional((BooleanProperty) ov);
                }
            }
         }
    }

}
