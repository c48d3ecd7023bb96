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
    public Image[] images = null;
    public Image[] altImages = null;
    public Image[] overlayImages = null;
    public short[][][][] frameOffsets = null;
    public SaveData resourceLoader = null;

    public Node createBehavior() {
        // Builds the chain LayerReader(1) over ObjectLoader over LayerReader(9) and keeps the outer
        // container as behavior.
        LayerReader n2 = new LayerReader((byte) 9, null, this);
        ObjectLoader bg = new ObjectLoader(n2, this);
        LayerReader container = new LayerReader((byte) 1, bg, this);
        behavior = container;
        return container;
    }

    public void drawFrame(Object g, int btSprite, int row, int lb, int rb, int hs) {
        Graphics gx = (Graphics) g;
        short sw = frameWidths[btSprite][row];
        short sh = frameHeights[btSprite][row];
        int u = lb;
        // When frameIndexes is set, lb is looked up in frameIndexes. Otherwise it is used
        // directly as the frame index.
        if (frameIndexes != null) {
            u = frameIndexes[btSprite][row][lb];
        }
        // An alternate image takes precedence and is drawn untransformed, without overlay parts.
        if (altImages[btSprite] != null) {
            gx.drawRegion(this.altImages[btSprite],
                    frameOffsets[btSprite][row][u][0],
                    frameOffsets[btSprite][row][u][1],
                    sw, sh, 0, rb, hs, 0);
        } else {
            Image img = images[btSprite];
            // A missing sheet is loaded on every call and never stored back. If loading fails, img
            // stays null and drawRegion throws NullPointerException.
            if (img == null) {
                short imgId = this.imageIds[btSprite];
                InputStream raf = this.resourceLoader.openStream(imgId, false);
                try {
                    img = Image.createImage(raf);
                } catch (IOException ex) {
                }
            }
            int anc = 0;
            // Values 1 to 3 pass through as drawRegion transforms; any other value draws
            // untransformed.
            switch (flipModes[btSprite][row]) {
                case 1:
                    anc = 1;
                    break;
                case 2:
                    anc = 2;
                    break;
                case 3:
                    anc = 3;
                    break;
            }
            gx.drawRegion(img, frameOffsets[btSprite][row][u][0],
                    frameOffsets[btSprite][row][u][1],
                    sw, sh, anc, rb, hs, 0);
            short[] elem;
            // Overlay parts are placed relative to the frame position rb, hs.
            if ((elem = extraParts[btSprite][row][u]) != null) {
                img = overlayImages[btSprite];
                if (img == null) {
                    short imgId = this.overlayImageIds[btSprite];
                    InputStream raf = this.resourceLoader.openStream(imgId, false);
                    try {
                        img = Image.createImage(raf);
                    } catch (IOException ex) {
                    }
                }
                // each part takes 7 values: source x, y, width, height, then target x, y
                int lj = elem.length / 7;
                for (int i = 0; i < lj; i++) {
                    int j = i * 7;
                    int trans = 0;
                    switch (elem[j + 6]) {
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
                    gx.drawRegion(img, elem[j + 0],
                            elem[j + 1],
                            elem[j + 2],
                            elem[j + 3],
                            trans, rb + elem[j + 4], hs + elem[j + 5], 0);
                }
            }
        }
    }

    public void drawAt(Object g, int viewOffX, int viewOffY) {
        drawFrame(g, super.layerIndex, cellIndex, frameIndex, viewOffX, viewOffY);
    }

    public void paint(Object g) {
        drawFrame(g, super.layerIndex, cellIndex, frameIndex, 0, 0);
    }

    public void drawClipped(Object g, int pixX, int pixY, int byteX, int byteY) {
        Graphics gx = (Graphics) g;
        int ccx = gx.getClipX();
        int ccy = gx.getClipY();
        int ccw = gx.getClipWidth();
        int cch = gx.getClipHeight();
        // setClip replaces the clip rather than intersecting it, and the caller's clip is restored
        // afterwards.
        gx.setClip(pixX, pixY, byteX, byteY);
        drawFrame(g, super.layerIndex, cellIndex, frameIndex, pixX, pixY);
        gx.setClip(ccx, ccy, ccw, cch);
    }

    public void reset() {
        super.reset();
        images = null;
        altImages = null;
        overlayImages = null;
        frameOffsets = null;
    }

    public void clearFrame(short level) {
        // The arrays must exist; after reset they are null, and this throws.
        images[level] = null;
        altImages[level] = null;
        overlayImages[level] = null;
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
    public Object createFrameImage(byte layer, byte row, byte run) {
        Object buf = null;
        IntBufferSurface buff = new IntBufferSurface();
        short sw = frameWidths[layer][row];
        short sh = frameHeights[layer][row];
        // The buffer is exactly one frame in size, and the frame is drawn at its origin.
        buff.allocate(sw, sh);
        short u = run;
        if (frameIndexes != null) {
            u = frameIndexes[layer][row][run];
        }
        if (altImages[layer] != null) {
            buff.drawBlended(this.altImages[layer],
                    frameOffsets[layer][row][u][0], frameOffsets[layer][row][u][1],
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
            // The raw flip mode is passed as the transform here, without the 1 to 3 filtering that
            // drawFrame applies.
            buff.drawBlended(img,
                    frameOffsets[layer][row][u][0], frameOffsets[layer][row][u][1],
                    sw, sh, 0, 0, flipModes[layer][row], (byte) 100);
            short[] elem;
            if ((elem = extraParts[layer][row][u]) != null) {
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
                    buff.drawBlended(img, elem[j + 0], elem[j + 1],
                            elem[j + 2], elem[j + 3], elem[j + 4], elem[j + 5],
                            elem[j + 6], (byte) 100);
                }
            }
        }
        // Snapshot before release, since release frees the buffer's pixels.
        buf = (Image) buff.snapshot();
        buff.release();
        return buf;
    }
}
