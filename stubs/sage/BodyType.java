// Stand-in for the sage game engine (not served here): a plain engine with only what the app calls.
package sage;

public enum BodyType {
    None,
    Circular
}
