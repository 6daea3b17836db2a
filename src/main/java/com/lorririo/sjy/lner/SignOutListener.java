package com.lorririo.sjy.lner;

/**
 * Adds a no-argument callback alongside the inherited onError.
 */
public abstract interface SignOutListener extends BaseListener{
    public abstract void onResponse ();
}
