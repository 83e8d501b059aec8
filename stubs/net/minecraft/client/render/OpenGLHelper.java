package net.minecraft.client.render;

/**
 * Stand-in for the game's record of the OpenGL features the context offers.
 */
public final class OpenGLHelper {
    /**
     * Set by the client from the context it created.
     */
    public static boolean gl20;

    private OpenGLHelper() {
    }
}
