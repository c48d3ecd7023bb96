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
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's data from the tables in tools/data. Run from the project root:
 *   java tools/MakeData.java
 * Output: src/main/resources/unnamed/testRecordStore1 (the pack), src/main/resources/level01.bin ... level09.bin
 * (from tools/data/level01.txt ... level09.txt) and src/main/resources/sound.mid. The layouts follow the readers:
 * PageStore (pack), LayerReader (entry 1, fonts, image objects, sprite definitions, units), ObjectLoader,
 * LevelBuilder (maps), ModelReader (scene) and GameScreen.loadScenario (level file).
 */
public class MakeData {
    // Type ids of /com/unkasoft/j2me/games/ui/gameobjects.properties.
    static final int T_ANIM = 1, T_UNIT = 2, T_IMAGE = 3, T_SCENE = 5, T_MAP = 6, T_FONT = 8;
    /** Blob slots of entry 1 used by units (Sprite) and unit definitions (SpriteRenderer2); both hold 34 shorts. */
    static final int UNIT_SLOT = 0, DEF_SLOT = 1, STATS = 34;
    /** Unit definitions the time-attack run loads by id (GameTables.heroModelIds heroes and opponentModelIds opponents). */
    static final int[] TIME_ATTACK_UNITS = {246, 259, 273, 286, 300, 314, 329, 340};
    /** Effects-map codes the time-attack run looks up on levels 1-6: GameTables.heroSpawnTiles (the two heroes' spawn)
     * and opponentSpawnTiles (the opponents' spawns); every one must be on the map, as each is picked at random. */
    static final int[] TIME_ATTACK_CODES = {29, 30, 31, 32, 33, 34, 35, 36};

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
                case "image", "marker" -> {
                    int id = num(row[1]), png = num(row[2]), w = num(row[3]), h = num(row[4]);
                    boolean marker = row[0].equals("marker");
                    put(id, image(id, png, w, h, marker ? w / 2 : 0, marker ? h / 2 : 0), false);
                    put(png, plainPng(w, h, hex(row[5]), marker), true);
                }
                case "cursor" -> {
                    int id = num(row[1]), png = num(row[2]), w = num(row[3]), h = num(row[4]);
                    Color[] rows = {hex(row[5]), hex(row[6]), hex(row[7]), hex(row[8])};
                    put(id, animation(id, png, w, h, w / 2, h / 2, null), false);
                    put(png, cursorSheet(w, h, rows), true);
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
        TreeMap<Integer, short[]> defs = new TreeMap<>();
        List<String[]> units = table(data.resolve("units.tsv"));
        for (String[] row : units.subList(1, units.size())) {
            int id = num(row[0]), sheet = num(row[1]);
            short[] stats = stats(units.get(0), row);
            defs.put(id, stats);
            put(id, animation(id, sheet, 16, 24, 8, 22, stats), false);
            put(sheet, unitSheet(hex(row[2]), hex(row[3])), true);
        }
        for (int id : TIME_ATTACK_UNITS)
            if (!defs.containsKey(id)) throw new IOException("units.tsv: no time-attack unit " + id);
        Files.createDirectories(res.resolve("unnamed"));
        int levelBytes = 0;
        for (int n = 1; n <= 9; n++) {
            String name = String.format("level%02d", n);
            byte[] level;
            try {
                level = level(table(data.resolve(name + ".txt")), defs, n <= 6);
            } catch (IOException | RuntimeException e) {
                throw new IOException(name + ".txt: " + e.getMessage(), e);
            }
            Files.write(res.resolve(name + ".bin"), level);
            levelBytes += level.length;
        }
        byte[] pack = pack();
        Files.write(res.resolve("unnamed/testRecordStore1"), pack);
        Files.write(res.resolve("sound.mid"), midi());
        System.out.println("wrote the pack (" + pack.length + " bytes, " + stored.size() + " stored and "
                + packed.size() + " compressed entries), level01-09.bin (" + levelBytes + " bytes) and sound.mid");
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

    /** Like put, but an entry written again with the same bytes (a tile sheet several levels use) is kept once. */
    static void share(int id, byte[] bytes) throws IOException {
        if (!Arrays.equals(packed.get(id), bytes)) put(id, bytes, true);
    }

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
            out.writeUTF("release");           // label
            out.writeShort(16);                // DEFAULT_WIDTH
            out.writeShort(16);                // DEFAULT_HEIGHT
            int[] blobs = {STATS, STATS};      // slots UNIT_SLOT and DEF_SLOT: unit stat blocks of 34 shorts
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

    /** ImageSprite / Bounds : group = pack id of its PNG, no boxes, no edges, no blob; size = hot spot on a map. */
    static byte[] image(int id, int png, int w, int h, int hotX, int hotY) throws IOException {
        return bytes(out -> {
            out.writeByte(T_IMAGE);
            out.writeShort(id);
            out.writeShort(png);  // group
            out.writeInt(0);      // boxes
            out.writeInt(0);      // edges
            out.writeInt(0);      // position x
            out.writeInt(0);      // position y
            out.writeShort(hotX); // size[0]
            out.writeShort(hotY); // size[1]
            out.writeInt(w);      // dimensions[0] = getWidth()
            out.writeInt(h);      // dimensions[1] = getHeight()
            out.writeByte(-1);    // flags: no blob
        });
    }

    /** Column names of tools/data/units.tsv, by stat block index ("" = written as 0 or derived). */
    static final String[] STAT_NAMES = {"", "ai", "", "mdef", "def", "hit_ap", "hit_mp", "max", "min", "", "attack",
        "class", "", "", "", "desc", "", "hp_regen", "", "level", "reach", "", "mp_regen", "max_ap", "max_hp", "max_mp",
        "move_ap", "name", "range", "skill1", "skill2", "skill3", "", "xp"};

    /** The 34-short stat block of a units.tsv row; the current AP, HP and MP start full, the highlight is the body colour. */
    static short[] stats(String[] head, String[] row) throws IOException {
        List<String> names = List.of(head);
        short[] s = new short[STATS];
        for (int i = 0; i < STATS; i++) {
            if (STAT_NAMES[i].isEmpty()) continue;
            if (!names.contains(STAT_NAMES[i])) throw new IOException("units.tsv: no column " + STAT_NAMES[i]);
            s[i] = (short) num(row[names.indexOf(STAT_NAMES[i])]);
        }
        s[0] = s[23];
        s[16] = s[24];
        s[21] = s[25];
        Color c = hex(row[2]);
        s[12] = (short) c.getBlue();
        s[13] = (short) c.getGreen();
        s[14] = (short) c.getRed();
        if (s[7] <= s[8] || s[24] <= 0 || s[11] < 1 || s[11] > 10) throw new IOException("unit " + row[0] + ": bad stats");
        return s;
    }

    /** SpriteRenderer2 / Attributes : 3 layers (idle, walk, attack) x 4 rows (directions 2, 4, 6, 8) x 2 frames of
     * w x h, all from one sheet where row r starts at (0, r * h); (hotX, hotY) goes on the cell centre. */
    static byte[] animation(int id, int sheet, int w, int h, int hotX, int hotY, short[] stats) throws IOException {
        return bytes(out -> {
            out.writeByte(T_ANIM);
            out.writeShort(id);
            out.writeBoolean(true);               // ObjectLoader: enabled
            out.writeBoolean(false);              // active: no children follow
            for (int i = 0; i < 4; i++) out.writeInt(0); // position x, y, scrollX, scrollY
            out.writeByte(0);                     // state
            out.writeInt(1);                      // width, height (cells), depth
            out.writeInt(1);
            out.writeInt(0);
            out.writeByte(3);                     // imageIds: the sheet of each layer
            for (int l = 0; l < 3; l++) out.writeShort(sheet);
            out.writeByte(0);                     // no overlay sheets
            out.writeInt(3);
            for (int l = 0; l < 3; l++) {
                out.writeInt(4);
                for (int r = 0; r < 4; r++) {
                    out.writeShort(w);            // frame width, height
                    out.writeShort(h);
                    out.writeInt(2);              // frames
                    out.writeInt(0);              // origin of the row in the sheet
                    out.writeInt(r * h);
                    out.writeByte(0);             // level
                    out.writeInt(l == 1 ? 150 : 300); // ms per frame
                    out.writeByte(0);             // no transform
                    out.writeShort(hotX);         // hot spot
                    out.writeShort(hotY);
                    out.writeBoolean(false);      // no repeat counts: ticks == frames
                    for (int f = 0; f < 2; f++) { out.writeByte(0); out.writeByte(0); } // no skipped bytes, no overlay parts
                }
            }
            out.writeByte(0);                     // no polygons
            out.writeInt(0);                      // origin
            out.writeInt(0);
            out.writeByte(stats == null ? -1 : DEF_SLOT);
            if (stats != null) for (short v : stats) out.writeShort(v);
        });
    }

    /** Sprite : a unit on a map, drawn from definition def (layer 0, row 0, tick 0), at cell (x, y), with its stats. */
    static void unit(DataOutputStream out, int id, int def, int x, int y, short[] stats) throws IOException {
        out.writeByte(T_UNIT);
        out.writeShort(id);
        out.writeShort(def);                      // attributesId
        out.writeInt(0);                          // row (layer), column (direction row), layer (tick)
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(x);
        out.writeInt(y);
        out.writeByte(UNIT_SLOT);
        for (short v : stats) out.writeShort(v);
        out.writeBoolean(true);                   // visible
    }

    interface Children { void write(DataOutputStream out) throws IOException; }

    /** SpriteRenderer / TileMap : active, isometric (state 4), rotation 3 (slot 0 map items, slot 1 units). */
    static void map(DataOutputStream out, int id, int count, Children children, int sheet, int tw, int th,
                    byte[][] grid, byte[][] codes) throws IOException {
        out.writeByte(T_MAP);
        out.writeShort(id);
        out.writeBoolean(true);                   // ObjectLoader: enabled
        out.writeBoolean(true);                   // active: the map keeps its tile codes and children
        for (int i = 0; i < 4; i++) out.writeInt(0);
        out.writeByte(4);                         // state 4: isometric
        out.writeInt(count);
        children.write(out);
        out.writeByte(0);                         // no viewport
        out.writeShort(sheet);                    // LevelBuilder: tile sheet entry (imageId)
        out.writeShort(tw);
        out.writeShort(th);
        out.writeByte(3);                         // rotation
        out.writeInt(grid.length);                // rows (y), columns (x)
        out.writeInt(grid[0].length);
        for (byte[] row : grid) out.write(row);   // sheet tile numbers, 0 = none
        for (byte[] row : codes) out.write(row);  // tile codes
        out.writeByte(1);                         // one backup pair, (0, 0)
        out.writeShort(0);
        out.writeByte(0);                         // mode
    }

    /** Reads a levelNN.txt: writes its scene into the pack and returns the bytes of /levelNN.bin. */
    static byte[] level(List<String[]> lines, TreeMap<Integer, short[]> defs, boolean timeAttack) throws IOException {
        TreeMap<String, List<int[]>> rows = new TreeMap<>();
        List<String> map = new ArrayList<>();
        TreeMap<Character, int[]> cells = new TreeMap<>();
        List<Color> tiles = new ArrayList<>();
        int[] scene = null;
        for (String[] line : lines) {
            String[] f = String.join(" ", line).trim().split("\\s+");
            switch (f[0]) {
                case "map" -> map.add(f[1]);
                case "cell" -> cells.put(f[1].charAt(0), new int[] {num(f[2]), num(f[3]), num(f[4]), num(f[5])});
                case "tile" -> { tiles.add(hex(f[2])); if (num(f[1]) != tiles.size()) throw new IOException("level: tile order"); }
                case "scene" -> scene = new int[] {num(f[1]), Integer.parseInt(f[2], 16), num(f[3]), num(f[4]), num(f[5])};
                default -> {
                    int[] v = new int[f.length - 1];
                    for (int i = 1; i < f.length; i++) v[i - 1] = num(f[i]);
                    rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(v);
                }
            }
        }
        final int[] sc = scene;
        int h = map.size(), w = map.get(0).length(), sheet = sc[2], tw = sc[3], th = sc[4];
        byte[][] grid = new byte[h][w], codes = new byte[h][w], unitCodes = new byte[h][w], fxCodes = new byte[h][w];
        byte[][] empty = new byte[h][w];
        Set<Integer> fxFound = new TreeSet<>();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int[] c = cells.get(map.get(y).charAt(x));
                if (c == null || map.get(y).length() != w) throw new IOException("map row " + y + ": unknown cell or wrong width");
                grid[y][x] = (byte) c[0];
                codes[y][x] = (byte) c[1];
                unitCodes[y][x] = (byte) c[2];
                fxCodes[y][x] = (byte) c[3];
                fxFound.add(c[3]);
            }
        if (timeAttack)
            for (int code : TIME_ATTACK_CODES)
                if (!fxFound.contains(code)) throw new IOException("no cell has time-attack code " + code + " on the effects map");
        List<int[]> placed = rows.get("unit");
        Set<Integer> used = new TreeSet<>();
        for (int[] u : placed)
            if (defs.containsKey(u[0])) used.add(u[0]);
            else throw new IOException("unit definition " + u[0] + " is not in units.tsv");
        // 1-based rows named by (event type, row) pairs: 2 dialog, 3 script, 7 condition; each must exist.
        String[][] refs = {{"start", "0"}, {"rule", "2"}, {"dialog", "0"}, {"condition", "0"}, {"script", "0"}, {"event", "1"}};
        for (String[] ref : refs)
            for (int[] v : rows.getOrDefault(ref[0], List.of())) {
                int type = v[num(ref[1])], row = v[num(ref[1]) + 1];
                String target = type == 2 ? "dialog" : type == 3 ? "script" : type == 7 ? "condition" : null;
                if (target != null && (row < 1 || row > rows.getOrDefault(target, List.of()).size()))
                    throw new IOException(ref[0] + " names " + target + " row " + row + ", which does not exist");
            }
        for (int[] spawn : rows.get("spawn"))
            if (map.stream().noneMatch(r -> r.chars().anyMatch(ch -> cells.get((char) ch)[1] == spawn[1])))
                throw new IOException("level: no cell has spawn code " + spawn[1]);
        for (int[] t : rows.get("template"))
            if (placed.stream().noneMatch(u -> u[1] == t[0])) throw new IOException("level: no unit has template key " + t[0]);
        share(sheet, tileSheet(tw, th, tiles));
        put(sc[0], bytes(out -> {
            out.writeByte(T_SCENE);
            out.writeShort(sc[0]);
            out.writeByte(4);                     // ModelReader: mode 4, the maps' state
            out.writeInt(sc[1]);                  // background colour
            out.writeInt(0);                      // no image objects
            out.writeInt(used.size());            // the unit definitions the units refer to
            for (int id : used) out.writeShort(id);
            out.writeInt(2);                      // layers[0] effects (time-attack spawn codes), layers[1] units
            map(out, 2, 0, o -> { }, sheet, tw, th, empty, fxCodes);
            map(out, 3, placed.size(), o -> {
                int n = 0;
                for (int[] u : placed) {
                    short[] s = defs.get(u[0]).clone();
                    s[18] = (short) u[1];
                    unit(o, ++n, u[0], u[2], u[3], s);
                }
            }, sheet, tw, th, empty, unitCodes);
            out.writeByte(1);                     // the terrain map
            map(out, 1, 0, o -> { }, sheet, tw, th, grid, codes);
            out.writeShort(0);                    // no footprints, no zones, no row data
            out.writeShort(0);
            out.writeByte(0);
        }), false);
        int[] sizes = {4, 5, 2, 2, 4, 5, 4, 5, 5, 1};
        String[] order = {"header", "swap", "start", "spawn", "rule", "dialog", "condition", "script", "event", "template"};
        return bytes(out -> {
            for (int k = 0; k < order.length; k++) {
                List<int[]> list = rows.getOrDefault(order[k], List.of());
                for (int[] v : list)
                    if (v.length != sizes[k]) throw new IOException("level: " + order[k] + " needs " + sizes[k] + " values");
                if (k == 0) { out.writeShort(0); out.writeShort(4); }   // unused, count of header fields
                else if (k == 2) { if (list.size() != 1) throw new IOException("level: one start line"); }
                else { out.writeShort(0); out.writeShort(list.size()); } // unused, count of rows
                for (int[] v : list) for (int x : v) out.writeShort(x);
            }
        });
    }

    // ---- pictures ----

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    /** An indexed picture: colour index 0 is transparent, index i is cs[i - 1]. */
    static BufferedImage paletted(int w, int h, Color... cs) {
        int n = cs.length + 1, bits = n <= 2 ? 1 : n <= 4 ? 2 : 4;
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 1; i < n; i++) {
            r[i] = (byte) cs[i - 1].getRed(); g[i] = (byte) cs[i - 1].getGreen(); b[i] = (byte) cs[i - 1].getBlue(); a[i] = -1;
        }
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, n, r, g, b, a));
    }

    /** A single-colour placeholder: the whole picture, or an ellipse filling it. */
    static byte[] plainPng(int w, int h, Color c, boolean ellipse) throws IOException {
        BufferedImage img = paletted(w, h, c);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        if (ellipse) {
            g.fillOval(0, 0, w, h);
        } else {
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        return png(img);
    }

    static int[] diamondX(int w, int inset) { return new int[] {w / 2, w - 1 - inset, w / 2, inset}; }

    static int[] diamondY(int h, int y, int inset) { return new int[] {y + inset / 2, y + h / 2, y + h - 1 - inset / 2, y + h / 2}; }

    /** Tile sheet: tile i (from 1) is a diamond of colour i, outlined darker, at (0, (i - 1) * h). */
    static byte[] tileSheet(int w, int h, List<Color> tiles) throws IOException {
        Color[] cs = new Color[2 * tiles.size()];
        for (int i = 0; i < tiles.size(); i++) { cs[2 * i] = tiles.get(i); cs[2 * i + 1] = tiles.get(i).darker(); }
        BufferedImage img = paletted(w, h * tiles.size(), cs);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < tiles.size(); i++) {
            g.setColor(cs[2 * i]);
            g.fillPolygon(diamondX(w, 0), diamondY(h, i * h, 0), 4);
            g.setColor(cs[2 * i + 1]);
            g.drawPolygon(diamondX(w, 0), diamondY(h, i * h, 0), 4);
        }
        g.dispose();
        return png(img);
    }

    /** Cursor sheet: row r holds two frames in colour r, a diamond outline and a smaller one. */
    static byte[] cursorSheet(int w, int h, Color[] rows) throws IOException {
        BufferedImage img = paletted(2 * w, rows.length * h, rows);
        Graphics2D g = img.createGraphics();
        for (int r = 0; r < rows.length; r++) {
            g.setColor(rows[r]);
            for (int f = 0; f < 2; f++) {
                g.translate(f * w, 0);
                g.drawPolygon(diamondX(w, 2 * f + 1), diamondY(h, r * h, 2 * f + 1), 4);
                g.translate(-f * w, 0);
            }
        }
        g.dispose();
        return png(img);
    }

    /** Unit sheet: rows for directions 2, 4, 6, 8, two 16x24 frames each (the second one a pixel higher); a body
     * and a head turned toward the direction. */
    static byte[] unitSheet(Color body, Color head) throws IOException {
        int[][] turn = {{0, 1}, {-2, 0}, {2, 0}, {0, -1}};
        BufferedImage img = paletted(32, 96, body, head);
        Graphics2D g = img.createGraphics();
        for (int r = 0; r < 4; r++)
            for (int f = 0; f < 2; f++) {
                int x = 16 * f, y = 24 * r - f;
                g.setColor(body);
                g.fillRect(x + 4, y + 10, 8, 13);
                g.setColor(head);
                g.fillOval(x + 4 + turn[r][0], y + 2 + turn[r][1], 8, 8);
            }
        g.dispose();
        return png(img);
    }

    /** Glyph sheet: 16 cells of w x h per row, left to right then down, drawn from the stock monospaced font. */
    static byte[] glyphSheet(String charset, int w, int h, Color c) throws IOException {
        int cols = 16, rows = (charset.length() + cols - 1) / cols;
        BufferedImage img = paletted(cols * w, rows * h, c);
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
