package com.larvalabs.flow.favorites;

/**
 * All folders instances will derive from here instead (e.g. UserFolderModel)
 * 
 */
public class FolderModel extends ItemModel {

	public CharSequence title;
	boolean opened;
}
