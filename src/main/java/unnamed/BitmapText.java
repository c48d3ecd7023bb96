package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image-based text renderer.
 */
public class BitmapText extends TextRendererBase {
    public Image image = null;
    /** the position of each glyph inside the image */
    public short[][] glyphCoords = null;
    /** a re-usable buffer to use to cache words being parsed in a text to render to a two dimensional surface */
    public StringBuffer wordBuffer = null;
    /** a re-usable buffer to use to cache a line of text being parsed to render to a two dimensional surface */
    public StringBuffer lineBuffer = null;

    /**
     * Creates the behavior of the renderer: an outer container node holding an inner one.
     * @return The new behavior.
    **/
    public Node createBehavior() {
        Node inner = null;
        Node outer = null;
        inner = new LayerReader((byte) 9, null, this);
        outer = new LayerReader((byte) 8, inner, this);
        behavior = outer;
        return this.behavior;
    }

    /**
     * Creates the buffers, loads the glyph sheet from the pack entry <i>index</i> and places
     * glyph i in cell i of the sheet, in cells of alignment by mode pixels, left to right then down.
    **/
    public void init() {
        wordBuffer = new StringBuffer();
        lineBuffer = new StringBuffer();
        try {
            image = Image.createImage(SaveData.getInstance().openStream(imageId, false));
        } catch (IOException e) {
            return;
        }
        int columns = image.getWidth() / this.charWidth;
        glyphCoords = new short[charset.length][2];
        for (int i = 0; i < charset.length; i++) {
            glyphCoords[i][0] = (short) ((i % columns) * this.charWidth);
            glyphCoords[i][1] = (short) ((i / columns) * this.charHeight);
        }
    }

    /**
     * Resets the state of this object to none.
    **/
    public void dispose() {
        super.dispose();
        glyphCoords = null;
        image = null;
    }

    /**
     * Renders a group of characters of a string buffer onto the specified position of a two dimensional surface.
     * When a width is given the text is wrapped at word boundaries and each line is centered in that width;
     * otherwise the characters are drawn on a single line with the given color.
     *
     * @param canvas The two dimensional surface where the graphics will be drawn.
     * @param source The buffer where the characters are contained.
     * @param originX The x-coordinate of the screen to draw the characters.
     * @param originY The y-coordinate of the screen to draw the characters.
     * @param width The horizontal space of the rendering area, or 0 to draw a single line.
     * @param height The vertical space of the rendering area; not used.
     * @param startGlyph The index of the first character in the buffer to be rendered.
     * @param glyphCount The number of glyphs from <i>startGlyph</i> to render.
     * @param justify Flag indicating whether a line should be drawn under each glyph.
     * @param color The color set before drawing a single line.
     */
    public void paint(Object canvas, StringBuffer source, int originX, int originY, int width, int height, int startGlyph, int glyphCount, boolean underline, int color) {
        if (width != 0) {
            Graphics t = (Graphics) canvas;
            // Every glyph cell is alignment pixels wide and mode pixels tall, so the layout treats
            // all characters as the same width.
            int glyphHeight = this.charHeight;
            int glyphWidth = this.charWidth;
            int pixelX = originX;
            int pixelY = originY;
            int wrapX = originX + width;
            int lineWidth = 0;
            int glyphX = 0;
            // Both buffers are shared fields reused on every call. They are emptied here, and
            // concurrent calls on one instance would share them.
            this.wordBuffer.delete(0, this.wordBuffer.length());
            this.lineBuffer.delete(0, this.lineBuffer.length());
            // If startGlyph plus glyphCount goes past the end of source, charAt throws
            // StringIndexOutOfBoundsException.
            int limit = startGlyph + glyphCount;
            for (int i = startGlyph; i < limit; i++) {
                // Loop to capture a word. We say a word ends when we find an
                // space or when we reach the end of the string.
                boolean wordComplete = true;
                // This reads characters until a space or the limit. The space is consumed here and
                // given back further down, so it is not skipped.
                do {
                    char character = source.charAt(i++);
                    wordComplete = (character != ' ');
                    if (wordComplete == true) {
                        this.wordBuffer.append(character);
                    }
                } while ((wordComplete == true) && (i < startGlyph + glyphCount));

                int wordLength = this.wordBuffer.length();
                if (wordLength > 0) {
                    // Example: originX 10 and width 100 give wrapX 110. With 8-pixel glyphs and
                    // pixelX 90, a 3-letter word needs 90 + 24 = 114, so the line wraps. A word
                    // wider than the whole area is never split.
                    if (pixelX + wordLength * glyphWidth > wrapX && this.lineBuffer.length() > 0) {
                        // The word does not fit: draw the current line centered
                        // and start a new one.
                        pixelX = originX;
                        // A wrapped line always ends with the space added after its last word, so
                        // one character is left out. Example: "GO " has 2 cells of 8 pixels, so 16
                        // pixels are centred.
                        int lineChars = this.lineBuffer.length() - 1;
                        lineWidth = (lineChars * glyphWidth);
                        // Example: originX 10, width 100 and a 16-pixel line give a start of 10 +
                        // 50 - 8 = 52.
                        glyphX = originX + (width / 2) - (lineWidth / 2);
                        for (int j = 0; j < lineChars; j++) {
                            char character = this.lineBuffer.charAt(j);
                            int index = indexOfChar(character);
                            if (character != ' ' && index != -1) {
                                // Transform 0 and anchor 0 draw the glyph untransformed with its
                                // top-left corner at the point.
                                t.drawRegion(image, glyphCoords[index][0], glyphCoords[index][1], this.charWidth, this.charHeight, 0, glyphX, pixelY, 0);
                            }
                            if (underline == true) {
                                // The underline sits on the bottom edge of the glyph cell. It is
                                // drawn for spaces and unknown characters too.
                                int underlineY = pixelY + glyphHeight + 0;
                                t.drawLine(glyphX, underlineY, glyphX + glyphWidth, underlineY);
                            }
                            glyphX += glyphWidth;
                        }
                        pixelY += glyphHeight;
                        this.lineBuffer.delete(0, this.lineBuffer.length());
                    }
                    this.lineBuffer.append(this.wordBuffer);
                    // pixelX counts the width used so far from originX. It only decides wrapping;
                    // the drawn position is glyphX.
                    pixelX += wordLength * glyphWidth;
                }
                if (wordComplete == false) {
                    // The space counts toward the wrap width and stays in the line, so spaces
                    // inside the line are centred with it.
                    pixelX += glyphWidth;
                    this.lineBuffer.append(' ');
                    // This steps back onto the consumed space, so the loop's increment lands just
                    // after it.
                    i--;
                }
                this.wordBuffer.delete(0, this.wordBuffer.length());
            }
            // Draw the last line centered.
            int lineChars = this.lineBuffer.length();
            glyphX = originX + (width / 2) - ((lineChars * glyphWidth) / 2);
            for (int j = 0; j < lineChars; j++) {
                char character = this.lineBuffer.charAt(j);
                int index = indexOfChar(character);
                if (character != ' ' && index != -1) {
                    t.drawRegion(image, glyphCoords[index][0], glyphCoords[index][1], this.charWidth, this.charHeight, 0, glyphX, pixelY, 0);
                }
                if (underline == true) {
                    int underlineY = pixelY + glyphHeight + 0;
                    t.drawLine(glyphX, underlineY, glyphX + glyphWidth, underlineY);
                }
                glyphX += glyphWidth;
            }
        } else {
            Graphics t = (Graphics) canvas;
            // Only this branch sets the color. drawRegion copies image pixels, so the color
            // affects only the underlines.
            t.setColor(color);
            int limit = startGlyph + glyphCount;
            for (int i = startGlyph; i < limit; i++) {
                char character = source.charAt(i);
                int index = indexOfChar(character);
                if (character != ' ' && index != -1) {
                    t.drawRegion(image, glyphCoords[index][0], glyphCoords[index][1], this.charWidth, this.charHeight, 0, originX, originY, 0);
                }
                if (underline == true) {
                    int underlineY = originY + this.charHeight + 0;
                    t.drawLine(originX, underlineY, originX + this.charWidth, underlineY);
                }
                // originX is the parameter copy, so moving it along affects only this call.
                originX += this.charWidth;
            }
        }
    }
}
