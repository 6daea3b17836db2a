/*
 * Holds one user's profile as read from JSON: seven text fields, eight integer counts and a
 * registration time kept as text. ContentRepository.parseProfile fills it through the setters and
 * toJson reads it back through the getters under the same JSON keys, so each field added here
 * needs a matching line in both to survive a round trip. No setter checks or converts its value.
 */
package com.lorririo.model;

public class UserProfile 
{

	/**用户 ID*/
    private String id;
    /**用户名称*/
    private String name;
    /**用户主页的链接*/
    private String link;
    /**用户头像链接*/
    private String avatar;
    /**用户高清头像链接*/
    private String avatarLarge;
    /**用户说明*/
    private String description;
    /**用户性别*/
    private String gender;
    
    /**用户上传视频的数量*/
    private int videosCount;
    /**用户创建播单的数量*/
    private int playlistsCount;
    /**用户公共收藏的数量*/
    private int favoritesCount;
    /**用户听众数量*/
    private int followersCount;
    /**用户关注数量*/
    private int followingCount;
    
    /**用户状态数量*/
    private int statusesCount;
    /**用户订阅的号的数量*/
    private int subscribeCount;
    /**用户 vv 数量*/
    private int vvCount;
    /**用户注册时间*/
    private String registTime;

    /**
     * Leaves every string null and every count 0 until a profile is parsed; toJson on such an
     * object omits the null keys.
     */
    public UserProfile() 
    {
    	
    }

    public String getId() {
        return id;
    }

    /**
     * Counts are plain ints with no range check; negative values are stored as given.
     */
    public void setVideosCount(int videosCount) {
		this.videosCount = videosCount;
	}

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }
    
    public void setPlaylistsCount(int playlistsCount) {
		this.playlistsCount = playlistsCount;
	}

    public void setLink(String link) {
        this.link = link;
    }

    public void setFavoritesCount(int favoritesCount) {
		this.favoritesCount = favoritesCount;
	}

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setFollowersCount(int followersCount) {
		this.followersCount = followersCount;
	}

    /**
     * Maps to the avatar_large key in both parsing and serialization.
     */
    public String getAvatarLarge() {
        return avatarLarge;
    }

    public void setAvatarLarge(String avatarLarge) {
        this.avatarLarge = avatarLarge;
    }

    public void setFollowingCount(int followingCount) {
		this.followingCount = followingCount;
	}
    
    public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

    public void setStatusesCount(int statusesCount) {
		this.statusesCount = statusesCount;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubscribeCount(int subscribeCount) {
		this.subscribeCount = subscribeCount;
	}
    
    public String getRegistTime() {
		return registTime;
	}

	/**
	 * The registration time is stored as the raw text from the response, with no date parsing.
	 */
	public void setRegistTime(String registTime) {
		this.registTime = registTime;
	}

    public void setVvCount(int vvCount) {
		this.vvCount = vvCount;
	}
    
    public int getVideosCount() {
		return videosCount;
	}
    
    public int getPlaylistsCount() {
		return playlistsCount;
	}
    
    public int getFavoritesCount() {
		return favoritesCount;
	}
    
    public int getFollowersCount() {
		return followersCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}
	
	public int getStatusesCount() {
		return statusesCount;
	}
	
	public int getSubscribeCount() {
		return subscribeCount;
	}
	
	/**
	 * Read from and written to the vv_count key.
	 */
	public int getVvCount() {
		return vvCount;
	}
	
}
