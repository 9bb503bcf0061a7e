// Stand-in for the Aviary sticker library (not served here): a small replacement with only the members the app calls.
package com.aviary.android.feather.library.graphics.drawable;

import android.graphics.drawable.Drawable;

/** A drawable whose shown size can differ from its intrinsic size. */
public abstract class FeatherDrawable extends Drawable {
    public abstract float getCurrentWidth();

    public abstract float getCurrentHeight();
}
