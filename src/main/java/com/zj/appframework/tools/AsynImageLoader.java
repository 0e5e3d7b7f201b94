/*
 * Loads an image from the URL held in an ImageView's tag, on a new thread for each call. The
 * bitmap is handed to the given handler, whose thread should own the view.
 */
package com.zj.appframework.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 异步加载图片: 图片地址放在ImageView的tag中, 加载完成后交给handler所在线程显示
 */
public class AsynImageLoader {
    private Handler handler;

    public AsynImageLoader(Handler handler) {
        this.handler = handler;
    }

    /**
     * Shows the fallback at once; the loaded bitmap replaces it only while the tag still holds
     * the same URL, so a recycled view keeps its newer image.
     */
    public void loadBitmap(final ImageView imageView, Bitmap fallback) {
        imageView.setImageBitmap(fallback);
        // Read once on the calling thread; the later tag comparison detects a view reused for
        // another URL.
        final Object url = imageView.getTag();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null tag or a bad URL fails inside the try and is only printed, so the
                // fallback stays shown.
                try (InputStream in = new URL(url.toString()).openStream()) {
                    // decodeStream gives null for data it cannot decode, which also leaves the
                    // fallback in place.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
