/*
 * Row model for per-sender download totals that pairs a sender name with a picture count as JavaFX
 * properties; with no setters, values change only through the returned properties.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.log4j.Logger;

public class PicDownloadTotalDataModel {
	private static final Logger log = Logger.getLogger(PicDownloadTotalDataModel.class);
    private SimpleStringProperty picSender;
    private SimpleIntegerProperty picCount;
    
    /**
     * picCount is a primitive int, so it cannot be null.
     */
    public PicDownloadTotalDataModel(String picSender, int picCount) {
        this.picSender = new SimpleStringProperty(picSender);
        this.picCount = new SimpleIntegerProperty(picCount);
    }
    
    public SimpleStringProperty getPicSender() {
        return picSender;
    }

    public SimpleIntegerProperty getPicCount() {
        return picCount;
    }
    
}
