/*
 * Downloads a file over HTTP or HTTPS, with a 10 s connect and a 30 s read timeout, and saves it
 * under the working directory. It returns true only when the server answered with status 200.
 */
package com.miveren.faxlinebot.member.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * 下載工具 (HTTPS 依 Java 信任的憑證驗證伺服器)
 */
public class ServiceUtil {

	private static final Logger log = Logger.getLogger(ServiceUtil.class);

	/** 下載檔案至工作目錄下的 fileName，伺服器未給檔案時回傳 false */
	public static boolean getUpdateSSLURL(String url, String fileName)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log.info("下載失敗 → " + url + " " + conn.getResponseCode());
				return false;
			}
			try (InputStream in = conn.getInputStream()) {
				// REPLACE_EXISTING overwrites an earlier download of the same name; without it a
				// repeat download would throw FileAlreadyExistsException.
				Files.copy(in, new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} finally {
			// Runs on both return paths and on exceptions, so the connection is always released.
			conn.disconnect();
		}
	}
}
