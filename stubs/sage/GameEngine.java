// Stand-in for the sage game engine (not served here): a plain engine with only what the app calls.
package sage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import sage.sound.SoundManager;

/**
 * Holds the game objects by layer, runs their updates on its own thread in fixed 16 ms steps,
 * reports collisions between sprites and has the view redrawn after each step.
 */
public class GameEngine {
    private static final long STEP_MILLIS = 16;

    private final Activity mActivity;
    private final StandardGameView mGameView;
    private final List<List<GameObject>> mLayers = new ArrayList<>();
    private final List<GameObject> mObjectsToAdd = new ArrayList<>();
    private final List<Integer> mLayersToAdd = new ArrayList<>();
    private final List<GameObject> mObjectsToRemove = new ArrayList<>();
    private SoundManager mSoundManager;
    private volatile Thread mUpdateThread;

    public GameEngine(Activity activity, StandardGameView gameView, int numLayers) {
        mActivity = activity;
        mGameView = gameView;
        for (int i = 0; i < numLayers; i++) {
            mLayers.add(new ArrayList<GameObject>());
        }
        mGameView.setGameEngine(this);
    }

    public Context getContext() {
        return mActivity;
    }

    public int getWidth() {
        return mGameView.getWidth();
    }

    public int getHeight() {
        return mGameView.getHeight();
    }

    public void setSoundManager(SoundManager soundManager) {
        mSoundManager = soundManager;
    }

    public void startGame() {
        stopGame();
        synchronized (mLayers) {
            applyPending();
            for (List<GameObject> layer : mLayers) {
                for (GameObject object : layer) {
                    object.startGame(this);
                }
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mUpdateThread == Thread.currentThread()) {
                    // Every step reports a fixed 16 ms, however long the step and its sleep really
                    // took; the sage engine's update thread passes the time measured since the
                    // previous step.
                    onUpdate(STEP_MILLIS);
                    mGameView.postInvalidate();
                    try {
                        Thread.sleep(STEP_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "GameEngine");
        mUpdateThread = thread;
        thread.start();
    }

    public void stopGame() {
        Thread thread = mUpdateThread;
        mUpdateThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    public void addGameObject(GameObject gameObject, int layer) {
        synchronized (mLayers) {
            mObjectsToAdd.add(gameObject);
            mLayersToAdd.add(layer);
        }
    }

    public void removeGameObject(GameObject gameObject) {
        synchronized (mLayers) {
            mObjectsToRemove.add(gameObject);
        }
    }

    public void onGameEvent(GameEvent gameEvent) {
        if (mSoundManager != null) {
            mSoundManager.playSoundForGameEvent(gameEvent);
        }
        synchronized (mLayers) {
            for (List<GameObject> layer : mLayers) {
                for (GameObject object : new ArrayList<>(layer)) {
                    object.onGameEvent(gameEvent);
                }
            }
        }
    }

    /** One step: pending additions and removals, every object's update, then collisions. */
    public void onUpdate(long elapsedMillis) {
        synchronized (mLayers) {
            applyPending();
            List<Sprite> sprites = new ArrayList<>();
            for (List<GameObject> layer : mLayers) {
                for (GameObject object : layer) {
                    object.onUpdate(elapsedMillis, this);
                    if (object instanceof Sprite) {
                        sprites.add((Sprite) object);
                    }
                }
            }
            for (int i = 0; i < sprites.size(); i++) {
                for (int j = i + 1; j < sprites.size(); j++) {
                    Sprite a = sprites.get(i);
                    Sprite b = sprites.get(j);
                    if (a.checkCollision(b)) {
                        a.onCollision(this, b);
                        b.onCollision(this, a);
                    }
                }
            }
            applyPending();
        }
    }

    public void onDraw(Canvas canvas) {
        synchronized (mLayers) {
            for (List<GameObject> layer : mLayers) {
                for (GameObject object : layer) {
                    object.onDraw(canvas);
                }
            }
        }
    }

    private void applyPending() {
        for (GameObject object : mObjectsToRemove) {
            for (List<GameObject> layer : mLayers) {
                if (layer.remove(object)) {
                    object.onRemovedFromGameEngine();
                }
            }
        }
        mObjectsToRemove.clear();
        for (int i = 0; i < mObjectsToAdd.size(); i++) {
            mLayers.get(mLayersToAdd.get(i)).add(mObjectsToAdd.get(i));
        }
        mObjectsToAdd.clear();
        mLayersToAdd.clear();
    }
}
