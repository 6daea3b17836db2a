/*
 * Activity base that routes every intent it starts through the application's route table. It
 * reports its lifecycle to BaseApplication, which counts activities to tell when the app starts,
 * stops, goes to the background or comes back. Subclasses build in-app URIs with buildUri.
 */
package com.lorririo.application;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class BaseActivity extends FragmentActivity {
  public Intent resolveIntent(Intent intent) {
    Uri uri = intent.getData();
    if (uri != null) {
      // Opaque URIs such as mailto:x have no host to route by, so they pass through unchanged.
      if (uri.isOpaque()) {
        return intent;
      }
      Application app = getApplication();
      if ((app instanceof BaseApplication)) {
        return ((BaseApplication)app).resolveIntent(intent);
      }
    }
    return intent;
  }

  protected Uri buildUri(String path) {
    return buildUri(path, null);
  }

  protected Uri buildUri(String path, Map<String, Object> args) {
    StringBuilder ub = new StringBuilder(BaseApplication.getInstance().getScheme() + "://");
    ub.append(path);
    if ((args != null) && (args.size() > 0)) {
      Set<String> keys = args.keySet();
      try {
        String glue = "?";
        for (String key : keys) {
          ub.append(glue);
          ub.append(URLEncoder.encode(key, "UTF-8"));
          ub.append("=");
          // URLEncoder writes spaces as "+", so values turn them into "%20"; keys keep the "+".
          ub.append(URLEncoder.encode(String.valueOf(args.get(key)), "UTF-8").replaceAll("\\+", "%20"));
          glue = "&";
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return Uri.parse(ub.toString());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Pairs with activityDestroyed in onDestroy; together they keep BaseApplication's started
    // count.
    BaseApplication.getInstance().activityCreated(this);
  }

  @Override
  protected void onDestroy() {
    BaseApplication.getInstance().activityDestroyed(this);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // BaseApplication counts a pause only after a short delay, so the next activity's resume is
    // counted first.
    BaseApplication.getInstance().activityPaused(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    BaseApplication.getInstance().activityResumed(this);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    try {
      // Any failure, such as no activity matching the intent, is only logged, so the start quietly
      // does nothing.
      super.startActivityForResult(resolveIntent(intent), requestCode);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
    try {
      super.startActivityFromFragment(fragment, resolveIntent(intent), requestCode);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
