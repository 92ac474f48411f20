/*
 * Stores the client's local state in the SQLite file lib/localstorage.db: login preferences and
 * printer settings in client_info, named groups of friend IDs, per-sender download totals, picture
 * records with a print flag, hyperlink entries and pictures whose download failed. Every public
 * method is static and builds a throwaway BusinessDBLogic only to call the private getConnection.
 * It runs its statements, closes what it opened, and returns either a JSON view of the rows or the
 * affected-row count from executeUpdate. No connection, statement or cache is kept between calls,
 * so each call sees the file as it stands. Several group methods read their inputs from static
 * ServiceInfo fields rather than parameters, so those fields must be filled before the call.
 */
package com.miveren.faxlinebot.member.client.common.db;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;
import org.sqlite.SQLiteOpenMode;

/**
 * Holds no instance state; it is instantiated only so the static methods can reach getConnection.
 */
public class BusinessDBLogic {
  private static final Logger log = Logger.getLogger(BusinessDBLogic.class);

  /**
   * Opens a new connection on every call, with no pooling. The relative URL resolves against the
   * process's working directory, so the program must be started from the directory that contains
   * lib.
   */
  private Connection getConnection() throws SQLException {
    SQLiteConfig config = new SQLiteConfig();
    config.setOpenMode(SQLiteOpenMode.READWRITE);
    config.setOpenMode(SQLiteOpenMode.CREATE);
    config.setOpenMode(SQLiteOpenMode.NOMUTEX);
    SQLiteDataSource source = new SQLiteDataSource(config);
    source.setUrl("jdbc:sqlite:lib/localstorage.db");

    return source.getConnection();
  }

  /**
   * Reads the saved login account and the remember-me flag in one query and returns them as the
   * loginAccount and remember strings.
   */
  public static JSONObject getLoginRemember() throws SQLException, JSONException {
    String sql = "SELECT value FROM client_info WHERE item='login_account' OR item='remember_login_account';";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    // The query has no ORDER BY, so the slots are filled in the order SQLite returns rows: the
    // first row becomes loginAccount and the second becomes remember, and a slot stays null when
    // fewer rows come back.
    String[] loginRemember = new String[2];
    int i = 0;
    while (rs.next()) {
      loginRemember[i] = rs.getString("value");
      i++;
    }
    JSONObject job = new JSONObject();
    job.put("loginAccount", loginRemember[0]);
    job.put("remember", loginRemember[1]);
    rs.close();
    stat.close();
    conn.close();
    return job;
  }

  /**
   * Overwrites the login_account value. As a plain UPDATE it inserts nothing, so the result is 0
   * when that item row does not exist.
   */
  public static int updateLoginAccount(String loginAccount) throws SQLException {
    String sql = "UPDATE client_info SET value=? WHERE item=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, loginAccount);
    stat.setString(2, "login_account");
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Stores the remember flag as an integer under remember_login_account; getLoginRemember reads it
   * back with getString, so a stored 1 returns as "1".
   */
  public static int updateRememberAccount(int mark) throws SQLException {
    String sql = "UPDATE client_info SET value=? WHERE item=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setInt(1, mark);
    stat.setString(2, "remember_login_account");
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Creates a new group row with a fresh ID from ServiceUtil.getUUID and the given friend IDs, and
   * returns the inserted row count.
   */
  public static int addLineFriendsGroupList(String groupName, ArrayList<String> friendsList) throws SQLException {
    StringBuffer flist = new StringBuffer();
    // Each ID is followed by an underscore, so ["a","b"] is stored as "a_b_" and an empty list as
    // "". Readers must split on "_" and allow for the trailing separator.
    for (int i = 0; i < friendsList.size(); i++) {
      flist.append(friendsList.get(i)).append("_");
    }
    String lineFriendsList = flist.toString();
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    String sql = "INSERT INTO line_group_list (line_group_id,line_group_name,line_friends_list) VALUES (?,?,?)";
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, ServiceUtil.getUUID());
    stat.setString(2, groupName);
    stat.setString(3, lineFriendsList);
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Returns every stored group as an object with groupID, groupName and the raw underscore-joined
   * groupFriendsList string, unsplit.
   */
  public static JSONArray getLineFriendsGroupList() throws SQLException {
    String sql = "SELECT * FROM line_group_list;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    JSONArray jar = new JSONArray();
    try {
      while (rs.next()) {
        JSONObject job = new JSONObject();
        job.put("groupID", rs.getString("line_group_id"));
        job.put("groupName", rs.getString("line_group_name"));
        job.put("groupFriendsList", rs.getString("line_friends_list"));
        jar.put(job);
      }
    } catch (JSONException | SQLException e) {
      log.info("數據庫解析異常", e);
      conn.close();
      throw e;
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * Returns the underscore-joined friend IDs of one group, in the same format the add and update
   * methods write.
   */
  public static String getLineFriendsGroupListByID(String ID) throws SQLException, JSONException {
    // "0" is a reserved ID meaning every known friend. That list is built from the in-memory
    // ServiceInfo.friendsInfoList, not the database, so two friends with line_friend_id x and y
    // give "x_y_". ID must not be null, since equals is called on it.
    if (ID.equals("0")) {
      StringBuffer list = new StringBuffer();
      for (int i = 0; i < ServiceInfo.friendsInfoList.length(); i++) {
        list.append(ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_id")).append("_");
      }
      return list.toString();
    }

    String sql = "SELECT * FROM line_group_list WHERE line_group_id=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, ID);
    ResultSet rs = stat.executeQuery();
    // Stays the empty string when no group has this ID; if several rows matched, the last one read
    // would win.
    String friendList = new String();
    try {
      while (rs.next()) {
        friendList = rs.getString("line_friends_list");
      }
    } catch (SQLException e) {
      log.info("數據庫解析異常", e);
      conn.close();
      throw e;
    }
    rs.close();
    stat.close();
    conn.close();

    return friendList;
  }

  /**
   * Rewrites the group identified by ServiceInfo.lineFriendGroupID, taking its name from
   * ServiceInfo.lineFriendGroupName and its members from ServiceInfo.friendGroupSetupQueueList.
   * All three must be set before the call, and 0 is returned when no row has that ID.
   */
  public static int updateLineFriendsGroupList() throws SQLException {
    String sql = "UPDATE line_group_list SET line_group_name=?,line_friends_list=?  WHERE line_group_id=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    StringBuffer friendsGroup = new StringBuffer();
    // Uses the same trailing-underscore join as the parameterised add, so a queue holding "p" and
    // "q" becomes "p_q_".
    for (int i = 0; i < ServiceInfo.friendGroupSetupQueueList.size(); i++) {
      friendsGroup.append(ServiceInfo.friendGroupSetupQueueList.get(i)).append("_");
    }
    stat.setString(1, ServiceInfo.lineFriendGroupName);
    stat.setString(2, friendsGroup.toString());
    stat.setString(3, ServiceInfo.lineFriendGroupID);
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Deletes the group whose ID is currently held in ServiceInfo.lineFriendGroupID and returns the
   * number of rows removed, 0 when none matched.
   */
  public static int deleteLineFriendsGroupList() throws SQLException {
    String sql = "DELETE FROM line_group_list WHERE line_group_id=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, ServiceInfo.lineFriendGroupID);
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Inserts a new group from ServiceInfo state rather than from parameters: the name comes from
   * lineFriendGroupName and the members from friendGroupSetupQueueList. The ID is freshly
   * generated, so lineFriendGroupID is neither read nor updated here.
   */
  public static int addLineFriendsGroupList() throws SQLException {
    String sql = "INSERT INTO line_group_list (line_group_id,line_group_name,line_friends_list) VALUES (?,?,?);";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    StringBuffer friendsGroup = new StringBuffer();
    for (int i = 0; i < ServiceInfo.friendGroupSetupQueueList.size(); i++) {
      friendsGroup.append(ServiceInfo.friendGroupSetupQueueList.get(i)).append("_");
    }
    stat.setString(1, ServiceUtil.getUUID());
    stat.setString(2, ServiceInfo.lineFriendGroupName);
    stat.setString(3, friendsGroup.toString());
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Lists each sender with its download total. The total is read with getString, so it reaches the
   * caller as text rather than as a number.
   */
  public static JSONArray getTotalMailDownloadCountList() throws SQLException, JSONException {
    String sql = "SELECT * FROM mail_sender_list;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    JSONArray jar = new JSONArray();
    while (rs.next()) {
      JSONObject job = new JSONObject();
      job.put("senderName", rs.getString("sender_name"));
      job.put("downloadTotalCount", rs.getString("download_total_count"));
      jar.put(job);
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * Returns the stored total for one sender, or 0 when the sender has no row; if several rows
   * share the name, the last one read is returned.
   */
  public static int getTotalMailDownloadCountBySenderName(String senderName) throws SQLException, JSONException {
    String sql = "SELECT * FROM mail_sender_list WHERE sender_name=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, senderName);
    ResultSet rs = stat.executeQuery();
    int count = 0;
    while (rs.next()) {
      count = rs.getInt("download_total_count");
    }
    rs.close();
    stat.close();
    conn.close();
    return count;
  }

  /**
   * Replaces the stored total for a sender rather than adding to it. The current value is looked
   * up first, and it decides whether the existing row is updated or a new row is inserted.
   */
  public static int updateMailTotalDownloadCountBySenderName(String senderName, String count) throws SQLException, JSONException {
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    String sql = "SELECT download_total_count FROM mail_sender_list WHERE sender_name=?;";
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, senderName);
    ResultSet rs = stat.executeQuery();
    int totalCount = 0;
    while (rs.next()) {
      totalCount = rs.getInt("download_total_count");
    }
    int status = 0;
    // The branch is chosen by the stored count, not by whether a row exists: a sender with no row,
    // or with a stored 0, takes the insert path.
    if (totalCount > 0) {
      sql = "UPDATE mail_sender_list SET download_total_count=? WHERE sender_name=?;";
      PreparedStatement pstat = conn.prepareStatement(sql);
      // Passing the text through Integer.valueOf normalises it, so "007" is stored as "7", and a
      // non-numeric count throws NumberFormatException before any write. The insert branch stores
      // count unchanged.
      pstat.setString(1, String.valueOf(Integer.valueOf(count)));
      pstat.setString(2, senderName);
      status = pstat.executeUpdate();
      pstat.close();
      conn.close();
    } else {
      sql = "INSERT INTO mail_sender_list (sender_name,download_total_count) VALUES (?,?);";
      PreparedStatement pstat = conn.prepareStatement(sql);
      pstat.setString(1, senderName);
      pstat.setString(2, count);
      status = pstat.executeUpdate();
    }
    stat.close();
    conn.close();

    return status;
  }

  /**
   * Adds one received picture. Its print flag starts as '否', the value that the unprinted queries
   * and setRecordNotPrinted use, and its print time starts empty until
   * updateLinePicRecordPrintTime fills it.
   */
  public static int addLinePicRecord(String uuid, String picNO, String senderName, String picName, String timestamp) throws SQLException {
    String sql = "INSERT INTO line_pic_record (uuid,pic_no,pic_sender,pic_name,pic_timestamp,pic_print,pic_print_time) VALUES (?,?,?,?,?,?,?);";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, uuid);
    stat.setString(2, picNO);
    stat.setString(3, senderName);
    stat.setString(4, picName);
    stat.setString(5, timestamp);
    stat.setString(6, "否");
    stat.setString(7, "");
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Sets only the print time. The print flag is changed separately by setRecordPrinted or
   * setRecordNotPrinted, so a row can carry a print time while still flagged '否'.
   */
  public static int updateLinePicRecordPrintTime(String uuid, String printTime) throws SQLException {
    String sql = "UPDATE line_pic_record SET pic_print_time=? WHERE uuid=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, printTime);
    stat.setString(2, uuid);
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Returns every picture record with all seven columns under their column names, in the order
   * SQLite returns the rows, since there is no ORDER BY.
   */
  public static JSONArray getPicRecord() throws SQLException, JSONException {
    String sql = "SELECT * FROM line_pic_record;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    JSONArray jar = new JSONArray();
    while (rs.next()) {
      JSONObject job = new JSONObject();
      job.put("uuid", rs.getString("uuid"));
      job.put("pic_no", rs.getString("pic_no"));
      job.put("pic_sender", rs.getString("pic_sender"));
      job.put("pic_name", rs.getString("pic_name"));
      job.put("pic_timestamp", rs.getString("pic_timestamp"));
      job.put("pic_print", rs.getString("pic_print"));
      job.put("pic_print_time", rs.getString("pic_print_time"));
      jar.put(job);
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * COUNT(*) yields a single row, so the loop runs once. The column is read by the label
   * "COUNT(*)", which SQLite gives the expression when no alias is set.
   */
  public static int getPicNotPrintCount() throws SQLException, JSONException {
    String sql = "SELECT COUNT(*) FROM line_pic_record WHERE pic_print='否';";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    int count = 0;
    while (rs.next()) {
      count = rs.getInt("COUNT(*)");
    }
    rs.close();
    stat.close();
    conn.close();
    return count;
  }

  /**
   * Same count as getPicNotPrintCount but for the '是' flag that setRecordPrinted writes; rows
   * holding any other flag value are counted by neither method.
   */
  public static int getPicPrintedCount() throws SQLException, JSONException {
    String sql = "SELECT COUNT(*) FROM line_pic_record WHERE pic_print='是';";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    int count = 0;
    while (rs.next()) {
      count = rs.getInt("COUNT(*)");
    }
    rs.close();
    stat.close();
    conn.close();
    return count;
  }

  /**
   * Counts the pictures from one sender, returning 0 when the sender has none.
   */
  public static int getPicCountByAccount(String account) throws SQLException {
    // Unlike the neighbouring methods, the account goes through ServiceUtil.sqliteEscape and is
    // spliced into the quoted SQL literal instead of being bound as a parameter, so the escaping
    // step has to stay ahead of the concatenation.
    account = ServiceUtil.sqliteEscape(account);
    String sql = "SELECT COUNT(*) FROM line_pic_record WHERE pic_sender='" + account + "';";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    int maxCount = 0;
    while (rs.next()) {
      maxCount = rs.getInt("COUNT(*)");
    }
    rs.close();
    stat.close();
    conn.close();
    return maxCount;
  }

  /**
   * Counts records whose pic_name equals name exactly, returning 0 when no record has that name.
   */
  public static int getPicCountByName(String name) throws SQLException {
    String sql = "SELECT COUNT(*) FROM line_pic_record WHERE pic_name=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, name);
    ResultSet rs = stat.executeQuery();
    int maxCount = 0;
    while (rs.next()) {
      maxCount = rs.getInt("COUNT(*)");
    }
    rs.close();
    stat.close();
    conn.close();
    return maxCount;
  }

  public static int clearPicRecord() throws SQLException {
    // The SQL text carries two DELETE statements in one string, one for line_pic_record and one
    // for mail_sender_list, passed to a single executeUpdate call.
    String sql = "DELETE FROM line_pic_record;DELETE FROM mail_sender_list;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    int status = stat.executeUpdate(sql);
    stat.close();
    conn.close();
    return status;
  }

  /**
   * 日期範圍查詢圖片歷史紀錄
   */
  public static JSONArray getPicRecordFilterByDate(String startDate, String endDate) throws SQLException, JSONException, ParseException {
    // 結束日期+1天
    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(endDate);
    // endDate must be in yyyy-MM-dd form, or parse throws ParseException. The Calendar add rolls
    // over month and year boundaries, so the last day of a month becomes the first day of the
    // next.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.DATE, 1);
    String newEndDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());

    // BETWEEN is inclusive and compares pic_timestamp with the text that date() returns. With the
    // upper bound moved one day forward, a stored timestamp that starts with the end date and
    // carries a time of day still sorts below the bound and is included, where the unmoved bound
    // would leave it out. A value exactly equal to the next day's bare date is also included.
    String sql = "SELECT * FROM line_pic_record WHERE pic_timestamp BETWEEN date(?) AND date(?);";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, startDate);
    stat.setString(2, newEndDate);
    ResultSet rs = stat.executeQuery();
    JSONArray jar = new JSONArray();
    while (rs.next()) {
      JSONObject job = new JSONObject();
      job.put("uuid", rs.getString("uuid"));
      job.put("pic_no", rs.getString("pic_no"));
      job.put("pic_sender", rs.getString("pic_sender"));
      job.put("pic_name", rs.getString("pic_name"));
      job.put("pic_timestamp", rs.getString("pic_timestamp"));
      job.put("pic_print", rs.getString("pic_print"));
      job.put("pic_print_time", rs.getString("pic_print_time"));
      jar.put(job);
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * 查詢尚未列印圖片
   */
  public static JSONArray getPicRecordFilterByUnPrint() throws SQLException, JSONException {
    // Selects the print queue: records still carrying the '否' flag, whether never printed or reset
    // after a failed print by setRecordNotPrinted.
    String sql = "SELECT * FROM line_pic_record WHERE pic_print='否';";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    JSONArray jar = new JSONArray();
    while (rs.next()) {
      JSONObject job = new JSONObject();
      job.put("uuid", rs.getString("uuid"));
      job.put("pic_no", rs.getString("pic_no"));
      job.put("pic_sender", rs.getString("pic_sender"));
      job.put("pic_name", rs.getString("pic_name"));
      job.put("pic_timestamp", rs.getString("pic_timestamp"));
      job.put("pic_print", rs.getString("pic_print"));
      job.put("pic_print_time", rs.getString("pic_print_time"));
      jar.put(job);
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * Returns the records with the given picture number. Because no is an int, the concatenation
   * produces a bare numeric literal, so 12 yields pic_no=12 with no quoting.
   */
  public static JSONArray getPicRecordFilterByNo(int no) throws SQLException, JSONException {
    String sql = "SELECT * FROM line_pic_record WHERE pic_no=" + no + ";";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    JSONArray jar = new JSONArray();
    while (rs.next()) {
      JSONObject job = new JSONObject();
      job.put("uuid", rs.getString("uuid"));
      job.put("pic_no", rs.getString("pic_no"));
      job.put("pic_sender", rs.getString("pic_sender"));
      job.put("pic_name", rs.getString("pic_name"));
      job.put("pic_timestamp", rs.getString("pic_timestamp"));
      job.put("pic_print", rs.getString("pic_print"));
      job.put("pic_print_time", rs.getString("pic_print_time"));
      jar.put(job);
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * Updates the hyperlink row whose item equals index. No row is created, so the result is 0 for
   * an unknown index.
   */
  public static int saveHyperLinkInfo(String index, String linkName, String links) throws SQLException, JSONException {
    String sql = "UPDATE hyper_link_info SET item_name=?, url=? WHERE item=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    int status = 0;
    stat.setString(1, linkName);
    stat.setString(2, links);
    stat.setString(3, index);
    status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Returns only item_name and url for each row, without the item key, so entries are
   * distinguished only by their position in the array.
   */
  public static JSONArray getHyperLink() throws SQLException, JSONException {
    String sql = "SELECT * FROM hyper_link_info;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    JSONArray jar = new JSONArray();
    while (rs.next()) {
      JSONObject job = new JSONObject();
      job.put("item_name", rs.getString("item_name"));
      job.put("url", rs.getString("url"));
      jar.put(job);
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * Collects six client_info settings into one object keyed by item name; a setting with no row is
   * simply absent from the result.
   */
  public static JSONObject getPrinterConfig() throws SQLException, JSONException {
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    JSONObject job = new JSONObject();
    String sql = "SELECT value FROM client_info WHERE item='printer_1';";
    ResultSet rs = stat.executeQuery(sql);
    while (rs.next()) {
      job.put("printer_1", rs.getString("value"));
    }
    sql = "SELECT value FROM client_info WHERE item='printer_2';";
    // Executing the same Statement again closes its previous ResultSet under JDBC rules, so only
    // the last one needs the explicit close below.
    rs = stat.executeQuery(sql);
    while (rs.next()) {
      job.put("printer_2", rs.getString("value"));
    }
    sql = "SELECT value FROM client_info WHERE item='print_type';";
    rs = stat.executeQuery(sql);
    while (rs.next()) {
      job.put("print_type", rs.getString("value"));
    }
    sql = "SELECT value FROM client_info WHERE item='paper_limit';";
    rs = stat.executeQuery(sql);
    while (rs.next()) {
      job.put("paper_limit", rs.getString("value"));
    }
    sql = "SELECT value FROM client_info WHERE item='queue_limit';";
    rs = stat.executeQuery(sql);
    while (rs.next()) {
      job.put("queue_limit", rs.getString("value"));
    }
    sql = "SELECT value FROM client_info WHERE item='sound_path';";
    rs = stat.executeQuery(sql);
    while (rs.next()) {
      job.put("sound_path", rs.getString("value"));
    }
    rs.close();
    stat.close();
    conn.close();
    return job;
  }

  /**
   * Writes six settings with one PreparedStatement that is rebound for each item. The return value
   * is the sum of affected rows: 6 when each item row exists once, and lower when some are
   * missing, since UPDATE adds no rows.
   */
  public static int savePrinterConfig(String printer1, String printer2, String printType, String paperLimit, String queueLimit, String soundPath) throws SQLException, JSONException {
    String sql = "UPDATE client_info SET value=? WHERE item=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    int status = 0;
    stat.setString(1, printer1);
    stat.setString(2, "printer_1");
    status += stat.executeUpdate();
    stat.setString(1, printer2);
    stat.setString(2, "printer_2");
    status += stat.executeUpdate();
    stat.setString(1, printType);
    stat.setString(2, "print_type");
    status += stat.executeUpdate();
    stat.setString(1, paperLimit);
    stat.setString(2, "paper_limit");
    status += stat.executeUpdate();
    stat.setString(1, queueLimit);
    stat.setString(2, "queue_limit");
    status += stat.executeUpdate();
    stat.setString(1, soundPath);
    stat.setString(2, "sound_path");
    status += stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * 改變圖片的列印狀態
   */
  public static int setRecordPrinted(String uuid) throws SQLException {
    // Marks a record as printed by its uuid; the result is 0 when no record has that uuid.
    String sql = "UPDATE line_pic_record SET pic_print='是' WHERE uuid=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    int status = 0;
    stat.setString(1, uuid);
    status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * 列印失敗的圖片改回未列印，等候再次列印
   */
  public static int setRecordNotPrinted(String uuid) throws SQLException {
    // Reverses setRecordPrinted, putting the record back into the set that
    // getPicRecordFilterByUnPrint and getPicNotPrintCount see; the stored print time is left as it
    // was.
    String sql = "UPDATE line_pic_record SET pic_print='否' WHERE uuid=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, uuid);
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * 將下載失敗的圖片資訊儲存
   */
  public static int addLinePicRegetRecord(String uuid, String url, String fileName, String picNo, String senderName, String timestamp) throws SQLException {
    // Keeps the source url and target file name needed to attempt the download again, alongside
    // the picture number, sender and timestamp.
    String sql = "INSERT INTO line_pic_reget (uuid,url,file_name,pic_no,sender_name,timestamp) VALUES (?,?,?,?,?,?);";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, uuid);
    stat.setString(2, url);
    stat.setString(3, fileName);
    stat.setString(4, picNo);
    stat.setString(5, senderName);
    stat.setString(6, timestamp);
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * 查詢下載失敗的圖片資訊
   */
  public static JSONArray getLinePicRegetRecordList() throws SQLException, JSONException {
    // Returns all stored retry entries in the order SQLite returns them, each keyed by its column
    // names.
    String sql = "SELECT * FROM line_pic_reget;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    Statement stat = conn.createStatement();
    ResultSet rs = stat.executeQuery(sql);
    JSONArray jar = new JSONArray();
    while (rs.next()) {
      JSONObject job = new JSONObject();
      job.put("uuid", rs.getString("uuid"));
      job.put("url", rs.getString("url"));
      job.put("file_name", rs.getString("file_name"));
      job.put("pic_no", rs.getString("pic_no"));
      job.put("sender_name", rs.getString("sender_name"));
      job.put("timestamp", rs.getString("timestamp"));
      jar.put(job);
    }
    rs.close();
    stat.close();
    conn.close();
    return jar;
  }

  /**
   * 刪除下載失敗的圖片資訊
   */
  public static int deleteLinePicRegetRecord(String uuid) throws SQLException {
    // Removes a retry entry by uuid and returns the number of rows removed, 0 when none matched.
    String sql = "DELETE FROM line_pic_reget WHERE uuid=?;";
    BusinessDBLogic bbd = new BusinessDBLogic();
    Connection conn = bbd.getConnection();
    PreparedStatement stat = conn.prepareStatement(sql);
    stat.setString(1, uuid);
    int status = stat.executeUpdate();
    stat.close();
    conn.close();
    return status;
  }

  /**
   * Manual entry point that deletes one retry record by a fixed uuid and logs the affected-row
   * count; any failure is printed rather than rethrown.
   */
  public static void main(String[] args){
    try {
      log.info(deleteLinePicRegetRecord("3A3283D03096441D9FBE6C5E870785C2"));
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
