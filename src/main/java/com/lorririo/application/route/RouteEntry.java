/*
 * Plain holder of a route's four values. The fields are public and mutable; the constructor sets
 * them, and RouteTable.find and its callers read them.
 */
package com.lorririo.application.route;

/**
 * One entry of the route table: the host of a scheme URI, the fragment and activity that show it,
 * and whether it needs a valid login first. A null activity means the table's default activity.
 */
public class RouteEntry {
    public String host;
    public Class<?> fragmentClass;
    public Class<?> activityClass;
    public boolean requiresLogin;

    public RouteEntry(String host, Class<?> fragmentClass, Class<?> activityClass, boolean requiresLogin) {
        this.host = host;
        this.fragmentClass = fragmentClass;
        this.activityClass = activityClass;
        this.requiresLogin = requiresLogin;
    }
}
