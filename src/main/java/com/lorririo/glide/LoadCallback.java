/*
 * Receives whether a load succeeded, together with the view it targeted, which can be null once
 * that view is gone.
 */
package com.lorririo.glide;

import android.widget.ImageView;

public interface LoadCallback {
    public void onResult(ImageView imageView, boolean success);
}
