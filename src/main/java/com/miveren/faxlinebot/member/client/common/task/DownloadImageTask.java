/*
 * Downloads one image from a URL into a file. On success it records the image as a new picture,
 * refreshes the shared counts and the JavaFX tables and labels, then reports the totals over the
 * websocket. A failed download is stored instead as a reget record with the same fields.
 * Everything the task needs is passed to the constructor, so each instance holds the data for a
 * single image.
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadImageTask implements Runnable
{
	private final static Logger log = Logger.getLogger(DownloadImageTask.class);
	private String url;
	private String fileName;
	private String uuid;
	private String picNO;
	private String senderName;
	private String timestamp;

	public DownloadImageTask(String url, String fileName, String uuid, String picNO, String senderName, String timestamp)
	{
		this.url = url;
		this.fileName = fileName;
		this.uuid = uuid;
		this.picNO = picNO;
		this.senderName = senderName;
		this.timestamp = timestamp;
	}

	@Override
	public void run()
	{
		try
		{
			// A false result means the download failed without an exception. The image is stored
			// as a reget record, and nothing else runs.
			if (!ServiceUtil.getImageSSLURL(url, fileName))
			{
				log.info("圖片下載失敗，準備重收，URL: " + url);
				BusinessDBLogic.addLinePicRegetRecord(uuid, url, fileName, picNO, senderName, timestamp);
				return;
			}
		}
		catch (KeyManagementException | NoSuchAlgorithmException | IOException e)
		{
			// An exception during the download also stores the reget record. If that insert fails
			// too, both errors are logged and the task ends.
			try
			{
				BusinessDBLogic.addLinePicRegetRecord(uuid, url, fileName, picNO, senderName, timestamp);
			}
			catch (SQLException e1)
			{
				log.error("紀錄重收圖片程序異常", e1);
			}
			log.error("擷取圖片程序異常", e);
			return;
		}
		catch (SQLException e)
		{
			// Reached when the reget insert after a false result fails. The image is then neither
			// recorded nor stored for reget.
			log.error("圖片重傳名單存入異常", e);
			return;
		}

		try
		{
			// Only a successful download reaches this point. The record and the refreshed counts
			// are written before any UI work is queued.
			BusinessDBLogic.addLinePicRecord(uuid, picNO, senderName, fileName, timestamp);
			ServiceInfo.printed = BusinessDBLogic.getPicPrintedCount();
			ServiceInfo.notprint = BusinessDBLogic.getPicNotPrintCount();
			// Table rows, totals and label updates all run on the FX thread. That includes the
			// per-friend and per-sender database queries that build the totals table.
			Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						ServiceInfo.picDownloadReportTableView.getItems()
								.add(new PicDownloadReportDataModel(uuid, picNO, senderName, fileName, timestamp, "否", ""));
						ServiceInfo.picDownloadPrintTableView.getItems()
								.add(new PicDownloadReportDataModel(uuid, picNO, senderName, fileName, timestamp, "否", ""));

						int lineCount;
						ObservableList<PicDownloadTotalDataModel> linePicTotalObservableList = FXCollections.observableArrayList();

						for (int j = 0; j < ServiceInfo.friendsInfoList.length(); j++)
						{
							lineCount = BusinessDBLogic
									.getPicCountByAccount(ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name"));
							linePicTotalObservableList.add(j, new PicDownloadTotalDataModel(
									ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name"), lineCount));
						}

						JSONArray dbMailDownloadCountList = BusinessDBLogic.getTotalMailDownloadCountList();

						for (int i = 0; i < dbMailDownloadCountList.length(); i++)
						{
							// Sender rows are inserted at index i, so they come before the friend
							// rows added above.
							linePicTotalObservableList.add(i, new PicDownloadTotalDataModel(
									dbMailDownloadCountList.getJSONObject(i).getString("senderName"),
									Integer.valueOf(dbMailDownloadCountList.getJSONObject(i).getString("downloadTotalCount"))));
						}

						ServiceInfo.picDownloadTotalTableView.setItems(linePicTotalObservableList);

						if (ServiceInfo.picDownloadReportTableView.getItems().size() > 0)
						{
							ServiceInfo.picDownloadReportTableView
									.scrollTo(ServiceInfo.picDownloadReportTableView.getItems().size() - 1);
							ServiceInfo.picDownloadReportTableView.getSelectionModel()
									.select(ServiceInfo.picDownloadReportTableView.getItems().size() - 1);
						}
						else
						{
							ServiceInfo.picDownloadReportTableView.getSelectionModel().selectLast();
						}
					}
					catch (JSONException | SQLException e)
					{
						log.error("擷取圖片程序異常", e);
					}
					// The labels are set even when rebuilding the tables failed, because they sit
					// outside the inner try.
					ServiceInfo.totalDownloadCountLabel.setText(String.valueOf(ServiceInfo.printed + ServiceInfo.notprint));
					ServiceInfo.totalNotPrintLabel.setText(String.valueOf(ServiceInfo.notprint));
					ServiceInfo.totalPrintedLabel.setText(String.valueOf(ServiceInfo.printed));
				}
			});

			// Runs on this thread right after the UI task is queued, without waiting for it, using
			// the counts read above.
			WebsocketServiceHandler.memberUpdateInfoAdmin(String.valueOf(ServiceInfo.printed + ServiceInfo.notprint),
					String.valueOf(ServiceInfo.notprint));
		}
		catch (NoSuchAlgorithmException | IOException | JSONException | InvalidKeyException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException | SQLException e)
		{
			log.error("擷取圖片程序異常", e);
		}
	}
}
