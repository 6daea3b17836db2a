/*
 * Stand-in for RequestParams of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): the plain request string before encryption. The common fields the service wants
 * are not in the tree; the stand-in sends the given values, form-encoded ("" for none).
 */
package com.lorririo.sjd.integral;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RequestParams {

	public static String build(Context context, Map<?, ?> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<?, ?> e : params.entrySet()) {
					if (sb.length() > 0)
						sb.append('&');
					sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
				}
			} catch (UnsupportedEncodingException ex) {
			}
		}
		return sb.toString();
	}
}
