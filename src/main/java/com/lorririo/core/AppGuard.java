/*
 * check returns immediately; calling it has no effect.
 */
package com.lorririo.core;

/**
 * Stand-in for the app's integrity check, whose checks are not known. It checks nothing.
 */
public class AppGuard {

    public static void check() {
    }
}
