/*
 * Static helpers used across the client: integer config lookup, AES encryption and decryption with
 * a key derived from a shared string, MD5 hex digests, ID and SQL-quoting helpers, picture
 * download, mailbox login and logout, image bit depth, timestamps and printer queue counts. A
 * successful mailbox login stores the connected Store and its opened INBOX Folder in ServiceInfo.
 * mailLogout closes and clears those same fields.
 */
package com.miveren.faxlinebot.member.client.common.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.QueuedJobCount;

import org.apache.log4j.Logger;

public class ServiceUtil {

	private final static Logger log = Logger.getLogger(ServiceUtil.class);

	/** 讀取設定檔 config.properties 的整數值 */
	public static int getIntResourceByKey(String key) {
		// Throws MissingResourceException if the config bundle or key is missing, and
		// NumberFormatException if the trimmed value is not an integer. Surrounding spaces are
		// allowed.
		return Integer.parseInt(ResourceBundle.getBundle("config").getString(key).trim());
	}

	/** 由共用密鑰取得 AES 金鑰 (SHA-256 前 16 位元組) */
	private static SecretKeySpec aesKey(String key) throws NoSuchAlgorithmException {
		// Hashing gives a 32-byte SHA-256 digest whatever the length of the key text, and the
		// first 16 bytes form a 128-bit AES key. Encrypt and decrypt derive it the same way, so
		// they agree for the same string.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/** AES 加密，回傳 Base64 文字 */
	public static String AESEncrypt(String text, String key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// PKCS5 padding rounds the UTF-8 bytes up to the next 16-byte block, adding a full block
		// when the length is already a multiple of 16. So 20 bytes become 32, and 16 bytes also
		// become 32, before Base64 encoding.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** AES 解密，收到的是 URL 編碼後的 Base64 文字 */
	public static String AESDecrypt(String urlEncodedText, String key) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		// This undoes the sender's encoding in reverse order: URL-decode first, then
		// Base64-decode. A '+' in the Base64 text must arrive percent-encoded, since URLDecoder
		// turns a bare '+' into a space.
		byte[] data = Base64.getDecoder().decode(URLDecoder.decode(urlEncodedText, "utf-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
		// If the key text differs from the one used to encrypt, or the data is altered, doFinal
		// usually throws BadPaddingException.
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes. %02x prints a signed byte as
	 * its unsigned value, so byte -1 becomes "ff" and byte 10 becomes "0a".
	 */
	public static String md5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** 32 位大寫十六進位 UUID */
	public static String getUUID() {
		// The standard UUID text is 32 hex digits plus 4 hyphens. Dropping the hyphens leaves
		// exactly 32 characters, which are then upper-cased.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/** SQL 字串內的單引號跳脫 */
	public static String sqliteEscape(String value) {
		// Each single quote is doubled so the value can sit inside a '...' SQL literal; for
		// example, it's becomes it''s.
		return value.replace("'", "''");
	}

	/** 下載圖片至 pic 目錄，伺服器未給檔案時回傳 false */
	public static boolean getImageSSLURL(String url, String fileName)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		// Saves under the relative pic directory through the updater module's ServiceUtil and
		// returns its boolean unchanged.
		return com.miveren.faxlinebot.member.updater.ServiceUtil.getUpdateSSLURL(url, "pic" + File.separator + fileName);
	}

	public static boolean emailIMAPLogin(String url, String account, String password, String port, String ssl)
			throws MessagingException {
		// An ssl value of "0" selects imaps. Any other value, including null, selects plain imap.
		return emailLogin("0".equals(ssl) ? "imaps" : "imap", url, account, password, port);
	}

	public static boolean emailPOP3Login(String url, String account, String password, String port, String ssl)
			throws MessagingException {
		// Same ssl rule as IMAP: "0" selects pop3s, anything else plain pop3.
		return emailLogin("0".equals(ssl) ? "pop3s" : "pop3", url, account, password, port);
	}

	private static boolean emailLogin(String protocol, String url, String account, String password, String port)
			throws MessagingException {
		Properties props = new Properties();
		props.put("mail.store.protocol", protocol);
		Store store = Session.getInstance(props).getStore(protocol);
		try {
			// The port text must parse as an int, or a NumberFormatException propagates.
			store.connect(url, Integer.parseInt(port), account, password);
		} catch (AuthenticationFailedException e) {
			// Only rejected credentials give false. Other connection failures propagate as
			// MessagingException.
			log.info("信箱登入被拒 → " + e.getMessage());
			return false;
		}
		Folder folder = store.getFolder("INBOX");
		try {
			// READ_WRITE lets mailLogout's close(true) expunge messages marked deleted. If opening
			// fails, the store is closed before rethrowing, so the connection does not stay open.
			folder.open(Folder.READ_WRITE);
		} catch (MessagingException e) {
			store.close();
			throw e;
		}
		// The shared fields are assigned only after both connect and open succeed.
		ServiceInfo.emailStore = store;
		ServiceInfo.mailFolder = folder;
		return true;
	}

	/** 關閉信箱，刪除已標記的郵件 */
	public static void mailLogout() throws MessagingException {
		// close(true) expunges deleted messages. It is skipped when there is no folder or it is
		// already closed.
		if (ServiceInfo.mailFolder != null && ServiceInfo.mailFolder.isOpen()) {
			ServiceInfo.mailFolder.close(true);
		}
		if (ServiceInfo.emailStore != null) {
			ServiceInfo.emailStore.close();
		}
		// Cleared even when nothing was open, so a repeated call does nothing.
		ServiceInfo.mailFolder = null;
		ServiceInfo.emailStore = null;
	}

	public static int getBitsPerPixel(String path) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		// ImageIO.read returns null when no reader recognizes the file, and that is reported as 0.
		// A 24-bit RGB image returns 24.
		return image == null ? 0 : image.getColorModel().getPixelSize();
	}

	public static String nowDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
	}

	/** 打印機佇列中的工作數 */
	public static int getPrinterJobQueueCount(String printerName) {
		// Printers are matched by exact name. An unknown name and a service that does not report
		// QueuedJobCount both return 0, the same as an empty queue.
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (service.getName().equals(printerName)) {
				QueuedJobCount count = (QueuedJobCount) service.getAttributes().get(QueuedJobCount.class);
				return count == null ? 0 : count.getValue();
			}
		}
		return 0;
	}
}
