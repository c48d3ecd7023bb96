/*
 * Wraps one Image as a sprite in the Bounds hierarchy and draws it with its top-left corner at a
 * given point. It can draw the whole image, a top-left region of it, or the whole image under a
 * transform code. Width and height come from the inherited dimensions array, not from the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite extends Bounds {

    public Image image = null;
    public Image altImage = null;

    public ImageSprite() {
        super();
    }

    public ImageSprite(short imageId, int size) {
        super(imageId, size);
    }

    public Node createBehavior() {
        // Builds LayerReader(3) wrapping LayerReader(9) and keeps it as behavior.
        LayerReader inner = new LayerReader((byte) 9, null, this);
        LayerReader container = new LayerReader((byte) 3, inner, this);
        behavior = container;
        return container;
    }

    public Object getData() {
        return image;
    }

    public void draw(Object g) {
        ((Graphics) g).drawImage(image, 0, 0, 0);
    }

    /**
     * Returns dimensions[0] narrowed to short, so it can differ from image.getWidth() if the two
     * are set apart.
     */
    public short getWidth() {
        return (short) dimensions[0];
    }

    public short getHeight() {
        return (short) dimensions[1];
    }

    /**
     * The parent clean-up runs first, then the image reference is dropped, so any later draw call
     * needs image assigned again.
     */
    public void dispose() {
        super.dispose();
        image = null;
    }

    /**
     * Always takes the w by h block from the image's top-left corner at source 0, 0, with no
     * transform, and places it at offX, offY.
     */
    public void drawPart(Object g, int offX, int offY, int w, int h) {
        ((Graphics) g).drawRegion(image, 0, 0, w, h, 0, offX, offY,
                0);
    }

    /**
     * Code 0 takes the drawImage path. Codes 1 to 3 go unchanged to drawRegion as its transform
     * over the whole image. Any other code leaves trans at 0, which draws the image untransformed.
     */
    public void draw(Object g, int offX, int offY, byte transform) {
        Graphics g2 = ((Graphics) g);
        if (transform == 0) {
            g2.drawImage(image, offX, offY, 0);
            return;
        }
        int trans = 0;
        switch (transform) {
            case 1:
                trans = 1;
                break;
            case 2:
                trans = 2;
                break;
            case 3:
                trans = 3;
                break;
        }
        g2.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                trans, offX, offY, 0);
    }
}
