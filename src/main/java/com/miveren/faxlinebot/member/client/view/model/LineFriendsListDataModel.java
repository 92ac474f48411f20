/*
 * Row model for a selectable friend list: each instance pairs a checkbox flag with a friend's
 * display name and UID, exposed as JavaFX properties for table binding.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.log4j.Logger;

public class LineFriendsListDataModel {
	private static final Logger log = Logger.getLogger(LineFriendsListDataModel.class);
	private SimpleBooleanProperty selection;
	private SimpleStringProperty friendName;
	private SimpleStringProperty friendUID;

    /**
     * A null selection fails on unboxing with NullPointerException; a null name or UID is
     * accepted.
     */
    public LineFriendsListDataModel(Boolean selection, String friendName, String friendUID){
    	this.selection = new SimpleBooleanProperty(selection);
        this.friendName = new SimpleStringProperty(friendName);
        this.friendUID = new SimpleStringProperty(friendUID);
    }
    
    public SimpleBooleanProperty getSelection() {
    	return selection;
    }
    
    public SimpleStringProperty getFriendName() {
        return friendName;
    }

    public SimpleStringProperty getFriendUID() {
        return friendUID;
    }
    
    /**
     * Replaces the property instance, so anything bound to the one returned earlier by
     * getSelection is not updated.
     */
    public void setSelection(Boolean selection) {
        this.selection = new SimpleBooleanProperty(selection);
    }

    public void setFriendName(String friendName) {
        this.friendName = new SimpleStringProperty(friendName);
    }

    public void setFriendUID(String friendUID) {
        this.friendUID = new SimpleStringProperty(friendUID);
    }
}
