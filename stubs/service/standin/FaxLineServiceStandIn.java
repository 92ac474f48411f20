/*
 * Stand-in for the fax-LINE service (ws://service.example:8080/entrance, the maker's server, which
 * can't be had here). A small WebSocket server on this machine that speaks the client's protocol
 * with the client's own ServiceUtil and CommandName, keeps its members in stubs/service/members.json,
 * serves pushed pictures and update files over HTTP on the same port, and runs each member's fax
 * mailbox with GreenMail. Like every licence-server stand-in it always refuses the licence: a right
 * password is answered -7, a wrong one 0. Console commands: see HELP.
 */
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.miveren.faxlinebot.member.client.common.entity.CommandName;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class FaxLineServiceStandIn {

	private static final Logger log = Logger.getLogger(FaxLineServiceStandIn.class);

	static final String HELP = "pic <account> <friendId> <image>   push a LINE picture from a friend\n"
			+ "mail <account> <sender> <tiff>      deliver a fax mail into the member's mailbox\n"
			+ "hold | release                      stop / start serving pushed pictures\n"
			+ "kick                                end the connected clients' connections\n"
			+ "quit";

	/** fields between login_account and token in each command's hash, as WebsocketServiceHandler builds it */
	private static final Map<String, String[]> HASH_FIELDS = new HashMap<>();
	static {
		HASH_FIELDS.put(CommandName.FRONTEND_LINE_FRIENDS_LIST_UPDATE.getCommandName(), new String[] {});
		HASH_FIELDS.put(CommandName.FRONTEND_LINE_FRIENDS_DELETE.getCommandName(), new String[] { "line_uuid" });
		HASH_FIELDS.put(CommandName.FRONTEND_LINE_FRIENDS_MODIFY.getCommandName(), new String[] { "line_uuid", "line_name" });
		HASH_FIELDS.put(CommandName.FRONTEND_LINE_SEND_TEXT_MESSAGE.getCommandName(),
				new String[] { "line_friends_id", "line_text_message", "login_uuid" });
		HASH_FIELDS.put(CommandName.FRONTEND_LINE_SEND_IMAGE_MESSAGE.getCommandName(),
				new String[] { "line_friends_id", "line_image_message", "line_image_type", "login_uuid" });
		HASH_FIELDS.put(CommandName.FRONTEND_MEMBER_CHANGE_PASSWORD.getCommandName(), new String[] { "new_password", "login_uuid" });
		HASH_FIELDS.put(CommandName.FRONTEND_MEMBER_PAY_NOTIFICATION.getCommandName(),
				new String[] { "login_uuid", "pay_amount", "pay_account_last5", "pay_timestamp" });
		HASH_FIELDS.put(CommandName.FRONTEND_UPDATE_ADMIN_INFO.getCommandName(),
				new String[] { "download_pic_count", "printed_pic_count" });
	}

	public final int port;
	public final int imapPort;
	public final int pop3Port;
	public final int smtpPort;
	public final File www;
	public final File outbox;
	private final JSONArray members;
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> picCounter = new ConcurrentHashMap<>();
	private volatile boolean holdPictures = false;
	/** the last status report (FRONTEND_UPDATE_ADMIN_INFO): "downloaded/not printed" */
	public volatile String lastStatusReport;
	private Server server;
	private GreenMail greenMail;

	public FaxLineServiceStandIn(int port, int mailPortBase, File membersFile, File workDir) throws IOException {
		this.port = port;
		this.imapPort = mailPortBase + 143;
		this.pop3Port = mailPortBase + 110;
		this.smtpPort = mailPortBase + 25;
		this.members = new JSONArray(new String(Files.readAllBytes(membersFile.toPath()), StandardCharsets.UTF_8));
		this.www = new File(workDir, "www");
		this.outbox = new File(workDir, "outbox");
		new File(www, "update").mkdirs();
		outbox.mkdirs();
	}

	public void start() throws Exception {
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
		greenMail.start();
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			greenMail.setUser(m.getString("email_account"), m.getString("email_account"), m.getString("email_password"));
		}
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.getPolicy().setMaxTextMessageSize(16 * 1024 * 1024);
				factory.getPolicy().setIdleTimeout(ServiceConfig.getSessionIdleTimeout());
				factory.setCreator((req, resp) -> new EntranceSocket());
			}
		}), "/entrance");
		context.addServlet(new ServletHolder(new FileServlet()), "/*");
		server.setHandler(context);
		server.start();
		log.info("傳真LINE服務替身 → ws://localhost:" + port + "/entrance，IMAP " + imapPort + "，POP3 " + pop3Port + "，SMTP " + smtpPort);
	}

	public void stop() throws Exception {
		server.stop();
		greenMail.stop();
	}

	private JSONObject member(String account) {
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("login_account").equals(account)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject friend(JSONObject member, String friendId) {
		JSONArray friends = member.getJSONArray("friends_list");
		for (int i = 0; i < friends.length(); i++) {
			if (friends.getJSONObject(i).getString("line_friend_id").equals(friendId)) {
				return friends.getJSONObject(i);
			}
		}
		return null;
	}

	private String hash(String... parts) throws Exception {
		return ServiceUtil.md5(String.join("", parts) + ServiceConfig.getPrivateKey());
	}

	/** Serves one decrypted command; returns the answer, or null when none is due. */
	synchronized JSONObject handle(JSONObject cmd) throws Exception {
		String api = cmd.getString("api_name");
		JSONObject answer = new JSONObject().put("api_name", api).put("status", 0);
		if (api.equals(CommandName.PING_PONG.getCommandName())) {
			return null;
		}
		if (api.equals(CommandName.FRONTEND_MEMBER_LOGIN.getCommandName())) {
			String account = cmd.optString("login_account");
			String password = cmd.optString("login_password");
			JSONObject m = member(account);
			boolean ok = m != null && m.getString("login_password").equals(password)
					&& hash(api, account, password).equals(cmd.optString("hash"));
			// 授權由原廠授權伺服器決定：替身一律拒絕 (-7)
			log.info("登入 " + account + (ok ? " 密碼正確，授權拒絕 (-7)" : " 帳號或密碼錯誤 (0)"));
			return answer.put("status", ok ? -7 : 0);
		}
		String[] fields = HASH_FIELDS.get(api);
		String[] login = cmd.optString("login_account").split(":");
		JSONObject m = login.length == 3 ? member(login[0]) : null;
		if (fields == null || m == null || !m.getString("uuid").equals(login[2])) {
			log.info("拒絕命令 " + api + " → " + cmd.optString("login_account"));
			return answer;
		}
		StringBuilder hashed = new StringBuilder(api).append(cmd.getString("login_account"));
		for (String f : fields) {
			hashed.append(cmd.get(f).toString());
		}
		if (!hash(hashed.toString(), login[1]).equals(cmd.optString("hash"))) {
			log.info("hash 不符 " + api);
			return answer;
		}
		String account = login[0];
		JSONArray friends = m.getJSONArray("friends_list");
		if (api.equals(CommandName.FRONTEND_LINE_FRIENDS_LIST_UPDATE.getCommandName())) {
			return answer.put("status", 1).put("data", new JSONObject().put("friends_list", friends));
		} else if (api.equals(CommandName.FRONTEND_LINE_FRIENDS_DELETE.getCommandName())
				|| api.equals(CommandName.FRONTEND_LINE_FRIENDS_MODIFY.getCommandName())) {
			JSONObject f = friend(m, cmd.getString("line_uuid"));
			if (f == null) {
				return answer;
			}
			if (cmd.has("line_name")) {
				f.put("line_friend_name", cmd.getString("line_name"));
			} else {
				for (int i = 0; i < friends.length(); i++) {
					if (friends.getJSONObject(i) == f) {
						friends.remove(i);
					}
				}
			}
			log.info(account + " 好友 " + f);
		} else if (api.equals(CommandName.FRONTEND_LINE_SEND_TEXT_MESSAGE.getCommandName())
				|| api.equals(CommandName.FRONTEND_LINE_SEND_IMAGE_MESSAGE.getCommandName())) {
			boolean text = cmd.has("line_text_message");
			byte[] content = text ? cmd.getString("line_text_message").getBytes(StandardCharsets.UTF_8)
					: Base64.getDecoder().decode(cmd.getString("line_image_message"));
			String name = System.currentTimeMillis() + "_%d." + (text ? "txt" : cmd.getString("line_image_type"));
			JSONArray ids = cmd.getJSONArray("line_friends_id");
			for (int i = 0; i < ids.length(); i++) {
				if (friend(m, ids.getString(i)) == null) {
					return answer;
				}
			}
			for (int i = 0; i < ids.length(); i++) {
				File dir = new File(outbox, account + File.separator + ids.getString(i));
				dir.mkdirs();
				// written beside, then moved in whole
				java.nio.file.Path part = Files.write(Files.createTempFile(outbox.toPath(), "message", ".part"), content);
				Files.move(part, new File(dir, String.format(name, i)).toPath(), StandardCopyOption.ATOMIC_MOVE);
			}
			log.info(account + " 傳送" + (text ? "文字" : "圖片") + "訊息給 " + ids);
		} else if (api.equals(CommandName.FRONTEND_MEMBER_CHANGE_PASSWORD.getCommandName())) {
			m.put("login_password", cmd.getString("new_password"));
			log.info(account + " 修改密碼");
		} else if (api.equals(CommandName.FRONTEND_MEMBER_PAY_NOTIFICATION.getCommandName())) {
			log.info(account + " 繳款通知 金額:" + cmd.getString("pay_amount") + " 帳號末五碼:" + cmd.getString("pay_account_last5")
					+ " 時間:" + cmd.getString("pay_timestamp"));
		} else {
			log.info(account + " 狀態回報 下載:" + cmd.getString("download_pic_count") + " 未列印:" + cmd.getString("printed_pic_count"));
			lastStatusReport = cmd.getString("download_pic_count") + "/" + cmd.getString("printed_pic_count");
		}
		return answer.put("status", 1);
	}

	private void send(Session session, JSONObject message) throws Exception {
		session.getRemote().sendString(ServiceUtil.AESEncrypt(message.toString(), ServiceConfig.getPrivateKey()));
	}

	/** Sends a command to every connected client; returns how many got it. */
	int push(JSONObject message) throws Exception {
		int count = 0;
		for (Session session : sessions) {
			if (session.isOpen()) {
				send(session, message);
				count++;
			}
		}
		log.info("推送 " + message.getString("api_name") + " → " + count + " 個連線");
		return count;
	}

	/** Copies a picture into the served folder and pushes MEMBER_PIC_CHECKER; returns its address. */
	public String pushPicture(String account, String friendId, File image) throws Exception {
		JSONObject m = member(account);
		if (m == null || friend(m, friendId) == null) {
			throw new IllegalArgumentException("unknown member or friend");
		}
		int picNo = picCounter.merge(account, 1, Integer::sum);
		String name = m.getString("uuid") + "_" + friendId + "_" + picNo + "_" + System.currentTimeMillis()
				+ image.getName().substring(image.getName().lastIndexOf('.'));
		Files.copy(image.toPath(), new File(www, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		String url = "http://localhost:" + port + "/" + name;
		push(new JSONObject().put("api_name", CommandName.MEMBER_PIC_CHECKER.getCommandName()).put("status", 1)
				.put("data", new JSONObject().put("pic_url_list", new JSONArray().put(url))));
		return url;
	}

	/** Mails a TIFF fax from sender into the member's mailbox through the SMTP server. */
	public void deliverFax(String account, String sender, File tiff) throws Exception {
		JSONObject m = member(account);
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", String.valueOf(smtpPort));
		MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(props));
		message.setFrom(new InternetAddress(sender));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(m.getString("email_account")));
		message.setSubject("FAX " + tiff.getName(), "UTF-8");
		MimeBodyPart body = new MimeBodyPart();
		body.setText("傳真 " + tiff.getName(), "UTF-8");
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setDataHandler(new DataHandler(new FileDataSource(tiff) {
			@Override
			public String getContentType() {
				return "image/tiff";
			}
		}));
		attachment.setFileName(tiff.getName());
		attachment.setDisposition(MimeBodyPart.ATTACHMENT);
		MimeMultipart multipart = new MimeMultipart(body, attachment);
		message.setContent(multipart);
		Transport.send(message);
		log.info("傳真郵件 " + sender + " → " + m.getString("email_account") + " " + tiff.getName());
	}

	public int kick() throws Exception {
		return push(new JSONObject().put("api_name", CommandName.MEMBER_KICK_CONNECTION.getCommandName()).put("status", 1));
	}

	public void holdPictures(boolean hold) {
		holdPictures = hold;
	}

	/** One console command; returns what to print. */
	String command(String line) throws Exception {
		String[] a = line.trim().split("\\s+", 4);
		switch (a[0]) {
		case "pic":
			return a.length == 4 ? pushPicture(a[1], a[2], new File(a[3])) : HELP;
		case "mail":
			if (a.length != 4) {
				return HELP;
			}
			deliverFax(a[1], a[2], new File(a[3]));
			return "delivered";
		case "hold":
		case "release":
			holdPictures(a[0].equals("hold"));
			return a[0];
		case "kick":
			return "kicked " + kick();
		default:
			return HELP;
		}
	}

	private class EntranceSocket extends WebSocketAdapter {
		@Override
		public void onWebSocketConnect(Session session) {
			super.onWebSocketConnect(session);
			sessions.add(session);
			log.info("連線 ← " + session.getRemoteAddress());
		}

		@Override
		public void onWebSocketText(String message) {
			try {
				JSONObject cmd = new JSONObject(
						ServiceUtil.AESDecrypt(URLEncoder.encode(message, "utf-8"), ServiceConfig.getPrivateKey()));
				log.info("接收命令 ← " + cmd.getString("api_name"));
				JSONObject answer = handle(cmd);
				if (answer != null) {
					send(getSession(), answer);
				}
			} catch (Exception e) {
				log.info("無法處理命令", e);
			}
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			sessions.remove(getSession());
			super.onWebSocketClose(statusCode, reason);
		}
	}

	/** Serves the files of www/: pushed pictures (unless held) and update/. */
	private class FileServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getPathInfo() == null ? "" : req.getPathInfo();
			File file = new File(www, path);
			if (path.contains("..") || !file.isFile() || (holdPictures && !path.startsWith("/update/"))) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentLengthLong(file.length());
			Files.copy(file.toPath(), resp.getOutputStream());
		}
	}

	public static void main(String[] args) throws Exception {
		FaxLineServiceStandIn service = new FaxLineServiceStandIn(Integer.getInteger("standin.port", 18080),
				Integer.getInteger("standin.mailPortBase", 3000), new File("stubs/service/members.json"),
				new File(System.getProperty("standin.dir", "run/service")));
		service.start();
		System.out.println(HELP);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
			try {
				System.out.println(service.command(line));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		if (line == null) {
			// no console: serve until stopped
			service.server.join();
		}
		service.stop();
	}
}
