// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a message with a title, a description, a
// thumbnail and one media object.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public Bitmap thumbImage;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap thumb) {
		// Keeps the bitmap itself; the SDK compresses it into thumbData bytes.
		thumbImage = thumb;
	}
}
