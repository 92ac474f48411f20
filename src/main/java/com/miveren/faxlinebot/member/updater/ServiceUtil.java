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
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * 下載工具 (接受服務的自簽憑證)
 */
public class ServiceUtil {

	private static final Logger log = Logger.getLogger(ServiceUtil.class);

	/** 下載檔案至工作目錄下的 fileName，伺服器未給檔案時回傳 false */
	public static boolean getUpdateSSLURL(String url, String fileName)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
		}
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log.info("下載失敗 → " + url + " " + conn.getResponseCode());
				return false;
			}
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} finally {
			conn.disconnect();
		}
	}
}
