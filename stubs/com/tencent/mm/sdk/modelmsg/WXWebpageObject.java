// Stand-in for the WeChat SDK (com.tencent.mm.sdk): media object carrying a web page link.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
