package obtevia;

import sage.GameEvent;

/** The events of the balloon game; BalloonsSoundManager gives each its sound. */
public enum ObteViaEvent implements GameEvent {
    /**
     * CompletionTest looks for these names in the SoundManager log, so renaming one changes what
     * it must match.
     */
    WinSound,
    BalloonPop
}
