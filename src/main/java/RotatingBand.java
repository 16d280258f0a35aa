/*
 * Draws a horizontally repeating image as a background band whose position follows the active
 * camera. The horizontal angle of the camera's forward direction sets the scroll, and its vertical
 * component sets the band's height; radius turns both into pixels. Area above the band is filled
 * with primaryColor, area below with secondaryColor, and all drawing stays inside the rectangle
 * passed to draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class RotatingBand {
    public Image image;
    public int imageWidth;
    public int imageHeight;
    public int tileCount;
    /**
     * Pixels per unit of angle: with tileCount 4 and a 128-pixel image it is 512 / 6.284, about
     * 81.5.
     */
    public float radius;
    public int offsetX;
    public int offsetY;
    public float[] transformedPoints;
    public float[] cameraPosition;
    public int primaryColor;
    public int secondaryColor;
    public int clipWidth;
    public int clipHeight;
    public int clipX;
    public int clipY;

    public RotatingBand(String path, int tileCount, int offsetX, int offsetY, int primaryColor, int secondaryColor) throws Exception {
        this.transformedPoints = new float[4];
        this.cameraPosition = new float[3];
        this.image = Image.createImage(path);
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
        this.tileCount = tileCount;
        if (this.tileCount > 0) {
            this.radius = (float)(this.imageWidth * this.tileCount) / 6.284F;
        }

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.primaryColor = -16777216 | primaryColor;
        this.secondaryColor = -16777216 | secondaryColor;
    }
    public final void draw(World world, Graphics graphics, int x, int y, int width, int height, float viewAngle)
    {
        Transformable camera = world.getActiveCamera();
        this.clipWidth = width;
        this.clipHeight = height;
        this.clipX = x;
        this.clipY = y;

        if (this.tileCount == 0)
        {
            // With no tile count, radius is derived from the view height and rounded to whole
            // tiles. Example: height 208, viewAngle 1.0 and width 128 give 1307, then (1307 + 64)
            // / 128 = 10 tiles, so radius is 1280 / 6.284, about 203.7.
            this.radius = (float)this.clipHeight / viewAngle;
            int tiles = ((int)(this.radius * 6.284F) + this.imageWidth / 2) / this.imageWidth;
            this.radius = (float)(this.imageWidth * tiles) / 6.284F;
        }

        Transform cameraTransform = new Transform();
        camera.getCompositeTransform(cameraTransform);

        camera.getTranslation(this.cameraPosition);

        // Point (0, 0, 1) of camera space, in world coordinates
        this.transformedPoints[0] = 0.0F;
        this.transformedPoints[1] = 0.0F;
        this.transformedPoints[2] = 1.0F;
        this.transformedPoints[3] = 1.0F;

        cameraTransform.transform(this.transformedPoints);

        float dx = this.transformedPoints[0] - this.cameraPosition[0];
        float dy = this.transformedPoints[1] - this.cameraPosition[1];
        float dz = this.transformedPoints[2] - this.cameraPosition[2];
        // dx and dy are scaled by 65536 to keep precision as integers, and the 2^16-scaled result
        // is divided back; dx is atan2's first argument.
        float yaw =
                3.1420f
                        -
                        AngleMath.atan2((int)(dx * 65536.0F),
                                (int)(dy * 65536.0F))
                                / 65536.0F;
        int value = (int)((yaw ) * radius) + this.offsetX;

        // Java's % keeps the sign, so a negative value is moved up by one width; tileX then
        // starts at most one width left of the clip.
        value %= this.imageWidth;
        if (value < 0) {
            value += this.imageWidth;
        }

        float pitch =
                1.5710F
                        -
                        arcCos(-dz);

        int row = (int)(pitch * this.radius) + this.offsetY;

        int tileX = value - this.imageWidth;

        int bandHeight = this.imageHeight;
        // The band's bottom edge sits row pixels below the clip's vertical centre.
        int bandY = row + this.clipHeight / 2 - bandHeight;
        int sourceX = 0;
        int sourceY = 0;
        int tileWidth = this.imageWidth;
        int visibleHeight = bandHeight;

        // A band reaching above the clip is cut from the top through sourceY; if nothing remains,
        // it lies wholly above and the lower colour fills the clip.
        if (bandY < 0) {
            sourceY = 0 - bandY;
            visibleHeight += bandY;
            if (visibleHeight <= 0) {
                graphics.setColor(this.secondaryColor);
                graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                return;
            }

            bandY = 0;
        }

        // A band running past the bottom is shortened; if nothing is left it lies below and the
        // upper colour fills the clip.
        if (bandY + visibleHeight > this.clipHeight) {
            visibleHeight -= bandY + visibleHeight - this.clipHeight;
            if (visibleHeight <= 0) {
                graphics.setColor(this.primaryColor);
                graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                return;
            }
        }

        if (bandY > 0) {
            graphics.setColor(this.primaryColor);
            graphics.fillRect(this.clipX, this.clipY, this.clipWidth, bandY);
        }

        while(tileX < this.clipWidth) {
            // Only the first tile can start left of the clip: tileX -30 with width 128 draws
            // source columns 30 to 127 at 0.
            if (tileX < 0) {
                sourceX = 0 - tileX;
                tileWidth += tileX;
                tileX = 0;
            }

            // The last tile is cut at the right edge, which also ends the loop.
            if (tileX + tileWidth > this.clipWidth) {
                tileWidth -= tileX + tileWidth - this.clipWidth;
            }

            graphics.drawRegion(this.image, sourceX, sourceY, tileWidth, visibleHeight, 0, tileX + this.clipX, bandY + this.clipY, Graphics.LEFT | Graphics.TOP);
            tileX += tileWidth;
            sourceX = 0;
            tileWidth = this.imageWidth;
        }

        int bandBottom = bandY + visibleHeight;
        if (bandBottom < this.clipHeight) {
            graphics.setColor(this.secondaryColor);
            graphics.fillRect(this.clipX, bandBottom + this.clipY, this.clipWidth, this.clipHeight - bandBottom);
        }

    }

    private static float arcCos(float value) {
        // The input is taken to 16 fraction bits and reduced by remainder with 92681 before a
        // cubic-over-cubic rational approximation is evaluated.
        int fixed = (int)(value * 65536.0F);
        fixed %= 92681;
        float reduced = (float)fixed / 65536.0F;
        return (2.1933763F + (-2.9870427F + (0.53144264F + 0.29903874F * reduced) * reduced) * reduced) / (1.3963468F + (-1.0127035F + (-0.3056195F + 0.13832167F * reduced) * reduced) * reduced);
    }
}
