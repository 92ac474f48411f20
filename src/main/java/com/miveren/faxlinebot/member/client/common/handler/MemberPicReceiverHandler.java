package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.task.DownloadImageTask;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.common.util.ThreadPool;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 會員接收圖片 Handler
 *
 */
public class MemberPicReceiverHandler implements ICommandHandler {

	/**
	 * LOGGER
	 */
	private static final Logger log = Logger.getLogger(MemberPicReceiverHandler.class);

	/**
	 * 會員接收圖片 Handler
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// 取得 JSON 圖片網址值
		try {

			// Get image URL JSONArray
			JSONArray imgjar = data.getJSONObject("data").getJSONArray("pic_url_list");

			// Get and split img url
			for (int i = 0; i < imgjar.length(); i++) {

				// 任務ID(UUID)
				String uuid = ServiceUtil.getUUID();

				// New url from Json
				String url = imgjar.getString(i);

				// 會員ID(UUID)
				String memberUUID = url.split("/")[3].split("_")[0];

				// 發送人ID(UID)
				String friendUID = url.split("/")[3].split("_")[1];

				// 圖片名稱
				String picName = url.split("/")[3];

				// 圖片編號
				String picNO = url.split("/")[3].split("_")[2];

				// 時間戳
				String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());

				// 發送人名
				String senderName = "";

				// 取得發送人名稱
				for (int j = 0; j < ServiceInfo.friendsInfoList.length(); j++) {

					// 確認知發送人ID相等
					if (ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_id").equals(friendUID)) {

						// Get sender's name from member's LINE friends list
						senderName = ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name");

					}

				}

				if ((url.equals("") || url == null) || (picName.equals("") || picName == null)) {

					// Debug log
					log.info(APIScriptNameMap.MEMBER_CHECK_SEND_PIC.getAPIScriptNameMap() + " 接收圖片名稱或檔名為空");

				} else {

					// Download image on the thread pool
					ThreadPool.getInstance().putThread(new DownloadImageTask(url, picName, uuid, picNO, senderName, timestamp));

				}

			}

		} catch (JSONException e) {

			// Error log
			log.info(APIScriptNameMap.MEMBER_CHECK_SEND_PIC.getAPIScriptNameMap() + " 接收圖片資料解析資料異常", e);

		}

	}

}
