/*
 * Static entry point for an offer-wall points SDK: it keeps the user ID, app ID and location in
 * preferences, opens the offer-wall activity, and fetches or spends points against a server. The
 * total-score path builds the common request fields with RequestParams, encrypts them with
 * PrefUtil.CIPHER_KEY, posts them to ServerConfig.BASE_URL plus a decrypted path, and caches the
 * count, the "ret" flag and the unit in config. Spending stores its listener in the shared static
 * sListener before starting a SpendScoreTask thread.
 */
package com.lorririo.sjd.integral;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorririo.sjd.callback.JdAddScoreListener;
import com.lorririo.sjd.callback.JdSpendScoreListener;
import com.lorririo.sjd.callback.JdTotalScoreListenter;
import com.lorririo.sjd.config.ServerConfig;
import com.lorririo.sjd.crypto.CipherUtil;
import com.lorririo.sjd.util.JsonParser;
import com.lorririo.sjd.util.PrefUtil;
import com.lorririo.sjd.util.StringUtil;

import java.util.HashMap;

/**
 * SDK接口类
 */
public class JdAdManager {
	/**
	 * Endpoint path for the total-score request, decrypted once at class load and appended to
	 * ServerConfig.BASE_URL in getAllscore.
	 */
	private static final String CHEACKALLSCORE = CipherUtil.decrypt(
			"/ktA0Pghg6QuX/dp/QtenqopGnPytYoDgSg1krs+0S8=",
			"fdfenuigjelkewst");

	/**
	 * Package-visible request path, decrypted at class load with the same key as CHEACKALLSCORE.
	 */
	static final String REDUCESCORE = CipherUtil.decrypt("/ktA0Pghg6RM8H39uP/QlZTI/FXoaBJoN9/x/OYcy51wkem/idqXrw==",
			"fdfenuigjelkewst");


	/**
	 * Shared by all callers; each spendScore call overwrites it, so only the most recent listener
	 * is held.
	 */
	static JdSpendScoreListener sListener;
	public static final String LOG = "jd";
	static final String SBLOG = "submitInfo";






    /**
     * In-process fallback for the user ID; it is empty again after a restart until setUserID runs.
     */
    private static String user_ID = "";

	
	/**
	 * 设置用户ID （请设置你应用内用户ID）
	 * @param context
	 * @param userID 用户ID
	 */
	public static void setUserID(final Context context, final String userID){
		// Persisted so getUserID can still return the ID after a restart, when user_ID has gone
		// back to empty.
		PrefUtil.putString(context, "JDUserId", "user_id", userID);
		user_ID = userID;
	}
	
	/**
	 * 获取用户ID
	 * @param context
	 * @return 用户ID
	 */
	public static String getUserID(Context context){
		String userId = PrefUtil.getString(context, "JDUserId", "user_id");
		Log.d(LOG+":  ", userId);
		// An empty stored value falls back to the in-memory ID.
		if(!StringUtil.isNotEmpty(userId)){
			return user_ID;
		} else {
			return userId;
		}
	}
	
	/**
	 * 显示积分墙
	 * @param context 当前页面
	 */
    public static void showAdOffers(Context context){

    	//使用SDK内置积分墙
    	Intent i = new Intent(context, ShowJdActivity.class);
    	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK lets a non-Activity context such as an application context start the activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(i);
    }
    
    //回调
    /**
     * 设置自动加积分监听
     * @param context
     * @param listener
     */
    public static void setAddScoreListener(Context context, JdAddScoreListener listener){
       
        DownloadManager.setListener(context, listener);
    }


    public static void setAPPID(Context context,String id){

		PrefUtil.setAppId(context,id);
	}



    /**
     * Blocking network call; it returns 0 if the response is invalid, or if the request or the
     * parsing of "c" throws, and then caches nothing.
     */
    static int getAllscore(Context context){
    	int mCount = 0;
    	String outerString = RequestParams.build(context, null);
        try {
            String response = HttpClient.post(context, ServerConfig.BASE_URL+CHEACKALLSCORE, CipherUtil.encryptPost(outerString, PrefUtil.CIPHER_KEY));
			if (StringUtil.isValid(response))
			{
				// Parsing comes before the saves, so a non-numeric count aborts before any of the
				// three config values is written.
				mCount    = Integer.parseInt(JsonParser.getValue(response, "c"));
				String ret = JsonParser.getValue(response, "ret");

				String unit = JsonParser.getValue(response, "unit");
				PrefUtil.saveConfig(context, "allScore", mCount+"");
				PrefUtil.saveConfig(context, "visibale", ret);
				PrefUtil.saveConfig(context, "unit", unit);
			}
        } catch (Exception e) {
            e.printStackTrace();
		}
		return mCount;
	}

	/**
	 * 异步获取总积分
	 */
    public static void getAsyncAllScore(Context context, JdTotalScoreListenter listenter){
    	new AsyncAllScoreTask(listenter, context).start();   //开始异步线程
    }




	/**
	 * Blocks on network I/O, so it must not run on the Android main thread.
	 */
	public static int getSyncAllScore(Context context)
	{

		return getAllscore(context);
	}

	private static void spend(Context contxt, int num)
	{
		new SpendScoreTask(num, contxt).start();   //开始异步线程
	}

	public static void spendScore(Context context, int spendNumber, JdSpendScoreListener listener)
	{
		// A second concurrent spendScore call replaces this listener before the first task
		// finishes.
		sListener = listener;
		spend(context, spendNumber);
	}




    
    /**
     * 设置地理位置
     * @param context
     * @param location 地址信息
     */
    public static void setPosition(Context context,String location){
    	PrefUtil.putString(context, "location", "locationdataNew", location);
    }

	/**
	 * adState is not put in the map; only start, data3 and data4 are, so for example start 20 is
	 * sent as the string "20".
	 */
	static String buildRequestAdParamString(Context context, int start,  String adState, String data3, String data4) {

		HashMap map = new HashMap();
		map.put("start", start+"");
		map.put("data3", data3);
		map.put("data4", data4);

		String oString = RequestParams.build(context, map);
		return CipherUtil.encryptParams(oString, PrefUtil.CIPHER_KEY);
	}

	/**
	 * 构建弹窗广告请求参数
	 */
	static String buildRequestWindowAdParamString(Context context, int limit, String adState, String data3, String data4) {

		// Only the common RequestParams fields are encrypted; limit, adState, data3 and data4 are
		// not sent.
		String oString = RequestParams.build(context, new HashMap());
		return CipherUtil.encryptParams(oString, PrefUtil.CIPHER_KEY);
	}



	
	
}
