// Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the app's handle to WeChat. The handle
// answers as an installed WeChat that supports every call, keeps each request sent in SENT, and
// turns an intent carrying EXTRA_EXT_INFO into a "show message" request (as WeChat does when a
// shared message is opened); any other intent is answered with an empty response.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

	/** Intent extra with the extInfo of the shared message being opened. */
	public static final String EXTRA_EXT_INFO = "wx_ext_info";

	/** Every request sent through any handle, oldest first. */
	public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

	/**
	 * appId and checkSignature are ignored, and no handle ever refuses a call.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				synchronized (SENT) {
					// Stored without checks, even null; the SDK checks the request's arguments
					// first and returns false when they fail.
					SENT.add(req);
				}
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || handler == null) {
					return false;
				}
				String extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
				if (extInfo != null) {
					WXAppExtendObject ext = new WXAppExtendObject();
					ext.extInfo = extInfo;
					ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
					req.message = new WXMediaMessage(ext);
					handler.onReq(req);
				} else {
					handler.onResp(new BaseResp() {
					});
				}
				return true;
			}
		};
	}
}
