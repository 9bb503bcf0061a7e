// Stand-in for the sage game engine (not served here): a plain engine with only what the app calls.
package sage.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import sage.GameEvent;

/**
 * Loads the sounds of the game events and the background music from assets and plays them:
 * effects only while "sounds.boolean" is on, the music only while "music.boolean" is on. Each
 * play, pause and resume is logged under the tag "SoundManager".
 */
public abstract class SoundManager {
    private static final String TAG = "SoundManager";

    protected final Context mContext;
    private final SoundPool mSoundPool;
    private final Map<GameEvent, Integer> mSoundsMap = new HashMap<>();
    private int mMusicId = -1;
    private int mMusicStream;
    private boolean mMusicPlaying;

    protected SoundManager(Context context) {
        mContext = context;
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Music asked for before it had loaded starts now.
                if (sampleId == mMusicId && status == 0 && mMusicPlaying && mMusicStream == 0) {
                    mMusicStream = soundPool.play(mMusicId, 1f, 1f, 1, -1, 1f);
                }
            }
        });
        loadSounds();
        String music = getBackgroundMusic();
        if (music != null) {
            mMusicId = load(music);
        }
    }

    /** Subclasses name each event's sound with {@link #loadSound}. */
    protected abstract void loadSounds();

    /** The asset path of the background music, or null for none. */
    protected abstract String getBackgroundMusic();

    protected void loadSound(GameEvent event, String assetPath) {
        mSoundsMap.put(event, load(assetPath));
    }

    private int load(String assetPath) {
        try (AssetFileDescriptor descriptor = mContext.getAssets().openFd(assetPath)) {
            return mSoundPool.load(descriptor, 1);
        } catch (IOException e) {
            Log.w(TAG, "cannot load " + assetPath, e);
            return -1;
        }
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void playSoundForGameEvent(GameEvent event) {
        Integer soundId = mSoundsMap.get(event);
        if (soundId == null || !preferences().getBoolean("sounds.boolean", true)) {
            return;
        }
        Log.d(TAG, "play " + event);
        mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void resumeBgMusic() {
        if (mMusicId == -1 || mMusicPlaying || !preferences().getBoolean("music.boolean", true)) {
            return;
        }
        if (mMusicStream == 0) {
            mMusicStream = mSoundPool.play(mMusicId, 1f, 1f, 1, -1, 1f);
        } else {
            mSoundPool.resume(mMusicStream);
        }
        mMusicPlaying = true;
        Log.d(TAG, "music resumed");
    }

    public void pauseBgMusic() {
        if (!mMusicPlaying) {
            return;
        }
        mSoundPool.pause(mMusicStream);
        mMusicPlaying = false;
        Log.d(TAG, "music paused");
    }
}
