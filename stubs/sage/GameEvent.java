// Stand-in for the sage game engine (not served here): a plain engine with only what the app calls.
package sage;

/** An event the game reports to the engine, its objects and its sound manager. */
public interface GameEvent {
}
