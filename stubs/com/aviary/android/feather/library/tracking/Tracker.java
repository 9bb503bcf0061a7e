// Stand-in for the Aviary sticker library (not served here): a small replacement with only the members the app calls.
package com.aviary.android.feather.library.tracking;

import android.util.Log;

public class Tracker {
    /** Tracking sends nothing here: the tag is only logged. */
    public static void recordTag(String tag) {
        Log.d("Tracker", tag);
    }
}
