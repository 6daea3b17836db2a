/*
 * Holds a name and URL pair with a count; the two-argument constructor sets name and URL and
 * leaves count 0 until setCount is called.
 */
package com.lorririo.model;

public class NamedItem 
{

    private String name;
    private String url;
    private int count;
    
    public NamedItem()
    {
    }
    
    public NamedItem(String name, String url)
    {
    	this.name = name;
    	this.url = url;
    }

	public String getName() {
		return name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getCount() {
		return count;
	}

}
