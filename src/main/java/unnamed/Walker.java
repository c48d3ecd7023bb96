/*
 * Tracks which grid cell of a TileMap a rectangular view starts at, and walks the cells that view
 * covers. A four-vertex footprint polygon is built from the view rectangle shifted by an offset.
 * Cells are tested by filling another polygon with a cell's corners and checking for overlap.
 * moveTo places the offset on a tile and searches for the start cell from scratch, while
 * updateViewStart nudges the existing start cell by one step. sweepPath and sweepLayers then visit
 * covered cells row by row, recording row and column keys and optionally drawing tiles or
 * collecting per-layer selections. Shared state lives in arrays on the board (resultCoords,
 * viewStartCell, originOffset, tileBuffer), which several methods both read and overwrite.
 */
package unnamed;

public class Walker {
    /**
     * Corners of the view start cell once moveTo or a successful updateViewStart finishes;
     * findViewStartCell also uses it as scratch while probing.
     */
    public Polygon current = null;
    public Polygon outline = null;
    /**
     * Scratch polygon for the candidates updateViewStart tests, so current keeps the start cell's
     * corners until a match is found.
     */
    public Polygon probe = null;
    /**
     * The view rectangle in board coordinates; setVertex takes (y, x) pairs, filled top-left,
     * top-right, bottom-right, bottom-left.
     */
    public Polygon footprint = null;
    public TileMap board = null;
    /**
     * Offset recorded by the latest sweepLayers call; it holds -1000 on both axes until the first
     * sweep.
     */
    private int[] lastOffset = { -1000, -1000 };
    public Walker(TileMap board) {
        // Each polygon is created with four vertices, matching the four corners that setVertex and
        // fillCellCorners fill.
        this.current = new Polygon(4);
        this.outline = new Polygon(4);
        this.probe = new Polygon(4);
        this.footprint = new Polygon(4);
        this.board = board;
    }

    // Probes the cells around the last target and moves to the first one the footprint overlaps.
    public void updateViewStart(byte ignored, int x, int y, int width, int height) {
        // Candidates relative to viewStartCell are tried in this fixed order: (-1,-1), (0,-1),
        // (+1,-1), (-1,0), the cell itself, (+1,0), (-1,+1), (0,+1). Because the cell itself comes
        // mid-list, a start cell that still overlaps ends the search before the later candidates
        // are considered.
        boolean found = false;
        // Rebuilds the footprint from the existing originOffset, so the given view position is
        // what each candidate is compared against.
        this.updateFootprint(x, y, width, height);
        this.board.resultCoords[0] = this.board.viewStartCell[0] - 1;
        this.board.resultCoords[1] = this.board.viewStartCell[1] - 1;
        this.board.fillCellCorners(this.board.resultCoords[0], this.board.resultCoords[1], this.probe);
        // A candidate counts only if it overlaps and both coordinates are non-negative, so a (-1,
        // ...) neighbour of an edge cell is rejected even when it overlaps.
        if (this.footprint.overlaps(this.probe) && this.board.resultCoords[0] >= 0 && this.board.resultCoords[1] >= 0) {
            found = true;
        }
        else {
            this.board.resultCoords[0] = this.board.viewStartCell[0] + 0;
            this.board.resultCoords[1] = this.board.viewStartCell[1] - 1;
            this.board.fillCellCorners(this.board.resultCoords[0], this.board.resultCoords[1], this.probe);
            if (this.footprint.overlaps(this.probe) && this.board.resultCoords[0] >= 0 && this.board.resultCoords[1] >= 0) {
                found = true;
            }
            else {
                this.board.resultCoords[0] = this.board.viewStartCell[0] + 1;
                this.board.resultCoords[1] = this.board.viewStartCell[1] - 1;
                this.board.fillCellCorners(this.board.resultCoords[0], this.board.resultCoords[1], this.probe);
                if (this.footprint.overlaps(this.probe) && this.board.resultCoords[0] >= 0 && this.board.resultCoords[1] >= 0) {
                    found = true;
                }
                else {
                    this.board.resultCoords[0] = this.board.viewStartCell[0] - 1;
                    this.board.resultCoords[1] = this.board.viewStartCell[1] + 0;
                    this.board.fillCellCorners(this.board.resultCoords[0], this.board.resultCoords[1], this.probe);
                    if (this.footprint.overlaps(this.probe) && this.board.resultCoords[0] >= 0 && this.board.resultCoords[1] >= 0) {
                        found = true;
                    }
                    else {
                        // The start cell is tested without writing resultCoords, so on this early
                        // return resultCoords still holds the (-1, 0) candidate while
                        // viewStartCell and current are untouched.
                        this.board.fillCellCorners(this.board.viewStartCell[0], this.board.viewStartCell[1], this.probe);
                        if (this.footprint.overlaps(this.probe)) {
                            return;
                        }
                        this.board.resultCoords[0] = this.board.viewStartCell[0] + 1;
                        this.board.resultCoords[1] = this.board.viewStartCell[1] + 0;
                        this.board.fillCellCorners(this.board.resultCoords[0], this.board.resultCoords[1], this.probe);
                        if (this.footprint.overlaps(this.probe) && this.board.resultCoords[0] >= 0 && this.board.resultCoords[1] >= 0) {
                            found = true;
                        }
                        else {
                            this.board.resultCoords[0] = this.board.viewStartCell[0] - 1;
                            this.board.resultCoords[1] = this.board.viewStartCell[1] + 1;
                            this.board.fillCellCorners(this.board.resultCoords[0], this.board.resultCoords[1], this.probe);
                            if (this.footprint.overlaps(this.probe) && this.board.resultCoords[0] >= 0 && this.board.resultCoords[1] >= 0) {
                                found = true;
                            }
                            else {
                                this.board.resultCoords[0] = this.board.viewStartCell[0] + 0;
                                this.board.resultCoords[1] = this.board.viewStartCell[1] + 1;
                                this.board.fillCellCorners(this.board.resultCoords[0], this.board.resultCoords[1], this.probe);
                                if (this.footprint.overlaps(this.probe)) {
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Without a match viewStartCell and current stay as they were, while resultCoords and probe
        // keep the last candidate tried.
        if (found) {
            // Copying resultCoords into viewStartCell and refilling current keeps the two in step
            // for the next call, which probes around this new cell.
            this.board.viewStartCell[0] = this.board.resultCoords[0];
            this.board.viewStartCell[1] = this.board.resultCoords[1];
            this.board.fillCellCorners(this.board.viewStartCell[0], this.board.viewStartCell[1], this.current);
        }
    }

    /**
     * Sums are cast to short, so coordinates outside the short range wrap rather than clamp; for
     * example x = 100, originOffset[0] = 40 and width = 64 give left 140 and a right edge of 204.
     */
    public void updateFootprint(final int x, final int y, final int width, final int height) {
        final short left = (short)(x + this.board.originOffset[0]);
        final short top = (short)(y + this.board.originOffset[1]);
        this.footprint.setVertex(0, top, left);
        this.footprint.setVertex(1, top, (short)(left + width));
        this.footprint.setVertex(2, (short)(top + height), (short)(left + width));
        this.footprint.setVertex(3, (short)(top + height), left);
    }

    /**
     * Runs a full search. computeTileOrigin picks the offset, and findViewStartCell with
     * keepFootprint true stores it in originOffset, rebuilds the footprint and searches from
     * (column, row). The returned cell becomes viewStartCell.
     */
    public void moveTo(final int column, final int row, final int x, final int y, final int width, final int height) {
        // computeTileOrigin returns board.resultCoords itself, so that same array is passed on as
        // the offset; findViewStartCell copies it into originOffset before overwriting
        // resultCoords with cell coordinates.
        this.board.resultCoords = this.computeTileOrigin(column, row, x, y, width, height);
        this.board.resultCoords = this.findViewStartCell(column, row, x, y, width, height, this.board.resultCoords, true);
        this.board.viewStartCell[0] = this.board.resultCoords[0];
        this.board.viewStartCell[1] = this.board.resultCoords[1];
        // Needed because findViewStartCell leaves current holding the last cell it probed, not the
        // chosen one.
        this.board.fillCellCorners(this.board.viewStartCell[0], this.board.viewStartCell[1], this.current);
    }

    /**
     * Shifts the view so its midpoint lands on the tile's stored position plus half a tile. With
     * tileBuffer (320, 160), a 240 by 160 view and half-tile sizes 32 and 16, the result is 320 -
     * 120 + 32 = 232 and 160 - 80 + 16 = 96. An out-of-range column or row leaves (0, 0).
     */
    private int[] computeTileOrigin(final int column, final int row, final int x, final int y, int width, int height) {
        this.board.resultCoords[0] = 0;
        this.board.resultCoords[1] = 0;
        if (column >= 0 && column < this.board.grid[0].length && row >= 0 && row < this.board.grid.length) {
            width /= 2;
            height /= 2;
            // splitInt unpacks this cell's packed position into tileBuffer, whose first two
            // entries are then used as the tile's x and y.
            GameObject.splitInt(this.board.packedOffsets[row][column], this.board.tileBuffer, 0);
            this.board.resultCoords[0] = this.board.tileBuffer[0] - width + this.board.halfTileWidth;
            this.board.resultCoords[1] = this.board.tileBuffer[1] - height + this.board.halfTileHeight;
        }
        return this.board.resultCoords;
    }

    // When keepFootprint is false the footprint is only placed temporarily and restored before returning.
    public int[] findViewStartCell(int column, int row, final int x, final int y, final int width, final int height, final int[] offset, final boolean keepFootprint) {
        // Vertices are saved before anything changes, so when keepFootprint is false the footprint
        // can be put back exactly at the end.
        final short savedY0 = this.footprint.ys[0];
        final short savedY1 = this.footprint.ys[1];
        final short savedY2 = this.footprint.ys[2];
        final short savedY3 = this.footprint.ys[3];
        final short savedX0 = this.footprint.xs[0];
        final short savedX1 = this.footprint.xs[1];
        final short savedX2 = this.footprint.xs[2];
        final short savedX3 = this.footprint.xs[3];
        if (keepFootprint) {
            // This read of offset must come before resultCoords is overwritten below, because
            // moveTo passes resultCoords as offset.
            this.board.originOffset[0] = (short)offset[0];
            this.board.originOffset[1] = (short)offset[1];
            this.updateFootprint(x, y, width, height);
        }
        else {
            // Same rectangle as updateFootprint but built from the given offset, leaving
            // originOffset unchanged.
            final short left = (short)(x + offset[0]);
            final short top = (short)(y + offset[1]);
            this.footprint.setVertex(0, top, left);
            this.footprint.setVertex(1, top, (short)(left + width));
            this.footprint.setVertex(2, (short)(top + height), (short)(left + width));
            this.footprint.setVertex(3, (short)(top + height), left);
        }
        this.board.resultCoords[0] = column;
        this.board.resultCoords[1] = row;
        // Phase one decreases column and row together while the footprint overlaps the next
        // diagonal cell, stepping back to the last overlapping cell on the first miss. From (5,
        // 5), if (4, 4) and (3, 3) overlap but (2, 2) misses, it stops at (3, 3). If column or row
        // reaches 0 while still overlapping, it stops there.
        int searching = 1;
    diagonal:
        while (searching != 0 && column > 0 && row > 0) {
            --column;
            --row;
            while (true) {
                this.board.fillCellCorners(column, row, this.current);
                if (this.footprint.overlaps(this.current)) {
                    continue diagonal;
                }
                break;
            }
            ++column;
            ++row;
            searching = 0;
        }
        // Phase two depends on which edge phase one stopped at; at (0, 0) nothing more is
        // searched.
        if (column != 0 || row != 0) {
            // On the column-0 edge, cells at lower rows are tried one at a time while they
            // overlap.
            if (column == 0) {
                int stepping = 1;
                while (stepping != 0 && row != 0) {
                    --row;
                    this.board.fillCellCorners(column, row, this.current);
                    // On the first miss at (0, r-1), the three steps land on (1, r-1), one column
                    // right of the missed cell. If that overlaps, the search continues toward
                    // higher columns and lower rows; otherwise it falls back to (0, r).
                    if (!this.footprint.overlaps(this.current)) {
                        ++row;
                        ++column;
                        --row;
                        this.board.fillCellCorners(column, row, this.current);
                        if (this.footprint.overlaps(this.current)) {
                            // Moves to higher columns and lower rows while overlapping, stopping
                            // at the grid's last column; the first miss steps back and refills
                            // current for the kept cell.
                            while (stepping != 0 && column != this.board.grid[0].length - 1) {
                                ++column;
                                --row;
                                this.board.fillCellCorners(column, row, this.current);
                                if (this.footprint.overlaps(this.current)) {
                                    continue;
                                }
                                --column;
                                ++row;
                                this.board.fillCellCorners(column, row, this.current);
                                stepping = 0;
                            }
                        }
                        else {
                            --column;
                            ++row;
                        }
                        // Either way the column-0 scan ends after its first miss.
                        stepping = 0;
                    }
                }
            }
            else if (row == 0) {
                // On the row-0 edge, the search moves to lower columns while cells overlap and
                // steps back on the first miss.
                int stepping = 1;
                while (stepping != 0 && column != 0) {
                    --column;
                    this.board.fillCellCorners(column, row, this.current);
                    if (this.footprint.overlaps(this.current)) {
                        continue;
                    }
                    ++column;
                    stepping = 0;
                }
            }
            else {
                // Away from both edges, phase one stopped on a miss, so the search turns toward
                // higher columns and lower rows while cells overlap, capped at the last column.
                int stepping = 1;
                while (stepping != 0 && column != this.board.grid[0].length - 1) {
                    ++column;
                    --row;
                    this.board.fillCellCorners(column, row, this.current);
                    if (this.footprint.overlaps(this.current)) {
                        continue;
                    }
                    --column;
                    ++row;
                    stepping = 0;
                }
                // After that walk, the cell at row - 1 is preferred; only if it misses is the cell
                // at column - 1 tried, and if both miss the cell stays put.
                final int upColumn = column + 0;
                final int upRow = row - 1;
                this.board.fillCellCorners(upColumn, upRow, this.current);
                if (!this.footprint.overlaps(this.current)) {
                    final int leftColumn = column - 1;
                    final int leftRow = row + 0;
                    this.board.fillCellCorners(leftColumn, leftRow, this.current);
                    if (this.footprint.overlaps(this.current)) {
                        column = leftColumn;
                        row = leftRow;
                    }
                }
                else {
                    column = upColumn;
                    row = upRow;
                }
            }
        }
        // The returned array is board.resultCoords itself, not a copy, so later writes to
        // resultCoords by any method change what callers hold.
        this.board.resultCoords[0] = column;
        this.board.resultCoords[1] = row;
        // Probing overwrote current, so it is refilled for viewStartCell along with restoring the
        // footprint.
        if (!keepFootprint) {
            this.footprint.setVertex(0, savedY0, savedX0);
            this.footprint.setVertex(1, savedY1, savedX1);
            this.footprint.setVertex(2, savedY2, savedX2);
            this.footprint.setVertex(3, savedY3, savedX3);
            this.board.fillCellCorners(this.board.viewStartCell[0], this.board.viewStartCell[1], this.current);
        }
        return this.board.resultCoords;
    }

    /**
     * Records the cells sweepLayers visits for the rectangle into shortKeyTable, with no drawing
     * and no layers. A zero offset keeps the rectangle in the board's own coordinates.
     */
    public void sweepPath(final int x, final int y, final int width, final int height, final int column, final int row, final ShortKeyTable shortKeyTable) {
        // sweepLayers reads packedOffsets, so the renderer cache is built first when it is
        // missing.
        if (this.board.packedOffsets == null) {
            this.board.initRendererCache();
        }
        this.board.zeroOffset[0] = 0;
        this.board.zeroOffset[1] = 0;
        // With keepFootprint false, originOffset and the footprint stay as the view set them, so
        // this search does not move the view.
        this.board.resultCoords = this.findViewStartCell(column, row, x, y, width, height, this.board.zeroOffset, false);
        this.sweepLayers(x, y, width, height, this.board.resultCoords[0], this.board.resultCoords[1], this.board.zeroOffset, shortKeyTable, false, false, null);
    }

    // Walks the cells covered by the given rectangle row by row, starting at the given cell.
    public void sweepLayers(final int x, final int y, final int width, final int height, final int column, final int row, final int[] offset, final ShortKeyTable shortKeyTable, final boolean drawSprites, final boolean ignoredFlag, final TileMap[] layers) {
        // Each layer gets the same offset and has its selection emptied before the walk, so
        // selectedCells afterwards holds only cells from this sweep.
        this.lastOffset[0] = offset[0];
        this.lastOffset[1] = offset[1];
        final boolean hasLayers = layers != null;
        int length = 0;
        if (hasLayers) {
            length = layers.length;
            for (int i = 0; i < length; ++i) {
                layers[i].originOffset[0] = offset[0];
                layers[i].originOffset[1] = offset[1];
                layers[i].selectedCells.clear();
            }
        }
        // rowStart remembers the first column of the current row; each following row begins from
        // it, or from one column to its left.
        int rowStart = column;
        int col = column;
        int currentRow = row;
        GameObject.splitInt(this.board.packedOffsets[currentRow][col], this.board.tileBuffer, 0);
        // cellX and cellY are cell positions relative to offset, compared below against the
        // rectangle's right and bottom edges.
        int cellX = this.board.tileBuffer[0] - offset[0];
        int cellY = this.board.tileBuffer[1] - offset[1];
        final int right = x + width;
        final int bottom = y + height;
        while (true) {
            final byte colByte = (byte)col;
            final byte rowByte = (byte)currentRow;
            if (shortKeyTable != null) {
                // Keys put the row in the high byte and the column in the low byte, so row 2,
                // column 10 gives 0x020A (522). Only the low eight bits of each survive the byte
                // casts.
                shortKeyTable.addShort((short)(((int)rowByte & 0xFF) << 8 | ((int)colByte & 0xFF)), Short.MIN_VALUE);
            }
            if (drawSprites) {
                // Grid values are one-based: 0 marks an empty cell, and a value n draws sprite n -
                // 1.
                final int sprite = this.board.grid[rowByte][colByte] - 1;
                if (sprite >= 0) {
                    // Packed positions keep x in the upper 16 bits, read unsigned with >>>, and y
                    // in the lower 16, read signed through the short cast; both are shifted by
                    // board.originOffset.
                    this.board.renderIndexedTile(sprite, (this.board.packedOffsets[rowByte][colByte] >>> 16) - this.board.originOffset[0], (short)this.board.packedOffsets[rowByte][colByte] - this.board.originOffset[1]);
                }
            }
            if (hasLayers) {
                for (int j = 0; j < length; ++j) {
                    // A nonzero layer cell adds its own key to that layer's selection, packed the
                    // same way as for shortKeyTable.
                    if (layers[j].grid[rowByte][colByte] != 0) {
                        layers[j].selectedCells.addShort((short)(((int)rowByte & 0xFF) << 8 | ((int)colByte & 0xFF)), Short.MIN_VALUE);
                    }
                    // For active layers, that cell's owner keys are added to selectedCells: its
                    // cellObjects entry, found by rowOffsets plus column.
                    if (layers[j].active) {
                        final int cell = layers[j].rowOffsets[rowByte] + colByte;
                        layers[j].selectedCells.addKeys(layers[j].cellObjects[cell]);
                    }
                }
            }
            ++col;
            // Past the last column, cellX and cellY keep the previous cell's values, and the
            // column check in the next test ends the row.
            if (col < this.board.grid[0].length) {
                cellX = (this.board.packedOffsets[currentRow][col] >>> 16) - offset[0];
                cellY = (short)this.board.packedOffsets[currentRow][col] - offset[1];
            }
            // The row continues while the next cell's corner is no further right than right and no
            // lower than bottom.
            if (cellX <= right && cellY <= bottom && col < this.board.grid[0].length) {
                continue;
            }
            ++currentRow;
        rowScan:
            {
                if (currentRow < this.board.grid.length) {
                    // Before a new row starts, the column left of rowStart is tested: its
                    // tileWidth by tileHeight box from (prevX, prevY) must intersect the
                    // rectangle. With x = 0, right = 200 and tileWidth 64, prevX = -50 passes
                    // horizontally because -50 + 64 = 14 is at least 0.
                    if (rowStart != 0) {
                        col = rowStart - 1;
                        final int prevX = (this.board.packedOffsets[currentRow][col] >>> 16) - offset[0];
                        final int prevY = (short)this.board.packedOffsets[currentRow][col] - offset[1];
                        if (prevX <= right && prevY <= bottom && prevX + this.board.tileWidth >= x && prevY + this.board.tileHeight >= y) {
                            rowStart = col;
                        }
                        else {
                            col = rowStart;
                        }
                    }
                    else {
                        col = rowStart;
                    }
                    cellX = (this.board.packedOffsets[currentRow][col] >>> 16) - offset[0];
                    cellY = (short)this.board.packedOffsets[currentRow][col] - offset[1];
                    // If the row's first cell lies wholly left of x while vertically inside [y,
                    // bottom], columns to the right are scanned. The first cell whose box reaches
                    // x and y and is not past both right and bottom becomes the new rowStart.
                    if (cellX < x && cellX + this.board.tileWidth < x && cellY >= y && cellY + this.board.tileHeight <= bottom) {
                        int cellRight;
                        int cellBottom;
                        do {
                            // Reaching the last column ends the scan with that column's position,
                            // which the exit test below then judges.
                            if (col >= this.board.grid[0].length - 1) {
                                break rowScan;
                            }
                            ++col;
                            cellX = (this.board.packedOffsets[currentRow][col] >>> 16) - offset[0];
                            cellY = (short)this.board.packedOffsets[currentRow][col] - offset[1];
                            cellRight = cellX + this.board.tileWidth;
                            cellBottom = cellY + this.board.tileHeight;
                        } while (cellRight < x || cellBottom < y || cellX + this.board.tileWidth > right && cellY + this.board.tileHeight > bottom);
                        rowStart = col;
                    }
                }
            }
            // The sweep ends past the last row, or when the row's first cell is horizontally
            // outside [x, right] while lying inside or wholly below the rectangle vertically.
            if (currentRow >= this.board.grid.length
                    || (cellX < x && cellX + this.board.tileWidth < x || cellX > right) && (cellY >= y && cellY + this.board.tileHeight <= bottom || cellY > bottom)) {
                return;
            }
        }
    }
}
