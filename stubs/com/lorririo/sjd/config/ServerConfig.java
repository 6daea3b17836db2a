/*
 * Stand-in for com.lorririo.sjd.config.ServerConfig of the JD points-wall SDK (missing from the
 * tree). The service's address is not in the tree and no server stands in for it, so BASE_URL is
 * empty: the pages and requests built on it reach nothing. Paths are appended to it without a slash.
 */
package com.lorririo.sjd.config;

public class ServerConfig {
	public static String BASE_URL = "";
}
