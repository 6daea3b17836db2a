/*
 * Lazily created singleton that fetches JSON over HTTP through HttpUtils and keeps the most recent
 * parsed page of each kind: profile, user, search, top and related videos, and video and user
 * comments. Each load method checks its input, builds a URL or POST body, treats a null or empty
 * response as failure, then hands the body to the matching parse method and reports the outcome as
 * a boolean or a 0/1/2 code. Each list parser clears its holder's list before filling it, so a
 * load replaces earlier results rather than appending. Getters read the same holders the loaders
 * write.
 */
package com.lorririo.model;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorririo.config.ApiUrls;
import com.lorririo.common.HttpUtils;

/**
 * 仓库基础服务模块，加载并保存视频、评论和用户资料数据
 */
public class ContentRepository 
{
	private static ContentRepository instance = null;
	private int loadCount = 0;

	// 用户资料
	private UserProfile profile;
	// 用户视频结果
	private VideoList userVideos;
	private VideoList historyVideos;
	private VideoList favoriteVideos;
	// 视频搜索结果
	private VideoList searchVideos;
	// 热门视频结果
	private VideoList topVideos;
	// 视频评论列表
	private VideoCommentList videoComments;
	// 用户评论列表
	private Section userComments;
	// 相关视频结果
	private VideoResult relatedVideos;

	private List<Playlist> cachedItems;

	private NewsChannel options;

	/**
	 * Every holder is created up front, so getters and parsers can use them before any load
	 * without null checks.
	 */
	private ContentRepository() 
	{
		profile = new UserProfile();
		userVideos = new VideoList();
		historyVideos = new VideoList();
		favoriteVideos = new VideoList();
		searchVideos = new VideoList();
		topVideos = new VideoList();
		videoComments = new VideoCommentList();
		userComments = new Section();
		relatedVideos = new VideoResult();
		cachedItems = new ArrayList<Playlist>();
		options = new NewsChannel();
	}

	/**
	 * <p>
	 * Instantiates the Singleton Repository instance.
	 * </p>
	 * 
	 * @return the single {@link ContentRepository} instance.
	 */
	public static synchronized ContentRepository getInstance() 
	{
		// Created on first call; the static synchronized lock keeps two threads from building
		// separate instances.
		if (instance == null) {
			instance = new ContentRepository();
		}

		return instance;
	}

	/**
	 * <p>
	 * Resets the Repository Singleton Instance.
	 * </p>
	 */
	public void reset() {
		// Only the static reference is dropped: the next getInstance builds a new instance with
		// empty holders, while code still holding this object keeps seeing its old data.
		if (instance != null) {

			instance = null;
		}
	}

	/**
	 * 获取用户资料
	 * 
	 * @return
	 */
	public UserProfile getProfile() 
	{
		return profile;
	}

	public List<VideoItem> getUserVideos() 
	{
		return userVideos.getVideos();
	}

	public List<VideoItem> getSearchVideos() 
	{
		return searchVideos.getVideos();
	}

	public List<VideoItem> getTopVideos() 
	{
		return topVideos.getVideos();
	}

	public List<VideoItem> getRelatedVideos() 
	{
		return relatedVideos.getVideos();
	}

	public List<Comment> getVideoComments() 
	{
		return videoComments.getComments();
	}

	public List<Channel> getUserComments() {
		return userComments.getComments();
	}

	// 解析相关视频数据
	private void parseRelatedVideos(String str) throws JSONException 
	{
		JSONObject jObject = new JSONObject(str);
		// The body is parsed before the clear, so malformed JSON leaves the previous list intact;
		// a missing key after the clear leaves it empty or partly filled, and the loader then
		// reports false.
		relatedVideos.getVideos().clear();
		relatedVideos.setTotal(jObject.getString("total"));
		JSONArray videosJSONArray = jObject.getJSONArray("videos");
		for (int i = 0; i < videosJSONArray.length(); i++) 
		{
			// Each element is cast to JSONObject; a non-object element raises ClassCastException,
			// which the loaders do not catch, so it reaches the caller.
			JSONObject object = (JSONObject) videosJSONArray.opt(i);
			VideoItem video = new VideoItem();
			video.setId(object.getString("id"));
			video.setTitle(object.getString("title"));
			// Related videos read "thumbnail", while the user, search and top parsers read
			// "bigThumbnail"; no view, comment or vote counts are read here.
			video.setThumbnail(object.getString("thumbnail"));
			video.setDuration(object.getString("duration"));
			video.setPublished(object.getString("published"));
			relatedVideos.getVideos().add(video);
		}
	}

	// 加载相关视频
	public boolean loadRelatedVideos(String apiUrl, String videoId, int page) 
	{
		String html = null;
		// Only apiUrl is checked; its format specifiers consume videoId then page in that order,
		// and a null videoId is formatted as the text "null".
		if (apiUrl == null || apiUrl.length() == 0) 
		{
			return false;
		}

		html = HttpUtils.get(String.format(apiUrl, videoId, page));
		if (html == null) 
		{
			return false;
		} 
		else 
		{
			if (html.length() == 0) 
			{
				return false;
			} 
			else 
			{
				try 
				{
					parseRelatedVideos(html);
					// True once the body parses, even when the videos array is empty.
					return true;
				} 
				catch (JSONException e) 
				{
					return false;
				}
			}
		}
	}

	// 解析用户视频数据
	private void parseUserVideos(String str) throws JSONException 
	{
		JSONObject jObject = new JSONObject(str);
		userVideos.getVideos().clear();
		// Same clear-after-parse ordering as the related parser; total, page and count are all
		// kept as text here.
		userVideos.setTotal(jObject.getString("total"));
		userVideos.setPage(jObject.getString("page"));
		userVideos.setCount(jObject.getString("count"));
		JSONArray videosJSONArray = jObject.getJSONArray("videos");
		for (int i = 0; i < videosJSONArray.length(); i++) 
		{
			JSONObject object = (JSONObject) videosJSONArray.opt(i);
			VideoItem video = new VideoItem();
			video.setId(object.getString("id"));
			video.setTitle(object.getString("title"));
			video.setThumbnail(object.getString("bigThumbnail"));
			video.setDuration(object.getString("duration"));
			video.setViewCount(object.getString("view_count"));
			video.setCommentCount(object.getString("comment_count"));
			video.setUpCount(object.getString("up_count"));
			video.setDownCount(object.getString("down_count"));
			video.setPublished(object.getString("published"));
			// The uploader is filled only when the item carries a "user" object; id and name are
			// required there, while a missing link becomes an empty string through optString.
			if (object.has("user")) 
			{
				JSONObject uploaderObject = object.getJSONObject("user");
				video.uploader = new VideoItem.Uploader();
				video.uploader.id = uploaderObject.getString("id");
				video.uploader.name = uploaderObject.getString("name");
				video.uploader.link = uploaderObject.optString("link");
			}
			userVideos.getVideos().add(video);
		}
	}

	// 将用户视频数据添加到缓存
	public boolean loadUserVideos(String baseUrl, String userId, int page) 
	{
		String html = null;
		// Only userId is checked; baseUrl is used as given.
		if (userId == null || userId.length() == 0) 
		{
			return false;
		}
		
		// The URL is built by concatenation, so baseUrl must already end with the parameter that
		// takes the id; for userId "42" and page 3 the request ends in "42&page=3".
		html = HttpUtils.get(baseUrl + userId + "&page=" + page);
		if (html == null) 
		{
			return false;
		} 
		else 
		{
			if (html.length() == 0) 
			{
				return false;
			} 
			else 
			{
				int videoCount = 0;
				try 
				{
					parseUserVideos(html);
					videoCount = userVideos.getVideos().size();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					return false;
				}
				// An empty page counts as success only past the first page: page 1 with no videos
				// returns false, page 2 with no videos returns true.
				if(videoCount > 0)
				{
					return true;
				}
				else
				{
					return (page > 1);
				}
			}
		}
	}

	// 查找视频
	@SuppressLint("DefaultLocale")
	public boolean loadSearchVideos(String apiUrl, String phrase, int page,
			String order) 
	{
		// A null or empty phrase fails before any request is made.
		if (phrase != null) 
		{
			if (phrase.length() == 0) 
			{
				return false;
			}
		}
		else 
		{
			return false;
		}

		String html = null;
		// apiUrl takes phrase, page and order in that order; the phrase is inserted exactly as
		// given, and String.format uses the default locale, which the lint suppression above
		// allows.
		html = HttpUtils.get(String.format(apiUrl, phrase, page, order));
		if (html == null) 
		{
			return false;
		} 
		else 
		{
			if (html.length() == 0) 
			{
				return false;
			} 
			else 
			{
				try 
				{
					parseSearchVideos(html);
					return true;
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					return false;
				}
			}
		}
	}

	// 解析查找视频数据
	private void parseSearchVideos(String str) throws JSONException 
	{
		JSONObject jObject = new JSONObject(str);
		searchVideos.getVideos().clear();
		// Search results record only total; unlike the user and top parsers, page and count are
		// not read.
		searchVideos.setTotal(jObject.getString("total"));
		JSONArray videosJSONArray = jObject.getJSONArray("videos");
		for (int i = 0; i < videosJSONArray.length(); i++) 
		{
			JSONObject object = (JSONObject) videosJSONArray.opt(i);
			VideoItem video = new VideoItem();
			video.setId(object.getString("id"));
			video.setTitle(object.getString("title"));
			video.setThumbnail(object.getString("bigThumbnail"));
			video.setDuration(object.getString("duration"));
			video.setViewCount(object.getString("view_count"));
			video.setCommentCount(object.getString("comment_count"));
			video.setUpCount(object.getString("up_count"));
			video.setDownCount(object.getString("down_count"));
			video.setPublished(object.getString("published"));
			if (object.has("user")) 
			{
				JSONObject uploaderObject = object.getJSONObject("user");
				video.uploader = new VideoItem.Uploader();
				video.uploader.id = uploaderObject.getString("id");
				video.uploader.name = uploaderObject.getString("name");
				video.uploader.link = uploaderObject.optString("link");
			}
			searchVideos.getVideos().add(video);
		}
	}

	// 解析最顶视频数据
	private void parseTopVideos(String str) throws JSONException 
	{
		JSONObject jObject = new JSONObject(str);
		// Same field mapping as parseUserVideos, including page, count and the optional uploader.
		topVideos.getVideos().clear();
		topVideos.setTotal(jObject.getString("total"));
		topVideos.setPage(jObject.getString("page"));
		topVideos.setCount(jObject.getString("count"));
		JSONArray videosJSONArray = jObject.getJSONArray("videos");
		for (int i = 0; i < videosJSONArray.length(); i++) 
		{
			JSONObject object = (JSONObject) videosJSONArray.opt(i);
			VideoItem video = new VideoItem();
			video.setId(object.getString("id"));
			video.setTitle(object.getString("title"));
			video.setThumbnail(object.getString("bigThumbnail"));
			video.setDuration(object.getString("duration"));
			video.setViewCount(object.getString("view_count"));
			video.setCommentCount(object.getString("comment_count"));
			video.setUpCount(object.getString("up_count"));
			video.setDownCount(object.getString("down_count"));
			video.setPublished(object.getString("published"));
			if (object.has("user")) 
			{
				JSONObject uploaderObject = object.getJSONObject("user");
				video.uploader = new VideoItem.Uploader();
				video.uploader.id = uploaderObject.getString("id");
				video.uploader.name = uploaderObject.getString("name");
				video.uploader.link = uploaderObject.optString("link");
			}
			topVideos.getVideos().add(video);
		}
	}

	/**
	 * 按分类加载视频
	 * 
	 * @param category
	 * @param page
	 */
	@SuppressLint("DefaultLocale")
	public boolean loadTopVideos(String category, int page) 
	{
		// A null or empty category fails before any request.
		if (category != null) 
		{
			if (category.length() == 0) 
			{
				return false;
			}
		} else 
		{
			return false;
		}

		String html = null;
		// The format string comes from ApiUrls and takes category then page.
		html = HttpUtils.get(String.format(ApiUrls.getTopVideosFormat(), category, page));
		if (html == null) 
		{
			return false;
		} 
		else 
		{
			if (html.length() == 0) 
			{
				return false;
			} 
			else 
			{
				try 
				{
					parseTopVideos(html);
					return true;
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					return false;
				}
			}
		}
	}

	// 解析视频评论数据
	private void parseVideoComments(String str) throws JSONException 
	{
		JSONObject jObject = new JSONObject(str);
		videoComments.getComments().clear();
		videoComments.setTotal(jObject.getString("total"));
		// Page and count use getInt, so non-numeric values throw and the load falls through to the
		// code-string check, while total stays text.
		videoComments.setPage(jObject.getInt("page"));
		videoComments.setCount(jObject.getInt("count"));
		videoComments.setVideoId(jObject.getString("video_id"));
		JSONArray videosJSONArray = jObject.getJSONArray("comments");
		for (int i = 0; i < videosJSONArray.length(); i++) 
		{
			JSONObject object = (JSONObject) videosJSONArray.opt(i);
			Comment comment = new Comment();
			comment.setId(object.getString("id"));
			comment.setContent(object.getString("content"));
			comment.setPublished(object.getString("published"));
			// optJSONObject yields null when "user" is absent or not an object; such comments
			// still get an author with a fixed name, id 0 and no link, so every parsed comment is
			// given an author.
			JSONObject userJSONObject = object.optJSONObject("user");
			if (userJSONObject != null) 
			{
				Commenter author = new Commenter();
				author.setId(userJSONObject.getInt("id"));
				author.setName(userJSONObject.getString("name"));
				author.setLink(userJSONObject.getString("link"));
				comment.setAuthor(author);
			} 
			else 
			{
				Commenter author = new Commenter();
				author.setName("youku_user");
				comment.setAuthor(author);
			}
			videoComments.getComments().add(comment);
		}
	}

	/**
	 * @return 1:成功 2:返回错误码130030102 0:失败
	 */
	@SuppressLint("DefaultLocale")
	public int loadVideoComments(String apiUrl, String videoId, int page) 
	{
		String html = null;
		// A null or empty videoId returns 0 without a request.
		if (videoId == null) 
		{
			return 0;
		} 
		else 
		{
			if (videoId.length() == 0) 
			{
				return 0;
			}
		}
		// apiUrl takes videoId then page.
		html = HttpUtils.get(String.format(apiUrl, videoId, page));
		if (html == null) 
		{
			return 0;
		} 
		else 
		{
			if (html.length() == 0) 
			{
				return 0;
			} 
			else 
			{
				try 
				{
					parseVideoComments(html);
					return 1;
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				// Reached only when parsing threw: the raw body is searched for the two code
				// strings and the first check wins, so a body containing both yields 2. When this
				// branch returns 1, the comment list is unchanged if the body was not valid JSON,
				// and otherwise cleared and possibly partly filled before the failure.
				if (html.contains("130030102")) 
				{
					return 2;
				} 
				else if (html.contains("130030104")) 
				{
					return 1;
				} 
				else 
				{
					return 0;
				}
			}
		}
	}

	/**
	 * 解析用户评论数据
	 * 
	 * @param str
	 */
	private void parseUserComments(String str) throws JSONException 
	{
		JSONObject jObject = new JSONObject(str);
		userComments.getComments().clear();
		userComments.setTotal(jObject.getString("total"));
		userComments.setPage(jObject.getInt("page"));
		userComments.setCount(jObject.getInt("count"));
		// user_id is read with getInt, unlike total which stays text.
		userComments.setUserId(jObject.getInt("user_id"));
		JSONArray videosJSONArray = jObject.getJSONArray("comments");
		for (int i = 0; i < videosJSONArray.length(); i++) 
		{
			JSONObject object = (JSONObject) videosJSONArray.opt(i);
			Channel channel = new Channel();
			channel.setId(object.getString("id"));
			channel.setContent(object.getString("content"));
			channel.setPublished(object.getString("published"));

			// The video, user and source_comment objects are all required; one missing in any
			// comment throws and aborts the whole page, leaving the list partly filled.
			JSONObject videoJSONObject = object.getJSONObject("video");
			Statistics statistics = new Statistics();
			statistics.setId(videoJSONObject.getString("id"));
			statistics.setTitle(videoJSONObject.getString("title"));
			statistics.setLink(videoJSONObject.getString("link"));
			channel.setVideo(statistics);

			JSONObject userJSONObject = object.getJSONObject("user");
			Commenter commenter = new Commenter();
			commenter.setId(userJSONObject.getInt("id"));
			commenter.setName(userJSONObject.getString("name"));
			commenter.setLink(userJSONObject.getString("link"));
			channel.setAuthor(commenter);

			JSONObject commentJSONObject = object.getJSONObject("source_comment");
			SourceComment source = new SourceComment();
			source.setId(commentJSONObject.getString("id"));
			source.setContent(commentJSONObject.getString("content"));
			source.setPublished(commentJSONObject.getString("published"));
			channel.setSourceComment(source);

			// 只保留本人在指定视频下发表的评论
			if (channel.getAuthor().getId() == ApiUrls.getUserId()
					&& channel.getVideo().getId().equals(ApiUrls.getChannelId())) 
			{
				// Because filtering happens here, total, page and count still describe the
				// unfiltered response: a response listing 20 comments with 3 matches leaves a list
				// of 3.
				userComments.getComments().add(channel);
			}
		}
	}

	/**
	 * 查询用户所有评论
	 * 
	 * @param userId 用户ID
	 * @param page 页数
	 * 
     * @return 1:成功 2:返回错误码130030102 0:失败
	 */
	public int loadUserComments(String userId, int page) 
	{
		// A null or empty userId returns 0 without a request.
		if((userId == null) || (userId.length() == 0))
		{
			return 0;
		}
		
		// The request is a POST: the body comes from the ApiUrls format with userId then page, and
		// is sent to the ApiUrls user-comments URL.
		String postParams = String.format(ApiUrls.getUserCommentsFormat(), userId, page);
		String html = HttpUtils.post(ApiUrls.getUserCommentsUrl(), postParams);
		if (html == null) 
		{
			return 0;
		} 
		else 
		{
			if (html.length() == 0) 
			{
				return 0;
			} else 
			{
				try 
				{
					parseUserComments(html);
					return 1;
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				// Same fallback as loadVideoComments, reached only after a parse failure, with the
				// check order deciding between 2, 1 and 0.
				if (html.contains("130030102")) 
				{
					return 2;
				} 
				else if (html.contains("130030104")) 
				{
					return 1;
				} 
				else 
				{
					return 0;
				}
			}
		}
	}
	
	/**
	 * 加载用户资料
	 * 
	 * @param userId 用户ID
	 */
	public boolean loadProfile(String userId) 
	{	
		// A null or empty userId fails before any request.
		if (userId == null) 
		{
			return false;
		} 
		else 
		{
			if (userId.length() == 0)
			{
				return false;
			} 
		}
		// The POST body is the ApiUrls prefix followed directly by the id, with no separator
		// added.
		String postParams = ApiUrls.getProfilePrefix() + userId;
		
		String html = null;
		html = HttpUtils.post(ApiUrls.getProfileUrl(), postParams);
		if (html == null) 
		{
			return false;
		} 
		else 
		{
			if (html.length() == 0) 
			{
				return false;
			} 
			else 
			{
				try 
				{
					parseProfile(html);
					// True means every profile field in the response was read.
					return true;
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					return false;
				}
			}
		}
	}
	
	/**
	 * 解析用户资料
	 * 
	 * @param jsonString
	 */
	public void parseProfile(String jsonString) throws JSONException 
	{
		// Fields are written into the existing profile object, not a new one, so references from
		// getProfile see updates; keys are read in order, so a missing "gender" leaves id and name
		// from this response and every later field from the previous load.
		JSONObject jsonObject = new JSONObject(jsonString);
		profile.setId(jsonObject.getString("id"));
		profile.setName(jsonObject.getString("name"));
		profile.setGender(jsonObject.getString("gender"));
		profile.setDescription(jsonObject.getString("description"));
		profile.setLink(jsonObject.getString("link"));
		profile.setAvatar(jsonObject.getString("avatar"));
		profile.setAvatarLarge(jsonObject.getString("avatar_large"));
		// Counts use getInt, so a non-numeric count throws; regist_time stays text.
		profile.setVideosCount(jsonObject.getInt("videos_count"));
		profile.setPlaylistsCount(jsonObject.getInt("playlists_count"));
		profile.setFavoritesCount(jsonObject.getInt("favorites_count"));
		profile.setFollowersCount(jsonObject.getInt("followers_count"));
		profile.setFollowingCount(jsonObject.getInt("following_count"));
		profile.setStatusesCount(jsonObject.getInt("statuses_count"));
		profile.setSubscribeCount(jsonObject.getInt("subscribe_count"));
		profile.setVvCount(jsonObject.getInt("vv_count"));
		profile.setRegistTime(jsonObject.getString("regist_time"));
	}
	
	/**
	 * 将用户资料信息转换成 JSON字符串
	 * 
	 * @param user 用户资料实体对象
	 */
	public String toJson(UserProfile user) 
	{
		// Null in gives null out.
		if (user == null)
		{
			return null;
		}
		
		JSONObject jsonObject = null;
		try 
		{
			jsonObject = new JSONObject();
			// Keys match those parseProfile reads, so the result can be parsed back; org.json's
			// put drops a key whose value is null, and parseProfile's getString then throws on it,
			// so a round trip needs every text field set.
			jsonObject.put("id", user.getId());
			jsonObject.put("name", user.getName());
			jsonObject.put("gender", user.getGender());
			jsonObject.put("description", user.getDescription());
			jsonObject.put("link", user.getLink());
			jsonObject.put("avatar", user.getAvatar());
			jsonObject.put("avatar_large", user.getAvatarLarge());
			jsonObject.put("videos_count", user.getVideosCount());
			jsonObject.put("playlists_count", user.getPlaylistsCount());
			jsonObject.put("favorites_count", user.getFavoritesCount());
			jsonObject.put("followers_count", user.getFollowersCount());
			jsonObject.put("following_count", user.getFollowingCount());
			jsonObject.put("statuses_count", user.getStatusesCount());
			jsonObject.put("subscribe_count", user.getSubscribeCount());
			jsonObject.put("vv_count", user.getVvCount());
			jsonObject.put("regist_time", user.getRegistTime());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			// Any JSONException from put yields null rather than a partial string.
			return null;
		}
		return jsonObject.toString();
	}
}
