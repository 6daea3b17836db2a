/*
 * Stand-in for com.lorririo.sjd.action.ActionType of the JD points-wall SDK (missing from the
 * tree): the ad actions reported through DownloadManager.execute. The service's own codes are not
 * in the tree; these are the stand-in's.
 */
package com.lorririo.sjd.action;

public enum ActionType {
	CLICK(1), DOWNLOAD(2), ACTIVATE(3), SHOW(4);

	private final int code;

	ActionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
