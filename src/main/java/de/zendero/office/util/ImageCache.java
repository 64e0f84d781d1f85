/*
 * Process-wide cache that loads SVG files from the app's private files directory and renders them
 * into PictureDrawables keyed by file name. initializeInstance must run before getInstance, which
 * otherwise returns null; a later call replaces the instance and its cache. Entries sit in a
 * WeakHashMap, so an entry can vanish once its key string is no longer referenced elsewhere.
 */
package de.zendero.office.util;

import android.app.Activity;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageCache {

    private static final String TAG = "ImageCache";

    private static ImageCache INSTANCE = null;

    public static void initializeInstance(Activity activity) {
        INSTANCE = new ImageCache(activity);
    }

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    private Map<String, PictureDrawable> cache = new WeakHashMap<>();

    private File filesDir;

    private ImageCache(Activity activity) {
        filesDir = activity.getFilesDir();
    }

    /**
     * Returns null when the file is missing or cannot be parsed; failures are not cached, so every
     * later call retries the load.
     */
    public PictureDrawable get(String url) {
        if(!cache.containsKey(url)) {
            PictureDrawable drawable = getDrawable(url);
            if(drawable != null) {
                cache.put(url, drawable);
            }
        }
        // Checks the map again rather than returning the drawable, because a failed load added no
        // entry.
        return cache.containsKey(url) ? cache.get(url) : null;
    }

    public void clear() {
        cache.clear();
    }

    private PictureDrawable getDrawable(String name) {
        PictureDrawable result = null;
        try {
            // The name is appended as a relative path, so "a.svg" resolves to the files directory
            // plus "/a.svg".
            File imageFile = new File(filesDir.getAbsolutePath() + "/" + name);
            long start = System.currentTimeMillis();
            SVG svg;
            try (FileInputStream in = new FileInputStream(imageFile)) {
                svg = SVG.getFromInputStream(in);
            }
            result = new PictureDrawable(svg.renderToPicture());
            long duration = System.currentTimeMillis() - start;
            Log.d(TAG, "got drawable " + name + " within " + duration + "ms");
        } catch (Exception e) {
            Log.e(TAG, "failed to get drawable with name " + name, e);
        }
        return result;
    }
}
