package net.minecraft.client.render.culling;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import net.minecraft.client.render.camera.ICamera;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's view frustum: the six clip planes read from the current projection and
 * camera-relative modelview matrices, tested against world boxes moved into camera space.
 */
public class CameraFrustum {
    private final float[][] planes = new float[6][4];
    private final ICamera camera;

    public CameraFrustum(ICamera camera) {
        this.camera = camera;
        float[] projection = readMatrix(GL11.GL_PROJECTION_MATRIX);
        float[] modelview = readMatrix(GL11.GL_MODELVIEW_MATRIX);
        float[] clip = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += projection[k * 4 + row] * modelview[column * 4 + k];
                }
                clip[column * 4 + row] = sum;
            }
        }
        // Each plane is the fourth row of the clip matrix plus or minus one of the first three.
        for (int i = 0; i < 6; i++) {
            int row = i / 2;
            float sign = (i & 1) == 0 ? 1.0F : -1.0F;
            for (int column = 0; column < 4; column++) {
                this.planes[i][column] = clip[column * 4 + 3] + sign * clip[column * 4 + row];
            }
        }
    }

    private static float[] readMatrix(int matrix) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        GL11.glGetFloat(matrix, buffer);
        float[] values = new float[16];
        buffer.get(values);
        return values;
    }

    /**
     * True unless the box lies wholly behind one of the planes.
     */
    public boolean isBoxInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, float partialTick) {
        double offsetX = this.camera.getX(partialTick);
        double offsetY = this.camera.getY(partialTick);
        double offsetZ = this.camera.getZ(partialTick);
        for (float[] plane : this.planes) {
            double x = (plane[0] >= 0.0F ? maxX : minX) - offsetX;
            double y = (plane[1] >= 0.0F ? maxY : minY) - offsetY;
            double z = (plane[2] >= 0.0F ? maxZ : minZ) - offsetZ;
            if (plane[0] * x + plane[1] * y + plane[2] * z + plane[3] < 0.0D) {
                return false;
            }
        }
        return true;
    }
}
