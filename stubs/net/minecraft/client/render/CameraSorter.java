package net.minecraft.client.render;

import java.util.Comparator;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

/**
 * Stand-in for the game's sorter of chunk renderers, nearest to the camera first.
 */
public class CameraSorter implements Comparator<ChunkRenderer> {
    private final ICamera camera;

    public CameraSorter(ICamera camera) {
        this.camera = camera;
    }

    @Override
    public int compare(ChunkRenderer left, ChunkRenderer right) {
        return Float.compare(left.distanceToCameraSquared(this.camera), right.distanceToCameraSquared(this.camera));
    }
}
