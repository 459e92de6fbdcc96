package unnamed;

/**
 * Holds a static value shared between the game's classes.
 */
public final class Shared {

    public static byte value = 0;
}
