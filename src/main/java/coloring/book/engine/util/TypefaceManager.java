/*
 * Caches typefaces by asset path, so a font is read from the assets on its first request and the
 * same object is returned after that.
 */
package coloring.book.engine.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Loads each asset font once. */
public class TypefaceManager {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Synchronized because the plain HashMap is shared by every caller.
     */
    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }
}
