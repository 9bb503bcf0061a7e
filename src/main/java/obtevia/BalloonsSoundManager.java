package obtevia;

import android.content.Context;

import sage.sound.SoundManager;

/** The sounds of the balloon game: the win sound, the pop of a balloon and the music. */
public class BalloonsSoundManager extends SoundManager {

    public BalloonsSoundManager(Context context) {
        super(context);
    }

    @Override
    protected void loadSounds() {
        // Keyed by the ObteViaEvent passed to GameEngine.onGameEvent; each event has one sound.
        loadSound(ObteViaEvent.WinSound, "sfx/win.wav");
        loadSound(ObteViaEvent.BalloonPop, "sfx/pop.wav");
    }

    @Override
    protected String getBackgroundMusic() {
        return "sfx/music.wav";
    }
}
