/*
 * Reads the shipped pack through SaveData, the engine's pack reader, and checks what comes out:
 * strings, the two state blobs, and objects whose types come from the registry. It also checks
 * that a bitmap font and an image object become usable only after their link step. pack() sets up
 * the emulated device and loads the pack once for all the tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shipped pack read through the engine: strings and objects, fonts and images made drawable.
 */
class DataTest {

    static SaveData data;

    @BeforeAll
    static void pack() throws IOException {
        EngineTest.device();
        data = SaveData.openInstance("testRecordStore1");
        data.load();
    }

    @Test
    void entriesReadAsStringsAndObjects() {
        StringBuffer text = new StringBuffer();
        assertTrue(data.readString((short) 17, false, text));
        assertEquals("Exit", text.toString());
        assertTrue(data.readString((short) 0, false, text));
        assertEquals("", text.toString());
        assertEquals(2, data.blobs.length);
        assertEquals(34, data.blobs[0].length);
        // Entry 45 loads as a font and entry 187 as an image object.
        assertTrue(data.loadObject((short) 45, false) instanceof BitmapText);
        assertTrue(data.loadObject((short) 187, false) instanceof ImageSprite);
    }

    @Test
    void fontInitLoadsItsSheetAndGlyphCellsThenPaints() {
        BitmapText font = (BitmapText) data.loadObject((short) 45, false);
        // Linking and then init load the font's sheet and work out each glyph's cell.
        font.link(null);
        font.init();
        int columns = font.image.getWidth() / font.charWidth;
        int k = font.indexOfChar('k');
        // Glyphs are laid out row by row on the sheet. With 16 columns, glyph 20 sits at column 4,
        // row 1.
        assertEquals((k % columns) * font.charWidth, font.glyphCoords[k][0]);
        assertEquals((k / columns) * font.charHeight, font.glyphCoords[k][1]);

        Image canvas = Image.createImage(64, 16);
        Graphics g = canvas.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 64, 16);
        font.paint(g, new StringBuffer("HI"), 0, 0, 64, 16, 0, 2, false, 0);
        int[] pixels = new int[64 * 16];
        canvas.getRGB(pixels, 0, 64, 0, 0, 64, 16);
        // Any pixel that is no longer white shows the text was drawn.
        boolean drawn = false;
        for (int p : pixels) {
            drawn |= (p & 0xFFFFFF) != 0xFFFFFF;
        }
        assertTrue(drawn);
    }

    @Test
    void imageObjectLoadsItsPictureWhenFinished() {
        ImageSprite picture = (ImageSprite) data.loadObject((short) 187, false);
        // The image is not loaded when the object is read; link loads it at the object's own size.
        assertNull(picture.image);
        picture.link(null);
        assertEquals(picture.getWidth(), picture.image.getWidth());
        assertEquals(picture.getHeight(), picture.image.getHeight());
    }
}
