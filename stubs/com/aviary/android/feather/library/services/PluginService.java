// Stand-in for the Aviary sticker library (not served here): a small replacement with only the members the app calls.
package com.aviary.android.feather.library.services;

public class PluginService {
    public enum StickerType { Small, Preview, Large }
}
