/*
 * Row model for a picture download report: each instance holds seven text columns, from a UUID and
 * sequence number through sender, file name, timestamp, print status and print time, each wrapped
 * in a JavaFX string property for table binding. Numbers and times are held as already formatted
 * strings, not parsed values.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.SimpleStringProperty;

import org.apache.log4j.Logger;

public class PicDownloadReportDataModel {
	private static final Logger log = Logger.getLogger(PicDownloadReportDataModel.class);
	private SimpleStringProperty uuid;
	private SimpleStringProperty picNo;
    private SimpleStringProperty picSender;
    private SimpleStringProperty picName;
    private SimpleStringProperty picTimestamp;
    private SimpleStringProperty picPrintStatus;
    private SimpleStringProperty picPrintTime;
    
    /**
     * Arguments map to properties in declaration order; a null string is stored as a null value
     * rather than rejected.
     */
    public PicDownloadReportDataModel(String uuid, String picNo, String picSender, String picName, String picTimestamp, String picPrintStatus, String picPrintTime){
    	this.uuid = new SimpleStringProperty(uuid);
    	this.picNo = new SimpleStringProperty(picNo);
        this.picSender = new SimpleStringProperty(picSender);
        this.picName = new SimpleStringProperty(picName);
        this.picTimestamp = new SimpleStringProperty(picTimestamp);
        this.picPrintStatus = new SimpleStringProperty(picPrintStatus);
        this.picPrintTime = new SimpleStringProperty(picPrintTime);
    }
    
    /**
     * getUUID and getPrintTime differ in name from their fields but return uuid and picPrintTime.
     */
    public SimpleStringProperty getUUID() {
        return uuid;
    }
    
    public SimpleStringProperty getPicNo() {
        return picNo;
    }

    public SimpleStringProperty getPicSender() {
        return picSender;
    }
    
    public SimpleStringProperty getPicName() {
    	return picName;
    }
    
    public SimpleStringProperty getPicTimestamp() {
    	return picTimestamp;
    }
    
    public SimpleStringProperty getPicPrintStatus() {
    	return picPrintStatus;
    }
    
    public SimpleStringProperty getPrintTime() {
    	return picPrintTime;
    }
    
    /**
     * Like every setter here, this installs a fresh property, so listeners attached to the
     * previous uuid property do not fire.
     */
    public void setUUID(String uuid) {
        this.uuid = new SimpleStringProperty(uuid);
    }
    
    public void setPicNo(String picNo) {
        this.picNo = new SimpleStringProperty(picNo);
    }

    public void setPicSender(String picSender) {
        this.picSender = new SimpleStringProperty(picSender);
    }

    public void setPicName(String picName) {
        this.picName = new SimpleStringProperty(picName);
    }
    
    public void setPicTimestamp(String picTimestamp) {
        this.picTimestamp = new SimpleStringProperty(picTimestamp);
    }
    
    public void setPicPrintStatus(String picPrintStatus) {
        this.picPrintStatus = new SimpleStringProperty(picPrintStatus);
    }

    public void setPrintTime(String picPrintTime) {
        this.picPrintTime = new SimpleStringProperty(picPrintTime);
    }
}
