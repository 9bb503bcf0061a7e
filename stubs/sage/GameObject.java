// Stand-in for the sage game engine (not served here): a plain engine with only what the app calls.
package sage;

import android.graphics.Canvas;

public abstract class GameObject {

    public abstract void startGame(GameEngine gameEngine);

    public abstract void onUpdate(long elapsedMillis, GameEngine gameEngine);

    public abstract void onDraw(Canvas canvas);

    public void onGameEvent(GameEvent gameEvent) {
    }

    public void addToGameEngine(GameEngine gameEngine, int layer) {
        gameEngine.addGameObject(this, layer);
    }

    public void removeFromGameEngine(GameEngine gameEngine) {
        gameEngine.removeGameObject(this);
    }

    public void onRemovedFromGameEngine() {
    }
}
