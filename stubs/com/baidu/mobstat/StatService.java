// Stand-in for Baidu Mobile Stat (com.baidu.mobstat.StatService): events are not sent anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onEvent(Context context, String eventId, String label, int count) {
    }
}
