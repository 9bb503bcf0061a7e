// Stand-in for the Aviary sticker library (not served here): a small replacement with only the members the app calls.
package com.aviary.android.feather.headless.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
