package app.engine.core;

/**
 * A sound cue of ops 527-536. Those ops were never written (each ends in a throw), so a cue has
 * no members.
 */
public class Cue {
}
