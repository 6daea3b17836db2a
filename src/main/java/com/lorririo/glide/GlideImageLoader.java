package com.lorririo.glide;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

public class GlideImageLoader implements RequestListener<Drawable>, ImageLoader {
    /**
     * Weak so the loader does not keep the view alive; getImageView returns null once the
     * reference is cleared.
     */
    private WeakReference<ImageView> imageView;
    private Handler handler;
    private LoadCallback listener;

    private ImageView getImageView() {
        return imageView != null ? imageView.get() : null;
    }

    private GlideImageLoader(ImageView imageView) {
        this.imageView = new WeakReference<ImageView>(imageView);
        // Main-thread handler that delivers LoadCallback results from Glide's callbacks.
        handler = new Handler(Looper.getMainLooper());
    }

    public static ImageLoader create(ImageView imageView) {
        return new GlideImageLoader(imageView);
    }

    private void display(ImageView imageView, Object value, ImageOptions options) {
        if (imageView == null) {
            return;
        }

        // A null model is dropped here instead of being passed to Glide, so no placeholder or
        // error image is set and the listener is not called.
        if (value == null) {
            return;
        }

        RequestBuilder<Drawable> builder;
        if (options == null) {
            builder = Glide.with(imageView).load(value);
            // Empty options still go through build, which applies the GlideDefaults placeholder
            // and error ids.
            options = new ImageOptions();
        } else {
            builder = Glide.with(imageView).load(value);
        }

        builder.apply(options.build())
                .listener(this)
                .into(imageView);
    }

    @Override
    public void load(String url) {
        // The one-argument form caches decoded resources on disk instead of using Glide's default
        // strategy.
        ImageOptions options = new ImageOptions()
                .setCacheStrategy(ImageOptions.CacheStrategy.RESOURCE);
        load(url, options);
    }

    public void load(String url, ImageOptions options) {
        ImageView view;
        if (url != null && url.startsWith("http")) {
            view = getImageView();
        } else {
            view = getImageView();
            if (url != null) {
                url = "file://" + url;
            }
        }
        display(view, url, options);
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onResult(getImageView(), true);
                }
            }
        });

        // Returning false lets Glide go on to set the drawable into the target view itself.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onResult(getImageView(), false);
                }
            }
        });

        // Returning false lets Glide show the error drawable, if one was configured.
        return false;
    }
}
