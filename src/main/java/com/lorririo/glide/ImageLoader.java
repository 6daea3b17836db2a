/*
 * Minimal contract for starting an image load from a URL or path string.
 */
package com.lorririo.glide;

public interface ImageLoader {
    public void load(String url);
}
