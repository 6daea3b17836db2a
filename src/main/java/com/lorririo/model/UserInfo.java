/*
 * Immutable: all three values are set in the constructor and only read afterwards. expiresIn is
 * seconds as text and cacheTime milliseconds, so comparing them needs a parse and a factor of
 * 1000; "3600" is 3600000 ms.
 */
package com.lorririo.model;

/**
 * A login: the token, its lifetime in seconds as text, and the time in ms it was stored.
 */
public class UserInfo {

    private String token;
    private String expiresIn;
    private long cacheTime;

    public UserInfo(String token, String expiresIn, long cacheTime) {
        this.token = token;
        this.expiresIn = expiresIn;
        this.cacheTime = cacheTime;
    }

    public String getToken() {
        return token;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public long getCacheTime() {
        return cacheTime;
    }
}
