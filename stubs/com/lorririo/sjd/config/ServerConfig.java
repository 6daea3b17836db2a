/*
 * Stand-in for com.lorririo.sjd.config.ServerConfig of the JD points-wall SDK (missing from the
 * tree). Plain stand-in: the service's address is not in the tree, so BASE_URL is empty and the
 * pages built on it reach nothing.
 */
package com.lorririo.sjd.config;

public class ServerConfig {
	public static String BASE_URL = "";
}
