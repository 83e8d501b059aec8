package net.minecraft.client.render;

import net.minecraft.client.render.camera.ICamera;

/**
 * Stand-in for the game's particle engine. The generated world spawns no particles, so both passes
 * have nothing to draw.
 */
public class ParticleEngine {
    public void renderLitParticles(ICamera camera, float partialTick) {
    }

    public void renderParticles(ICamera camera, float partialTick) {
    }
}
