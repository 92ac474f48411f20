/*
 * Holds the client's shared mutable state as public static fields. These include connection flags
 * and socket objects, login credentials and license data, email and printer settings, message
 * queues, and references to JavaFX widgets that controllers register at startup so that other code
 * can update them. Nothing is synchronized, so fields are read and written from whichever thread
 * touches them. Two helpers work on this state: one derives the license end date from the stored
 * start date and period type, and one repaints the online-status label from the connection and
 * login flags.
 */
package com.miveren.faxlinebot.member.client.common.util;

import com.miveren.faxlinebot.member.client.view.model.LineFriendsGroupDataModel;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;
import com.miveren.faxlinebot.member.client.websocket.EntranceEventSocket;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;

import javax.mail.Folder;
import javax.mail.Store;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceInfo {

	private final static Logger log = Logger.getLogger( ServiceInfo.class );
	// thread
	public static Thread connectionController = null;
	public static Thread printJobQueueCheckerTask = null;
	public static boolean endConnection = false;
	public static boolean connectionStatus = false;
	public static EntranceEventSocket source = null;
	public static WebSocketClient client = null;
	public static Timer pingTimer = null;
	public static Timer downloadEmailImageMonitor = null;
	public static int rememberAccount = 0;
	public static boolean closeEvent = false;
	public static boolean pausePrint = false;
	public static boolean testPlaySound = false;
	public static boolean firstTimeLogin = true;
	
	// webservice
	
	public static JSONArray friendsInfoList = null;
	public static JSONArray selectedFriendInfoList = new JSONArray();
	public static JSONArray hyperLinkData = new JSONArray();
	public static JSONObject allPrinters = new JSONObject();
	public static JSONObject printerConfiguration = new JSONObject();
	public static ObservableList<String> allPrintersName = FXCollections.observableArrayList();
	/**
	 * Fixed at two slots; no slot is filled here.
	 */
	public static Printer[] printerJobOperator = new Printer[2];
	public static File soundFile;
	/**
	 * Starts at -2 and is reset to 0 when a login is attempted; setOnlineStatus treats the value 1
	 * as offline even while connected.
	 */
	public static int loginWaitStatus = -2;
	public static int loginWaitStatusCounter = 0;
	
	public static int printQueueLimitStopPrint = 5;
	public static int printJobAlertOverLimit = 1000;
	
	public static int sendMessageAllow = 0;
	
	public static int printed = 0;
	public static int notprint = 0;
	
	public static Paper selectPrintPaperType=Paper.A4;
	
	
	// variable
	public static String token = "";
	public static String loginAccount = "";
	public static String loginPassword = "";
	public static String loginUUID = "";
	public static String memberBasicLineID = "";
	public static String licenseStartDate = "";
	public static String licensePeriodType = "";
	public static String lineFriendGroupName = "";
	public static String lineFriendGroupID = "";
	
	// 申請到的訂閱資訊
	public static String faxNumber = "";
	public static String bankID = "";
	public static String bankAccount = "";
	public static String bankName = "";
	
	public static String emailURL = "";
	public static String emailAccount = "";
	public static String emailPassword = "";
	public static String emailPort = "";
	public static String emailSSL = "";
	public static String emailProtocol = "";
	
	public static String messageModel = "person"; // person ,group
	public static String selectLineFriendUUID = ""; // all 所有人
	public static String selectLineFriendName = ""; // 只能用在私人模式
	/**
	 * Byte fields so only small codes fit; -1 is the initial value before any filter is chosen.
	 */
	public static byte printDownloadFilterMode = -1;
	public static byte hyperLinkSelection = 0;
	
	// 記錄傳真訊息列印位置
	public static double picDownloadPrintPosY = 0;
	public static double picDownloadPrintDistance = 0;
	
	
	
	
	// mail connection
	
	public static Store emailStore = null;
	public static Folder mailFolder = null;
	
	// 訂閱的所有官方
	
    public static ObservableList<String> lineFriendObservableList = null;
	
	public static ArrayList<String> friendMessageQueueList = new ArrayList<String>();
	
	public static ArrayList<String> friendGroupSetupQueueList = new ArrayList<String>();
	
	public static ArrayList<String> friendGroupQueueList = new ArrayList<String>();
	
	// Javafx
	public static Label selectCountLabel = null;
	public static Label onlineStatusLabel = null;
	public static Label lineFriendsCountLabel = null;
	public static Label totalDownloadCountLabel = null;
	
	public static Label totalNotPrintLabel = null;
	public static Label totalPrintedLabel = null;
	
	
	public static Button sendFriendsLineTextMessageButton = null;
	public static Button sendFriendsLineImageMessageButton = null;
	public static Button updateLineFriendsButton = null;
	public static Button memberChanegePasswordButton = null;
	public static Button payNoticationButton = null;
	
	// 超連結按鈕
	public static Button hyperLink1Button = null;
	public static Button hyperLink2Button = null;
	public static Button hyperLink3Button = null;
	public static Button hyperLink4Button = null;
	public static Button hyperLink5Button = null;
	public static Button hyperLink6Button = null;
	public static Button hyperLink7Button = null;
	public static Button hyperLink8Button = null;
	
	
	public static Stage primaryStage = null;
	public static Stage slaveStage = null;
	
	public static TextField soundFilePathTextField = null;
	
	public static ContextMenu lineFriendEditMenu = null;
	
	public static MediaPlayer alertPlayer = null;
	
	public static TableView<LineFriendsListDataModel> lineFriendsTableView  = null;
	
	public static TableView<LineFriendsListDataModel> lineFriendSetupGroupListTableView = null;
	
	
	
	public static TableView<LineFriendsGroupDataModel> lineFriendsGroupTableView = null;
	
	public static TableView<PicDownloadReportDataModel> picDownloadReportTableView = null;
	public static TableView<PicDownloadTotalDataModel> picDownloadTotalTableView = null;
	public static TableView<PicDownloadReportDataModel> picDownloadPrintTableView = null;
	
	public static Button loginButton = null;
	
	public static void releaseAllJavaFxObject() {
		
		
		
		
	}
	
	
	/**
	 * Parses licenseStartDate as yyyy-MM-dd, so an empty or malformed value throws ParseException.
	 * licensePeriodType goes through Integer.valueOf, so a non-numeric or empty value throws
	 * NumberFormatException, which is not declared.
	 */
	public static String getLicenseEndData() throws ParseException {
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd");  
		Date  odt = sdf.parse(licenseStartDate);
		Calendar cal = Calendar.getInstance();
        cal.setTime(odt);
        // Returned unchanged when the period type is not 0 to 5.
        String enddate = "0000-00-00";
		switch(Integer.valueOf(licensePeriodType)) {
		// 驗證期限類別 0試用3天  1試用7天, 2試用15天, 3試用30天, 4試用年底, 5半年
		case 0 : // 試用3天  
			// Day addition rolls across month and year ends; for example, a start on the 30th of a
			// 31-day month plus 3 days gives the 2nd of the next month.
			cal.add(Calendar.DAY_OF_MONTH, 3);
			enddate = sdf.format(cal.getTime());
			break;
		case 1 : //  試用7天
			cal.add(Calendar.DAY_OF_MONTH, 7);
			enddate = sdf.format(cal.getTime());
			break;
		case 2 : //  試用15天
			cal.add(Calendar.DAY_OF_MONTH, 15);
			enddate = sdf.format(cal.getTime());
			break;
		case 3 : //  試用30天
			cal.add(Calendar.DAY_OF_MONTH, 30);
			enddate = sdf.format(cal.getTime());
			break;
		case 4 : //  試用到年底
			// Built from the start date's year only and never passes through sdf; any start in a
			// given year yields that year's December 31.
			enddate =  cal.get(Calendar.YEAR) + 	"-12-31";
			break;
		case 5 : //  半年
			// Calendar keeps the day of month when it can; otherwise it clamps to the target
			// month's last day, so a start on the 31st lands on the 30th if the sixth month after
			// has 30 days.
			cal.add(Calendar.MONTH, 6);
			enddate = sdf.format(cal.getTime());
			break;
        default:
        	break;
		}
		return enddate;
	}
	
	
	/**
	 * Can be called from any thread because the label update is posted to the JavaFX application
	 * thread.
	 */
	public static void setOnlineStatus() {
		
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Returns early if no controller has registered the label yet, so calls made
				// before the login screen loads do nothing.
				if(ServiceInfo.onlineStatusLabel == null) return;
				// Shows online (blue) only when connected and loginWaitStatus is not 1; every
				// other combination shows offline (red).
				if(ServiceInfo.connectionStatus && ServiceInfo.loginWaitStatus != 1) {
					ServiceInfo.onlineStatusLabel.setStyle("-fx-text-fill: blue;");
					ServiceInfo.onlineStatusLabel.setText("上線");
				} else {
					
					ServiceInfo.onlineStatusLabel.setStyle("-fx-text-fill: red;");
					ServiceInfo.onlineStatusLabel.setText("離線");
				}
			}
		});
		
		
		
		
	}
}
