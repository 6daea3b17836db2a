/*
 * Stand-in for com.lorririo.sjd.model.DownloadInfo of the JD points-wall SDK (missing from the
 * tree): one offered app, as the page sends it with "download" (see JsonParser.parseDownloadInfo).
 */
package com.lorririo.sjd.model;

public class DownloadInfo {
	private String id = "";
	private String packageName = "";
	private String name = "";
	private String url = "";
	private String mode = "";
	private int code;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMode() {
		return this.mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getCode() {
		return this.code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
