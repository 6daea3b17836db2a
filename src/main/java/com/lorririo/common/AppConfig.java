/*
 * Supplies the routing data RouteConfig asks for through two overrides: a fixed URI scheme, and a
 * RouteTable that maps eight route names to the activity classes that open for them, with
 * LoaderActivity passed as the table's first argument.
 */
package com.lorririo.common;

import com.lorririo.application.LoaderActivity;
import com.lorririo.application.RouteConfig;
import com.lorririo.application.route.Route;
import com.lorririo.application.route.RouteTable;
import com.lorririo.lolvideostation.ActivityAbout;
import com.lorririo.lolvideostation.ActivityHistory;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityMoney;
import com.lorririo.lolvideostation.ActivityPlayer;
import com.lorririo.lolvideostation.ActivitySetting;
import com.lorririo.lolvideostation.ActivitySubscribe;
import com.lorririo.lolvideostation.ActivityWebView;

import java.util.ArrayList;
import java.util.List;

public class AppConfig extends RouteConfig{
	
	@Override
	protected String getScheme() {
		return "vsyylol";
	}
	
	@Override
	protected RouteTable createRoutes() {		
		// The routes are gathered in a list only so they can be turned into the array RouteTable
		// takes, and the list order becomes the array order.
		List<Route> routes = new ArrayList<Route>();
		
        routes.add(new Route("home", null, ActivityMain.class, false));
        routes.add(new Route("money", null, ActivityMoney.class, false));
        routes.add(new Route("history", null, ActivityHistory.class, false));
        routes.add(new Route("subscribe", null, ActivitySubscribe.class, false));
        routes.add(new Route("setting", null, ActivitySetting.class, false));
        routes.add(new Route("about", null, ActivityAbout.class, false));
        // The "login" route opens ActivityWebView rather than an activity of its own.
        routes.add(new Route("login", null, ActivityWebView.class, false));
        routes.add(new Route("player", null, ActivityPlayer.class, false));

		
		// toArray given an array of exactly the right size fills that array and returns it.
		return new RouteTable(LoaderActivity.class, routes.toArray(new Route[routes.size()]));
	}

}
