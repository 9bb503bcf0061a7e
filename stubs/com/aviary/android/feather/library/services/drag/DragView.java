// Stand-in for the Aviary sticker library (not served here): a small replacement with only the members the app calls.
package com.aviary.android.feather.library.services.drag;

/** The view a drag shows under the finger; the app only names it in its drop callbacks. */
public class DragView {
}
