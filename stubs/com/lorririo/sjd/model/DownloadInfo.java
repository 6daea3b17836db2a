/*
 * Stand-in for com.lorririo.sjd.model.DownloadInfo of the JD points-wall SDK (missing from the
 * tree): one offered app. Plain stand-in: only the name can be set; the rest is empty (code 0).
 */
package com.lorririo.sjd.model;

public class DownloadInfo {
	private String name = "";

	public String getId() {
		return "";
	}

	public String getPackageName() {
		return "";
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return "";
	}

	public String getMode() {
		return "";
	}

	public int getCode() {
		return 0;
	}
}
