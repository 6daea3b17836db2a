/*
 * Shares an error callback, carrying an int code, across the listeners.
 */
package com.lorririo.sjy.lner;

public abstract interface BaseListener {
	public abstract void onError(int code);
}
