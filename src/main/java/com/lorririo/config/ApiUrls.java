/*
 * Central list of server endpoints and fixed request values. Almost every method reads the base
 * address fresh through server() on each call, so a new server in the settings takes effect on the
 * next call. Most returned strings are templates that callers fill with String.format. The money
 * endpoints return bare paths that start with "/". Methods are used rather than constants, so no
 * address is captured when the class loads.
 */
package com.lorririo.config;

import com.lorririo.application.App;

/**
 * 服务器接口地址。每个地址都由设置里的服务器地址加上路径组成，格式参数与调用处的 String.format 一致。
 */
public class ApiUrls {
	/**
	 * Used only while App.getSettings() returns null.
	 */
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8360";

	/**
	 * Base address from the settings; the default before the settings exist.
	 */
	private static String server() {
		return App.getSettings() == null ? DEFAULT_SERVER : App.getSettings().getServerAddress();
	}

	// 备用服务器，没有
	public static String[] getChannelArray() {
		// An empty array means there are no alternative hosts to try.
		return new String[0];
	}

	// 被备用服务器替换的部分
	public static String getMainHost() {
		// getMainHost, getChannelHost, getChannelPlaceholder, getBaseUrl and getApiHost all return
		// the same server() value.
		return server();
	}

	public static String getChannelHost() {
		return server();
	}

	public static String getChannelPlaceholder() {
		return server();
	}

	public static String getBaseUrl() {
		return server();
	}

	public static String getApiHost() {
		return server();
	}

	// 签名用的固定字符串
	public static String getSignKey() {
		return "vs-sign-key";
	}

	public static String getSignSalt() {
		return "vs-sign-salt";
	}

	public static String getApiKey() {
		return "vs-api-key";
	}

	public static int getClientId() {
		return 1;
	}

	public static int getAppType() {
		return 1;
	}

	public static int getHotVideoThreshold() {
		return 50000;
	}

	public static int getRecommendThreshold() {
		return 20000;
	}

	public static int getUserId() {
		return 10001;
	}

	public static String getChannelId() {
		return "v1001";
	}

	// 登录
	public static String getLoginUrl() {
		return server() + "/login";
	}

	public static String getLoginCallbackUrl() {
		return server() + "/login/done";
	}

	public static String getProfileUrl() {
		return server() + "/api/user/profile";
	}

	public static String getProfilePrefix() {
		return "access_token=";
	}

	// 视频列表：vid, page
	public static String getHomeListUrl() {
		// For example, String.format(getHomeListUrl(), "abc", 2) gives the server followed by
		// /api/videos?vid=abc&page=2. getFilteredListUrl returns the identical template.
		return server() + "/api/videos?vid=%s&page=%d";
	}

	public static String getFilteredListUrl() {
		return server() + "/api/videos?vid=%s&page=%d";
	}

	// phrase, page, order
	public static String getVideoListUrl() {
		// HttpUtils.encodeUrl leaves printable ASCII as it is, so an '&' or '=' inside the phrase
		// must be escaped by the caller or it splits the query.
		return server() + "/api/search?q=%s&page=%d&order=%s";
	}

	// category, page
	public static String getTopVideosFormat() {
		return server() + "/api/videos/top?category=%s&page=%d";
	}

	// user id, page
	public static String getUserVideosUrl() {
		return server() + "/api/users/videos?user_id=%s&page=%d";
	}

	// show id, page
	public static String getShowVideosUrl() {
		return server() + "/api/shows/videos?show_id=%s&page=%d";
	}

	// page
	public static String getPlaylistUrl() {
		return server() + "/api/playlists?page=%d";
	}

	// playlist id, page, count
	public static String getPlaylistVideosUrl() {
		// All three placeholders are %d, so String.format needs integral arguments here and throws
		// for a String. getMatchVideosUrl returns the same template.
		return server() + "/api/playlists/videos?id=%d&page=%d&count=%d";
	}

	public static String getMatchVideosUrl() {
		return server() + "/api/playlists/videos?id=%d&page=%d&count=%d";
	}

	// 评论：video id, page
	public static String getVideoCommentsUrl() {
		return server() + "/api/comments?video_id=%s&page=%d";
	}

	public static String getCommentUrl() {
		return server() + "/api/comments";
	}

	// token, video id, content
	public static String getCommentParamsFormat() {
		// A form body, not a URL, in the k1=v1&k2=v2 shape that HttpUtils.post sends. Values are
		// inserted as given, so the caller encodes them.
		return "access_token=%s&video_id=%s&content=%s";
	}

	public static String getUserCommentsUrl() {
		return server() + "/api/users/comments";
	}

	// user id, page
	public static String getUserCommentsFormat() {
		return "user_id=%s&page=%d";
	}

	// 收藏
	public static String getFavoriteUrl() {
		return server() + "/api/favorites";
	}

	// token, video id
	public static String getFavoriteParamsFormat() {
		return "access_token=%s&video_id=%s";
	}

	// token, page
	public static String getFavoriteListUrl() {
		// Here the token travels in the query string rather than in a POST body.
		return server() + "/api/favorites?access_token=%s&page=%d";
	}

	// 意见反馈
	public static String getFeedbackUrl() {
		return server() + "/api/feedback";
	}

	// token, content
	public static String getFeedbackParamsFormat() {
		return "access_token=%s&content=%s";
	}

	// 新闻：page，后接 tag
	public static String getNewsBaseUrl() {
		// Ends with "tag=" and has no placeholder for it: format the page first, then append the
		// tag, as in String.format(url, 3) + tag.
		return server() + "/api/news?page=%d&tag=";
	}

	// news id
	public static String getNewsDetailUrl() {
		return server() + "/news/detail?id=%s";
	}

	// 图集：tag, page
	public static String getAlbumListUrl() {
		return server() + "/api/albums?tag=%s&page=%d";
	}

	// album id
	public static String getAlbumPicturesUrl() {
		return server() + "/api/albums/pictures?id=%s";
	}

	public static String buildImageUrl(String url, int width, int height) {
		// Uri.encode escapes the inner URL's ':', '/', '?', '&' and '=', so it stays a single
		// parameter value. Width and height are appended as plain decimals.
		return server() + "/api/image?w=" + width + "&h=" + height + "&url=" + android.net.Uri.encode(url);
	}

	// 英雄
	public static String getChampionListUrl() {
		return server() + "/api/heroes";
	}

	// hero name
	// hero English name
	public static String getEquipUrlFormat() {
		// The only template whose path is not under /api, though it is still built on server().
		return server() + "/lolcz/img/ku11/api/lolcz.php?championName=%s&limit=7";
	}

	public static String getStrategyUrlFormat() {
		return server() + "/api/heroes/strategy?name=%s";
	}

	public static String getHeroStrategyUrl() {
		// Alias; returns the same template as getStrategyUrlFormat.
		return getStrategyUrlFormat();
	}

	// 直播：client id, page, category, timestamp, sign
	public static String getLiveRoomsUrlFormat() {
		// Client, category and time are all %d, so a long timestamp works but a String does not.
		return server() + "/api/live/rooms?client=%d&page=%d&category=%d&time=%d&sign=%s";
	}

	// room id, category, timestamp, sign
	public static String getRoomPlayUrlFormat() {
		return server() + "/api/live/play?room=%s&category=%d&time=%d&sign=%s";
	}

	// 兑换（接在 getBaseUrl / getApiHost 后面）
	public static String getExchangeListUrl() {
		// These paths have no server() prefix and start with "/", so they are appended directly,
		// as in getBaseUrl() + getExchangeListUrl().
		return "/api/money/prizes";
	}

	// device id, prize id, timestamp, sign
	public static String getExchangeUrlFormat() {
		return "/api/money/exchange?uid=%s&id=%s&time=%d&sign=%s";
	}

	// device id, card id
	public static String getCardDetailUrlFormat() {
		return "/api/money/card?uid=%s&card_id=%s";
	}

	// device id, hash, page
	public static String getDouHistoryApi() {
		return "/api/money/beans?uid=%s&sign=%s&page=%d";
	}

	// device id, hash
	public static String getDouBalanceApi() {
		return "/api/money/balance?uid=%s&sign=%s";
	}

	/**
	 * Takes the same placeholders as getDouHistoryApi: device id, hash and page.
	 */
	public static String getEarnHistoryApi() {
		return "/api/money/cards?uid=%s&sign=%s&page=%d";
	}
}
