package com.larvalabs.flow.favorites;

import java.util.ArrayList;

/**
 * Represents a folder placed on the Launcher.
 * 
 */
public class UserFolderModel extends FolderModel {

	private ArrayList<AppModel> contents = new ArrayList<AppModel>();
	
	UserFolderModel() {
		// folder item type
		itemType = 2;
	}

	public void add(AppModel item) {
		contents.add(item);
	}

	public void remove(AppModel item) {
		contents.remove(item);
	}
	
	/**
	 * Returns the live list, so changes by callers affect the folder.
	 */
	public ArrayList<AppModel> getContents() {
		return contents;
	}
}
