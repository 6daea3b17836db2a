/*
 * Shows a list dialog of share targets at the bottom of the screen, turns the picked row into a
 * target index, and then sends a video to WeChat for that index. showShareDialog builds the dialog
 * around ShareAdapter, which lays out an optional title row, the item strings from resources, an
 * optional subtitle and a cancel row, each with its own row layout. A click is mapped to an index
 * and handed to a ShareTargetListener, and then the dialog is dismissed. shareToWeChat registers a
 * WeChat API instance and opens the dialog with no subtitle. For index 0 or 1 it builds and sends
 * a message, or it shows a toast when WeChat is missing or lacks support.
 */
package com.lorririo.lolvideostation.wxapi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.common.CommonUtils;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.VideoItem;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareHelper 
{	
	public static Dialog showShareDialog(Context context, String subTitle, final ShareTargetListener listener)
	{
    	String title = context.getString(R.string.mm_share_title),
    		   cancel = context.getString(R.string.mm_share_cancel);
    	
        String[] items = context.getResources().getStringArray(R.array.mm_share_item);
        
        final Dialog dialog = new Dialog(context, R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.mm_share_dialog, null);
        
        // A minimum width far wider than any screen makes the sheet stretch across the dialog
        // window instead of wrapping its content.
        layout.setMinimumWidth(10000);

        ListView operationListView = (ListView) layout.findViewById(R.id.content_list);
        operationListView.setAdapter(new ShareAdapter(
        		context,
        		title,
                items,
                subTitle, 
                cancel));
        operationListView.setDividerHeight(0);
        final ListView listView = operationListView;
        operationListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) 
            {
                // The title takes row 0, so every other row shifts down by one: position 1 gives
                // index 0, position 2 gives 1, and the cancel row after n items gives n. Position
                // 0 only arrives here when there is no title, and it then also gives 0.
                int where = position - 1;
                if (where >= 0) 
                {
                    listener.onTargetSelected(where);
                } 
                else {
                	listener.onTargetSelected(position);
                }
                dialog.dismiss();
                listView.requestFocus();
            }

        });

        // The window is placed at the bottom with x 0 and a negative y, and
        // onWindowAttributesChanged applies these attributes before the dialog is shown.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.x = 0;
        wmlp.y = -1000;
        wmlp.gravity = Gravity.BOTTOM;
        dialog.onWindowAttributesChanged(wmlp);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layout);
        dialog.show();
        
        return dialog;
	}
	
	/**
	 * Holds two parallel structures: rowTexts gives each row's text, and rowTypes gives its kind
	 * (0 item, 1 title, 2 subtitle, 3 cancel), which picks the row layout in getView.
	 */
	static class ShareAdapter extends BaseAdapter 
    {

        private List<String> rowTexts;
        private int[] rowTypes;

        private boolean hasTitle = false;

        private Context context;

        public ShareAdapter(Context context, String title, String[] items, String subTitle, String cancel) 
        {
            if (items != null && items.length != 0)
                this.rowTexts = new ArrayList<String>(Arrays.asList(items));
            else
                this.rowTexts = new ArrayList<String>();

            // The three extra slots leave room for title, subtitle and cancel, and unset slots
            // stay 0, the item type. Example: two items with a title and a cancel give texts
            // [title, a, b, cancel] and types [1, 0, 0, 3, 0].
            rowTypes = new int[this.rowTexts.size() + 3];

            this.context = context;

            // Inserting the title at the front pushes every item down one row, which is why the
            // click handler subtracts one.
            if (title != null && ! title.equals("")) 
            {
                rowTypes[0] = 1;
                hasTitle = true;
                this.rowTexts.add(0, title);
            }
            
            if (subTitle != null && !subTitle.equals("")) 
            {
                // The current size is the index the appended row will take, so its type lands in
                // the matching slot.
                int size = this.rowTexts.size();
                rowTypes[size] = 2;
                this.rowTexts.add(subTitle);
            }

            if (cancel != null && !cancel.equals("")) 
            {
                int size = this.rowTexts.size();
                rowTypes[size] = 3;
                this.rowTexts.add(cancel);
            }
        }

        public int getCount() 
        {
            return rowTexts.size();
        }

        public Object getItem(int position) 
        {
            return rowTexts.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            String item = (String) getItem(position);
            int type = rowTypes[position];
            ViewHolder vh = null;
            // A recycled view is reused only when its holder's type matches this row's type.
            // Otherwise a row of another kind would keep the wrong layout, so a fresh view is
            // inflated.
            if (convertView == null || ((ViewHolder) (convertView.getTag())).type != type) 
            {
                vh = new ViewHolder();
                if (type == 3)
                    convertView = View.inflate(context, R.layout.mm_share_dialog_list_cancel, null);
                else if (type == 0)
                    convertView = View.inflate(context, R.layout.mm_share_dialog_list, null);
                else if (type == 1)
                    convertView = View.inflate(context, R.layout.mm_share_dialog_list_title, null);
                else if (type == 2)
                    convertView = View.inflate(context, R.layout.mm_share_dialog_list_special, null);
                vh.textView = (TextView) convertView.findViewById(R.id.popup_text);
                vh.type = type;
                convertView.setTag(vh);
            } 
            else 
            {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.textView.setText(item);

            return convertView;
        }

        class ViewHolder 
        {
            TextView textView;
            int type;
        }

        /**
         * The title row is disabled, so it neither highlights nor fires the click listener.
         */
        public boolean isEnabled(int position) 
        {
            if (position == 0 && hasTitle) 
            {
                return false;
            } 
            else 
            {
                return super.isEnabled(position);
            }
        }

    }
	
	public static void shareToWeChat(final Context context, final VideoItem video, final Bitmap thumb)
	{
		// The listener captures this one instance and uses it for the install check, the support
		// check and the send.
		final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		showShareDialog(context, null, new ShareTargetListener() 
		{	
			@Override
			public void onTargetSelected(int index) 
			{
				// 0: send to a chat, 1: post to moments
				if (index != 0 && index != 1)
					return;
				
				// The code reaches the toast only when WeChat is not installed or, for posting to
				// moments, does not support the API.
				int messageResId;
				
				if (api.isWXAppInstalled())
				{	
					// getPublished() must be at least 10 characters long, or substring throws.
					String desc = "发布：" + video.getPublished().substring(0, 10), views = "播放：" + video.getViewCount() + "次";							

					if (index == 0)
					{
						WXAppExtendObject ext = new WXAppExtendObject();
						// The video's string form travels as extInfo, and WXEntryActivity passes
						// it back to the VideoItem(String) constructor, so toString and that
						// constructor must agree on the format.
						ext.extInfo = video.toString();
						
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = ext;
						msg.title = video.getTitle();
						msg.description = desc + "\n" + views;
						msg.setThumbImage(thumb);
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The current time in milliseconds serves as the request's transaction id.
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.scene = 0;
						req.message = msg;									
						api.sendReq(req);
						
						return;
					}
					
					// Only the moments path checks API support, because the chat branch above has
					// already returned.
					if (api.isWXAppSupportAPI())
					{
						WXWebpageObject webpage = new WXWebpageObject();
						// Moments gets a web page link rather than the app-extend object, so it
						// carries only the title, description and thumbnail, not the video data
						// that WXEntryActivity reads.
						webpage.webpageUrl = "http://www.appchina.com/app/com.lorririo.lolvideostation";
						WXMediaMessage msg = new WXMediaMessage(webpage);
							
						msg.title = video.getTitle();
						msg.description = desc + "\n" + views;
						msg.setThumbImage(thumb);
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.scene = 1;
						req.message = msg;									
						api.sendReq(req);
							
						return;
					}
					
					messageResId = R.string.mm_not_support;
				}
				
				else messageResId = R.string.mm_not_install;						
										
				CommonUtils.showToastResId(messageResId);
			}
		});
 	}
	
	/**
	 * Receives the mapped row index from showShareDialog; shareToWeChat acts on 0 and 1 only.
	 */
	public interface ShareTargetListener 
    {
        public void onTargetSelected(int index);
    }
}
