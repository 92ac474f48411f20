/*
 * Timer job that logs into a mailbox over IMAP or POP3, splits each 1-bit TIFF attachment into one
 * JPEG per page under pic, and records each converted page in the database with a per-sender
 * serial number. Mailbox settings, the open folder, the printed and not-printed counts, and the
 * JavaFX tables and labels are shared static ServiceInfo fields. Database and file work runs on
 * the timer thread, while table and label changes are queued to the FX thread with
 * Platform.runLater.
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadEmailImageTask extends TimerTask
{
	private final static Logger log = Logger.getLogger(DownloadEmailImageTask.class);
	/**
	 * Result of the most recent login attempt. It stays false until a run has tried to log in, and
	 * each run overwrites it.
	 */
	private boolean login = false;

	public DownloadEmailImageTask() throws MessagingException
	{

	}

	public boolean getLoginStatus()
	{
		return login;
	}

	/**
	 * Keeps only the text after the last slash or backslash, so an attachment named a/b\c.tif is
	 * saved as c.tif inside pic.
	 */
	private static String attachmentBaseName(String name)
	{
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return idx >= 0 ? name.substring(idx + 1) : name;
	}

	@Override
	public void run()
	{
		try
		{
			// All four settings must be non-empty. Otherwise the run logs them and stops, though
			// the finally block still calls mailLogout.
			if (ServiceInfo.emailAccount.equals("") || ServiceInfo.emailURL.equals("") || ServiceInfo.emailPort.equals("")
					|| ServiceInfo.emailSSL.equals(""))
			{
				log.error("信箱資料不足，帳號:" + ServiceInfo.emailAccount + "|網址:" + ServiceInfo.emailURL + "|阜:"
						+ ServiceInfo.emailPort + "|SSL:" + ServiceInfo.emailSSL);
				return;
			}
			// A protocol of "1" selects IMAP and any other value selects POP3. The log line labels
			// the connection SSL only when emailSSL is "0".
			if (ServiceInfo.emailProtocol.equals("1"))
			{
				log.info("信箱接圖:IMAP|" + ServiceInfo.emailAccount + "|" + ServiceInfo.emailURL + "|" + ServiceInfo.emailPort
						+ "|" + ("0".equals(ServiceInfo.emailSSL) ? "SSL" : "NONE"));
				login = ServiceUtil.emailIMAPLogin(ServiceInfo.emailURL, ServiceInfo.emailAccount, ServiceInfo.emailPassword,
						ServiceInfo.emailPort, ServiceInfo.emailSSL);
			}
			else
			{
				log.info("信箱收圖:POP3|" + ServiceInfo.emailAccount + "|" + ServiceInfo.emailURL + "|" + ServiceInfo.emailPort
						+ "|" + ("0".equals(ServiceInfo.emailSSL) ? "SSL" : "NONE"));
				login = ServiceUtil.emailPOP3Login(ServiceInfo.emailURL, ServiceInfo.emailAccount, ServiceInfo.emailPassword,
						ServiceInfo.emailPort, ServiceInfo.emailSSL);
			}

			// On failure the error dialog is queued on the FX thread, and the task returns at once
			// without waiting for the user.
			if (!login)
			{
				log.info("信箱登入失敗");
				Platform.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("失敗");
						alert.setContentText("信箱登入失敗");
						alert.showAndWait();
					}
				});
				return;
			}
			Message messages[] = ServiceInfo.mailFolder.getMessages();
			for (int i = 0; i < messages.length; i++)
			{
				// Messages without a multipart body have no attachments to take, so they are
				// flagged for deletion directly.
				if (!(messages[i].getContent() instanceof Multipart))
				{
					messages[i].setFlag(Flags.Flag.DELETED, true);
				}
				else
				{
					Multipart multipart = (Multipart) messages[i].getContent();
					String senderName = new String();
					// The sender name is the local part of the address: "Fax <fx01@host>" gives
					// fx01, and a bare fx01@host gives the same.
					if (messages[i].getFrom()[0].toString().indexOf("<") > -1)
					{
						senderName = messages[i].getFrom()[0].toString().split("<")[1].split("@")[0].trim();
					}
					else
					{
						senderName = messages[i].getFrom()[0].toString().split("@")[0].trim();
					}
					int numberOfParts = multipart.getCount();
					// Set when any part fails with a caught error. This keeps the message from
					// being flagged deleted.
					boolean keepMessage = false;
					for (int partCount = 0; partCount < numberOfParts; partCount++)
					{
						try
						{
							MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(partCount);
							if ("attachment".equalsIgnoreCase(part.getDisposition()))
							{
								String fileName = new String();
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date date = new Date(System.currentTimeMillis());
								String timestamp = formatter.format(date);
								fileName = attachmentBaseName(MimeUtility.decodeText(part.getFileName()));
								// A UUID is inserted before the extension so that identical
								// attachment names get distinct files; fax.tif becomes
								// fax_<uuid>.tif. A name without a dot is kept as it is.
								if (fileName.indexOf(".") > -1)
								{
									fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + ServiceUtil.getUUID()
											+ fileName.substring(fileName.lastIndexOf("."));
								}

								if (!part.getContentType().contains("TIFF") && !part.getContentType().contains("tiff"))
								{
									log.info("接收圖檔非TIFF");
								}
								else
								{
									part.saveFile("pic" + File.separator + fileName);
									// Only images with 1 bit per pixel are converted. Any other
									// depth causes the file just saved to be deleted again.
									if (ServiceUtil.getBitsPerPixel("pic" + File.separator + fileName) != 1)
									{
										log.info("pic" + File.separator + fileName + " 非黑白圖，位元深度:"
												+ ServiceUtil.getBitsPerPixel("pic" + File.separator + fileName));

										File image = new File("pic" + File.separator + fileName);
										if (image.exists())
										{
											image.delete();
										}
									}
									else
									{
										FileSeekableStream fss = new FileSeekableStream("pic" + File.separator + fileName);
										TIFFDecodeParam decodeParam = null;
										TIFFEncodeParam encodeParam = new TIFFEncodeParam();
										JPEGEncodeParam jpegParam = new JPEGEncodeParam();
										ImageDecoder dec = ImageCodec.createImageDecoder("tiff", fss, decodeParam);
										int nbPages = dec.getNumPages();
										encodeParam.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4);
										encodeParam.setLittleEndian(false);
										// Serial numbers continue from the sender's stored mail
										// count. With a count of 5, a three-page fax gets 6, 7 and
										// 8, and 8 is then stored as the new total.
										int lastSerialNo = BusinessDBLogic.getTotalMailDownloadCountBySenderName(senderName) + 1;
										int serialNo = 0;
										for (int p = 0; p < nbPages; p++)
										{
											try
											{
												String uuid = ServiceUtil.getUUID();
												RenderedImage page = dec.decodeAsRenderedImage(p);
												// Each page becomes its own JPEG, named after the
												// TIFF plus the page index; the first page is
												// fax_<uuid>.tif_0.jpg.
												String splitFileName = fileName + "_" + p + ".jpg";
												File fout = new File("pic" + File.separator + splitFileName);
												ParameterBlock pb = new ParameterBlock();
												pb.addSource(page);
												pb.add(fout.toString());
												pb.add("JPEG");
												pb.add(jpegParam);
												RenderedOp r = JAI.create("filestore", pb);
												r.dispose();
												// The serial is taken only after the JPEG is
												// written, so a page that fails while decoding or
												// writing uses up no number.
												serialNo = lastSerialNo++;
												BusinessDBLogic.addLinePicRecord(uuid, String.valueOf(serialNo), senderName,
														splitFileName, timestamp);
												// The printed and not-printed counts are reread
												// after every insert, so the labels set later show
												// the current totals.
												ServiceInfo.printed = BusinessDBLogic.getPicPrintedCount();
												ServiceInfo.notprint = BusinessDBLogic.getPicNotPrintCount();
												// Two separate row objects are built, one per table,
												// and passed to the FX thread as effectively final
												// locals.
												PicDownloadReportDataModel reportRow = new PicDownloadReportDataModel(uuid,
														String.valueOf(serialNo), senderName, splitFileName, timestamp, "否", "");
												PicDownloadReportDataModel printRow = new PicDownloadReportDataModel(uuid,
														String.valueOf(serialNo), senderName, splitFileName, timestamp, "否", "");
												Platform.runLater(() -> {
													ServiceInfo.picDownloadReportTableView.getItems().add(reportRow);
													ServiceInfo.picDownloadPrintTableView.getItems().add(printRow);
												});
											}
											catch (JSONException | IOException e)
											{
												// A failing page is logged and skipped, and the
												// remaining pages are still converted.
												log.info(APIScriptNameMap.MEMBER_RECEIVE_EMAIL_IMAGE.getAPIScriptNameMap()
														+ " 接收信箱圖片異常", e);
											}
										}
										// serialNo stays 0 when no page succeeded, and then the
										// stored total is left unchanged.
										if (serialNo > 0)
										{
											BusinessDBLogic.updateMailTotalDownloadCountBySenderName(senderName,
													String.valueOf(serialNo));
										}
										fss.close();

										try
										{
											int lineCount;
											ObservableList<PicDownloadTotalDataModel> linePicTotalObservableList = FXCollections
													.observableArrayList();
											// Friend rows go in first: one per entry in
											// friendsInfoList, each with that friend's picture
											// count.
											for (int j = 0; j < ServiceInfo.friendsInfoList.length(); j++)
											{
												lineCount = BusinessDBLogic.getPicCountByAccount(
														ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name"));
												linePicTotalObservableList.add(j, new PicDownloadTotalDataModel(
														ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name"),
														lineCount));
											}

											JSONArray dbMailDownloadCountList = BusinessDBLogic.getTotalMailDownloadCountList();

											// Mail sender rows are inserted at index p, which puts
											// them ahead of the friend rows. Friends A, B and
											// senders X, Y end up as X, Y, A, B.
											for (int p = 0; p < dbMailDownloadCountList.length(); p++)
											{
												linePicTotalObservableList
														.add(p, new PicDownloadTotalDataModel(
																dbMailDownloadCountList.getJSONObject(p).getString("senderName"),
																Integer.valueOf(dbMailDownloadCountList.getJSONObject(p)
																		.getString("downloadTotalCount"))));
											}

											Platform.runLater(() -> ServiceInfo.picDownloadTotalTableView.setItems(linePicTotalObservableList));
										}
										catch (JSONException | SQLException e)
										{
											log.error("更新圖片統計程序異常", e);
										}

										Platform.runLater(new Runnable()
										{
											@Override
											public void run()
											{
												ServiceInfo.totalDownloadCountLabel
														.setText(String.valueOf(ServiceInfo.printed + ServiceInfo.notprint));
												ServiceInfo.totalNotPrintLabel.setText(String.valueOf(ServiceInfo.notprint));
												ServiceInfo.totalPrintedLabel.setText(String.valueOf(ServiceInfo.printed));

												ServiceInfo.picDownloadReportTableView.refresh();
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
										});
									}
								}
							}
						}
						catch (JSONException | IOException | IllegalArgumentException e)
						{
							log.info(APIScriptNameMap.MEMBER_RECEIVE_EMAIL_IMAGE.getAPIScriptNameMap() + " 接收信箱圖片異常", e);
							// A caught error in a part only marks the message to be kept. The
							// other parts of the message are still processed.
							keepMessage = true;
						}
					}
					// The message is flagged deleted only when every part went through without a
					// caught error, even if none of the parts was a TIFF.
					if (!keepMessage)
					{
						messages[i].setFlag(Flags.Flag.DELETED, true);
					}
					log.info("信箱收圖數→" + messages.length);
				}
			}
		}
		catch (MessagingException | SQLException | IOException e)
		{
			// An SQLException is not caught per page or per part. A database failure there
			// therefore ends the pass for all remaining messages.
			log.info(APIScriptNameMap.MEMBER_RECEIVE_EMAIL_IMAGE.getAPIScriptNameMap() + " 接收信箱圖片異常", e);
		}
		finally
		{
			try
			{
				// Runs on every exit path, including the early returns for missing settings and
				// for a failed login.
				ServiceUtil.mailLogout();
			}
			catch (MessagingException e)
			{
				log.info(APIScriptNameMap.MEMBER_RECEIVE_EMAIL_IMAGE.getAPIScriptNameMap() + " 登出信箱異常", e);
			}
		}
	}
}
