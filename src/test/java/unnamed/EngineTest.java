/*
 * Tests the engine's parts outside the game. It covers the registry's type ids, PageStore's paged
 * packs (stored and compressed entries, record-store pages, reopened pages), object streams read
 * parent-first into a TileMap, ShortKeyTable's sorted keys and values, container child tables, the
 * map's cell links, the tile sheet rebuild, scene linking, and SaveData's header and blob
 * handling. Helpers build packs and maps byte by byte the way the pack stores them, and feed
 * streams one byte per read to show that readers loop until they have every byte.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine's rules: the registry, the pack, parent-first reading, the key table, containers and
 * the map's cell links.
 */
class EngineTest {

    @BeforeAll
    static void device() {
        // Sets up MicroEmulator's device, so lcdui classes can be made, as the host does.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system" });
    }

    @Test
    void registryCreatesTheCanvasAndEveryDataClass() {
        // Each type byte makes a fresh instance from the registry; 21 is the canvas, and an
        // unknown id such as 99 gives null.
        Object canvas = GameObject.createInstance(Byte.valueOf((byte) 21));
        assertTrue(canvas instanceof GameCanvas);
        assertTrue(canvas instanceof GameView);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 1)) instanceof SpriteRenderer2);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 2)) instanceof Sprite);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 3)) instanceof ImageSprite);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 4)) instanceof ViewItem);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 5)) instanceof ColorPanel);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 6)) instanceof SpriteRenderer);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 8)) instanceof BitmapText);
        assertTrue(GameObject.createInstance(Byte.valueOf((byte) 10)) instanceof Polygon);
        assertNull(GameObject.createInstance(Byte.valueOf((byte) 99)));
    }

    /** A page of entries: stored ones have header 0, the others are compressed to the header's size. */
    static byte[] page(byte[][] payloads, int[] decodedSizes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        int n = payloads.length;
        // The header is 3 zero bytes, the total length (int) and the entry count (short), 9 bytes
        // in all, followed by one int offset per entry. Each entry is a short header and then its
        // payload. With payloads of 3, 9 and 0 bytes the offsets are 21, 26 and 37, and the total
        // is 39.
        int offset = 9 + 4 * n, total = offset;
        for (byte[] p : payloads) {
            total += 2 + p.length;
        }
        data.write(new byte[3]);
        data.writeInt(total);
        data.writeShort(n);
        for (byte[] p : payloads) {
            data.writeInt(offset);
            offset += 2 + p.length;
        }
        for (int i = 0; i < n; i++) {
            data.writeShort(decodedSizes[i]);
            data.write(payloads[i]);
        }
        return out.toByteArray();
    }

    static byte[] read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    @Test
    void pageStoreReadsStoredAndCompressedEntries() throws IOException {
        // Marker 0xF0: "AB", a copy of 4 bytes from 2 back, an escaped marker, "C".
        byte[] compressed = { (byte) 0xF0, 'A', 'B', (byte) 0xF0, 4, 2, (byte) 0xF0, 0, 'C' };
        // A decoded size of 0 marks an entry as stored. Entry 1 decodes to the 8 bytes given by
        // its header.
        final byte[] pack = page(new byte[][] { { 1, 2, 3 }, compressed, {} }, new int[] { 0, 8, 0 });
        PageStore store = new PageStore("test") {
            public InputStream getResourceStream(String name) {
                return new ByteArrayInputStream(pack);
            }
        };
        store.allocate((byte) 1);
        // Slot 0 is opened on the pack for the entry ids 0 to 32767.
        assertTrue(store.openPage((byte) 0, "pack", (short) 0, (short) 32767));
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(store.getEntryStream((short) 0), 3));
        InputStream decoded = store.getEntryStream((short) 1);
        assertArrayEquals(new byte[] { 'A', 'B', 'A', 'B', 'A', 'B', (byte) 0xF0, 'C' }, read(decoded, 8));
        // The stream ends after exactly the decoded size.
        assertEquals(-1, decoded.read());
        assertEquals(8, store.getDecodedSize((short) 1));
        // Id 3 is in range but not in the page, so there is no stream.
        assertNull(store.getEntryStream((short) 3));
    }

    /** A TileMap (type 6) holding one Sprite, as the pack stores it. */
    static byte[] mapWithSprite() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(6);
        d.writeShort(40); // id (kind 9) comes first
        d.writeBoolean(true); // container header (ObjectLoader)
        d.writeBoolean(true);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        // With the byte after the four ints, this ends the container header.
        d.writeByte(1);
        d.writeInt(1); // one child: a Sprite
        d.writeByte(2);
        d.writeShort(7);
        d.writeShort(0); // owner
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(2); // position
        d.writeInt(1);
        d.writeByte(-1); // no blob
        d.writeBoolean(true);
        d.writeByte(0); // no viewport
        d.writeShort(9); // the map's own part (LevelBuilder): sheet, tile size, rotation
        d.writeShort(16);
        d.writeShort(8);
        d.writeByte(0);
        d.writeInt(3); // 3 rows of 4
        d.writeInt(4);
        // The grid alternates 0 and 1, so every row of 4 reads {0,1,0,1}.
        for (int i = 0; i < 12; i++) {
            d.writeByte(i % 2);
        }
        // Tile ids run 0 to 11 row by row, so row 2 holds 8 to 11.
        for (int i = 0; i < 12; i++) {
            d.writeByte(i);
        }
        // One backup row follows, holding {0,5}.
        d.writeByte(1);
        d.writeByte(0);
        d.writeByte(5);
        d.writeByte(0); // mode
        return out.toByteArray();
    }

    @Test
    void readObjectReadsTheIdAndContainerBeforeTheMap() throws IOException {
        // A single readObject call builds the map, its container part and its child Sprite from
        // one stream.
        TileMap map = (TileMap) GameObject.readObject(new ByteArrayInputStream(mapWithSprite()));
        assertTrue(map instanceof SpriteRenderer);
        assertEquals(40, map.getId());
        assertTrue(map.active);
        assertEquals(9, map.imageId);
        assertEquals(16, map.tileWidth);
        assertEquals(8, map.tileHeight);
        assertArrayEquals(new byte[] { 0, 1, 0, 1 }, map.grid[0]);
        assertArrayEquals(new byte[] { 8, 9, 10, 11 }, map.tileIds[2]);
        assertArrayEquals(new byte[] { 0, 5 }, map.backupGrid[0]);
        assertEquals(6, map.type);
        Sprite sprite = (Sprite) map.actorChildren.getObject((short) 7);
        assertSame(sprite, map.getChild((short) 7));
        assertEquals(2, sprite.position[0]);
        assertEquals(1, sprite.position[1]);
        assertEquals(-1, sprite.slot);
    }

    @Test
    void shortKeyTableLoadsKeysAndValues() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Two keys: 30 with the values 5 and 6, then 10 with the value 7.
        d.writeShort(2);
        d.writeShort(30);
        d.writeShort(2);
        d.writeShort(5);
        d.writeShort(6);
        d.writeShort(10);
        d.writeShort(1);
        d.writeShort(7);
        ShortKeyTable table = new ShortKeyTable(true, false);
        table.load(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(new short[] { 7 }, table.getValues((short) 10));
        assertArrayEquals(new short[] { 5, 6 }, table.getValues((short) 30));
        // Keys come out sorted: 10 is first even though it was read second.
        assertEquals(10, table.keys[0]);

        ShortKeyTable selected = new ShortKeyTable(false, false);
        // Repeated keys are stored once and sorted, and a null array adds nothing.
        selected.addKeys(new short[] { 4, 2, 4 });
        selected.addKeys(null);
        assertEquals(2, selected.size);
        assertEquals(2, selected.keys[0]);
        assertEquals(4, selected.keys[1]);
    }

    @Test
    void containerIndexesChildrenByTypeAndOnlyWhileActive() {
        ContainerObject container = new SpriteRenderer2();
        Sprite sprite = new Sprite();
        ViewItem item = new ViewItem();
        // addChild returns the child's index. A Sprite goes into the actor table and a ViewItem
        // into the link table.
        assertEquals(0, container.addChild(sprite, true));
        assertEquals(1, container.addChild(item, true));
        assertSame(sprite, container.actorChildren.getObject((short) 0));
        assertSame(item, container.linkChildren.getObject((short) 1));
        container.removeChild(sprite);
        assertNull(container.getChild((short) 0));
        assertEquals(0, container.actorChildren.size);
        container.active = false;
        // A container that is not active accepts no child and returns -1.
        assertEquals(-1, container.addChild(new Sprite(), true));
    }

    /** Readies the map to link cells and adds a one-cell unit at (1,2). */
    static Sprite addUnit(TileMap map) {
        // The map needs a background and its renderer cache before a child added to it can be
        // linked to cells.
        map.background = new ColorPanel();
        map.initRendererCache();
        SpriteRenderer2 owner = new SpriteRenderer2();
        // An offset table of one row with a 0 entry gives the unit a footprint of one cell.
        owner.offsetTable = new int[][] { { 0 } };
        Sprite unit = new Sprite(owner);
        unit.position[0] = 1;
        unit.position[1] = 2;
        map.addChild(unit, true);
        return unit;
    }

    @Test
    void tileMapLinksCellsToChildrenAsTheyMove() throws IOException {
        TileMap map = (TileMap) GameObject.readObject(new ByteArrayInputStream(mapWithSprite()));
        Sprite unit = addUnit(map);
        short id = unit.getId();
        // The cell reports the unit's id until the unit moves; an empty cell, or one outside the 4
        // by 3 grid such as (9,9), gives 0.
        assertEquals(id, map.getTopObjectId(1, 2));
        map.setPosition(unit, (short) 3, (short) 0);
        assertEquals(0, map.getTopObjectId(1, 2));
        assertEquals(id, map.getTopObjectId(3, 0));
        assertFalse(map.isCellFree(3, 0));
        map.removeChild(unit);
        assertEquals(0, map.getTopObjectId(3, 0));
        assertEquals(0, map.getTopObjectId(9, 9));
    }

    /** A stream that hands out one byte a read, as a resource stream may. */
    static InputStream trickle(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                // Never returns more than one byte per call, so any reader that assumes a single
                // read fills its buffer would come up short.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    /** A SaveData that leaves the shared instance as it was. */
    static SaveData detached() {
        // Whatever the SaveData constructor leaves in the shared instance is put back, so other
        // tests still see the pack that was loaded.
        SaveData shared = SaveData.instance;
        SaveData data = new SaveData();
        SaveData.instance = shared;
        return data;
    }

    @Test
    void entriesArriveWholeFromAStreamThatGivesOneByteARead() throws IOException {
        // Marker 0x7F: "x", then a copy of 3 bytes from 1 back.
        final byte[] pack = page(new byte[][] { { 1, 2, 3 }, { 0x7F, 'x', 0x7F, 3, 1 } }, new int[] { 0, 4 });
        PageStore store = new PageStore("test") {
            public InputStream getResourceStream(String name) {
                return trickle(pack);
            }
        };
        store.allocate((byte) 1);
        assertTrue(store.openPage((byte) 0, "pack", (short) 0, (short) 9));
        // The copy of 3 bytes from 1 back repeats the single 'x' one byte at a time, giving four
        // x's.
        assertArrayEquals(new byte[] { 'x', 'x', 'x', 'x' }, read(store.getEntryStream((short) 1), 4));
        SaveData data = detached();
        data.fileStore = store;
        // openStream hands out entry 0 of the page through the detached SaveData's file store.
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(data.openStream((short) 0, true), 3));
    }

    @Test
    void reopenedPageReadsItsNewPackFromTheStart() throws IOException {
        final byte[] first = page(new byte[][] { { 1 } }, new int[] { 0 });
        final byte[] second = page(new byte[][] { { 2, 2 } }, new int[] { 0 });
        PageStore store = new PageStore("test") {
            public InputStream getResourceStream(String name) {
                return new ByteArrayInputStream(name.equals("a") ? first : second);
            }
        };
        store.allocate((byte) 1);
        assertTrue(store.openPage((byte) 0, "a", (short) 0, (short) 9));
        // Opening slot 0 again on "b" replaces the first pack, so entry 0 is read from "b".
        assertTrue(store.openPage((byte) 0, "b", (short) 0, (short) 9));
        assertArrayEquals(new byte[] { 2, 2 }, read(store.getEntryStream((short) 0), 2));
    }

    static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeUTF puts a 2-byte length in front of the text.
        new DataOutputStream(out).writeUTF(text);
        return out.toByteArray();
    }

    @Test
    void stringsOfAPageInRecordsAreReadEachFromItsRecord() throws Exception {
        // Record 1 holds the page header, then each entry (header 0, stored) is a record of its own.
        byte[][] texts = { utf("one"), utf("two") };
        // All decoded sizes are 0, so both entries are stored as they are.
        byte[] pack = page(texts, new int[2]);
        RecordStore records = RecordStore.openRecordStore("texts.0", true);
        records.addRecord(pack, 0, pack.length);
        for (byte[] text : texts) {
            // Each record is a 2-byte header of 0 followed by the UTF text.
            byte[] entry = new byte[2 + text.length];
            System.arraycopy(text, 0, entry, 2, text.length);
            records.addRecord(entry, 0, entry.length);
        }
        records.closeRecordStore();
        PageStore store = new PageStore("texts");
        store.allocate((byte) 1);
        // Slot 0 is loaded from the texts.0 record store. readStrings then puts entries 0 to 1
        // into the table under their ids.
        assertTrue(store.loadRecord((byte) 0, (short) 0, (short) 9));
        ShortKeyTable table = new ShortKeyTable(false, true);
        assertTrue(store.readStrings((short) 0, (short) 1, table));
        assertEquals("one", table.getObject((short) 0));
        assertEquals("two", table.getObject((short) 1));
    }

    @Test
    void pageTableOfOnePageGetsItsPageArrays() throws IOException {
        SaveData data = detached();
        data.storeName = "none";
        data.readHeader(); // no /install: a single pack, no page table
        assertNull(data.startIds);
        data.allocateArrays((byte) 1); // as readHeader does for an /install of one page
        assertEquals(1, data.startIds.length);
        assertEquals(1, data.types.length);
    }

    @Test
    void removeByObjectRemovesEveryKeyHoldingIt() {
        ShortKeyTable table = new ShortKeyTable(false, true);
        table.addObject((short) 1, "unit");
        table.addObject((short) 2, "unit");
        table.addObject((short) 3, "other");
        // Both keys that hold "unit" are removed; key 3 is the only one left.
        table.removeByObject("unit");
        assertEquals(1, table.size);
        assertEquals(3, table.keys[0]);
    }

    @Test
    void removingValuesFromAKeyThatHoldsAnObjectLeavesItWithoutValues() {
        ShortKeyTable table = new ShortKeyTable(true, true);
        table.addObject((short) 4, "cell");
        // Removing a value from a key that holds only an object gives -1 from removeValue and 0
        // from removeValues.
        assertEquals(-1, table.removeValue((short) 4, (short) 7));
        assertEquals(0, table.removeValues((short) 4, new short[] { 7 }));
        table.addShort((short) 4, (short) 7);
        table.removeValues((short) 4, new short[] { 7 });
        // Removing the last value leaves no value array, while the key's object is kept.
        assertNull(table.getValues((short) 4));
        assertEquals("cell", table.getObject((short) 4));
    }

    @Test
    void canvasGivesItsWidthAndHeightThroughTheContract() {
        GameView canvas = new GameCanvas();
        canvas.setBounds(5, 6, 100, 80);
        assertEquals(100, canvas.getViewWidth());
        assertEquals(80, canvas.getViewHeight());
    }

    @Test
    void polygonCopiesIntoATargetWithNoVertices() {
        // The source has four vertices and vertex 3 is set. The target begins with none, and after
        // the copy it holds vertex 3.
        Polygon source = new Polygon(4);
        source.setVertex(3, (short) 7, (short) 9);
        Polygon target = new Polygon();
        Polygon.copyInto(source, target);
        assertEquals(7, target.xs[3]);
        assertEquals(9, target.ys[3]);
    }

    @Test
    void charsetPositionsPast127AreFound() {
        BitmapText text = new BitmapText();
        text.charset = new char[200];
        text.charset[150] = 'A';
        // 150 is past the range of a signed byte, yet the position is still returned; a character
        // not in the set gives -1.
        assertEquals(150, text.indexOfChar('A'));
        assertEquals(-1, text.indexOfChar('B'));
    }

    @Test
    void tileMapRefreshLinksEachCellOnce() throws IOException {
        TileMap map = (TileMap) GameObject.readObject(new ByteArrayInputStream(mapWithSprite()));
        map.removeChild(map.getChild((short) 7));
        addUnit(map);
        // Only the outer array is copied, and the rows are compared element by element after
        // refreshAll.
        short[][] links = (short[][]) map.cellObjects.clone();
        map.refreshAll();
        assertArrayEquals(links, map.cellObjects);
    }

    @Test
    void tileSheetRebuildKeepsEachCellOnItsOwnTile() throws Exception {
        SpriteRenderer map = new SpriteRenderer();
        map.setTileWidth((short) 1);
        map.setTileHeight((short) 1);
        map.image = Image.createImage(3, 1);
        // A new image is white, and fillRect draws in the graphics' default black.
        map.image.getGraphics().fillRect(2, 0, 1, 1); // tile 2 black, tiles 0 and 1 white
        TileMapLoader loader = new TileMapLoader(null, map);
        // The origin pairs of the three 1-pixel tiles on the 3 by 1 sheet.
        map.tileOrigins = loader.computeCellPairs(3, 1);
        // Cell 0 uses tile 2 and cell 1 uses tile 0, the slot that cell 0 takes first.
        byte[][] cells = { { 2, 0 }, { 0, 0 } };
        // composeTileImage is private, so it is called by reflection.
        Method compose = TileMapLoader.class.getDeclaredMethod("composeTileImage", byte[][].class, byte.class, short[][].class);
        compose.setAccessible(true);
        Image sheet = (Image) compose.invoke(loader, cells, (byte) 4, null);
        // The cells are renumbered to their slots in the new sheet: cell 0's tile 2 goes to slot 0
        // and cell 1's tile 0 to slot 1. The sheet is one column with black first, then white.
        assertArrayEquals(new byte[][] { { 0, 0 }, { 1, 0 } }, cells);
        int[] slots = new int[2];
        sheet.getRGB(slots, 0, 1, 0, 0, 1, 2);
        assertArrayEquals(new int[] { 0xFF000000, 0xFFFFFFFF }, slots);
    }

    @Test
    void registryLoadFailsWhenItsPropertiesFileIsMissing() throws IOException {
        String path = GameObject.getPropertiesPath();
        try {
            // The original path is put back in the finally block, so later tests still load the
            // real registry.
            GameObject.setPropertiesPath("/missing.properties");
            assertFalse(GameObject.loadRegistry());
            assertNull(GameObject.registry);
        } finally {
            GameObject.setPropertiesPath(path);
        }
    }

    @Test
    void mapReadsWholeGridRowsFromAStreamThatDeliversOneByteAtATime() throws IOException {
        TileMap map = (TileMap) GameObject.readObject(trickle(mapWithSprite()));
        assertArrayEquals(new byte[] { 0, 1, 0, 1 }, map.grid[2]);
        assertArrayEquals(new byte[] { 8, 9, 10, 11 }, map.tileIds[2]);
        assertArrayEquals(new byte[] { 0, 5 }, map.backupGrid[0]);
    }

    /** A map of one cell over a backup table of the given size, whose sheet is never rebuilt. */
    static TileMap cellMap(int cell, int backups) {
        // applyShift does nothing here, so linking the scene never rebuilds a sheet.
        TileMap map = new SpriteRenderer() {
            public void applyShift(ShortKeyTable keys, byte dx, byte dy) {
            }
        };
        map.grid = new byte[][] { { (byte) cell } };
        map.backupGrid = new byte[backups][2];
        return map;
    }

    @Test
    void sceneSkipsMissingMapsAndMergesTileIndicesAbove127() {
        // An unknown type id leaves a null map slot; mode 0 needs no primary map.
        ColorPanel plain = new ColorPanel();
        // An attachment list holding only null is skipped when linking, and mode 0 needs no
        // primary map.
        plain.mode = 0;
        plain.attachments = new ContainerObject[1];
        assertTrue(plain.link(null));

        ColorPanel scene = new ColorPanel();
        TileMap terrain = cellMap(1, 1);
        terrain.setId((short) 1);
        TileMap overlay = cellMap(200, 201);
        overlay.background = scene;
        scene.setAttachment(terrain);
        scene.attachments = new ContainerObject[] { null, overlay };
        // changedCells maps index 201 to tile 7.
        terrain.changedCells.addShort((short) 201, (short) 7);
        assertTrue(scene.link(null));
        // Cell 200 follows the terrain's one index: it is counted, its backup row joins the
        // terrain's, and the index 201 it takes is remapped.
        assertEquals(2, terrain.backupGrid.length);
        // The overlay's cell ends up on tile 7, and the overlay becomes the scene's first layer.
        assertEquals(7, overlay.grid[0][0]);
        assertSame(overlay, scene.layers[0]);
    }

    @Test
    void containerLinksWithoutItsActorOrLinkTable() {
        ContainerObject container = new SpriteRenderer2();
        container.background = new ColorPanel();
        container.actorChildren = null;
        container.linkChildren = null;
        // With both child tables null, apply still succeeds.
        assertTrue(container.behavior.apply(null));
    }

    @Test
    void animationFinishesEveryLayerPast127() {
        SpriteRenderer2 animation = new SpriteRenderer2();
        // 130 layers, so the last index, 129, lies past 127.
        animation.frameCounts = new byte[130][];
        animation.frameWidths = new short[130][0];
        animation.images = new javax.microedition.lcdui.Image[130];
        animation.frameOffsets = new short[130][][][];
        assertTrue(animation.behavior.applyAll(null));
        // The last layer is filled in as well, so every layer was visited.
        assertNotNull(animation.frameOffsets[129]);
    }

    @Test
    void zeroLengthBlobLetsAnObjectNamingItReadNoValues() throws IOException {
        SaveData shared = SaveData.instance;
        try {
            SaveData pack = new SaveData();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeShort(1); // the pack header: id, version 1.2.0, name, 16 bytes, version, label
            d.write(new byte[] { 1, 2, 0 });
            d.writeUTF("p");
            d.write(new byte[16]);
            d.writeShort(0);
            d.writeUTF("");
            d.writeShort(SaveData.DEFAULT_WIDTH);
            d.writeShort(SaveData.DEFAULT_HEIGHT);
            // One blob of length 0 follows the default size.
            d.writeByte(1); // one blob, of length 0
            d.writeByte(0);
            d.writeShort(5); // a ViewItem naming blob 0, then a marker
            d.write(new byte[11]);
            d.writeShort(0);
            d.writeByte(0);
            d.writeByte(42);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
            // The pack's readState reads the header and the blob table. The ViewItem then reads
            // its own part from the same stream.
            pack.readState(in);
            ViewItem item = new ViewItem();
            item.readState(in);
            assertNull(item.bounds);
            // The next byte read is 42, which shows the ViewItem read exactly its own bytes and
            // nothing after them.
            assertEquals(42, in.readByte());
        } finally {
            // The shared SaveData instance is restored even if an assertion fails.
            SaveData.instance = shared;
        }
    }
}
