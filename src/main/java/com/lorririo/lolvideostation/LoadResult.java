/*
 * Lists the three outcomes a task can report; the constants carry no data beyond their names.
 */
package com.lorririo.lolvideostation;

/**
 * Outcome of a BaseActivity task: SUCCESS, FAILED (request or parse failed) or EXCEPTION (the
 * server answered with an error).
 */
public enum LoadResult {
	SUCCESS,
	FAILED,
	EXCEPTION
}
