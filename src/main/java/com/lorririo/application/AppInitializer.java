/*
 * init does nothing with the context it is given and sets nothing up.
 */
package com.lorririo.application;

import android.content.Context;

/**
 * Start-up hook called once from BaseApplication.onCreate. Nothing needs setting up here.
 */
public class AppInitializer {

    public static void init(Context context) {
    }
}
