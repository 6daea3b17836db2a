// Stand-in for the WeChat SDK (com.tencent.mm.sdk): media object carrying app data (extInfo) that
// comes back to the app when the message is opened.
package com.tencent.mm.sdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
