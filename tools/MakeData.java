import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's data from the tables in tools/data. Run from the project root:
 *   java tools/MakeData.java
 * Output: src/main/resources/unnamed/testRecordStore1 (the pack) and src/main/resources/sound.mid.
 * The layouts follow the readers: PageStore (pack), LayerReader (entry 1, fonts, image objects).
 */
public class MakeData {
    // Type ids of /com/unkasoft/j2me/games/ui/gameobjects.properties.
    static final int T_IMAGE = 3, T_FONT = 8;

    /** Pack entries by id; ids without an entry are written as empty stored entries. */
    static final TreeMap<Integer, byte[]> stored = new TreeMap<>();
    static final TreeMap<Integer, byte[]> packed = new TreeMap<>(); // written in the compressed form

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path data = Path.of("tools/data"), res = Path.of("src/main/resources");
        stored.put(0, utf(""));
        stored.put(1, header());
        String charset = null;
        for (String[] row : table(data.resolve("objects.tsv"))) {
            switch (row[0]) {
                case "charset" -> charset = row[1];
                case "font" -> {
                    int id = num(row[1]), sheet = num(row[2]), w = num(row[3]), h = num(row[4]);
                    put(id, font(id, sheet, w, h, charset), false);
                    put(sheet, glyphSheet(charset, w, h, hex(row[5])), true);
                }
                case "image" -> {
                    int id = num(row[1]), png = num(row[2]), w = num(row[3]), h = num(row[4]);
                    put(id, image(id, png, w, h), false);
                    put(png, plainPng(w, h, hex(row[5])), true);
                }
                default -> throw new IOException("unknown row kind: " + row[0]);
            }
        }
        for (String[] row : table(data.resolve("strings.tsv"))) {
            String text = row[1];
            for (char c : text.toCharArray())
                if (c != ' ' && c != '*' && charset.indexOf(c) < 0)
                    throw new IOException("string " + row[0] + ": '" + c + "' is not in the charset");
            if (text.isEmpty() || text.endsWith("*"))
                throw new IOException("string " + row[0] + " is empty or ends with *");
            put(num(row[0]), utf(text), false);
        }
        Files.createDirectories(res.resolve("unnamed"));
        byte[] pack = pack();
        Files.write(res.resolve("unnamed/testRecordStore1"), pack);
        Files.write(res.resolve("sound.mid"), midi());
        System.out.println("wrote the pack (" + pack.length + " bytes, " + stored.size() + " stored and "
                + packed.size() + " compressed entries) and sound.mid");
    }

    /** Rows of a tab-separated table, without comments and blank lines. */
    static List<String[]> table(Path path) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(path))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    static int num(String s) { return Integer.parseInt(s.trim()); }

    static Color hex(String s) { return new Color(Integer.parseInt(s.trim(), 16)); }

    static void put(int id, byte[] bytes, boolean compressed) throws IOException {
        if (stored.containsKey(id) || packed.containsKey(id)) throw new IOException("entry " + id + " written twice");
        if (id < 0 || id > 32767) throw new IOException("entry id out of range: " + id);
        (compressed ? packed : stored).put(id, bytes);
    }

    interface Body { void write(DataOutputStream out) throws IOException; }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        body.write(out);
        out.flush();
        return buf.toByteArray();
    }

    static byte[] utf(String s) throws IOException { return bytes(out -> out.writeUTF(s)); }

    // ---- objects: type byte, short id (kind 9), then the kind's own fields ----

    /** Entry 1, read by SaveData.load (LayerReader kind 7); blob lengths set how many shorts objects naming a slot read. */
    static byte[] header() throws IOException {
        return bytes(out -> {
            out.writeByte(0);                  // type slot, skipped
            out.writeShort(1);                 // id
            out.write(new byte[] {1, 2, 0});   // format version 1.2.0
            out.writeUTF("game data");         // name
            out.write(new byte[16]);           // rawData
            out.writeShort(1);                 // version
            out.writeUTF("stage A");           // label
            out.writeShort(16);                // DEFAULT_WIDTH
            out.writeShort(16);                // DEFAULT_HEIGHT
            int[] blobs = {34, 34};            // unit stat blocks need a slot of 34 shorts
            out.writeByte(blobs.length);
            for (int n : blobs) { out.writeByte(n); out.write(new byte[n]); }
        });
    }

    /** BitmapText : alignment = cell width, mode = cell height, char i = cell i of the sheet. */
    static byte[] font(int id, int sheet, int w, int h, String charset) throws IOException {
        if (charset == null || charset.length() > 127) throw new IOException("font " + id + ": bad charset");
        return bytes(out -> {
            out.writeByte(T_FONT);
            out.writeShort(id);
            out.writeShort(sheet);  // index: pack id of the glyph sheet
            out.writeShort(0);      // offsetX
            out.writeShort(0);      // offsetY
            out.writeByte(w);       // alignment
            out.writeByte(h);       // mode
            out.writeBoolean(true); // visible
            out.writeByte(charset.length());
            out.writeChars(charset);
        });
    }

    /** ImageSprite / Bounds : group = pack id of its PNG, no boxes, no edges, no blob. */
    static byte[] image(int id, int png, int w, int h) throws IOException {
        return bytes(out -> {
            out.writeByte(T_IMAGE);
            out.writeShort(id);
            out.writeShort(png);  // group
            out.writeInt(0);      // boxes
            out.writeInt(0);      // edges
            out.writeInt(0);      // position x
            out.writeInt(0);      // position y
            out.writeShort(0);    // size[0]
            out.writeShort(0);    // size[1]
            out.writeInt(w);      // dimensions[0] = getWidth()
            out.writeInt(h);      // dimensions[1] = getHeight()
            out.writeByte(-1);    // flags: no blob
        });
    }

    // ---- pictures ----

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    /** A 1-bit indexed picture: colour index 0 is transparent, index 1 is c. */
    static BufferedImage twoColour(int w, int h, Color c) {
        byte[] r = {0, (byte) c.getRed()}, g = {0, (byte) c.getGreen()}, b = {0, (byte) c.getBlue()}, a = {0, -1};
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b, a));
    }

    static byte[] plainPng(int w, int h, Color c) throws IOException {
        BufferedImage img = twoColour(w, h, c);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** Glyph sheet: 16 cells of w x h per row, left to right then down, drawn from the stock monospaced font. */
    static byte[] glyphSheet(String charset, int w, int h, Color c) throws IOException {
        int cols = 16, rows = (charset.length() + cols - 1) / cols;
        BufferedImage img = twoColour(cols * w, rows * h, c);
        Graphics2D g = img.createGraphics();
        FontRenderContext frc = g.getFontRenderContext();
        // The largest size whose glyphs all fit a cell.
        Font font = null;
        int top = 0, bottom = 0;
        for (int size = 2 * h; size > 3 && font == null; size--) {
            Font f = new Font(Font.MONOSPACED, Font.BOLD, size);
            int up = 0, down = 0, wide = 0;
            for (char ch : charset.toCharArray()) {
                Rectangle r = f.createGlyphVector(frc, String.valueOf(ch)).getPixelBounds(frc, 0, 0);
                up = Math.max(up, -r.y);
                down = Math.max(down, r.y + r.height);
                wide = Math.max(wide, r.width);
            }
            if (up + down <= h && wide <= w - 1) { font = f; top = up; bottom = down; }
        }
        g.setFont(font);
        g.setColor(c);
        for (int i = 0; i < charset.length(); i++) {
            String s = charset.substring(i, i + 1);
            Rectangle r = font.createGlyphVector(frc, s).getPixelBounds(frc, 0, 0);
            int x = (i % cols) * w + (w - r.width) / 2 - r.x;
            int y = (i / cols) * h + (h - top - bottom) / 2 + top;
            g.drawString(s, x, y);
        }
        g.dispose();
        return png(img);
    }

    // ---- the pack ----

    /** Compressed form: marker byte M, then the data with every M written as M 0 (no back references). */
    static byte[] compress(byte[] data) {
        int[] count = new int[256];
        for (byte b : data) count[b & 0xFF]++;
        int marker = 0;
        for (int v = 1; v < 256; v++) if (count[v] < count[marker]) marker = v;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(marker);
        for (byte b : data) {
            out.write(b);
            if ((b & 0xFF) == marker) out.write(0);
        }
        return out.toByteArray();
    }

    /** 3 bytes, s32 total length, s16 count, s32 offset per entry, then per entry s16 header + payload. */
    static byte[] pack() throws IOException {
        int n = Math.max(stored.lastKey(), packed.lastKey()) + 1;
        byte[][] payload = new byte[n][];
        int[] head = new int[n];
        for (int id = 0; id < n; id++) {
            byte[] p = packed.get(id);
            if (p != null) {
                if (p.length == 0 || p.length > 65535) throw new IOException("entry " + id + " too large to compress");
                head[id] = p.length;
                payload[id] = compress(p);
            } else {
                payload[id] = stored.getOrDefault(id, new byte[0]);
            }
        }
        int offset = 9 + 4 * n;
        int[] offsets = new int[n];
        for (int id = 0; id < n; id++) { offsets[id] = offset; offset += 2 + payload[id].length; }
        final int total = offset;
        return bytes(out -> {
            out.write(new byte[3]);
            out.writeInt(total);
            out.writeShort(n);
            for (int o : offsets) out.writeInt(o);
            for (int id = 0; id < n; id++) { out.writeShort(head[id]); out.write(payload[id]); }
        });
    }

    // ---- /sound.mid ----

    /** A format-0 MIDI file with one track: a short phrase on a piano, one beat per note. */
    static byte[] midi() throws IOException {
        int[] notes = {60, 64, 67, 72, 67, 64, 60, 55};
        byte[] track = bytes(out -> {
            out.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us per beat
            out.write(new byte[] {0, (byte) 0xC0, 0});                               // program 0
            for (int k : notes) {
                out.write(new byte[] {0, (byte) 0x90, (byte) k, 100});               // note on
                out.write(new byte[] {0x60, (byte) 0x80, (byte) k, 0});              // 96 ticks later, note off
            }
            out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});                         // end of track
        });
        return bytes(out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);   // format 0
            out.writeShort(1);   // one track
            out.writeShort(96);  // ticks per beat
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
        });
    }
}
