/*
 * Fills a popup of eight link buttons from the hyperlink rows returned by
 * BusinessDBLogic.getHyperLink and wires each button's mouse clicks. initialize first publishes
 * the buttons and the loaded JSON array in static ServiceInfo fields. It then styles each button
 * green with its item_name, or gray with a placeholder when that name is empty, and finally
 * attaches the click handlers. A left click on slot n opens the url of row n-1 through the Windows
 * command shell, and a right click opens a modal edit dialog loaded from FXML. Every click first
 * writes its 1-based slot number to ServiceInfo.hyperLinkSelection, which both click paths then
 * read.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class FaxLinebotPopHyperLinkController implements Initializable {

	/**
	 * Every failure path in this controller uses this logger. Each one logs at info level with the
	 * exception attached and then shows a modal error alert.
	 */
	private static final Logger log = Logger.getLogger(FaxLinebotPopHyperLinkController.class);

	/**
	 * Slot 1 button, bound to row 0 of ServiceInfo.hyperLinkData. Each following field is slot n
	 * bound to row n-1 in the same way, up to slot 8 and row 7.
	 */
	@FXML
	private Button hyperLink1Button;
	@FXML
	private Button hyperLink2Button;
	@FXML
	private Button hyperLink3Button;
	@FXML
	private Button hyperLink4Button;
	@FXML
	private Button hyperLink5Button;
	@FXML
	private Button hyperLink6Button;
	@FXML
	private Button hyperLink7Button;
	@FXML
	private Button hyperLink8Button;

	/**
	 * Runs once per FXML load, on the JavaFX thread. The order matters: buttons are exposed and
	 * data loaded before any styling, and handlers are attached only after all eight buttons are
	 * styled. A failure part way through therefore leaves every button without a click handler.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// One try covers loading, styling and handler setup. A SQLException from the query, or a
		// JSONException from a short array or a missing key, jumps to the single catch at the end
		// and skips every remaining step.
		try {

			// The injected buttons are copied into static ServiceInfo fields so code outside this
			// controller can reach the same button instances.
			ServiceInfo.hyperLink1Button = hyperLink1Button;
			ServiceInfo.hyperLink2Button = hyperLink2Button;
			ServiceInfo.hyperLink3Button = hyperLink3Button;
			ServiceInfo.hyperLink4Button = hyperLink4Button;
			ServiceInfo.hyperLink5Button = hyperLink5Button;
			ServiceInfo.hyperLink6Button = hyperLink6Button;
			ServiceInfo.hyperLink7Button = hyperLink7Button;
			ServiceInfo.hyperLink8Button = hyperLink8Button;
			// The array is read at indexes 0 to 7, both below and in each click handler, so it
			// needs at least eight entries. With only seven, getJSONObject(7) throws
			// JSONException: slot 8 stays unstyled and no handlers are attached to any button.
			ServiceInfo.hyperLinkData = BusinessDBLogic.getHyperLink();// 連結按鈕資料

			// An empty item_name marks an unused slot. A nonempty name adds the green style class
			// and shows the name; an empty one adds the gray class and the placeholder 點擊新增
			// ("click to add"). The class is added rather than swapped, so classes set in the FXML
			// stay on the button.
			if (!ServiceInfo.hyperLinkData.getJSONObject(0).getString("item_name").equals("")) {
				hyperLink1Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink1Button.setText(ServiceInfo.hyperLinkData.getJSONObject(0).getString("item_name"));
			} else {
				hyperLink1Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink1Button.setText("點擊新增");
			}

			// Same rule for slot 2 against row 1. Each following block moves one slot and one row
			// forward.
			if (!ServiceInfo.hyperLinkData.getJSONObject(1).getString("item_name").equals("")) {
				hyperLink2Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink2Button.setText(ServiceInfo.hyperLinkData.getJSONObject(1).getString("item_name"));
			} else {
				hyperLink2Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink2Button.setText("點擊新增");
			}

			if (!ServiceInfo.hyperLinkData.getJSONObject(2).getString("item_name").equals("")) {
				hyperLink3Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink3Button.setText(ServiceInfo.hyperLinkData.getJSONObject(2).getString("item_name"));
			} else {
				hyperLink3Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink3Button.setText("點擊新增");
			}

			if (!ServiceInfo.hyperLinkData.getJSONObject(3).getString("item_name").equals("")) {
				hyperLink4Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink4Button.setText(ServiceInfo.hyperLinkData.getJSONObject(3).getString("item_name"));
			} else {
				hyperLink4Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink4Button.setText("點擊新增");
			}

			if (!ServiceInfo.hyperLinkData.getJSONObject(4).getString("item_name").equals("")) {
				hyperLink5Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink5Button.setText(ServiceInfo.hyperLinkData.getJSONObject(4).getString("item_name"));
			} else {
				hyperLink5Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink5Button.setText("點擊新增");
			}

			if (!ServiceInfo.hyperLinkData.getJSONObject(5).getString("item_name").equals("")) {
				hyperLink6Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink6Button.setText(ServiceInfo.hyperLinkData.getJSONObject(5).getString("item_name"));
			} else {
				hyperLink6Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink6Button.setText("點擊新增");
			}

			if (!ServiceInfo.hyperLinkData.getJSONObject(6).getString("item_name").equals("")) {
				hyperLink7Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink7Button.setText(ServiceInfo.hyperLinkData.getJSONObject(6).getString("item_name"));
			} else {
				hyperLink7Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink7Button.setText("點擊新增");
			}

			// Last slot, row 7, which is the highest index the array must hold.
			if (!ServiceInfo.hyperLinkData.getJSONObject(7).getString("item_name").equals("")) {
				hyperLink8Button.getStyleClass().add("hyperLinkGreenButton");
				hyperLink8Button.setText(ServiceInfo.hyperLinkData.getJSONObject(7).getString("item_name"));
			} else {
				hyperLink8Button.getStyleClass().add("hyperLinkGrayButton");
				hyperLink8Button.setText("點擊新增");
			}

			// 連結按鈕
			hyperLink1Button.setOnMouseClicked(event -> {
				// The slot number is stored before the mouse button is checked. Any click
				// therefore updates the shared selection, including a middle click, which does
				// nothing else. The edit dialog opened below loads only after this write.
				ServiceInfo.hyperLinkSelection = 1;
				// Right click opens the edit dialog. The two checks are separate ifs on the same
				// event, and at most one of them can match.
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						// Loading builds the node tree from the FXML, along with whatever
						// controller it declares, before any stage exists.
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						// The new stage is published in ServiceInfo before it is shown, so code
						// running while the dialog is open can reach it through that field.
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						// With APPLICATION_MODAL set on a stage owned by the popup's window, no
						// other window of the application takes input until the dialog closes.
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						// The title joins ServiceConfig.version(), two spaces and the fixed label
						// 群組設定.
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						// showAndWait blocks this handler until the dialog closes. After that the
						// left-click check runs, but it cannot match a right click.
						slaveStage.showAndWait();
					} catch (IOException e) {
						// An IOException while loading the FXML is logged and shown as an error
						// alert, and the dialog is never shown.
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				// A left click opens the stored url of the clicked slot.
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// The slot is 1 here, so row 1 - 1 = 0 is read. An empty url means the
						// slot has no link, and the click does nothing.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							// Runs cmd /c start iexplore with the url wrapped in double quotes.
							// Each double quote inside the url is first turned into %22, so the
							// quoted argument keeps its bounds; for example a"b becomes a%22b.
							// exec starts the process without waiting for it, so the handler
							// returns at once.
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						// Either the shell could not be started (IOException) or the row or its
						// url key is missing (JSONException). Both give the same logged error and
						// alert.
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

			// 連結按鈕
			hyperLink2Button.setOnMouseClicked(event -> {
				// Slot 2: the left-click branch reads row 2 - 1 = 1. Everything else matches slot
				// 1's handler, including the edit dialog.
				ServiceInfo.hyperLinkSelection = 2;
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						slaveStage.showAndWait();
					} catch (IOException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// Reads the url of row 1, the same row that supplied this button's
						// item_name during styling.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

			// 連結按鈕
			hyperLink3Button.setOnMouseClicked(event -> {
				// Slot 3: the left-click branch reads row 3 - 1 = 2.
				ServiceInfo.hyperLinkSelection = 3;
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						slaveStage.showAndWait();
					} catch (IOException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// Row 2's url; an empty value leaves the click without effect.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

			// 連結按鈕
			hyperLink4Button.setOnMouseClicked(event -> {
				// Slot 4: the left-click branch reads row 4 - 1 = 3.
				ServiceInfo.hyperLinkSelection = 4;
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						slaveStage.showAndWait();
					} catch (IOException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// Row 3's url; an empty value leaves the click without effect.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

			// 連結按鈕
			hyperLink5Button.setOnMouseClicked(event -> {
				// Slot 5: the left-click branch reads row 5 - 1 = 4.
				ServiceInfo.hyperLinkSelection = 5;
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						slaveStage.showAndWait();
					} catch (IOException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// Row 4's url; an empty value leaves the click without effect.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

			// 連結按鈕
			hyperLink6Button.setOnMouseClicked(event -> {
				// Slot 6: the left-click branch reads row 6 - 1 = 5.
				ServiceInfo.hyperLinkSelection = 6;
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						slaveStage.showAndWait();
					} catch (IOException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// Row 5's url; an empty value leaves the click without effect.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

			// 連結按鈕
			hyperLink7Button.setOnMouseClicked(event -> {
				// Slot 7: the left-click branch reads row 7 - 1 = 6.
				ServiceInfo.hyperLinkSelection = 7;
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						slaveStage.showAndWait();
					} catch (IOException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// Row 6's url; an empty value leaves the click without effect.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

			// 連結按鈕
			hyperLink8Button.setOnMouseClicked(event -> {
				// Slot 8: the left-click branch reads row 8 - 1 = 7, the last row checked during
				// styling.
				ServiceInfo.hyperLinkSelection = 8;
				if (event.getButton() == MouseButton.SECONDARY) {// 修改超連結按鈕
					try {
						FXMLLoader loader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotPopModifyHyperLinkDisplayView.fxml"));
						Parent root = loader.load();
						Scene scene = new Scene(root);
						Stage slaveStage = new Stage();
						ServiceInfo.slaveStage = slaveStage;
						slaveStage.initOwner(hyperLink1Button.getScene().getWindow());
						slaveStage.initModality(Modality.APPLICATION_MODAL);
						slaveStage.setScene(scene);
						slaveStage.setTitle(ServiceConfig.version() + "  " + "群組設定");
						slaveStage.setResizable(false);
						slaveStage.showAndWait();
					} catch (IOException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
				if (event.getButton() == MouseButton.PRIMARY) {// 開啟連結
					try {
						// Row 7's url. If the array was replaced with fewer than eight entries
						// after setup, this throws JSONException and the catch below shows the
						// alert.
						if (!ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
								.equals("")) {
							Runtime.getRuntime().exec(new String[] { "cmd", "/c",
									"start iexplore \"" + ServiceInfo.hyperLinkData
											.getJSONObject(ServiceInfo.hyperLinkSelection - 1).getString("url")
											.replace("\"", "%22") + "\"" });
						}
					} catch (IOException | JSONException e) {
						log.info("載入頁面異常，", e);
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("載入頁面異常");
						alert.showAndWait();
					}
				}
			});

		} catch (SQLException | JSONException e) {
			// Reached when the query or JSON reading fails during setup. initialize still returns
			// normally, so the FXML load that called it does not fail. Buttons styled before the
			// failure keep their look, no button has a click handler, and the alert appears before
			// the popup is shown.
			log.info("載入頁面異常，", e);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("錯誤");
			alert.setContentText("載入頁面異常");
			alert.showAndWait();
		}

	}
}
