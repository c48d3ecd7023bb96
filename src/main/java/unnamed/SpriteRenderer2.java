/*
 * Draws animated frames cut from per-layer image sheets, chosen by layer, row and tick. Frame
 * geometry comes from inherited tables indexed [layer][row], and frameOffsets gives each frame's
 * source corner. When an alternate sheet is set for a layer, it is used alone. Otherwise the main
 * sheet is used, loaded on demand through resourceLoader when missing, with the row's flip mode
 * and any overlay parts from a second sheet. drawFrame puts the frame on a Graphics at a position,
 * while createFrameImage builds the same frame into a new image.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Sprite that draws its frames as regions of its image sheets, with optional
 * overlay parts taken from a second sheet.
 *
 */
public class SpriteRenderer2 extends Attributes {

    public static final byte DEFAULT_ANCHOR = 100;
    /**
     * Main sheets, one per layer. A null entry is loaded from imageIds on each draw and is not
     * stored back here.
     */
    public Image[] images = null;
    /**
     * A non-null entry overrides images for that layer: it is drawn with no transform and no
     * overlay parts.
     */
    public Image[] altImages = null;
    /**
     * Sheets for extraParts, one per layer. A null entry is loaded from overlayImageIds on use.
     */
    public Image[] overlayImages = null;
    /**
     * Indexed [layer][row][frame]. Element 0 is the source x and element 1 the source y of that
     * frame in its sheet.
     */
    public short[][][][] frameOffsets = null;
    public SaveData resourceLoader = null;

    public Node createBehavior() {
        // Builds the chain LayerReader(1) over ObjectLoader over LayerReader(9) and keeps the outer
        // container as behavior.
        LayerReader inner = new LayerReader((byte) 9, null, this);
        ObjectLoader loader = new ObjectLoader(inner, this);
        LayerReader container = new LayerReader((byte) 1, loader, this);
        behavior = container;
        return container;
    }

    /**
     * All frames in one row share the size frameWidths/frameHeights[layer][row]. A sheet load that
     * fails with IOException leaves img null before it is drawn.
     */
    public void drawFrame(Object g, int layer, int row, int tick, int x, int y) {
        Graphics gx = (Graphics) g;
        short sw = frameWidths[layer][row];
        short sh = frameHeights[layer][row];
        int frame = tick;
        // When frameIndexes is set, tick is looked up in frameIndexes. Otherwise it is used
        // directly as the frame index.
        if (frameIndexes != null) {
            // For example, frameIndexes[layer][row] = {0, 0, 1} maps tick 2 to frame 1, so ticks
            // can repeat frames.
            frame = frameIndexes[layer][row][tick];
        }
        if (altImages[layer] != null) {
            gx.drawRegion(this.altImages[layer],
                    frameOffsets[layer][row][frame][0],
                    frameOffsets[layer][row][frame][1],
                    sw, sh, 0, x, y, 0);
        } else {
            Image img = images[layer];
            if (img == null) {
                short imgId = this.imageIds[layer];
                InputStream stream = this.resourceLoader.openStream(imgId, false);
                try {
                    img = Image.createImage(stream);
                } catch (IOException ex) {
                }
            }
            // Flip modes 1 to 3 pass through as the drawRegion transform. Any other value draws
            // the frame untransformed.
            int transform = 0;
            switch (flipModes[layer][row]) {
                case 1:
                    transform = 1;
                    break;
                case 2:
                    transform = 2;
                    break;
                case 3:
                    transform = 3;
                    break;
            }
            gx.drawRegion(img, frameOffsets[layer][row][frame][0],
                    frameOffsets[layer][row][frame][1],
                    sw, sh, transform, x, y, 0);
            short[] parts;
            // Overlay parts are placed relative to the frame position x, y.
            if ((parts = extraParts[layer][row][frame]) != null) {
                img = overlayImages[layer];
                if (img == null) {
                    short imgId = this.overlayImageIds[layer];
                    InputStream stream = this.resourceLoader.openStream(imgId, false);
                    try {
                        img = Image.createImage(stream);
                    } catch (IOException ex) {
                    }
                }
                // each part takes 7 values: source x, y, width, height, then target x, y
                int partCount = parts.length / 7;
                for (int i = 0; i < partCount; i++) {
                    int j = i * 7;
                    int trans = 0;
                    switch (parts[j + 6]) {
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
                    gx.drawRegion(img, parts[j + 0],
                            parts[j + 1],
                            parts[j + 2],
                            parts[j + 3],
                            trans, x + parts[j + 4], y + parts[j + 5], 0);
                }
            }
        }
    }

    /**
     * The sprite's current layerIndex, cellIndex and frameIndex act as layer, row and tick.
     */
    public void drawAt(Object g, int viewOffX, int viewOffY) {
        drawFrame(g, super.layerIndex, cellIndex, frameIndex, viewOffX, viewOffY);
    }

    public void paint(Object g) {
        drawFrame(g, super.layerIndex, cellIndex, frameIndex, 0, 0);
    }

    /**
     * The clip is replaced by the given rectangle, not intersected with it, and is restored
     * afterwards. The frame is drawn with its corner at pixX, pixY.
     */
    public void drawClipped(Object g, int pixX, int pixY, int width, int height) {
        Graphics gx = (Graphics) g;
        int ccx = gx.getClipX();
        int ccy = gx.getClipY();
        int ccw = gx.getClipWidth();
        int cch = gx.getClipHeight();
        gx.setClip(pixX, pixY, width, height);
        drawFrame(g, super.layerIndex, cellIndex, frameIndex, pixX, pixY);
        gx.setClip(ccx, ccy, ccw, cch);
    }

    /**
     * Afterwards the image arrays and frameOffsets are null, so they must be assigned again before
     * drawFrame or clearFrame runs.
     */
    public void reset() {
        super.reset();
        images = null;
        altImages = null;
        overlayImages = null;
        frameOffsets = null;
    }

    /**
     * Needs all three arrays non-null. With altImages cleared, the next draw of this layer reloads
     * its sheets by id.
     */
    public void clearFrame(short layer) {
        images[layer] = null;
        altImages[layer] = null;
        overlayImages[layer] = null;
    }

    public void drawHook(Object g, int pixOffX, int pixOffY) {
    }

    /**
     *
     * Renders one frame into a new image.
     *
     * @param layer the layer number.
     * @param row the frame row number.
     * @param run the frame number.
     * @return the frame image.
     */
    public Object createFrameImage(byte layer, byte row, byte tick) {
        // Chooses the sheet the same way drawFrame does, but draws onto a frame-sized
        // IntBufferSurface at 0, 0. The flip mode and each part's seventh value go to drawBlended
        // unnarrowed. Overlay targets are parts[4], parts[5], without any x, y shift.
        Object image = null;
        IntBufferSurface surface = new IntBufferSurface();
        short sw = frameWidths[layer][row];
        short sh = frameHeights[layer][row];
        surface.allocate(sw, sh);
        short frame = tick;
        if (frameIndexes != null) {
            frame = frameIndexes[layer][row][tick];
        }
        if (altImages[layer] != null) {
            surface.drawBlended(this.altImages[layer],
                    frameOffsets[layer][row][frame][0], frameOffsets[layer][row][frame][1],
                    sw, sh, 0, 0, 0, (byte) 100);
        } else {
            Image img = images[layer];
            if (img == null) {
                short imgId = this.imageIds[layer];
                InputStream raf = this.resourceLoader.openStream(imgId, false);
                try {
                    img = Image.createImage(raf);
                } catch (IOException ex) {
                }
            }
            surface.drawBlended(img,
                    frameOffsets[layer][row][frame][0], frameOffsets[layer][row][frame][1],
                    sw, sh, 0, 0, flipModes[layer][row], (byte) 100);
            short[] elem;
            if ((elem = extraParts[layer][row][frame]) != null) {
                img = overlayImages[layer];
                if (img == null) {
                    short imgId = this.overlayImageIds[layer];
                    InputStream raf = this.resourceLoader.openStream(imgId, false);
                    try {
                        img = Image.createImage(raf);
                    } catch (IOException ex) {
                    }
                }
                int lj = elem.length / 7;
                for (int i = 0; i < lj; i++) {
                    int j = i * 7;
                    surface.drawBlended(img, elem[j + 0], elem[j + 1],
                            elem[j + 2], elem[j + 3], elem[j + 4], elem[j + 5],
                            elem[j + 6], (byte) 100);
                }
            }
        }
        // The snapshot is taken while the surface is still allocated, and release() comes after
        // it.
        image = (Image) surface.snapshot();
        surface.release();
        return image;
    }
}
