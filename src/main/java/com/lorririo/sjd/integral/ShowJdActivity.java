/*
 * Hosts the integral web pages: a main web view fills the activity, and a second web view sits in
 * a full-screen transparent dialog, while a spinner dialog covers loading. The pages talk back
 * through callBack and alert, which parse a JSON message by its "type" and mostly just post
 * numbered messages to the handler, so the view work happens there. Click, download, show and
 * activate actions go through DownloadManager.execute, with pending packages held in static
 * synchronized maps shared by every instance. Offer requests run in an OfferLoadTask whose result
 * returns to onOfferResult, which stores the offer per page type and may cache the offer JSON in
 * preferences for the same day. onCreate resets the shared state, and onResume builds the layout
 * once and re-posts handler messages on later resumes.
 */
package com.lorririo.sjd.integral;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorririo.sjd.action.ActionType;
import com.lorririo.sjd.callback.ActionCallback;
import com.lorririo.sjd.callback.OfferCallback;
import com.lorririo.sjd.config.ServerConfig;
import com.lorririo.sjd.crypto.CryptoUtil;
import com.lorririo.sjd.model.DownloadInfo;
import com.lorririo.sjd.util.JsonParser;
import com.lorririo.sjd.util.PrefUtil;
import com.lorririo.sjd.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that shows the JD integral pages in web views.
 */
public class ShowJdActivity extends Activity implements ActionCallback,
		JsCall, DownloadListener, PageListener {
	/**
	 * Set to the activity itself in onCreate; it is static, so it keeps pointing at the most
	 * recently created instance, and page URLs and preference calls read it.
	 */
	static Context appContext;
	/**
	 * Path appended to ServerConfig.BASE_URL when loadOffers builds the offer request; it is
	 * decrypted once, when the class is loaded.
	 */
	private static final String OFFERS_PATH = CryptoUtil.decrypt(
			"/ktA0Pghg6R1u2jStzLTVyuHrRbQ81rABBGWmufsgFA=", "fdfenuigjelkewst");
	/**
	 * The "data" value of the last "page" callback; onOfferResult also passes it to forwardNoFun
	 * when the offer comes back as -1.
	 */
	static String pageData;
	/**
	 * Static synchronized maps shared by all instances; onCreate clears all three, and onResume
	 * and the launch path in callBack clear some of them.
	 */
	static Map downloadCache = Collections.synchronizedMap(new HashMap());
	/**
	 * Set false just before another app is launched, and true again after a download request is
	 * handed to DownloadManager.
	 */
	static boolean resumeEnabled = true;
	/**
	 * Maps a package name to its DownloadInfo; filled by onDownloadRequested and by the launch
	 * path in callBack, and read and removed by activatePending.
	 */
	static Map pendingDownloads = Collections.synchronizedMap(new HashMap());
	static Map pendingShows = Collections.synchronizedMap(new HashMap());
	/**
	 * Reset to 0 in onResume once an app has been chosen.
	 */
	static int counter;
	static Dialog loadingDialog;
	String toastMessage;
	OfferCallback offerCallback;
	String offersJson;
	String cachedJson;
	private ImageView loadingImage;
	private RotateAnimation spinAnimation;
	JsWebView mainWebView;
	JsWebView itemWebView;
	RelativeLayout rootLayout;
	/**
	 * Offer value per page type, written by onOfferResult and read by loadOffers; "first",
	 * "second" and "third" have their own fields, and any other type, null included, uses
	 * defaultOffer. onCreate resets all four to 0.
	 */
	int defaultOffer;
	int firstOffer;
	int secondOffer;
	int thirdOffer;
	/**
	 * Guards the once-per-activity cache paths: loadOffers adds 1 when it starts the cache thread
	 * (it needs 0), and onOfferResult adds 2 when it stores fresh JSON (it needs at most 1). So
	 * after 0→1→3, neither path runs again until onCreate resets it.
	 */
	int cacheHits;
	String pendingPackage;
	String pageItemData;
	DownloadInfo currentApp;
	String pageType;
	String pageExtra;
	/**
	 * Set by the "loadingstart" callback; when false, showDialog hides the spinner image, so only
	 * the transparent dialog appears.
	 */
	boolean loading;
	private float density = 1.0F;
	boolean needReload = true;
	Handler handler = new MessageHandler(this);
	/**
	 * Reset to "0" whenever an installed app is launched from a download callback.
	 */
	String lastStatus = "0";
	LoadingDialog spinnerDialog = null;
	private RelativeLayout dialogContainer = null;
	private RelativeLayout dialogInner = null;
	private ViewGroup.LayoutParams fullParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	String alertMessage = "";
	/**
	 * Looked up by the "data2" id of a "showids" message before a SHOW action is sent; cleared in
	 * onCreate.
	 */
	HashMap shownIds = new HashMap();
	int pageNumber = 1;
	/**
	 * Becomes true once onOfferResult caches offer JSON for the "second" page; callBack then posts
	 * message 10 at once instead of installing a PageLoadCallback to wait for it.
	 */
	boolean cached = false;
	String extraInfo = "";
	LoadingDialog itemDialog = null;
	private RelativeLayout itemDialogContainer = null;
	private RelativeLayout itemInner = null;

	/**
	 * Returns the top activity of the most recent task; getRunningTasks(1) gives at most one
	 * entry, so this expects at least one running task.
	 */
	protected static ComponentName getTopActivity(Context context) {
		return ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(1).get(0).topActivity;
	}

	/**
	 * build the loading dialog
	 * 
	 * @param container view centered inside the dialog
	 */
	private LoadingDialog buildDialog(View container) {
		// The spinner is 40dp square, converted to pixels by density: at density 2.0 it is 80 px.
		// density must be set first, which initLayout does before calling this.
		RelativeLayout.LayoutParams spinnerLp = new RelativeLayout.LayoutParams(
				(int) (40.0F * this.density), (int) (40.0F * this.density));
		spinnerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.dialogInner = new RelativeLayout(this);
		this.dialogInner.setLayoutParams(this.fullParams);
		this.dialogInner.addView(container, spinnerLp);
		this.dialogInner.setBackgroundColor(Color.TRANSPARENT);
		this.dialogContainer = new RelativeLayout(this);
		this.dialogContainer.addView(this.dialogInner);
		// A full-screen no-title dialog with a transparent window, so only the centered view shows
		// over the page; touches outside do not cancel it, and keys go to BackKeyListener.
		this.spinnerDialog = new LoadingDialog(this, android.R.style.Theme_NoTitleBar);
		this.spinnerDialog.setInnerView(this.dialogInner);
		this.spinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.spinnerDialog.setCanceledOnTouchOutside(false);
		this.spinnerDialog.setOnKeyListener(new BackKeyListener(this));
		this.spinnerDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		this.spinnerDialog.setContentView(this.dialogContainer);
		return this.spinnerDialog;
	}

	/**
	 * Takes the DownloadInfo stored for pkg, removes it so the activation is sent only once, and
	 * hands an ACTIVATE action to DownloadManager with an ActivateCallback. pkg must still be in
	 * pendingDownloads.
	 */
	final void activatePending(Context context, String pkg, Handler handler) {
		DownloadInfo app = (DownloadInfo) pendingDownloads.get(pkg);
		pendingDownloads.remove(pkg);
		DownloadManager.execute(context, app.getPackageName(),
				ActionType.ACTIVATE.getCode(), app, handler,
				null, new ActivateCallback(this));
	}

	/**
	 * test is app installed
	 * 
	 * @param context
	 * @param pkg
	 */
	protected static boolean isInstalled(Context context, String pkg) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed; the
		// catch leaves info null, so the result is false.
		PackageInfo info = null;
		try {
			Log.d("jd:  ", "install is : " + pkg);
			info = context.getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("jd:  ", " catch");
		}
		return info != null;
	}

	/**
	 * Whether the given package is in the foreground
	 * 
	 * @param context
	 * @param packageName
	 */
	protected static boolean isAppRunning(Context context, String packageName) {
		// Up to KITKAT_WATCH (API 20) this checks the top task's component; later it scans the
		// running processes. Both use a substring match, so "com.a" also matches "com.ab". Null
		// context or service gives false.
		boolean isAppRunning = false;
		if (context != null) {
			Log.d("jd:  CR ", packageName);
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
					List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
					if ((info != null) && (!info.isEmpty())) {
						ComponentName component = info.get(0).topActivity;
						if (component != null) {
							String topActivityName = component.toString();
							Log.d("jd: CR ", topActivityName);
							if (topActivityName.indexOf(packageName) != -1) {
								isAppRunning = true;
							}
						}
					}
				} else {
					// processState is read by reflection from RunningAppProcessInfo; if the field
					// cannot be found, the method returns false without scanning.
					Field processStateField = null;
					try {
						processStateField = ActivityManager.RunningAppProcessInfo.class
								.getDeclaredField("processState");
					} catch (Exception e) {
						return isAppRunning;
					}
					List<ActivityManager.RunningAppProcessInfo> appList = am
							.getRunningAppProcesses();
					if ((appList != null) && (!appList.isEmpty())) {
						System.out.println("appsize: " + appList.size());
						ActivityManager.RunningAppProcessInfo currentInfo = null;
						// Only the first process with foreground importance and processState 2 is
						// used; a failing field read returns false at once.
						for (ActivityManager.RunningAppProcessInfo app : appList) {
							if ((app != null) && (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
								Integer state = null;
								try {
									state = processStateField.getInt(app);
								} catch (Exception e) {
									return isAppRunning;
								}
								if ((state != null) && (state.intValue() == 2)) {
									currentInfo = app;
									break;
								}
							}
						}
						System.out.println("currentInfo: " + currentInfo);
						if (currentInfo != null) {
							String pkgName = currentInfo.processName;
							System.out.println("pkgName: " + pkgName);
							// processName may carry a ":suffix" for a secondary process, and the
							// substring match still finds the package in it.
							isAppRunning = pkgName.indexOf(packageName) != -1;
						}
					}
				}
			}
		}
		return isAppRunning;
	}

	/**
	 * Launches the given package, if it has a launch intent
	 * 
	 * @param context
	 * @param packageName
	 */
	final boolean launchApp(Context context, String packageName) {
		// resumeEnabled is cleared before startActivity; if startActivity throws, the flag stays
		// false and the method returns false, as it does when there is no launch intent.
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = pm.getLaunchIntentForPackage(packageName);
		if (mainIntent != null) {
			try {
				resumeEnabled = false;
				context.startActivity(mainIntent);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Load a drawable from the assets folder
	 * 
	 * @param name
	 * @throws IOException
	 */
	private BitmapDrawable loadAssetDrawable(String name) throws IOException {
		// Assets are read from a fixed folder, so "jd1_loading.png" opens
		// "jd/Integral/jd1_loading.png"; an IOException from open propagates to the caller.
		String base = "jd/Integral/";
		name = base + name;
		return new BitmapDrawable(BitmapFactory.decodeStream(
				getAssets().open(name)));
	}

	/**
	 * Init layout,lay out the main Jd page
	 */
	private void initLayout() {
		// Runs its body only once per instance: onResume calls it on every resume, and once
		// rootLayout exists the later calls do nothing.
		if (this.rootLayout == null) {
			// density is read first because buildDialog and the 40dp sizes below depend on it.
			this.density = getResources().getDisplayMetrics().density;

			this.rootLayout = new RelativeLayout(this);

			// One full turn around the view's center every 1.5 s at constant speed, repeated
			// without end.
			this.spinAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F,
					Animation.RELATIVE_TO_SELF, 0.5F);

			this.spinAnimation.setDuration(1500L);
			this.spinAnimation.setInterpolator(new LinearInterpolator());
			this.spinAnimation.setRepeatCount(Animation.INFINITE);

			RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			this.rootLayout.setLayoutParams(rootLp);
			this.rootLayout.addView(createMainWebView());

			// The item web view is not added to rootLayout; it lives inside itemDialog and is only
			// seen through showItemUrl.
			createItemWebView();
			RelativeLayout.LayoutParams spinnerLp = new RelativeLayout.LayoutParams(
					(int) (40.0F * this.density), (int) (40.0F * this.density));

			spinnerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.loadingImage = createLoadingImage();
			this.spinnerDialog = buildDialog(this.loadingImage);
			// Posts the same message that a "loadingstart" callback posts, once the spinner dialog
			// exists.
			this.handler.sendEmptyMessage(50009);
			((RelativeLayout.LayoutParams) this.mainWebView.getLayoutParams()).bottomMargin = ((int) (0.0F * this.density));

			setContentView(this.rootLayout);
		}
	}

	/**
	 * If the asset cannot be opened, the IOException is ignored and the image has no background.
	 */
	private ImageView createLoadingImage() {
		this.loadingImage = new ImageView(this);
		try {
			this.loadingImage
					.setBackgroundDrawable(loadAssetDrawable("jd1_loading.png"));
		} catch (IOException ex) {
		}
		return this.loadingImage;
	}

	/**
	 * Create the JS WebView, load the main page
	 */
	private JsWebView createMainWebView() {
		// The activity is passed as all three listeners. The pkey query value comes from
		// appContext, which onCreate sets before this runs.
		this.mainWebView = new JsWebView(this, this, this, "mainpage");
		this.mainWebView.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams webViewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
		this.mainWebView.setLayoutParams(webViewLp);
		String url = ServerConfig.BASE_URL + "jdIntegral/indexjd.html?pkey="
				+ PrefUtil.getPkey(appContext);
		this.mainWebView.loadUrl(url, null);
		return this.mainWebView;
	}

	/**
	 * The page loads at once into the hidden dialog, so later javascript: calls from showItemUrl
	 * find it already loaded; back keys on that dialog go to CloseKeyListener.
	 */
	private JsWebView createItemWebView() {
		this.itemWebView = new JsWebView(this, this, this, "");
		this.itemWebView.setBackgroundColor(Color.TRANSPARENT);
		String url = ServerConfig.BASE_URL + "jdIntegral/itemjd.html?pkey="
				+ PrefUtil.getPkey(appContext);
		this.itemWebView.loadUrl(url);
		this.itemWebView.setLayoutParams(this.fullParams);
		this.itemInner = new RelativeLayout(this);
		this.itemInner.setLayoutParams(this.fullParams);
		this.itemInner.addView(this.itemWebView);
		this.itemInner.setBackgroundColor(Color.TRANSPARENT);
		this.itemDialogContainer = new RelativeLayout(this);
		this.itemDialogContainer.addView(this.itemInner);
		this.itemDialog = new LoadingDialog(this, android.R.style.Theme_NoTitleBar);
		this.itemDialog.setInnerView(this.itemInner);
		this.itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.itemDialog.setCanceledOnTouchOutside(false);
		this.itemDialog.setOnKeyListener(new CloseKeyListener(this));
		this.itemDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		this.itemDialog.setContentView(this.itemDialogContainer);
		return this.itemWebView;
	}

	/**
	 * Returns the stored client id from PrefUtil.getClientId, not the PrefUtil.getPkey value used
	 * in the page URLs.
	 */
	final String getPkey() {
		return PrefUtil.getClientId(this);
	}

	/**
	 * The animation is cleared before dismissing, so the image does not keep spinning while
	 * hidden. Requires initLayout to have run.
	 */
	final void hideLoading() {
		this.loadingImage.clearAnimation();
		this.spinnerDialog.dismiss();
	}

	/**
	 * Shows the dialog only when it is not already showing; with loading false the spinner image
	 * is set GONE, and nothing here makes it visible again.
	 */
	final void showDialog() {
		if (!this.spinnerDialog.isShowing()) {
			this.spinnerDialog.show();
			if (!this.loading) {
				this.loadingImage.clearAnimation();
				this.loadingImage.setVisibility(View.GONE);
			}
		}
	}

	private void startCacheThread() {
		new CacheClearThread(this).start();
	}

	@Override
	public void onReady() {
	}

	void setOfferCallback(OfferCallback callback) {
		this.offerCallback = callback;
	}

	@Override
	public void onPageSelected(String jsData) {
	}

	/**
	 * The app is stored in pendingDownloads before the DOWNLOAD action runs, so activatePending
	 * can find it later; message 20009 follows after 2 seconds.
	 */
	@Override
	public void onDownloadRequested(String pkg, DownloadInfo app) {
		pendingPackage = pkg;
		handler.sendEmptyMessage(50006);
		pendingDownloads.put(pkg, app);
		DownloadManager.execute(this, pkg,
				ActionType.DOWNLOAD.getCode(), app, handler, "", null);
		resumeEnabled = true;
		handler.sendEmptyMessageDelayed(20009, 2000L);
	}

	/**
	 * Any status other than "light" is forwarded to the handler as message 50007, with the status
	 * in the "error" bundle key, and no offer is stored.
	 */
	@Override
	public void onOfferResult(String pkgJson, boolean success, int offer,
			String status, String cid, boolean startShow) {
		if (!"light".equals(status)) {
			Bundle b = new Bundle();
			b.putString("error", status);
			Message msg = new Message();
			msg.setData(b);
			msg.what = 50007;
			handler.sendMessage(msg);
		} else {
			if ("first".equals(pageType))
				firstOffer = offer;
			else if ("second".equals(pageType))
				secondOffer = offer;
			else if ("third".equals(pageType))
				thirdOffer = offer;
			else {
				defaultOffer = offer;
			}
			// An offer of -1 on a request that may show results calls forwardNoFun with pageData
			// and cid as quoted JS strings.
			if ((offer == -1) && (startShow)) {
				this.mainWebView.loadUrl("javascript:forwardNoFun("
						+ toJsString(pageData) + "," + toJsString(cid) + ")");
			}
			offersJson = pkgJson;
			Log.d("jd:  ", "starShow: " + startShow);
			if ((StringUtil.isNotEmpty(pkgJson))
					&& (startShow)) {
				// Stamps today's date, so loadOffers only trusts the cached JSON on the same day.
				PrefUtil.putString(appContext,
						"jdofferscache", "cacheTime", PrefUtil
								.getDate());
				this.handler.sendEmptyMessage(40000);
			}
			// Fresh JSON is cached for the "second" page at most once per activity (see
			// cacheHits); the waiting PageLoadCallback, if any, is then told the offer.
			if ((StringUtil.isNotEmpty(pkgJson))
					&& (cacheHits <= 1) && ("second".equals(pageType))) {
				Log.d("jd:  ", "cache: " + cacheHits);
				cacheHits += 2;
				PrefUtil.putString(appContext,
						"jdofferscache", "adjson", offersJson);
				if (this.offerCallback != null) {
					this.offerCallback.onOfferLoaded(offer);
				}
				cached = true;
			}
		}
	}

	@Override
	public void onExtraInfo(boolean haveAny, String extra) {
		extraInfo = extra;
	}

	/**
	 * Called from page script off the main thread, so it only stores the text and posts 300000 for
	 * the handler to act on.
	 */
	@Override
	@JavascriptInterface
	public void alert(String msg) {
		alertMessage = msg;
		handler.sendEmptyMessage(300000);
	}

	/**
	 * Show error message for network
	 * 
	 */
	void showNetworkError() {
		// Replaces the whole content view with a centered message, a network settings button at
		// bottom right and a back button at bottom left.
		RelativeLayout container = new RelativeLayout(this);

		TextView errorMsg = new TextView(this);
		errorMsg.setText("请检查您的网络是否连接正常！");

		RelativeLayout.LayoutParams msgLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		msgLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		container.addView(errorMsg, msgLp);

		Button settingsBtn = new Button(this);
		settingsBtn.setOnClickListener(new NetworkSettingsListener(this));
		settingsBtn.setText("设置网络");

		RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		btnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		container.addView(settingsBtn, btnLp);

		Button backBtn = new Button(this);
		backBtn.setOnClickListener(new BackClickListener(this));
		backBtn.setText("返回");

		RelativeLayout.LayoutParams backBtnLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		backBtnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		backBtnLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		container.addView(backBtn, backBtnLp);

		setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void openUrl(String openUrl) {
		// Opens the URL in whatever activity handles ACTION_VIEW; any failure, such as no matching
		// activity, is ignored.
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(openUrl);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	void loadOffers() {
		// Picks the offer for the current page: "third" gives thirdOffer, and a null or unknown
		// pageType gives defaultOffer, because the literal is on the left of equals.
		int offer = "first".equals(pageType) ? firstOffer : "second"
				.equals(pageType) ? secondOffer : "third".equals(pageType) ? thirdOffer
				: defaultOffer;

		cachedJson = PrefUtil.getString(this,
				"jdofferscache", "adjson");
		boolean startShow = true;
		boolean isCacheFirst = PrefUtil.getBoolean(this, "jdwebCache",
				"isCacheFirst");
		final String cacheTime = PrefUtil.getString(appContext,
				"jdofferscache", "cacheTime");
		// The cache counts as current only when the stored cacheTime equals today's
		// PrefUtil.getDate() string.
		final boolean ct = cacheTime.equals(PrefUtil.getDate());
		System.out.println("ct : " + ct);
		// The cached path runs only on the first "second" page load, when cache-first is enabled
		// and today's JSON exists; it starts the cache thread and passes startShow false to the
		// request.
		if ((ct) && (StringUtil.isNotEmpty(this.cachedJson))
				&& (isCacheFirst) && (this.cacheHits == 0)
				&& ("second".equals(pageType))) {
			this.cacheHits += 1;
			startShow = false;
			startCacheThread();
		}
		OfferLoadTask task = new OfferLoadTask(this, null, ServerConfig.BASE_URL
				+ OFFERS_PATH, offer, pageType, pageExtra, startShow);
		if (task != null) {
			task.setCallback(this);
			task.execute(new String[0]);
		}
	}

	@Override
	public void onItemClosed(String jsData) {
	}

	/**
	 * Bridge from page script: data is a JSON message whose "type" picks the branch and whose
	 * "data" holds the payload. Most branches only post handler messages, because this runs off
	 * the main thread.
	 */
	@Override
	@JavascriptInterface
	public void callBack(String data) {
		String type = JsonParser.getString(data, "type");
		String jsData = JsonParser.getString(data, "data");
		if (type.equals("page")) {
			pageType = JsonParser.getString(
					data, "data3");
			pageExtra = JsonParser.getString(
					data, "data4");
			pageData = jsData;
			// For page "2" of the "second" type, the handler is signalled at once only if offers
			// are already cached; otherwise PageLoadCallback waits for onOfferResult.
			if (("2".equals(pageData)) && ("second".equals(pageType))) {
				if (this.cached) {
					this.handler.sendEmptyMessage(10);
				} else {
					setOfferCallback(new PageLoadCallback(this));
				}
			} else
				this.handler.sendEmptyMessage(10);
		} else if (type.equals("pageItem")) {
			this.pageItemData = jsData;
			this.handler.sendEmptyMessage(50001);
		} else if (type.equals("download")) {
			// A CLICK action is sent first, except in mode "2"; then code 8 tries to launch or
			// download the app, code 1 posts 50004 and code 7 posts 7.
			this.currentApp = JsonParser.parseDownloadInfo(jsData,
					this);
			if (!"2".equals(this.currentApp.getMode())) {
				DownloadManager.execute(this, jsData,
						ActionType.CLICK.getCode(),
						this.currentApp, this.handler, "", null);
			}
			if (this.currentApp.getCode() == 8) {
				Intent i = getPackageManager().getLaunchIntentForPackage(
						this.currentApp.getPackageName());
				boolean launched = false;
				if (i != null) {
					try {
						resumeEnabled = false;
						appContext.startActivity(i);
						this.lastStatus = "0";

						String nativeApps = PrefUtil.getNativeApps(
								appContext, null);
						String h5Apps = PrefUtil.getH5Apps(
								appContext, null);
						// Launch tracking uses substring matches on the stored app lists: an app
						// found in the H5 list but not the native list, or any mode-"2" app,
						// resets the show and download caches and is queued for the 20009 message
						// 2 seconds later.
						if (((nativeApps.indexOf(this.currentApp
								.getPackageName()) == -1) && (h5Apps.indexOf(this.currentApp
										.getPackageName()) != -1))
								|| ("2".equals(this.currentApp.getMode()))) {
							pendingShows.clear();
							downloadCache.clear();
							pendingDownloads.put(
									this.currentApp.getPackageName(),
									this.currentApp);
							this.handler.sendEmptyMessageDelayed(20009, 2000L);
						}
						launched = true;
					} catch (Exception e) {
					}
				}
				// When the app could not be launched, a download starts unless one is already
				// running for this id, in which case a "downloading, please wait" toast is queued
				// instead.
				if (!launched) {
					if (!DownloadTask.isRunning(this.currentApp.getId())) {
						DownloadTask task = new DownloadTask(this,
								this.currentApp);
						task.setCallback(this);
						task.execute(new String[] { this.currentApp.getUrl() });
					} else {
						this.toastMessage = String.format("%s下载中，请您稍后...",
								this.currentApp.getName());
						this.handler.sendEmptyMessage(50005);
					}
				}
			} else if (this.currentApp.getCode() == 1)
				this.handler.sendEmptyMessage(50004);
			else if (this.currentApp.getCode() == 7)
				this.handler.sendEmptyMessage(7);
		} else if (type.equals("closed")) {
			this.handler.sendEmptyMessage(50010);
		} else if (type.equals("loadingstart")) {
			// "0" turns loading off; any other value, null included, turns it on.
			if ("0".equals(jsData)) {
				this.loading = false;
			} else
				this.loading = true;
			this.handler.sendEmptyMessage(50009);
		} else if (type.equals("loadingfinsh")) {
			this.handler.sendEmptyMessage(50002);
		} else if (type.equals("closedItem"))
			this.handler.sendEmptyMessage(50003);
		else if (type.equals("showids")) {

			// A SHOW action is sent only for a "data2" id that is not in shownIds, with the
			// payload carried in the app name.
			if (!this.shownIds.containsKey(JsonParser
					.getString(data, "data2"))) {
				Log.d("jd:  ", "show ");
				DownloadInfo app = new DownloadInfo();
				app.setName(jsData);

				DownloadManager.execute(this, "",
						ActionType.SHOW.getCode(), app,
						this.handler, "", null);
			}
		} else if (type.equals("getpn"))
			this.handler.sendEmptyMessage(50008);
		else if (type.equals("toast")) {
			this.toastMessage = jsData;
			this.handler.sendEmptyMessage(50005);
		}
	}

	/**
	 * The script call is queued on the item page first, and then the dialog holding it is shown.
	 */
	void showItemUrl(String url) {
		this.itemWebView.loadUrl("javascript:showUrl(" + toJsString(url) + ")");
		this.itemDialog.show();
	}

	private static String toJsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * Does nothing for an empty code. Every value is URL-encoded before it goes inside single
	 * quotes, so it cannot close the JS string literal.
	 */
	void loadAd(String code) {
		try {
			if (StringUtil.isNotEmpty(code)) {
				String codeEncoded = URLEncoder.encode(code, "UTF-8");

				this.mainWebView.setVisibility(View.VISIBLE);
				String pkeyEncoded = URLEncoder.encode(
						PrefUtil.getStoredData(this, null), "UTF-8");
				this.mainWebView.loadUrl("javascript:getad('" + codeEncoded + "','" + pkeyEncoded + "')");
				// The score fields are sent under the keys c, ret and unit as one URL-encoded JSON
				// object to rigthjf.
				String allScore = PrefUtil.getScoreInfo(this, "allScore");
				String ret = PrefUtil.getScoreInfo(this, "visibale");
				String unit = PrefUtil.getScoreInfo(this, "unit");
				HashMap data = new HashMap();
				data.clear();
				data.put("c", allScore);
				data.put("ret", ret);
				data.put("unit", unit);
				JSONObject jsonObj = new JSONObject(data);
				String encodedData = URLEncoder.encode(jsonObj.toString(),
						"UTF-8");

				this.mainWebView.loadUrl("javascript:rigthjf('" + encodedData
						+ "')");
			}
		} catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set; initLayout sets the content
		// later, from onResume.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);
		this.loading = true;
		// Set before AppInitializer and before any web view is built, since both read it.
		appContext = this;

		// Initialization runs only when the network is up, and its exceptions are ignored, so the
		// activity still opens.
		if (PrefUtil.isNetworkAvailable(this)) {
			try {
				AppInitializer.init(this);
			} catch (Exception e) {
			}
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PrefUtil.getStoredData(this, "delete");
		// The static maps survive across instances, so each new activity starts from empty maps
		// and zeroed offers.
		downloadCache.clear();
		pendingDownloads.clear();
		pendingShows.clear();
		this.shownIds.clear();
		this.defaultOffer = 0;
		this.firstOffer = 0;
		this.secondOffer = 0;
		this.thirdOffer = 0;
		this.cacheHits = 0;
	}

	@Override
	protected void onDestroy() {
		// Posts the same message as the "closed" callback; any exception from the post is ignored.
		super.onDestroy();
		try {
			this.handler.sendEmptyMessage(50010);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.needReload = true;
		// Pending downloads are dropped on every resume.
		pendingDownloads.clear();
		if (!PrefUtil.isNetworkAvailable(this)) {
			showNetworkError();
		} else {
			// Message 40000 is posted only on resumes after the layout exists, so not on the first
			// one.
			if (null != this.rootLayout) {
				this.handler.sendEmptyMessage(40000);
			}
			initLayout();
		}
		// Once a download callback has chosen an app, each resume resets the show and download
		// caches and the counter, cancels any queued 20009 message and posts 50000.
		if (this.currentApp != null) {
			pendingShows.clear();
			downloadCache.clear();
			counter = 0;
			handler.removeMessages(20009);
			handler.sendEmptyMessage(50000);
		}
	}
}
