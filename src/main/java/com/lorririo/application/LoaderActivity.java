/*
 * Generic host activity that builds the fragment named by the "_fragment" extra, which routing
 * sets, and shows it full screen. When the name is missing or the class cannot be instantiated, it
 * shows an error code instead.
 */
package com.lorririo.application;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoaderActivity extends BaseActivity {
    private Fragment fragment;
    private int errorCode = 0;

    /**
     * Called after the fragment is built and before it is attached, so subclasses can configure
     * it.
     */
    protected void onFragmentLoaded(Fragment fragment) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fragmentClass = getIntent().getStringExtra("_fragment");
        if (TextUtils.isEmpty(fragmentClass)) {
            // 202 marks a missing name. Loading is still tried, but 211 is set only when no code
            // exists yet, so the page keeps 202.
            errorCode = 202;
        }

        try {
            // The class needs a public no-argument constructor and must be a support Fragment, or
            // the cast fails and the code becomes 211.
            this.fragment = ((Fragment) LoaderActivity.this.getClassLoader()
                    .loadClass(fragmentClass).newInstance());
            onFragmentLoaded(this.fragment);
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCode == 0) {
                errorCode = 211;
            }
        }

        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The fixed id gives the fragment transaction a container to replace into.
        container.setId(android.R.id.primary);
        setContentView(container);

        if (errorCode != 0) {
            TextView tv = new TextView(this);
            tv.setText("load page error " + errorCode);
            tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.addView(tv);
        } else {
            if(!isFinishing()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(android.R.id.primary, this.fragment);
                // Allows the commit even after state is saved, where a plain commit would throw.
                ft.commitAllowingStateLoss();
            }


        }
    }

}
