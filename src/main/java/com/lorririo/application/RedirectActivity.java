/*
 * Forwarding activity that re-routes its own intent, starts the result and finishes. It copies the
 * incoming action, data and extras, routes them through resolveIntent, and refuses to start itself
 * again. Any failure keeps it open with error 402, and an Application that is not a
 * BaseApplication gives error 499.
 */
package com.lorririo.application;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class RedirectActivity extends BaseActivity {
    private FrameLayout container;

    private void showError(int errorCode, Exception e) {
        container.removeAllViews();
        TextView tv = new TextView(this);
        // A code of zero or less shows -1; the exception text appears only in debuggable builds.
        tv.setText("load page error " + (errorCode > 0 ? errorCode : -1));

        if ((BaseApplication.isDebuggable()) && (e != null)) {
            tv.append("\n");
            tv.append(e.toString());
        }
        tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(tv);
    }

    protected void redirectToTarget() {
        Intent intent = getIntent();

        Intent resolvedIntent = new Intent(intent.getAction(), intent.getData());
        resolvedIntent.putExtras(intent);
        // The routing extras are dropped so that resolveIntent sets them afresh from the current
        // route instead of carrying over the old values.
        resolvedIntent.removeExtra("_fragment");
        resolvedIntent.removeExtra("_login");
        resolvedIntent = resolveIntent(resolvedIntent);

        try {
            List<ResolveInfo> resolves = getPackageManager()
                    .queryIntentActivities(resolvedIntent, 0);
            // The self-check runs only when exactly one activity matches; if that activity is this
            // one, starting it would redirect forever.
            if (resolves.size() == 1) {
                ActivityInfo activity = resolves.get(0).activityInfo;
                String packageName = activity.packageName;
                String clsName = activity.name;

                // refuse to redirect to this same activity again
                if ((getPackageName().equals(packageName)) && (getClass().getName().equals(clsName))) {
                    throw new Exception("infinite loop");
                }

            } else {
                resolves.size();
            }

            startActivity(resolvedIntent);
            // Finishing removes this activity, so going back returns to the page before it.
            finish();
        } catch (Exception e) {
            e.printStackTrace();

            showError(402, e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The container is set up before any check, so showError always has somewhere to draw.
        container = new FrameLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setId(android.R.id.primary);
        setContentView(container);

        Application app = getApplication();
        if (!(app instanceof BaseApplication)) {
            showError(499, null);
            return;
        }

        redirectToTarget();
    }

}
