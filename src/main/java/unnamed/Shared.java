package unnamed;

/**
 * Holds the game's current state, shared between the game's classes.
 */
public final class Shared {

    /**
     * One static value for the whole program; it starts at 0.
     */
    public static byte state = 0;
}
