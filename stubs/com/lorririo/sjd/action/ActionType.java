/*
 * Stand-in for com.lorririo.sjd.action.ActionType of the JD points-wall SDK (missing from the
 * tree): the ad actions passed to DownloadManager.execute. Plain stand-in: the service's codes are
 * not in the tree; getCode() gives the stand-in's own (1 to 4).
 */
package com.lorririo.sjd.action;

public enum ActionType {
	CLICK, DOWNLOAD, ACTIVATE, SHOW;

	public int getCode() {
		return ordinal() + 1;
	}
}
