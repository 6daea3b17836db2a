/*
 * Collects Glide request settings and turns them into a RequestOptions in build. The placeholder
 * and the error image are each resolved in this order: explicit drawable, then explicit resource
 * id, then the GlideDefaults id, with any id of 0 skipped. The CacheStrategy and LoadPriority
 * enums map onto Glide's disk cache strategies and priorities. DEFAULT and NORMAL leave Glide's
 * own settings untouched.
 */
package com.lorririo.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ImageOptions {
    private CacheStrategy cacheStrategy = CacheStrategy.DEFAULT;
    private LoadPriority priority = LoadPriority.NORMAL;
    private int placeholderId;
    private int errorId;
    private Drawable placeholder;
    private Drawable errorDrawable;
    private boolean circleCrop = false;

    public RequestOptions build() {
        RequestOptions options = new RequestOptions();
        if (placeholder != null) {
            // Each call's returned options are kept and chained on, as Glide's builder methods
            // return the options to continue with.
            options = options.placeholder(placeholder);
        } else {
            if (placeholderId != 0) {
                options = options.placeholder(placeholderId);
            } else if (GlideDefaults.getPlaceholderResId() != 0) {
                options = options.placeholder(GlideDefaults.getPlaceholderResId());
            }
        }

        if (errorDrawable != null) {
            options = options.error(errorDrawable);
        } else {
            if (errorId != 0) {
                options = options.error(errorId);
            } else if (GlideDefaults.getErrorResId() != 0) {
                options = options.error(GlideDefaults.getErrorResId());
            }
        }

        // DEFAULT matches no branch and keeps Glide's own default disk strategy.
        if (cacheStrategy == CacheStrategy.DATA) {
            options = options.diskCacheStrategy(DiskCacheStrategy.DATA);
        } else if (cacheStrategy == CacheStrategy.RESOURCE) {
            options = options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        } else if (cacheStrategy == CacheStrategy.ALL) {
            options = options.diskCacheStrategy(DiskCacheStrategy.ALL);
        } else if (cacheStrategy == CacheStrategy.NONE) {
            options = options.diskCacheStrategy(DiskCacheStrategy.NONE);
        }

        if (priority == LoadPriority.HIGH) {
            options = options.priority(Priority.HIGH);
        } else if (priority == LoadPriority.LOW) {
            options = options.priority(Priority.LOW);
        }

        if (circleCrop) {
            // CircleCrop crops the decoded bitmap inside Glide. This is separate from
            // GlideImageView's draw-time circle.
            options = options.transform(new CircleCrop());
        }

        return options;
    }

    public ImageOptions setCacheStrategy(CacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
        return this;
    }

    public enum LoadPriority {
        NORMAL,
        HIGH,
        LOW
    }

    public enum CacheStrategy {
        DEFAULT,
        DATA,
        RESOURCE,
        ALL,
        NONE
    }

}
