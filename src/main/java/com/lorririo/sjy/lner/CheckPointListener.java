package com.lorririo.sjy.lner;

/**
 * Receives a point result as one int and two floats.
 */
public abstract interface CheckPointListener extends BaseListener {
	public abstract void onResponse(int paramInt, float paramFloat, float paramFloat2);
}
