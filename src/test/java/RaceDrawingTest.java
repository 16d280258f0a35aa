/*
 * Calls RaceCanvas.drawResults, RotatingBand.draw and MeshTextureUtil.applyTextureTransform
 * directly. Private fields are filled by reflection, and the drawing code gets a World whose
 * active camera the test chooses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import org.junit.Test;

/** The race's drawing, called directly: with no scene files shipped, a race cannot run. */
public class RaceDrawingTest {

    /**
     * Drawing code that asks this world for its camera gets the given one, with no scene loaded.
     */
    private static World seenBy(final Camera camera) {
        return new World() {
            public Camera getActiveCamera() {
                return camera;
            }
        };
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, so owner must be
        // exactly the class that holds the field.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void resultsKeepAnOpponentThatFinishedAfterThePlayer() throws Exception {
        Phone phone = Phone.start();
        RaceCanvas race = new RaceCanvas(phone.midlet);
        Car[] racers = (Car[]) Phone.get(race, "racers");
        for (int i = 0; i < 4; i++) {
            racers[i] = new Car();
            racers[i].podId = i;
        }
        // Opponent 1 finished, then the player, then opponent 2; opponent 3 is still on its laps.
        racers[1].lapsTotal = racers[2].lapsTotal = 101;
        racers[3].lapsTotal = 4;
        int[] finishOrder = (int[]) Phone.get(race, "finishOrder");
        finishOrder[0] = 1;
        finishOrder[1] = 0;
        // Only three finishOrder entries are filled; the fourth is left for drawResults to
        // complete.
        finishOrder[2] = 2;
        set(race, "backdropLayer", new RotatingBand("/tracks/geon/geon.png", 2, 0, 20, 0, 0));
        set(race, "world", seenBy(new Camera()));
        set(race, "graphics3D", Graphics3D.getInstance());
        Method drawResults = RaceCanvas.class.getDeclaredMethod("drawResults", Graphics.class);
        drawResults.setAccessible(true);
        // drawResults is private, so it is called by reflection on a 240 × 304 image.
        drawResults.invoke(race, Image.createImage(240, 304).getGraphics());
        // The player and opponent 2, who finished after the player, keep their places, and the
        // unfinished opponent 3 is added last.
        assertEquals("[1, 0, 2, 3]", Arrays.toString(finishOrder));
    }

    @Test
    public void backdropWrapsANegativeOffsetIntoTheImage() throws Exception {
        Phone.start();
        // An offset of -200 must be wrapped into the image width; the test passes if draw throws
        // nothing.
        RotatingBand band = new RotatingBand("/tracks/geon/geon.png", 2, -200, 20, 0, 0);
        band.draw(seenBy(new Camera()), Image.createImage(176, 208).getGraphics(), 0, 0, 176, 208, 60.0F);
    }

    @Test
    public void podTextureTurnsAsTheMeshDoesInCameraSpace() {
        final Appearance appearance = new Appearance();
        // Format 99 is Image2D.RGB. The Mesh subclass returns this one appearance for any submesh
        // index, so the texture is reachable without vertex data.
        Texture2D texture = new Texture2D(new Image2D(99, 8, 8));
        appearance.setTexture(0, texture);
        Mesh mesh = new Mesh() {
            public Appearance getAppearance(int index) {
                return appearance;
            }
        };
        mesh.setOrientation(90.0F, 0.0F, 0.0F, 1.0F);
        Camera camera = new Camera();
        // The mesh turns 90 degrees about z, and the camera turns 90 degrees about x.
        camera.setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
        MeshTextureUtil.applyTextureTransform(mesh, camera, 10.0F);
        Transform transform = new Transform();
        texture.getCompositeTransform(transform);
        // A w of 0 makes this a direction, so any translation in the texture transform leaves it
        // unchanged.
        float[] axis = {1.0F, 0.0F, 0.0F, 0.0F};
        transform.transform(axis);
        // The mesh turns x into y, the camera's inverse turns y into -z, and a tenth of it is kept.
        assertArrayEquals(new float[] {0.0F, 0.0F, -0.1F, 0.0F}, axis, 1e-6F);
    }
}
