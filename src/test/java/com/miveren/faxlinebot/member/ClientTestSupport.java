/*
 * Brings up the client the way Startup does, against a FaxLineServiceStandIn on fixed local ports,
 * for tests that then drive the JavaFX screens. The expected order is prepareWorkingFolder,
 * startService, startFx, startClient and then optionally openMainScreen. Tests reach the client's
 * state through ServiceInfo static fields. UI work goes through fx, which runs it on the FX thread
 * and waits for it, or through fxLater when a modal dialog would block. waitFor, answerAlert and
 * waitForPopup poll from the test thread until the client reaches the expected state.
 */
package com.miveren.faxlinebot.member;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.miveren.faxlinebot.member.client.common.entity.CommandName;
import com.miveren.faxlinebot.member.client.common.manager.CommandRegister;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.EntranceEventSocket;
import com.miveren.faxlinebot.member.client.websocket.controller.WebsocketConnectionController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import standin.FaxLineServiceStandIn;

/**
 * Joins the client's parts as Startup does, against the stand-in service, in the test's working folder.
 */
public final class ClientTestSupport {

	/**
	 * Project files such as the SQL scripts and stubs are resolved against this folder. Working
	 * files (lib, pic, updater, service) stay relative to the current directory.
	 */
	public static final File BASEDIR = new File(System.getProperty("project.basedir", "."));
	public static final int SERVICE_PORT = 28080;
	/**
	 * Mail ports are this base plus the usual port number, e.g. 23000 + 143 = 23143 for IMAP and
	 * 23000 + 110 = 23110 for POP3.
	 */
	public static final int MAIL_PORT_BASE = 23000;

	private ClientTestSupport() {
	}

	/** lib/localstorage.db, updater/lib/localstorage.db from the shipped SQL, and an empty pic/. */
	public static void prepareWorkingFolder() throws Exception {
		// Wipes the previous run's folders so each test class starts with empty databases and no
		// pictures. FileUtils.deleteDirectory returns quietly when a folder does not exist.
		for (String dir : new String[] { "lib", "pic", "updater" }) {
			FileUtils.deleteDirectory(new File(dir));
		}
		new File("pic").mkdirs();
		new File("lib").mkdirs();
		new File("updater/lib").mkdirs();
		// The folders are made first because SQLite creates the database file but not its parent
		// folders.
		runSql("lib/localstorage.db", "src/main/sql/localstorage.sql");
		runSql("updater/lib/localstorage.db", "src/main/sql/updater-localstorage.sql");
	}

	private static void runSql(String db, String sqlFile) throws Exception {
		String sql = new String(Files.readAllBytes(new File(BASEDIR, sqlFile).toPath()), StandardCharsets.UTF_8);
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db); Statement stat = conn.createStatement()) {
			stat.executeUpdate(sql);
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when there are no rows. Each
	 * call opens its own connection, so it sees what the client has committed.
	 */
	public static String queryOne(String db, String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db); Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * The service keeps its files under the emptied "service" folder and takes its members from
	 * the stub list.
	 */
	public static FaxLineServiceStandIn startService() throws Exception {
		File dir = new File("service");
		FileUtils.deleteDirectory(dir);
		FaxLineServiceStandIn service = new FaxLineServiceStandIn(SERVICE_PORT, MAIL_PORT_BASE,
				new File(BASEDIR, "stubs/service/members.json"), dir);
		service.start();
		return service;
	}

	/**
	 * The match on login_account is exact and case-sensitive, and the stub file is reread on every
	 * call. An unknown account throws IllegalArgumentException with the account as message.
	 */
	public static JSONObject member(String account) throws Exception {
		JSONArray members = new JSONArray(
				new String(Files.readAllBytes(new File(BASEDIR, "stubs/service/members.json").toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("login_account").equals(account)) {
				return members.getJSONObject(i);
			}
		}
		throw new IllegalArgumentException(account);
	}

	public static void startFx() throws Exception {
		CompletableFuture<Void> started = new CompletableFuture<>();
		Platform.startup(() -> started.complete(null));
		started.get(30, TimeUnit.SECONDS);
		// Keeps the FX runtime alive after the last window closes, e.g. when a test closes a
		// pop-up.
		Platform.setImplicitExit(false);
	}

	/**
	 * Blocks up to 30 s for the result. An exception or assertion error thrown by the action comes
	 * back wrapped in an ExecutionException. It must not be called from the FX thread, because the
	 * queued action could not run until the wait times out.
	 */
	public static <T> T fx(Callable<T> action) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/** Runs a UI action that may open a modal dialog, without waiting for it. */
	public static void fxLater(Runnable action) {
		// fx would block until a modal dialog opened by the action is closed. The dialog is
		// instead closed from the test thread with answerAlert.
		Platform.runLater(action);
	}

	/**
	 * Checks the condition every 100 ms on the test thread. fail throws, so a 10000 ms timeout
	 * gives up after about 100 checks.
	 */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** Waits for an alert, answers it with the button and returns its text. */
	public static String answerAlert(ButtonType answer) throws Exception {
		// Each attempt scans the windows on the FX thread and takes the first showing one whose
		// root is a DialogPane. If the requested button is absent, e.g. on an alert with only OK,
		// OK is fired instead.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			String text = fx(() -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
						DialogPane pane = (DialogPane) window.getScene().getRoot();
						Node button = pane.lookupButton(answer);
						if (button == null) {
							button = pane.lookupButton(ButtonType.OK);
						}
						((Button) button).fire();
						return pane.getContentText();
					}
				}
				return null;
			});
			if (text != null) {
				return text;
			}
			Thread.sleep(100);
		}
		// fail always throws; the return only satisfies the compiler.
		fail("no alert shown");
		return null;
	}

	public static String closeAlert() throws Exception {
		return answerAlert(ButtonType.OK);
	}

	/** The modal pop-up stage whose root was loaded from the view, once it shows. */
	public static Stage waitForPopup(Class<?> rootType) throws Exception {
		// The client keeps its modal pop-up in ServiceInfo.slaveStage. Matching on the root type
		// tells the expected pop-up apart from one still showing from an earlier step.
		waitFor("pop-up", 20000, () -> ServiceInfo.slaveStage != null && ServiceInfo.slaveStage.isShowing()
				&& rootType.isInstance(ServiceInfo.slaveStage.getScene().getRoot()));
		return ServiceInfo.slaveStage;
	}

	public static <T extends Node> T lookup(Parent root, String fxId) throws Exception {
		@SuppressWarnings("unchecked")
		T node = (T) fx(() -> root.lookup("#" + fxId));
		return node;
	}

	/** On the FX thread: fires the button with that text. */
	public static void fireButton(Parent root, String text) {
		// Takes the first node with style class "button" whose text matches and throws
		// IllegalArgumentException when none does. It must be called on the FX thread.
		for (Node node : root.lookupAll(".button")) {
			if (node instanceof Button && text.equals(((Button) node).getText())) {
				((Button) node).fire();
				return;
			}
		}
		throw new IllegalArgumentException(text);
	}

	/** The login screen and the connection, as Startup starts them. */
	public static void startClient() throws Exception {
		// Set before the connection thread starts so that it connects to the local service on
		// SERVICE_PORT.
		System.setProperty("faxlinebot.server.url", "ws://localhost:" + SERVICE_PORT + "/entrance");
		// A fresh register for this client. openMainScreen later takes the login handler from it.
		EntranceEventSocket.icommandreg = new CommandRegister();
		ServiceInfo.connectionController = new Thread(new WebsocketConnectionController());
		ServiceInfo.connectionController.start();
		fx(() -> {
			Parent root = FXMLLoader.load(ClientTestSupport.class
					.getResource("/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotLoginDisplayView.fxml"));
			Stage stage = new Stage();
			Scene scene = new Scene(root);
			scene.getStylesheets().add(ClientTestSupport.class
					.getResource("/com/miveren/faxlinebot/member/client/view/resource/application.css").toExternalForm());
			stage.setScene(scene);
			stage.show();
			// Screen changes and openMainScreen find the window through ServiceInfo.primaryStage.
			ServiceInfo.primaryStage = stage;
			return null;
		});
		// Ready once the connection is up and the login button has been enabled.
		waitFor("connection", 20000, () -> ServiceInfo.connectionStatus && !ServiceInfo.loginButton.isDisabled());
	}

	/** Begins behind the licence check: hands MemberLoginHandler the status-1 answer for the member. */
	public static Parent openMainScreen(String account) throws Exception {
		// The copy is shaped like a login reply: the password is dropped, a token is added, and
		// email_port points at the IMAP port, 23143.
		JSONObject data = new JSONObject(member(account).toString());
		data.remove("login_password");
		data.put("token", "TESTTOKEN");
		data.put("email_port", String.valueOf(MAIL_PORT_BASE + 143));
		ServiceInfo.loginPassword = member(account).getString("login_password");
		// Calls the login handler directly with status 1 instead of logging in over the
		// connection.
		EntranceEventSocket.icommandreg.getAllCommandHandler().get(CommandName.FRONTEND_MEMBER_LOGIN.getCommandName())
				.handleCommand(new JSONObject().put("api_name", CommandName.FRONTEND_MEMBER_LOGIN.getCommandName())
						.put("status", 1).put("data", data));
		// The main screen is up once the report table exists and the primary stage shows the scene
		// that holds the online status label.
		waitFor("main screen", 20000, () -> ServiceInfo.picDownloadReportTableView != null
				&& ServiceInfo.primaryStage.getScene() == ServiceInfo.onlineStatusLabel.getScene());
		fx(() -> {
			// Styles are applied now so that nodes are in place before tests look them up.
			ServiceInfo.primaryStage.getScene().getRoot().applyCss();
			return null;
		});
		// The client's login wait status must be back at -1 once the main screen shows.
		assertTrue(ServiceInfo.loginWaitStatus == -1);
		return ServiceInfo.primaryStage.getScene().getRoot();
	}
}
