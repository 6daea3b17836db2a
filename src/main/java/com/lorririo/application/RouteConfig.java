/*
 * Default routing: the scheme "vsyyapp" and an empty route table whose default activity is
 * LoaderActivity. Subclasses override createRoutes and getScheme.
 */
package com.lorririo.application;

import com.lorririo.application.route.RouteEntry;
import com.lorririo.application.route.RouteTable;

public class RouteConfig {
  private RouteTable routes;

  public RouteTable getRoutes() {
    // Built once, on the first request, and reused after that.
    if (this.routes == null) {
      this.routes = createRoutes();
    }
    return this.routes;
  }

  protected RouteTable createRoutes() {
    return new RouteTable(LoaderActivity.class,
                               new RouteEntry[0]);
  }

  protected String getScheme() {
    return "vsyyapp";
  }
}
