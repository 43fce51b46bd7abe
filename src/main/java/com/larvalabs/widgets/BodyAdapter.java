package com.larvalabs.widgets;

/**
 * Supplies each item's size, whether it is a header, and its release, all keyed by identity
 * string.
 */
public interface BodyAdapter {

	/**
	 * The height of the given item at the specified identity key.
	 */
	public int getItemSize(String identityKey);

	public boolean isHeader(String identityKey);

	public void releaseItem(String identityKey);

}
