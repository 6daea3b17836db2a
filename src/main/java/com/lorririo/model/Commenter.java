/*
 * Holds a comment author's numeric id, name and link, which the repository's comment parsers fill
 * through the setters.
 */
package com.lorririo.model;

public class Commenter
{
	private int id;
	private String name;
	private String link;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
