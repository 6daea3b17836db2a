package com.lorririo.common;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorririo.application.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class CommonUtils2 {
    private static float scale = -1.0F;
    private static Toast toast;
    private static int screenWidth = 0;
    private static int spare;

    /**
     * Zero means the width has not been read yet. It is read once and cached, so later display
     * changes are not picked up.
     */
    public static int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
     * density 2.75 × 10 dp gives 27.5, which becomes 28.
     */
    public static int dpToPx(float dp) {
        return (int) ((BaseApplication.getInstance().getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public static Uri buildUri(String host) {
        return buildUri(host, null);
    }

    /**
     * Parameters are appended in the map's iteration order. A null value is encoded as the text
     * "null".
     */
    public static Uri buildUri(String host, Map<String, Object> params) {
        StringBuilder builder = new StringBuilder(BaseApplication.getInstance().getScheme() + "://");
        builder.append(host);
        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            try {
                String s = "?";
                for (String name : keys) {
                    builder.append(s);
                    builder.append(URLEncoder.encode(name, "UTF-8"));
                    builder.append("=");
                    // URLEncoder turns spaces into '+', so they are rewritten as %20 for use in a
                    // URI.
                    builder.append(URLEncoder.encode(String.valueOf(params.get(name)), "UTF-8").replaceAll("\\+", "%20"));
                    s = "&";
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        return Uri.parse(builder.toString());
    }

    public static void showToastResId(int textresid) {
        CharSequence text = null;
        if (textresid != 0) {
            text = BaseApplication.getInstance().getText(textresid);
        }
        showToast(text);
    }

    /**
     * A single Toast is reused, so rapid calls replace the shown text instead of queuing. Null or
     * empty text, including a resource id of 0, shows nothing.
     */
    public static void showToast(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (toast != null) {
            toast.setText(text);
        } else {
            toast = Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void logDebug(Object arg) {
        if (BaseApplication.isDebuggable()) {
            System.out.println(arg);
        }
    }

    /**
     * Returns 0 for null or unparsable input, so a failure cannot be told apart from "0".
     */
    public static int parseInt(String str) {
        int ret = 0;
        try {
            ret = Integer.valueOf(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
