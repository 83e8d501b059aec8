/*
 * Wraps OpenGL list generation and native-order direct buffers.
 */
package net.minecraft.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's OpenGL allocation helpers.
 */
public final class GLAllocation {
    private GLAllocation() {
    }

    public static int generateDisplayLists(int count) {
        return GL11.glGenLists(count);
    }

    public static IntBuffer createDirectIntBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
}
