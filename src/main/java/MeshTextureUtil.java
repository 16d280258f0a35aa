/*
 * Sets the first texture of the mesh's first appearance to the mesh's transform relative to the
 * camera, with translation removed and scaled by 1/divisor, so texture coordinates follow the
 * mesh's orientation as seen from the camera.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class MeshTextureUtil
{
    public static float scratchMatrix[] = new float[16];

    public static final void applyTextureTransform(Mesh mesh, Camera camera, float divisor)
    {
        Transform worldTransform = new Transform();
        mesh.getCompositeTransform(worldTransform);

        Transform cameraTransform = new Transform();
        camera.getCompositeTransform(cameraTransform);
        cameraTransform.invert();

        // inverse(camera) times mesh-to-world gives mesh-to-camera.
        cameraTransform.postMultiply(worldTransform);
        cameraTransform.get(scratchMatrix);
        // Drop the translation part
        scratchMatrix[3] = scratchMatrix[7] = scratchMatrix[11] = 0.0F;
        worldTransform.set(scratchMatrix);

        // Scales by the reciprocal; a zero divisor gives infinite scale.
        divisor = 1f/divisor;
        worldTransform.postScale(divisor, divisor, divisor);

        mesh.getAppearance(0).getTexture(0).setTransform(worldTransform);
    }
}
