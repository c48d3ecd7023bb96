package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 *
 * Rebuilds a level's tile sheet so that it holds only the tiles in use, and
 * remaps the cell data to the new sheet.
 *
 */
public class TileMapLoader extends LevelBuilder {

    public TileMapLoader(Node parent, SpriteRenderer data) {
        super(parent, data);
    }

    public void onSolve(ShortKeyTable useCounts, byte layoutMode, byte maxPairs) throws IOException {
        SpriteRenderer data = (SpriteRenderer) level;
// Obtain base tile sheet
        data.image = Image.createImage(SaveData.getInstance().openStream(data.imageId,
                false));
        int w = data.image.getWidth();
        int h = data.image.getHeight();
        // Number of tiles in the sheet, e.g. a 64x32 sheet with 16-pixel tiles gives 4 * 2 = 8.
        // The byte cast wraps counts of 128 or more.
        byte base = (byte) (w / data.tileWidth * (h / data.tileHeight));
        // A zero or negative count stops here: the freshly loaded sheet stays and the cell data is
        // left as it was.
        if (base <= 0) {
            return;
        }
        // Reads the last key, so useCounts must hold at least one entry; modes 3 and 4 size the cell
        // table so this key is a valid index.
        short numLevels = useCounts.keys[useCounts.size - 1];
        // Prepare target
        data.tileOrigins = computeCellPairs(w, h);
        short[][] sel = null;
        switch (layoutMode) {
            case 1:
                data.tileSources = new byte[base * 4 + 1][2];
                assignLevels(useCounts, base);
                break;
            case 2:
                data.tileSources = new byte[useCounts.size][2];
                fillLevelData(useCounts, base);
                break;
            case 3:
            case 4:
                // Every cell starts as -1, which composeTileImage treats as unused and skips.
                data.tileSources = new byte[numLevels + 1][2];
                for (int i = 0; i < data.tileSources.length; i++) {
                    data.tileSources[i][0] = -1;
                    data.tileSources[i][1] = -1;
                }
// this number can be superior to 256
                int cheap = countAbove(useCounts, base);
                // Mode 3 needs a selection. Without one it falls back to mode 4, so sel is only
                // non-null when mode 3 is used.
                if (layoutMode != 4 && cheap > 0) {
                    sel = selectPairs(useCounts, base, maxPairs, cheap);
                } else {
                    fillLevelData(useCounts, base);
                    layoutMode = 4;
                }
                break;
        }
        // A layoutMode outside 1 to 4 yields null here, leaving the renderer without a sheet.
        data.image = composeTileImage(data.tileSources, layoutMode, sel);
        // Runs after the sheet is rebuilt, because composeTileImage has rewritten the tile indexes
        // in the cell data.
        remapValues(data.changedCells);
        System.gc();
    }

    /**
     *
     * Returns the tile sheet for the given layout mode and remaps the cell data
     * to it.
     *
     * @param data the cell data, updated in place.
     * @param mode layout mode 1 to 4; mode 1 keeps the current sheet.
     * @param select extra cells drawn in mode 3.
     * @return the tile sheet, or null for an unknown mode.
     * @throws java.io.IOException in case of IO error.
     */
    private Image composeTileImage(byte[][] data, byte mode, short[][] select)
            throws IOException {
        Image ret = null;
        SpriteRenderer dat = (SpriteRenderer) level;
        switch (mode) {
            case 1:
                ret = dat.image;
                break;
            case 2:
            case 3:
            case 4:
// compute effective size
                ShortKeyTable transformedByTile = new ShortKeyTable(true, false);
                int total = 0;
                int valid = 0;
                int used = 0;
                boolean usedUntransformed = false;
                // The slots below are assigned by rewriting data in place, so each cell's source
                // tile is kept here to find the cells sharing it and the tile to draw.
                byte[] source = new byte[data.length];
                // Untransformed cells each count toward total. A transformed cell whose tile is
                // also used untransformed somewhere is skipped, since that tile is drawn anyway.
                // Other transformed cells are grouped in transformedByTile by tile, and valid counts the
                // distinct tiles.
                for (short k = 0; k < data.length; k++) {
                    source[k] = data[k][0];
                    if (data[k][1] == 0 && data[k][0] != -1) {
                        total++;
                        continue;
                    } else if (data[k][0] == -1) {
                        continue;
                    }
                    used++;
                    for (int i = 0; i < data.length; i++) {
                        if (data[i][0] == data[k][0] && data[i][1] == 0) {
                            usedUntransformed = true;
                            break;
                        }
                    }
                    if (!usedUntransformed) {
                        if (!transformedByTile.containsKey((short) data[k][0])) {
                            valid++;
                        }
                        transformedByTile.addShort((short) data[k][0], k);
                    }
                    usedUntransformed = false;
                }
// determine size of new sheet
                short[] seq;
                int size = 0;
                switch (mode) {
                    case 2:
                        // Mode 2 gives every cell in use its own slot, transformed ones included.
                        size = dat.tileHeight * (total + used);
                        break;
                    case 3:
                        seq = transformedByTile.keys;
// remove from combined tiles what is to be freed
                        for (int i = 0; i < transformedByTile.size; i++) {
                            short[] valmap = transformedByTile.getValues(seq[i]);
                            for (int k = 0; k < valmap.length; k++) {
                                for (int n = 0; n < select.length; n++) {
                                    if (select[n][0] == valmap[k]
                                            && select[n][1] == data[seq[i]][1]) {
                                        transformedByTile.removeValue(seq[i], valmap[k]);
// decrease tile sheet
                                        if (!transformedByTile.containsKey(seq[i])) {
                                            valid--;
                                        }
                                    }
                                }
                            }
                        }
                        // Each selected entry gets its own slot on top of the kept tiles.
                        size = dat.tileHeight * (total + valid + select.length);
                        break;
                    case 4:
                        size = dat.tileHeight * (total + valid);
                        break;
                }
                IntBufferSurface buf = new IntBufferSurface();
                // The new sheet is one tile wide, with tiles stacked downward; n is the pixel row
                // of the next slot and m its tile index.
                buf.allocate(dat.tileWidth, size);
                int n = 0;
                byte m = 0;
                for (int i = 0; i < data.length; i++) {
// only untransformed cells in use
                    byte v = source[i];
                    byte t = data[i][1];
                    if (t != 0 || v == -1) {
                        continue;
                    }
                    if (m != v) {
                        for (int k = 0; k < data.length; k++) {
                            if (source[k] != v) {
                                continue;
                            }
// update mapping as well
                            if (mode != 2 || data[k][1] == 0) {
                                data[k][0] = (byte) m;
                            }
                        }
                    }
                    buf.drawBlended(dat.image, dat.tileOrigins[v][0],
                            dat.tileOrigins[v][1], dat.tileWidth,
                            dat.tileHeight, 0, n, t,
                            (byte) 100);
                    n += dat.tileHeight;
                    m++;
                }
                switch (mode) {
// mirrored tiles
                    case 2:
// add them transformedByTile
                        for (short i = 0; i < data.length; i++) {
                            byte v = data[i][0];
                            byte t = data[i][1];
                            if (t == 0 || v == -1) {
                                continue;
                            }
                            // The transform is baked into the drawn tile, so the cell then points
                            // at it with no transform.
                            buf.drawBlended(dat.image, dat.tileOrigins[v][0],
                                    dat.tileOrigins[v][1], dat.tileWidth,
                                    dat.tileHeight, 0, n, t,
                                    (byte) 100);
                            data[i][0] = (byte) m;
                            data[i][1] = 0;
                            n += dat.tileHeight;
                            m++;
                        }
                        break;
// take over the tiles kept
                    case 3:
                    case 4:
                        seq = transformedByTile.keys;
                        for (int i = 0; i < transformedByTile.size; i++) {
                            byte v = (byte) seq[i];
                            buf.drawBlended(dat.image, dat.tileOrigins[v][0],
                                    dat.tileOrigins[v][1], dat.tileWidth,
                                    dat.tileHeight, 0, n, 0,
                                    (byte) 100);
//corresponding tiles in freed layout
                            short[] valmap = transformedByTile.getValues((short) v);
                            for (int k = 0; k < valmap.length; k++) {
                                data[valmap[k]][0] = (byte) m;
                            }
                            n += dat.tileHeight;
                            m++;
                        }
                        System.gc();
                        if (mode == 3) {
// tiles from freed tile set
                            for (int i = 0; i < select.length; i++) {
                                // A selected entry pairs a cell index with the source tile to
                                // copy. The cell's transform is baked in and then cleared.
                                short k = select[i][0];
                                byte v = (byte) select[i][1];
                                byte t = (byte) data[k][1];
                                buf.drawBlended(dat.image, dat.tileOrigins[v][0],
                                        dat.tileOrigins[v][1], dat.tileWidth,
                                        dat.tileHeight, 0, n, t,
                                        (byte) 100);
                                data[k][0] = (byte) m;
                                data[k][1] = 0;
                                n += dat.tileHeight;
                                m++;
                            }
                        }
                        break;
                }
                System.gc();
                transformedByTile.clear();
                // The old sheet is released before the snapshot so both are not held in memory at
                // once.
                dat.image = null;
                System.gc();
                ret = (Image) buf.snapshot();
                buf.release();
                break;
            default:
                // Unknown modes return null without touching the cell data.
                return ret;
        }
        System.gc();
        return ret;
    }

}
