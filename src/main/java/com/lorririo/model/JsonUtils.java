/*
 * Converts between JSON text and the app's model objects using org.json. Each parser walks a named
 * top-level array and builds one model object per element. Each serializer writes its list under
 * the array name its parser reads, so stored output can be parsed again. Failure handling differs:
 * some methods return null, others return what was parsed before the error.
 */
package com.lorririo.model;

import android.text.TextUtils;

import com.lorririo.application.App;
import com.lorririo.common.DownloadTaskStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Finds the stream whose stream_type matches the requested type and turns its segs into play
     * items. Any type other than FLV or MP4, including null, takes the last branch. Returns null
     * for empty input or malformed JSON. When no stream matches, it returns a PlaySource with no
     * items added.
     */
    public static PlaySource parseStreams(String json, StreamType streamType) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            String temp;
            if (streamType == StreamType.FLV) {
                temp = "mp4sd";
            } else if (streamType == StreamType.MP4) {
                temp = "mp4hd";
            } else {
                temp = "mp4hd2v2";
            }
            String sourceStreamType = temp;
            PlaySource playSource = new PlaySource();
            JSONObject root = new JSONObject(json);
            JSONObject data = root.getJSONObject("data");
            JSONArray streams = data.getJSONArray("stream");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String sourceType = stream.getString("stream_type");
                // Matching is exact string equality on stream_type.
                if (sourceStreamType.equals(sourceType)) {
                    JSONArray segs = stream.getJSONArray("segs");
                    for (int j = 0; j < segs.length(); j++) {
                        JSONObject o = segs.getJSONObject(j);
                        PlayItemInfo playItemInfo = new PlayItemInfo();
                        // Integer division truncates: 2500 ms becomes 2 seconds.
                        int totalMilliSeconds = o.getInt("total_milliseconds_video");
                        playItemInfo.setSeconds(totalMilliSeconds / 1000);
                        playItemInfo.setDownUrl(o.getString("cdn_url"));
                        playItemInfo.setSize(o.getInt("size"));
                        playSource.getItems().add(playItemInfo);
                    }
                    // Only the first matching stream is used; later streams of the same type are
                    // ignored.
                    return playSource;
                }
            }
            return playSource;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the results array written by toResultsJson. The local url is not taken from the JSON;
     * it is rebuilt from taskId and the element index, so element order must match part order.
     * size is required, while a missing downUrl or seconds yields org.json's defaults of an empty
     * string and 0. Any exception, including a non-object element failing the cast, returns null.
     */
    public static PlaySource parseResults(String json, String taskId) {
        if (json == null || json.length() == 0) {
            return null;
        }

        try {
            PlaySource PS = new PlaySource();
            JSONObject root = new JSONObject(json);
            JSONArray alers = root.getJSONArray("results");
            for (int i = 0; i < alers.length(); i++) {
                JSONObject o = (JSONObject) alers.opt(i);
                PlayItemInfo playItemInfo = new PlayItemInfo();
                playItemInfo.setUrl(DownloadTaskStore.getPartPath(taskId, i));
                playItemInfo.setDownUrl(o.optString("downUrl"));
                playItemInfo.setSeconds(o.optInt("seconds"));
                playItemInfo.setSize(o.getInt("size"));
                PS.getItems().add(playItemInfo);
            }
            return PS;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null input gives null. Items are written in list order, which parseResults relies on when it
     * rebuilds part paths by index.
     */
    public static String toResultsJson(PlaySource playSrc) {
        if (playSrc == null) {
            return null;
        }

        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            for (PlayItemInfo playItemInfo : playSrc.getItems()) {
                JSONObject vidInfo = new JSONObject();
                vidInfo.put("url", playItemInfo.getUrl());
                vidInfo.put("size", playItemInfo.getSize());
                vidInfo.put("seconds", playItemInfo.getSeconds());
                // An empty downUrl is left out, and parseResults then reads the missing key back
                // as an empty string.
                if (!TextUtils.isEmpty(playItemInfo.getDownUrl())) {
                    vidInfo.put("downUrl", playItemInfo.getDownUrl());
                }
                array.put(vidInfo);
            }
            root.put("results", array);
            return root.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Selects which stream_type value parseStreams looks for.
     */
    public static enum StreamType {
        FLV,
        MP4,
        HD2
    }

    /**
     * A null or empty list returns null rather than an empty document.
     */
    public static String videosToJson(List<VideoItem> alers) {
        if (alers == null || alers.size() == 0) {
            return null;
        }

        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            for (VideoItem video : alers) {
                JSONObject term = new JSONObject();
                term.put("id", video.getId());
                term.put("title", video.getTitle());
                term.put("thumbnail", video.getThumbnail());
                term.put("duration", video.getDuration());
                term.put("view_count", video.getViewCount());
                term.put("comment_count", video.getCommentCount());
                term.put("up_count", video.getUpCount());
                term.put("down_count", video.getDownCount());
                term.put("published", video.getPublished());
                // The user object is written only when an uploader is set, which matches
                // parseVideos creating an uploader only when user is present.
                if (video.uploader != null) {
                    JSONObject user = new JSONObject();
                    user.put("id", video.uploader.id);
                    user.put("name", video.uploader.name);
                    user.put("link", video.uploader.link);
                    term.put("user", user);
                }
                array.put(term);
            }
            root.put("results", array);
            return root.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Any missing key ends with null rather than a partial list, since the only catch returns
     * null. The JSON key describe fills description.
     */
    public static List<TextBundle> parseShows(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }

        try {
            List<TextBundle> alers = new ArrayList<TextBundle>();
            JSONObject root = new JSONObject(json);
            JSONArray array = root.getJSONArray("shows");
            for (int i = 0; i < array.length(); i++) {
                TextBundle show = new TextBundle();
                JSONObject term = (JSONObject) array.opt(i);
                show.id = term.getString("id");
                show.name = term.getString("name");
                show.thumbnail = term.getString("thumbnail");
                show.description = term.getString("describe");
                show.published = term.getString("published");
                alers.add(show);
            }
            return alers;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes under playlists, using the keys parsePlaylists reads. Null or empty input returns
     * null.
     */
    public static String playlistsToJson(List<Playlist> playlists) {
        if (playlists == null || playlists.size() == 0) {
            return null;
        }

        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            for (Playlist o : playlists) {
                JSONObject item = new JSONObject();
                item.put("duration", o.duration);
                item.put("id", o.id);
                item.put("name", o.name);
                item.put("published", o.published);
                item.put("thumbnail", o.thumbnail);
                item.put("video_count", o.videoCount);
                item.put("view_count", o.viewCount);
                array.put(item);
            }
            root.put("playlists", array);
            return root.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never returns null: empty input gives an empty list. A JSONException stops parsing and
     * returns the videos added so far; for example, if the third element lacks title, only the
     * first two come back. In user, link is optional and the other keys are required.
     */
    public static List<VideoItem> parseVideos(String json) {
        List<VideoItem> newsVideos = new ArrayList<VideoItem>();
        if (TextUtils.isEmpty(json)) {
            return newsVideos;
        }

        try {
            JSONObject root = new JSONObject(json);
            JSONArray videoArray = root.getJSONArray("results");
            for (int i = 0; i < videoArray.length(); i++) {
                JSONObject videoJson = videoArray.getJSONObject(i);
                VideoItem video = new VideoItem();
                video.setCommentCount(videoJson.getString("comment_count"));
                video.setDownCount(videoJson.getString("down_count"));
                video.setDuration(videoJson.getString("duration"));
                video.setId(videoJson.getString("id"));
                video.setPublished(videoJson.getString("published"));
                video.setThumbnail(videoJson.getString("thumbnail"));
                video.setTitle(videoJson.getString("title"));
                video.setUpCount(videoJson.getString("up_count"));
                video.setViewCount(videoJson.getString("view_count"));

                if (videoJson.has("user")) {
                    JSONObject userJson = videoJson.getJSONObject("user");
                    video.uploader = new VideoItem.Uploader();
                    video.uploader.id = userJson.getString("id");
                    video.uploader.name = userJson.getString("name");
                    video.uploader.link = userJson.optString("link");
                }
                newsVideos.add(video);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newsVideos;
    }

    /**
     * Field names differ from the JSON keys; for example, date is written as publication_date and
     * image as image_url_small. org.json drops a key whose value is null, so an unset id, url or
     * intent is omitted, and parseNews reads it back as null.
     */
    public static String newsToJson(List<News> newsBeans) {
        if (newsBeans == null || newsBeans.size() == 0) {
            return null;
        }

        try {
            JSONObject root = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (News newsBean : newsBeans) {
                JSONObject newsJson = new JSONObject();
                newsJson.put("id", newsBean.id);
                newsJson.put("publication_date", newsBean.date);
                newsJson.put("article_url", newsBean.url);
                newsJson.put("title", newsBean.title);
                newsJson.put("image_url_small", newsBean.image);
                newsJson.put("summary", newsBean.summary);
                newsJson.put("intent", newsBean.intent);
                jsonArray.put(newsJson);
            }
            root.put("newslists", jsonArray);
            return root.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Numeric fields use getInt, so a value that cannot be read as a number raises JSONException
     * and ends parsing with the playlists collected so far.
     */
    public static List<Playlist> parsePlaylists(String json) {
        List<Playlist> playlists = new ArrayList<Playlist>();
        if (TextUtils.isEmpty(json)) {
            return playlists;
        }

        try {
            JSONObject root = new JSONObject(json);
            JSONArray playlistArray = root.getJSONArray("playlists");
            for (int i = 0; i < playlistArray.length(); i++) {
                JSONObject playlistJson = playlistArray.getJSONObject(i);
                Playlist playlist = new Playlist();
                playlist.duration = playlistJson.getInt("duration");
                playlist.id = playlistJson.getInt("id");
                playlist.name = playlistJson.getString("name");
                playlist.published = playlistJson.getString("published");
                playlist.thumbnail = playlistJson.getString("thumbnail");
                playlist.videoCount = playlistJson.getInt("video_count");
                playlist.viewCount = playlistJson.getInt("view_count");
                playlists.add(playlist);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return playlists;
    }

    /**
     * id is stored under galleryId, the key parseAlbums reads back into id.
     */
    public static String albumsToJson(List<Album> albumList) {
        if (albumList == null || albumList.size() == 0) {
            return null;
        }

        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            for (Album o : albumList) {
                JSONObject item = new JSONObject();
                item.put("coverHeight", o.coverHeight);
                item.put("coverUrl", o.coverUrl);
                item.put("coverWidth", o.coverWidth);
                item.put("created", o.created);
                item.put("galleryId", o.id);
                item.put("picsum", o.picsum);
                item.put("title", o.title);
                array.put(item);
            }
            root.put("albumlists", array);
            return root.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The argument names the array to read, not JSON text; the document itself comes from settings
     * via getFreeHero. A missing settings value gives an empty list, and any exception keeps the
     * categories already added.
     */
    public static List<Category> parseCategories(String section) {
        String json = App.getSettings().getFreeHero();

        List<Category> categories = new ArrayList<Category>();
        if (json == null || json.length() == 0) {
            return categories;
        }

        try {
            JSONObject root = new JSONObject(json);
            JSONArray categorysArray = root.getJSONArray(section);
            //遍历填充数据
            for (int i = 0; i < categorysArray.length(); i++) {
                JSONObject categorysJson = (JSONObject) categorysArray.opt(i);
                Category categorys = new Category();
                categorys.enName = categorysJson.getString("enName");
                categorys.cnName = categorysJson.getString("cnName");
                categorys.title = categorysJson.getString("title");
                categories.add(categorys);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * id, article_url and intent are optional and become null when absent. The other four keys are
     * required, and a missing one ends parsing with the news added so far.
     */
    public static List<News> parseNews(String json) {
        List<News> newsBeans = new ArrayList<News>();
        if (TextUtils.isEmpty(json)) {
            return newsBeans;
        }

        try {
            JSONObject root = new JSONObject(json);
            JSONArray newsArray = root.getJSONArray("newslists");
            for (int i = 0; i < newsArray.length(); i++) {
                JSONObject newsJson = newsArray.getJSONObject(i);
                News news = new News();
                news.id = newsJson.optString("id", null);
                news.date = newsJson.getString("publication_date");
                news.url = newsJson.optString("article_url", null);
                news.title = newsJson.getString("title");
                news.image = newsJson.getString("image_url_small");
                news.summary = newsJson.getString("summary");
                news.intent = newsJson.optString("intent", null);
                newsBeans.add(news);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newsBeans;
    }

    /**
     * Every field, including the cover dimensions, is read as a string, and all seven keys are
     * required. A missing key keeps the albums parsed before it.
     */
    public static List<Album> parseAlbums(String json) {
        List<Album> albums = new ArrayList<Album>();
        if (TextUtils.isEmpty(json)) {
            return albums;
        }

        try {
            JSONObject root = new JSONObject(json);
            JSONArray albumsArray = root.getJSONArray("albumlists");
            for (int i = 0; i < albumsArray.length(); i++) {
                JSONObject albumJson = albumsArray.getJSONObject(i);
                Album album = new Album();
                album.coverHeight = albumJson.getString("coverHeight");
                album.coverUrl = albumJson.getString("coverUrl");
                album.coverWidth = albumJson.getString("coverWidth");
                album.created = albumJson.getString("created");
                album.id = albumJson.getString("galleryId");
                album.picsum = albumJson.getString("picsum");
                album.title = albumJson.getString("title");
                albums.add(album);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return albums;
    }
}
