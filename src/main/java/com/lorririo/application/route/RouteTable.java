/*
 * Holds a fixed array of RouteEntry plus the activity used where an entry's activity is null; find
 * scans that array.
 */
package com.lorririo.application.route;

/**
 * Routes looked up by host. Hosts are compared as given; the caller lower-cases the host it
 * looks up.
 */
public class RouteTable {
    public Class<?> defaultActivity;
    private RouteEntry[] entries;

    public RouteTable(Class<?> defaultActivity, RouteEntry[] entries) {
        this.defaultActivity = defaultActivity;
        this.entries = entries;
    }

    /**
     * Returns null when no entry has this host.
     */
    public RouteEntry find(String host) {
        // The scan runs in array order, so with duplicate hosts the first entry wins. A null host
        // argument never equals any entry's host, so it matches nothing.
        for (RouteEntry entry : entries) {
            if (entry.host.equals(host)) {
                return entry;
            }
        }
        return null;
    }
}
