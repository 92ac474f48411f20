/*
 * Reads and writes the single version_control row of the update_info table in a local SQLite
 * database. Each public static method opens its own connection through getConnection, runs one
 * statement, closes what it opened, and returns the result.
 */
package com.miveren.faxlinebot.member.updater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * DB 操作讀寫本機版本號 class
 */
public class BusinessDBLogic {

	private static final Logger log = Logger.getLogger(BusinessDBLogic.class);
	/** 取得DB連線 */
	private Connection getConnection() throws SQLException {
		SQLiteConfig config = new SQLiteConfig();
		config.setSharedCache(true);

		SQLiteDataSource source = new SQLiteDataSource(config);
		// The path is relative, so it resolves against the process working directory.
		source.setUrl("jdbc:sqlite:updater/lib/localstorage.db");

		return source.getConnection();
	}

	/** 取得本機版本號 */
	public static String getLocalVersionControl() throws SQLException {

		String sql = "SELECT value FROM update_info WHERE key='version_control';";

		BusinessDBLogic bbd = new BusinessDBLogic();
		Connection conn = bbd.getConnection();
		Statement stat = conn.createStatement();

		ResultSet rs = stat.executeQuery(sql);
		String ver = new String();
		// If several rows match, the last one read wins; if none match, the empty string is
		// returned.
		while (rs.next()) {
			ver = rs.getString("value");
		}

		rs.close();
		stat.close();
		conn.close();

		return ver;
	}

	/** 修改本機版本號 */
	public static int modifyLocalVersionControl(String version) throws SQLException {

		String sql = "UPDATE update_info SET value=? WHERE key='version_control';";

		BusinessDBLogic bbd = new BusinessDBLogic();
		Connection conn = bbd.getConnection();

		PreparedStatement stat = conn.prepareStatement(sql);
		stat.setString(1, version);

		// executeUpdate returns the count of changed rows, so 0 means no version_control row
		// exists; this method never inserts one.
		int status = stat.executeUpdate();

		stat.close();
		conn.close();
		
		return status;

	}

	
	public static void main(String[] args) {
		try {
			log.info(modifyLocalVersionControl("2.31"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
