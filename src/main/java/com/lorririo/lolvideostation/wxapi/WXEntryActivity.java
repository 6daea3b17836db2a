/*
 * Receives WeChat callbacks and opens the detail screen for a shared video. Each intent, whether
 * it arrives at creation or later, goes through handleIntent, which calls onReq or onResp. Request
 * type 4 leads to an ActivityDetail launch built from the message's extInfo, while every other
 * request and every response just finishes the activity.
 */
package com.lorririo.lolvideostation.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorririo.lolvideostation.ActivityDetail;
import com.lorririo.model.VideoItem;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{    
    private IWXAPI api;
	
    private void showVideoDetail(ShowMessageFromWX.Req req)
    {
    	// This expects the app-extend object from ShareHelper's chat branch. The activity finishes
    	// on both paths, after starting the detail screen or without it.
    	WXAppExtendObject obj = (WXAppExtendObject) req.message.mediaObject;
    	if (obj.extInfo != null && ! obj.extInfo.equals(""))
    	{
    		Intent i = new Intent(this, ActivityDetail.class);
    		i.putExtra(ActivityDetail.EXTRA_VIDEO_INFO, new VideoItem(obj.extInfo));
    		startActivity(i);
    		finish();
    	} else 
    		finish();    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }
    
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) 
	{
		switch (req.getType()) 
		{
		// request to show a message shared from WeChat
		case 4:
			showVideoDetail((ShowMessageFromWX.Req)req);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) 
	{
		finish();
	}
}
