/*
 * Row model for a selectable friend-group table: each instance wraps a checkbox flag, a group name
 * and a group ID in JavaFX properties that a table can bind to through the getters.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import org.apache.log4j.Logger;

public class LineFriendsGroupDataModel {
	private static final Logger log = Logger.getLogger(LineFriendsGroupDataModel.class);
	private SimpleBooleanProperty selection;
	private SimpleStringProperty friendGroupName;
	private SimpleStringProperty friendGroupID;

    /**
     * The selection argument is unboxed, so a null Boolean throws NullPointerException; null
     * strings are stored as they are.
     */
    public LineFriendsGroupDataModel(Boolean selection, String friendGroupName, String friendGroupID){
    	this.selection = new SimpleBooleanProperty(selection);
        this.friendGroupName = new SimpleStringProperty(friendGroupName);
        this.friendGroupID = new SimpleStringProperty(friendGroupID);
    }

    public SimpleBooleanProperty getSelection() {
        return selection;
    }
    
    public SimpleStringProperty getFriendGroupName() {
        return friendGroupName;
    }

    public SimpleStringProperty getFriendGroupID() {
        return friendGroupID;
    }
    
    /**
     * Each setter installs a new property object instead of changing the existing one, so a caller
     * still holding the old property keeps seeing the old value.
     */
    public void setSelection(Boolean selection) {
        this.selection = new SimpleBooleanProperty(selection);
    }

    public void setFriendGroupName(String friendGroupName) {
        this.friendGroupName = new SimpleStringProperty(friendGroupName);
    }

    public void setFriendGroupID(String friendGroupID) {
        this.friendGroupID = new SimpleStringProperty(friendGroupID);
    }
}
