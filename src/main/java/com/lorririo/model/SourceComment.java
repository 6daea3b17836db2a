/*
 * Package-private holder for the comment a user replied to; parseUserComments fills its three
 * fields through the setters and attaches it to a Channel.
 */
package com.lorririo.model;

/**
 * 用户所回复的那一条评论
 */
class SourceComment 
{
	/**评论的唯一ID*/
	private String id;
	/**评论内容*/
	private String content;
	/**评论的时间*/
	private String published;

	@SuppressWarnings("unused")
	public void setId(String id) 
	{
		this.id = id;
	}

	@SuppressWarnings("unused")
	public void setContent(String content) 
	{
		this.content = content;
	}

	@SuppressWarnings("unused")
	public void setPublished(String published) 
	{
		this.published = published;
	}

}
