package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LevelBuilder extends Node {
    public TileMap level;
    private MapBorderPainter borderPainter = null;
    
    public LevelBuilder(Node parent, TileMap level) {
        super(parent);
        this.level = level;
    }
    
    private void initBorderPainter() {
        switch (level.state) {
            case 4:
                borderPainter = new MapBorderPainter(this, level.isoRenderer, level);
                break;
        }
    }
    
    /**
     * Reads in this fixed order: short imageId, short tile width, short tile height, byte
     * rotation, int w, int h, w rows of h grid bytes, w rows of h tile ids in edit mode only, an
     * unsigned byte count with that many byte pairs, then a byte mode.
     */
    public void read(DataInputStream stream) throws IOException {
        // Last Row
        level.imageId = stream.readShort();
        // Tiles W+H
        level.setTileWidth(stream.readShort());
        level.setTileHeight(stream.readShort());
        // Rotation
        level.rotation = stream.readByte();
        // Grid dimensions
        int rowCount = stream.readInt();
        int columnCount = stream.readInt();
        // The grid must be sized before its rows are filled below.
        level.resizeGrid(rowCount, columnCount);
        for (int row = 0; row < rowCount; ++row) {
            stream.readFully(level.grid[row], 0, columnCount);
        }
        // If this is in edit mode, we need to read the tilemap also
        if(level.active) {
            for (int row = 0; row < rowCount; ++row) {
                stream.readFully(level.tileIds[row], 0, columnCount);
            }
        }
    
        // Read unsigned, so there are 0 to 255 backup entries. A count of 0 leaves backupGrid
        // null.
        int length = GameObject.unsignedByte(stream.readByte());
        if (length != 0) {
            level.backupGrid = new byte[length][2];
            // IF there is a level data array...
            for (int i = 0; i < length; ++i) {
                level.backupGrid[i][0] = stream.readByte();
                level.backupGrid[i][1] = stream.readByte();
            }
        } else {
            level.backupGrid = null;
        }
        // Read how the terrain should be built. Tile or object based
        level.mode = stream.readByte();
        // initBorderPainter follows setupRenderer, so the border painter gets level.isoRenderer as it stands
        // after that call. The border painter is only created when state is 4.
        level.setupRenderer();
        // Init coordinates
        initBorderPainter();
    }
    
    /**
     * Prepares the level, then runs onSolve and computes the cell pairs and coordinates.
     * @return false if an IOException occurs, true otherwise
     */
    public boolean solve(ShortKeyTable useCounts, byte layoutMode, byte maxPairs) {
        // Needs a grid with at least one row. The second offset comes from cell (1,0), or from
        // (0,1) when there is a single column. A single cell gives the same point twice.
        boolean success = true;
        prepare();
        try {
            onSolve(useCounts, layoutMode, maxPairs);
            level.tileOrigins = computeCellPairs(level.getImageWidth(), level.getImageHeight());
            if (level.grid != null) {
                int[] point0 = level.getPixelOffset(0, 0);
                int x0 = point0[0], y0 = point0[1], x1, y1;
                if (level.grid[0].length > 1) {
                    point0 = level.getPixelOffset(1, 0);
                } else {
                    if (level.grid.length > 1) {
                        point0 = level.getPixelOffset(0, 1);
                    }
                }
                x1 = point0[0];
                y1 = point0[1];
            
                // stepTable is only replaced when both x and y differ, and otherwise keeps its
                // old value. An IOException from onSolve skips every step after it.
                if(x0 != x1 && y0 != y1) {
                    level.stepTable = interpolate(x0, y0, x1, y1);
                }
            }
        } catch(IOException e) {
            success = false;
        }
        return success;
    }
    
    /**
     * Returns the pixel origin of each tile, row by row, or null when either dimension is under
     * one tile. Width 64, height 32 and 16 by 16 tiles give 8 pairs: (0,0), (16,0), (32,0),
     * (48,0), (0,16) and so on. A tile size of 0 throws ArithmeticException.
     */
    public short[][] computeCellPairs(int width, int height) {
        short[][] areaCodes = null;
        int areaDim = 0, codeNum = 0;
    
        areaDim = width / level.tileWidth;
        // The total # of area codes
        codeNum = areaDim * (height / level.tileHeight);

        if (codeNum > 0) {
            areaCodes = new short[codeNum][2];

            int buildY = 0;
            short codeX = 0, codeY = 0;
            int cells = 0;
            for (int s = 0; s < codeNum; ++s) {
                // Set the coordinates
                areaCodes[s][0] = codeX;
                areaCodes[s][1] = codeY;
                // Update region counter
                ++cells;
                // If at an area border
                if (cells >= areaDim) {
                    cells = 0;
                    // Increment ySection
                    ++buildY;
                }
                codeX = (short) (cells * level.tileWidth);
                codeY = (short) (buildY * level.tileHeight);
            }
        }
        return areaCodes;
    }
    
    /**
     * Override to add solving steps. Called after prepare()
     */
    public void onSolve(ShortKeyTable useCounts, byte layoutMode, byte maxPairs) throws  IOException {
    
    }
    
    /**
     * Computes the offset, the screen table and the pixel sizes, then repaints the border painter.
     */
    public void prepare() {
        level.isoOffsetX = calcOffset();
        fillTable();
        level.mapWidth = level.getPixelWidth();
        level.mapHeight = level.getPixelHeight();
    
        switch (level.state) {
            case 4:
                // If the border painter is valid
                if (borderPainter != null) {
                    borderPainter.repaint();
                }
                break;
        }
    }
    
    public void fillTable() {
        int[] point;
        if (level.grid != null) {
            int rowCount = level.grid.length;
            int columnCount = level.grid[0].length;
            if (level.packedOffsets == null) {
                level.packedOffsets = new int[rowCount][columnCount];
            }
            // Go through every object
            for (int i = 0; i < rowCount; ++i) {
                for (int j = 0; j < columnCount; ++j) {
                    // Get the screenX n screenY values
                    point = level.getScreenCoords(j, i);
                    // A null point leaves the previous packed value in place. getScreenCoords
                    // takes the second index first. Each coordinate is cut to 16 bits before
                    // packing.
                    if (point != null) {
                        level.packedOffsets[i][j] = GameObject.combineShorts((short) point[0], (short) point[1]);
                    }
                }
            }
        }
    }
    
    // Interpolates to be used for battle drawing
    public short[] interpolate(int x0, int y0, int x1, int y1) {
        // Accumulates dY per x step and raises y when twice the error reaches dX. coords holds
        // halfTileWidth + 1 entries, so |x1 - x0| must not exceed halfTileWidth. With dX 4 and dY
        // 2 the result is {1,1,2,2,3}. Only absolute deltas are used, so all values are
        // non-negative.
        short[] coords = new short[level.halfTileWidth + 1];
        
        int dX = Math.abs(x1 - x0);
        int dY = Math.abs(y1 - y0);
        int err = 0, y = 0;
        for (int i = 0, len = Math.abs(x1 - x0) + 1; i < len; ++i) {
            err += dY;
            // If over half the width has been invested...
            if ((err << 1) >= dX) {
                ++y;
                err -= dX;
            }
            coords[i] = (short) y;
        }
        return coords;
    }
    
    /**
     * Returns the X offset required to draw the map to the screen
     * @return The offset for this map
     */
    public int calcOffset() {
        // In state 4 this is (rows - 1) * halfTileWidth, so 10 rows with halfTileWidth 16 give
        // 144. Other states give 0.
        int offset = 0;
        switch (level.state) {
            case 4:
                // Little half brick from end to make her fit in nicely
                offset = (level.grid.length * level.halfTileWidth) - level.halfTileWidth;
                break;
        }
        return offset;
    }
    
    /**
     * Replaces each non-zero grid value with the first value stored for it in the table.
     *
     * @param REMAJIG_TABLE The table holding the remapped values
     */
    public void remapValues(ShortKeyTable remap) {
        // For all the elements in the level grid
        short[] remappedTuple;
        byte cellValue;
        for (int row = 0; row < level.grid.length; ++row) {
            for (int col = 0; col < level.grid[row].length; ++col) {
                cellValue = level.grid[row][col];
                // Only values present in the table are changed
                if (cellValue != 0 && (remappedTuple = remap.getValues((short) GameObject.unsignedByte(cellValue))) != null) {
                    // Cells are read unsigned, so a cell holding -1 looks up key 255. Only the first
                    // stored value is used, cut back to a byte.
                    level.grid[row][col] = (byte) remappedTuple[0];
                }
            }
        }
    }
    
    /**
     * levelDiff must be at least the number of keys above levelRange, which countAbove returns.
     * Every such key needs a value array, and backupGrid must be non-null.
     */
    public short[][] selectPairs(ShortKeyTable useCounts, int sheetTileCount, int maxPairs, int extraCount) {
        short[][] resultSet = null;
        int tableSize = useCounts.size;

        if(maxPairs > extraCount) {
            maxPairs = extraCount;
        }
        if(extraCount > 0) {
            resultSet = new short[maxPairs][2];
            // Create a temporary pair of lists of size extraCount.
            short[] keysAbove = new short[extraCount];
            short[] firstValues = new short[extraCount];
            // Collect the key values that are higher than sheetTileCount
            short[] keys = useCounts.keys;
            int frontier = 0;
            for (int i = 0; i < tableSize; ++i) {
                if (keys[i] > sheetTileCount) {
                    keysAbove[frontier] = keys[i];
                    firstValues[frontier] = useCounts.getValues(keys[i])[0];
                    ++frontier;
                }
            }
            // Sort the majors together with their first values
            GameObject.sortWithValues(firstValues, keysAbove, 0, extraCount);
            
            // Take up to maxPairs entries from the end of the sorted list
            for(int i = 0, k = extraCount - 1; k > (extraCount - 1) - maxPairs; --k) {
                resultSet[i][0] = keysAbove[k];
                // Lets target the level data for now
                int index = (short) (keysAbove[k] - 1) - sheetTileCount + 1;
                // Without a backup row, i is not advanced, so the next key overwrites this result
                // row.
                if(index < level.backupGrid.length) {
                    short selected = (short)(level.backupGrid[index][0] - 1);
                    resultSet[i][1] = selected;
                    ++i;
                }
            }

            // Rebuild the changed cells table
            fillLevelData(useCounts, sheetTileCount);
            // Replace the selected keys with their changed cell values
            short[] changeData = level.changedCells.keys;
            // fillLevelData maps each key to its 1-based position in table order, so subtracting 1
            // replaces the key with its zero-based position.
            for(int i = 0; i < level.changedCells.size; ++i) {
                for(int k = 0; k < resultSet.length; ++k) {
                    if(changeData[i] == resultSet[k][0]) {
                        int result = (level.changedCells.getValues(changeData[i])[0] - 1);
                        resultSet[k][0] = (short)result;
                        break;
                    }
                }
            }
        }
        return resultSet;
    }

    // Hardcode access. WARNING: Not protected from multi dim arrays of size < 3
    public void assignLevels(ShortKeyTable useCounts, int sheetTileCount) {
        // The rows after sheetTileCount must come in complete groups of three, or the writes run past
        // the end. Row 0 is never touched. With sheetTileCount 2 and 9 rows, rows 1 and 2 get majors 1
        // and 2, rows 3 to 5 get major 1 with minors 1 to 3, and rows 6 to 8 get major 2.
        level.changedCells.clear();

        // Always set up the first sheetTileCount majors in here
        for(byte k = 1; k <= sheetTileCount; ++k) {
            // The major is our level
            level.tileSources[k][0] = k;
        }
        
        // The remaining entries take majors in groups of three, with minors 1 to 3
        byte major = 1;
        for (int k = sheetTileCount + 1; k < level.tileSources.length; k += 3, ++major) {
            level.tileSources[k + 0][0] = major;
            level.tileSources[k + 0][1] = 1;
            level.tileSources[k + 1][0] = major;
            level.tileSources[k + 1][1] = 2;
            level.tileSources[k + 2][0] = major;
            level.tileSources[k + 2][1] = 3;
        }
        applyLevels(useCounts, level.changedCells, sheetTileCount, level, level.tileSources);
    }

    /**
     * For every key at or above levelDiff that has an entry in the map's backup grid,
     * adds a remapped value taken from the available pairs to REMAJIG_TABLE.
     */
    public static final void applyLevels(ShortKeyTable useCounts, ShortKeyTable remap, int sheetTileCount, TileMap mapObject, byte[][] availablePairs) {
        short[] keys = useCounts.keys;
        // The minor offset from the backup grid
        byte minor;
        // The two levels of the pair
        byte currentLevel, major;

        // The exact point level in the grid
        int currentPoint, gridPoint;

        for (short key = 0; key < useCounts.size; ++key) {
            currentPoint = keys[key] - 1;
            if (currentPoint >= sheetTileCount) {
                // This equals keys[key] - sheetTileCount. Keys at or below sheetTileCount are skipped, and
                // backupGrid must be non-null once any key is above.
                gridPoint = currentPoint - sheetTileCount + 1;
                if(gridPoint < mapObject.backupGrid.length) {
                    currentLevel = (byte) (currentPoint + 1);
                    major = mapObject.backupGrid[gridPoint][0];
                    minor = mapObject.backupGrid[gridPoint][1];

                    // The search starts after sheetTileCount to skip the rows that carry only a major.
                    // A first match at row 6 with pair 2 stores 5.
                    for(int i = sheetTileCount + 1; i < availablePairs.length; ++i) {
                        // Find the first available pair with this major
                        if(major == availablePairs[i][0]) {
                            remap.addShort((short) GameObject.unsignedByte(currentLevel), (short)(i + minor - 3));
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the changed cells table and the saved grid from the table keys
     */
    public void fillLevelData(ShortKeyTable useCounts, int sheetTileCount) {
        // For each key in table order, tileSources row position - 1 gets (key - 1, 0). When the key
        // is above sheetTileCount and has a backup row, it gets that row's major - 1 and minor instead.
        short[] keys = useCounts.keys;
        // Do this each time
        level.changedCells.clear();
        byte cellIndex = 0;
        int currentPoint, currentLevel;
        int levelOffset;
        for (short key = 0; key < useCounts.size; ++key) {
            currentPoint = keys[key] - 1;
            // Begin according to original file data
            levelOffset = 0;
            // If we need to correct the level offset:
            if (currentPoint >= sheetTileCount) {
                // The current point, relative from the lowest, adjusted to index
                currentLevel = currentPoint - sheetTileCount + 1;
                // If the current level does not exceed the backup grid stored on the map
                if (currentLevel < level.backupGrid.length) {
                    // Read its data from the backup grid
                    currentPoint = level.backupGrid[currentLevel][0] - 1;
                    levelOffset = (int) level.backupGrid[currentLevel][1];
                }
            }

            ++cellIndex;
            // cellIndex is a byte, so the 128th key wraps it to -128 and the tileSources write at
            // -129 throws. tileSources needs at least size rows.
            level.changedCells.addShort(keys[key], (short) cellIndex);

            int index = cellIndex - 1;
            level.tileSources[index][0] = (byte) currentPoint;
            level.tileSources[index][1] = (byte) levelOffset;
        }
    }
    
    // Counts the keys whose value less one is at least levelRange
    public int countAbove(ShortKeyTable useCounts, int sheetTileCount) {
        int topCount = 0;
        int index;
        short[] keys = useCounts.keys;
        for (short key = 0; key < useCounts.size; ++key) {
            index = keys[key] - 1;

            // This is the same test as keys[i] > sheetTileCount in selectPairs, so the result sizes
            // its arrays exactly.
            if (index >= sheetTileCount) {
                ++topCount;
            }
        }
        return topCount;
    }
    
}
