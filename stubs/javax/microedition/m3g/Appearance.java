/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[2];
    private Material material;
    private int layer;

    void copyState() {
        textures = (Texture2D[]) textures.clone();
    }

    Object3D[] references() {
        return new Object3D[] {compositingMode, polygonMode, material, textures[0], textures[1]};
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    /**
     * Any layer is stored here, whereas M3G rejects values outside -63 to 63 with
     * IllegalArgumentException.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }
}
