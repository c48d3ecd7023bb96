/*
 * Keeps a grid of game objects and, for each child, several per-cell indices in step with its
 * position and footprint. actorIdsByCell and boundsIdsByCell map each covered cell to ids,
 * actorsByCell and othersByCell map an origin cell to objects, and cellIndex, overflowIndex and
 * cellObjects record which cells each origin's footprint reaches. addChild and refreshAll build
 * these through updateCellState, updateCellLinks, indexByCell and assignTile, setPosition moves
 * them, and removeChildById undoes them. Coverage, view and drawing work goes to a MapRenderer in
 * state 1 or a Walker in state 4. Several methods return shared buffers such as resultCoords and
 * scratchObjects, which the next call overwrites.
 */
package unnamed;

public abstract class TileMap extends ContainerObject {

    public TileMap()
    {
    }

    /**
     * State 1 creates a MapRenderer and state 4 a Walker. Any other state creates neither, so the
     * methods that switch on state then do nothing. type becomes 6 whatever the state.
     */
    public void setupRenderer() {

        switch (state) {
            case 1:
                viewStartCell[0] = -1;
                viewStartCell[1] = -1;
                orthoRenderer = new MapRenderer(this);
                break;
            case 4:
                viewStartCell[0] = -1;
                viewStartCell[1] = -1;
                isoRenderer = new Walker(this);
                break;
        }
        type = 6;
    }

    /**
     * Wraps the parent's behavior node in a LevelBuilder bound to this map and keeps it in
     * behavior, which applyShift, initRendererCache and remapValues cast back to LevelBuilder.
     */
    public Node createBehavior() {
        behavior = new LevelBuilder(super.createBehavior(), this);
        return behavior;
    }

    public int addChild(GameObject obj, boolean forceLink) {
        int pos;

        // The indices are touched only when the parent accepted the child (result not -1).
        // updateCellState records the footprint in cellObjects and cellIndex, updateCellLinks adds
        // the id to the id tables, indexByCell files the object under its origin, and assignTile
        // sets its pixel anchor and tileCode.
        if ((pos = super.addChild(obj, forceLink)) != -1) {
            updateCellState(obj);
            updateCellLinks(obj, (byte) obj.position[0], (byte) obj.position[1]);
            indexByCell(obj);
            assignTile(obj);
        }
        return pos;
    }

    /**
     * Calls getPixelOffset, so resultCoords is overwritten. tileIds is indexed [y][x], row first,
     * like packedOffsets. Types other than 1 and 2 get no anchor.
     */
    public void assignTile(GameObject obj) {
        short x = obj.position[0];
        short y = obj.position[1];
        resultCoords = getPixelOffset(x, y);
        switch (obj.type) {
            case 1:
                Attributes unit = (Attributes) obj;
                unit.anchor[0] = resultCoords[0];
                unit.anchor[1] = resultCoords[1];
                unit.tileCode = tileIds[y][x];
                break;
            case 2:
                Sprite slot = (Sprite) obj;
                slot.pixelPos[0] = resultCoords[0];
                slot.pixelPos[1] = resultCoords[1];
                slot.tileCode = tileIds[y][x];
                break;
        }
    }

    /**
     * Unpacks packedOffsets[y][x] into tileBuffer and adds half a tile to each part, giving the
     * middle of the cell's box. For an offset of (64,32) with half tiles (32,16), the result is
     * (96,48). The shared resultCoords array is returned.
     */
    public int[] getPixelOffset(int x, int y) {

        GameObject.splitInt(packedOffsets[y][x], tileBuffer, 0);
        resultCoords[0] = tileBuffer[0] + halfTileWidth;
        resultCoords[1] = tileBuffer[1] + halfTileHeight;
        return resultCoords;
    }

    public void refreshAll() {
        // While inactive nothing is rebuilt.
        if (super.active) {
            int count;
            Object[] subjects;
            GameObject item;
            // Every table and every cellObjects slot is emptied before the loop, so each child
            // ends up entered once.
            actorIdsByCell.clear();
            boundsIdsByCell.clear();
            othersByCell.clear();
            actorsByCell.clear();
            // The cell links are rebuilt below too, so the old ones go first.
            cellIndex.clear();
            overflowIndex.clear();
            for (int i = 0; i < cellObjects.length; i++) {
                cellObjects[i] = null;
            }
            count = children.size;
            subjects = children.objects;
            item = null;
            // Only the first children.size slots are read, and null slots are skipped.
            for (int i = 0; i < count; i++) {
                if ((item = (GameObject) subjects[i]) != null) {
                    updateCellState(item);
                    updateCellLinks(item, (byte) item.position[0], (byte) item.position[1]);
                    indexByCell(item);
                    assignTile(item);
                }
            }
        }
    }

    /**
     * Types 1 and 2 are keyed in actorsByCell and all others in othersByCell, by the column-first cell
     * key.
     */
    public void indexByCell(GameObject obj) {
        // The byte casts keep only the low 8 bits, so positions are expected to fit in a byte.
        short combo = GameObject.combineBytes((byte) obj.position[0], (byte) obj.position[1]);
        switch (obj.type) {
            case 1:
            case 2:
                actorsByCell.addObject(combo, obj);
                break;
            default:
                othersByCell.addObject(combo, obj);
                break;
        }
    }

    public int removeChild(GameObject obj) {
        return removeChildById(obj.getId());
    }

    /**
     * Returns -1 when inactive or when the id is unknown. Otherwise unlinkCellAt drops the
     * footprint recorded under the object's origin, unlinkCell removes its id from every cell of
     * its id table, and both object tables forget it before the parent removes the child.
     */
    public int removeChildById(short id) {
        int pos = -1;
        GameObject found;

        if (super.active) {
            if ((found = getChild(id)) != null) {
                unlinkCellAt((byte) found.position[0], (byte) found.position[1]);
                unlinkCell(found);
                othersByCell.removeByObject(found);
                actorsByCell.removeByObject(found);
                pos = super.removeChildById(id);
            }
        }
        return pos;
    }

    public void setPosition(GameObject item, short gridX, short gridY) {
        // Order matters here. shiftCells and updateCellLinks read item.position as the old origin,
        // so position is written only after them, and indexByCell then files the item under the
        // new position.
        shiftCells((byte) item.position[0], (byte) item.position[1], (byte) gridX, (byte) gridY);
        updateCellLinks(item, (byte) gridX, (byte) gridY);
        othersByCell.removeByObject(item);
        actorsByCell.removeByObject(item);
        item.position[0] = gridX;
        item.position[1] = gridY;
        dirty = true;
        super.modified = true;
        indexByCell(item);
    }

    /**
     * The two values are what updateCellLinks passes to getFrameFootprint for type 1. Using the
     * unit's own position as the destination adds the cells of the resulting footprint in place.
     */
    public void setUnitPosition(Attributes unit, int tileX, int tileY) {
        unit.layerIndex = tileX;
        unit.cellIndex = tileY;
        updateCellLinks((GameObject) unit, (byte) unit.position[0], (byte) unit.position[1]);
    }

    /**
     * The two values are what updateCellLinks passes to getFrameFootprint for type 2. Relinking at
     * the unchanged position adds the new footprint's cells.
     */
    public void setSlotPosition(Sprite slot, int slotX, int slotY) {
        slot.animation = slotX;
        slot.facing = slotY;
        updateCellLinks((GameObject) slot, (byte) slot.position[0], (byte) slot.position[1]);
    }

    /**
     * Returns the shared two-slot array. Rotations 0 and 2 put the actorsByCell entry first, and 1
     * and 3 the othersByCell entry. When inactive, or for other rotations, the previous contents are
     * returned.
     */
    public Object[] getCellOccupants(byte col, byte row) {
        short combo;

        if (super.active) {
            combo = GameObject.combineBytes(col, row);
            // the draw order of the two layers depends on the rotation
            switch (rotation) {
                case 0:
                    scratchObjects[1] = othersByCell.getObject(combo);
                    scratchObjects[0] = actorsByCell.getObject(combo);
                    break;
                case 1:
                    scratchObjects[0] = othersByCell.getObject(combo);
                    scratchObjects[1] = actorsByCell.getObject(combo);
                    break;
                case 2:
                    scratchObjects[1] = othersByCell.getObject(combo);
                    scratchObjects[0] = actorsByCell.getObject(combo);
                    break;
                case 3:
                    scratchObjects[0] = othersByCell.getObject(combo);
                    scratchObjects[1] = actorsByCell.getObject(combo);
                    break;
            }
        }
        return scratchObjects;
    }

    /**
     * Returns 0 for a cell outside the grid, while inactive, or when nothing is found. An id of
     * type 1 or 2 wins over one of type 3 or 4, because the actor table is checked first and
     * returns at once. Only the first id in a cell's list is returned, and each table is consulted
     * only when its child list is non-empty.
     */
    public short getTopObjectId(int tx, int ty) {
        short id = 0;

        if (tx >= 0 && tx < grid[0].length && ty >= 0 && ty < grid.length) {
            if (super.active) {
                short combo = GameObject.combineBytes((byte) tx, (byte) ty);
                short[] slots;
                if (actorChildren != null && actorChildren.size > 0) {
                    if ((slots = actorIdsByCell.getValues(combo)) != null && slots.length > 0) {
                        id = slots[0];
                        return id;
                    }
                }
                if (super.linkChildren != null && super.linkChildren.size > 0) {
                    if ((slots = boundsIdsByCell.getValues(combo)) != null && slots.length > 0) {
                        id = slots[0];
                    }
                }
            }
        }
        return id;
    }

    public void updateCellLinks(GameObject obj, byte destX, byte destY) {
        // Without background no footprint can be looked up, so neither table changes.
        if (background == null) return;
        short id = obj.getId();
        ShortKeyTable target;
        short[] cellEntries;
        // Types 1 and 2 go to actorIdsByCell and types 3 and 4 to boundsIdsByCell. Any other type
        // leaves both indices untouched.
        switch (obj.type) {
            case 1:
                target = actorIdsByCell;
                Attributes bot = (Attributes) obj;
                cellEntries = background.getFrameFootprint(bot, bot.layerIndex, bot.cellIndex);
                break;
            case 2:
                target = actorIdsByCell;
                Sprite tile = (Sprite) obj;
                cellEntries = background.getFrameFootprint(tile.attributes, tile.animation, tile.facing);
                break;
            case 3:
                target = boundsIdsByCell;
                Bounds field = (Bounds) obj;
                cellEntries = background.getFootprint(field);
                break;
            case 4:
                target = boundsIdsByCell;
                ViewItem view = (ViewItem) obj;
                cellEntries = background.getFootprint(view.parent);
                break;
            default:
                return;
        }
        // obj.position still holds the old origin here; setPosition relies on this by writing the
        // new position afterwards.
        byte origX = (byte) obj.position[0];
        byte origY = (byte) obj.position[1];
        boolean originCovered = false;
        if (cellEntries != null) {
            int entryCount = cellEntries.length;
            byte[] newPos = new byte[2];
            byte[] stored = new byte[2];
            byte[] shifted = new byte[2];
            // Each footprint entry is an offset from the origin. The id is removed from the
            // entry's old cell unless that cell is also its new cell, or an earlier entry has the
            // same old cell, which was handled then. The id is then added at the new cell. For an
            // entry (1,0) and a move from (2,3) to (4,3), cell (3,3) loses the id and (5,3) gains
            // it.
            for (int row = 0; row < entryCount; row++) {
                GameObject.writeShort(cellEntries[row], shifted, 0);
                stored[0] = (byte) (shifted[0] + origX);
                stored[1] = (byte) (shifted[1] + origY);
                newPos[0] = (byte) (shifted[0] + destX);
                newPos[1] = (byte) (shifted[1] + destY);
                if (stored[0] != newPos[0] || stored[1] != newPos[1]) {
                    boolean found = false;
                    for (int idx = 0; idx < row; idx++) {
                        GameObject.writeShort(cellEntries[idx], shifted, 0);
                        shifted[0] = (byte) (shifted[0] + origX);
                        shifted[1] = (byte) (shifted[1] + origY);
                        if (shifted[0] == stored[0] && shifted[1] == stored[1]) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        target.removeValue(GameObject.readShort(stored, 0), id);
                    }
                }
                target.addShort(GameObject.readShort(newPos, 0), id);
                // Notes when a new footprint cell lands on the old origin, so that cell must keep
                // the id.
                originCovered |= origX == newPos[0] && origY == newPos[1];
            }
        }
        // The origin cell is always linked. It is unlinked from its old place only when the object
        // moved and no new footprint cell covers that place.
        if ((origX != destX || origY != destY) && !originCovered) {
            target.removeValue(GameObject.combineBytes(origX, origY), id);
        }
        target.addShort(GameObject.combineBytes(destX, destY), id);
    }

    /**
     * Removes the id from every cell of its table, not just the current footprint, so stale cells
     * are cleared too. Other types are ignored.
     */
    public void unlinkCell(GameObject obj) {
        switch (obj.type) {
            case 1:
            case 2:
                if (actorIdsByCell != null) actorIdsByCell.removeValueFromAll(obj.getId());
                break;
            case 3:
            case 4:
                if (boundsIdsByCell != null) boundsIdsByCell.removeValueFromAll(obj.getId());
                break;
        }
    }

    // cells inside the grid are stored per cell, the others go to the overflow index
    private void linkCells(short[] positions, int fromIdx, int toIdx, byte px, byte py) {
        // Keys in cellIndex and overflowIndex are built row first, as in unlinkCellAt and
        // shiftCells. actorIdsByCell, boundsIdsByCell and the layer indices use column first.
        short combo = GameObject.combineBytes(py, px);
        short cellSlot;
        int newLen;
        short[] src;

        for (int i = fromIdx, size = 0; i < toIdx; i++) {
            GameObject.writeShort(positions[i], coordBuffer, 0);
            // coordBuffer[0] is the row, checked against rowOffsets.length, and coordBuffer[1] is
            // the column, checked against that row's length.
            if (coordBuffer[0] >= 0 && coordBuffer[0] < rowOffsets.length && coordBuffer[1] >= 0
                    && coordBuffer[1] < grid[coordBuffer[0]].length) {

                // The cell's list grows by one slot, which holds the origin key, so a cell can
                // list every origin whose footprint covers it. cellIndex keeps the reverse link,
                // from the origin key to the covered cell.
                cellSlot = (short) (rowOffsets[coordBuffer[0]] + coordBuffer[1]);
                if (cellObjects[cellSlot] == null) {
                    cellObjects[cellSlot] = new short[1];
                    newLen = 0;
                } else {
                    src = cellObjects[cellSlot];
                    int oldLen = src.length;
                    newLen = oldLen;
                    short[] grown = new short[oldLen + 1];
                    System.arraycopy(src, 0, grown, 0, oldLen);
                    cellObjects[cellSlot] = grown;
                    newLen = oldLen;
                }
                if (newLen >= 0 && newLen < cellObjects[cellSlot].length) {
                    cellObjects[cellSlot][newLen] = combo;
                    cellIndex.addShort(combo, positions[i]);
                }
            } else {
                // Covered cells outside the grid are kept only in overflowIndex under the origin
                // key, so shiftCells can still carry them along.
                overflowIndex.addShort(combo, positions[i]);
            }
        }
    }

    /**
     * Undoes linkCells for one origin. For each cell listed under the origin in cellIndex, the
     * first matching origin key is dropped from that cell's list, and a list that empties becomes
     * null. Both tables then lose the key. Nothing happens, not even the overflow removal, when
     * cellIndex has no entry for this origin.
     */
    public void unlinkCellAt(byte sx, byte sy) {
        short combo = GameObject.combineBytes(sy, sx);
        short[] entries;

        if ((entries = cellIndex.getValues(combo)) != null) {
            for (int i = 0; i < entries.length; i++) {
                GameObject.writeShort(entries[i], coordBuffer, 0);
                // No bounds check is needed, because linkCells puts only in-grid cells into
                // cellIndex.
                short tileIdx = (short) (rowOffsets[coordBuffer[0]] + coordBuffer[1]);
                short[] list;
                if ((list = cellObjects[tileIdx]) != null) {
                    int len = list.length;
                    int newLen = len - 1;

                    for (int j = 0; j < len; j++) {
                        if (list[j] == combo) {
                            if (len == 1) {
                                cellObjects[tileIdx] = null;
                            } else {
                                short[] trimmed = new short[newLen];
                                // Each branch copies everything but slot j. With len 4 and j 1,
                                // slot 0 is copied, then slots 2 and 3 move to 1 and 2.
                                if (j == 0) {
                                    System.arraycopy(list, 1, trimmed, 0, newLen);
                                } else if (j == newLen) {
                                    System.arraycopy(list, 0, trimmed, 0, newLen);
                                } else {
                                    System.arraycopy(list, 0, trimmed, 0, j);
                                    System.arraycopy(list, j + 1, trimmed, j, newLen - j);
                                }
                                cellObjects[tileIdx] = trimmed;
                            }
                            break;
                        }
                    }
                }
            }
            cellIndex.removeKey(combo);
            overflowIndex.removeKey(combo);
        }
    }

    /**
     * Moves an origin's recorded coverage by (dx,dy). It reads the old cell lists, unlinks the old
     * origin, shifts every covered cell and relinks them under the new origin, where linkCells
     * decides again which cells are in the grid. The overflow list is read first, because
     * unlinkCellAt removes its key. Nothing happens when the old origin has no in-grid cells in
     * cellIndex.
     */
    public void shiftCells(byte fromX, byte fromY, byte toX, byte toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;

        short key = GameObject.combineBytes(fromY, fromX);
        short[] overflowVals = overflowIndex.getValues(key);
        short[] mainVals;

        if ((mainVals = cellIndex.getValues(key)) != null) {
            unlinkCellAt(fromX, fromY);

            for (int i = 0; i < mainVals.length; i++) {
                GameObject.writeShort(mainVals[i], coordBuffer, 0);
                // The keys are row first, so the row takes dy and the column dx. Row 2, column 5
                // moved by dx 1 and dy -1 becomes row 1, column 6.
                coordBuffer[0] += dy;
                coordBuffer[1] += dx;
                mainVals[i] = GameObject.combineBytes(coordBuffer[0], coordBuffer[1]);
            }

            if (overflowVals != null && overflowVals.length > 0) {
                for (int i = 0; i < overflowVals.length; i++) {
                    GameObject.writeShort(overflowVals[i], coordBuffer, 0);
                    coordBuffer[0] += dy;
                    coordBuffer[1] += dx;
                    overflowVals[i] = GameObject.combineBytes(coordBuffer[0], coordBuffer[1]);
                }
                short[] combined = new short[mainVals.length + overflowVals.length];
                System.arraycopy(mainVals, 0, combined, 0, mainVals.length);
                System.arraycopy(overflowVals, 0, combined, mainVals.length, overflowVals.length);
                mainVals = combined;
            }

            linkCells(mainVals, 0, mainVals.length, toX, toY);
        }
    }

    /**
     * Fills the shared shiftedCells table with each key of source moved by the deltas, row by
     * deltaY and column by deltaX. Short.MIN_VALUE is only a filler value, since callers read the
     * keys. shiftedCells itself is returned, so the next call clears it.
     */
    private ShortKeyTable collectShifted(
            ShortKeyTable source,
            byte deltaX,
            byte deltaY) {

        shiftedCells.clear();
        int cnt;
        if ((cnt = source.size) > 0) {
            short[] keys = source.keys;
            int i = 0;
            while (true) {
                if (i >= cnt) break;
                GameObject.writeShort(keys[i], coordBuffer, 0);
                coordBuffer[0] += deltaY;
                coordBuffer[1] += deltaX;
                shiftedCells.addShort(
                        GameObject.combineBytes(coordBuffer[0], coordBuffer[1]),
                        Short.MIN_VALUE);
                i++;
            }
        }
        return shiftedCells;
    }

    /**
     * Works out the cells an object covers by asking the renderer which cells its pixel box
     * reaches when placed at the grid's centre cell. Those cells are then shifted to the object's
     * real origin and recorded with linkCells. Types other than 1 to 4 are ignored.
     */
    public void updateCellState(GameObject obj) {
        short[] pos;
        short[] size;
        short width = 0;
        short height = 0;
        int areaX = 0;
        int areaY = 0;
        byte centerColumn = 0;
        byte centerRow = 0;

        switch (obj.type) {
            case 1:
                Attributes bot = (Attributes) obj;
                pos = bot.position;
                if ((size = bot.size) != null) {
                    width = (short) bot.width;
                    height = (short) bot.height;
                }
                break;
            case 2:
                Sprite tile = (Sprite) obj;
                pos = tile.position;
                if ((size = tile.getDrawOffset()) != null) {
                    width = (short) tile.attributes.width;
                    height = (short) tile.attributes.height;
                }
                break;
            case 3:
                Bounds field = (Bounds) obj;
                pos = field.position;
                if ((size = field.getDrawOffset()) != null) {
                    width = field.getWidth();
                    height = field.getHeight();
                }
                break;
            case 4:
                ViewItem view = (ViewItem) obj;
                pos = view.position;
                if ((size = view.getDrawOffset()) != null) {
                    width = view.parent.getWidth();
                    height = view.parent.getHeight();
                }
                break;
            default:
                return;
        }

        // Without a draw offset or grid, the box corner and the centre stay 0, as do width and
        // height unless set above.
        if (size != null && grid != null && grid[0] != null) {
            // A grid of 6 rows and 8 columns gives centre column 4 and row 3.
            centerColumn = (byte) (grid[0].length / 2);
            centerRow = (byte) (grid.length / 2);
            // getOffsetCoords returns the centre cell's middle minus the draw offset; negative
            // parts are clamped to 0.
            int[] offsets = getOffsetCoords(centerColumn, centerRow, size[0], size[1]);
            if (offsets != null) {
                areaX = offsets[0];
                areaY = offsets[1];
                if (areaX < 0) areaX = 0;
                if (areaY < 0) areaY = 0;
            }
        }

        changedCells.clear();
        collectCoveredCells(areaX, areaY, width, height, centerColumn, centerRow, changedCells);

        if (changedCells.size > 0) {
            byte originX = (byte) pos[0];
            byte originY = (byte) pos[1];
            // An origin at (6,2) with centre (4,3) shifts every covered cell by 2 columns and -1
            // rows.
            shiftedCells = collectShifted(
                    changedCells,
                    (byte) (originX - centerColumn),
                    (byte) (originY - centerRow));

            linkCells(shiftedCells.keys, 0, shiftedCells.size, originX, originY);
            changedCells.clear();
            shiftedCells.clear();
        }
    }

    /**
     * Gives the top-left of an object's box: the cell middle minus the draw offset. With offset
     * (64,32), half tiles (32,16) and draw offset (10,40), the result is (86,8). packedOffsets is
     * built lazily on first use, and resultCoords is shared.
     */
    public int[] getOffsetCoords(int x, int y, short widthX, short widthY) {
        if (packedOffsets == null) initRendererCache();

        GameObject.splitInt(packedOffsets[y][x], tileBuffer, 0);
        resultCoords[0] = tileBuffer[0] + halfTileWidth - widthX;
        resultCoords[1] = tileBuffer[1] + halfTileHeight - widthY;
        return resultCoords;
    }

    public void setTileHeight(short height) {
        tileHeight = height;
        // The half is truncated, so a height of 33 gives 16.
        halfTileHeight = (short) (tileHeight / 2);
        dirty = true;
        super.modified = true;
    }

    public void setTileWidth(short value) {
        tileWidth = value;
        // The half is truncated, so a width of 65 gives 32.
        halfTileWidth = (short) (tileWidth / 2);
        dirty = true;
        super.modified = true;
    }

    public void resizeGrid(int rowCount, int columnCount) {
        // grid is [rows][columns] and its old contents are discarded. The index buffers are
        // rebuilt only while active.
        grid = new byte[rowCount][columnCount];
        if (super.active) allocateBuffers(rowCount, columnCount);
        dirty = true;
        super.modified = true;
    }

    public void allocateBuffers(int rowCount, int columnCount) {
        // tileIds parallels grid. The tables built below start empty, so refreshAll or addChild
        // must fill them.
        tileIds = new byte[rowCount][columnCount];
        // There is one list per cell, addressed through rowOffsets. With 4 columns of 6 columnCount, cell
        // (2,3) is slot 15.
        cellObjects = new short[rowCount * columnCount][];
        // The slot numbers are stored as short, so rows times columns has to fit that range.
        rowOffsets = new short[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowOffsets[i] = (short) (i * columnCount);
        }
        cellIndex = new ShortKeyTable(true, false);
        actorIdsByCell = new ShortKeyTable(true, false);
        boundsIdsByCell = new ShortKeyTable(true, false);
        othersByCell = new ShortKeyTable(false, true);
        actorsByCell = new ShortKeyTable(false, true);
        overflowIndex = new ShortKeyTable(true, false);
        scratchObjects = new Object[2];
    }

    public boolean isCellFree(int x, int y) {

        // A cell outside the grid counts as taken, while an inactive map reports every in-grid
        // cell as free. The lookup order is the same as in getTopObjectId.
        if (x >= 0 && x < grid[0].length && y >= 0 && y < grid.length) {
            if (super.active) {
                short combo = GameObject.combineBytes((byte) x, (byte) y);
                short[] slots;
                if (actorChildren != null && actorChildren.size > 0) {
                    if ((slots = actorIdsByCell.getValues(combo)) != null && slots.length > 0) {
                        return false;
                    }
                }
                if (super.linkChildren != null && super.linkChildren.size > 0) {
                    if ((slots = boundsIdsByCell.getValues(combo)) != null && slots.length > 0) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * State 4 maps to an isometric diamond: x=3, y=1 with half tile (32,16) gives (64,64) before
     * isoOffsetX. Other states return the previous contents.
     */
    public int[] getScreenCoords(int x, int y) {
        switch (state) {
            case 1:
                // With tiles of 64 by 32, x=3 and y=1 give (192,32).
                resultCoords[0] = x * tileWidth;
                resultCoords[1] = y * tileHeight;
                break;
            case 4:
                resultCoords[0] = (x - y) * halfTileWidth;
                resultCoords[1] = (x + y) * halfTileHeight;
                // LevelBuilder.calcOffset gives (rows - 1) * halfTileWidth, which brings the
                // leftmost cell to x 0.
                resultCoords[0] += isoOffsetX;
                break;
        }
        return resultCoords;
    }

    public abstract void renderTile(byte tileX, byte tileY, int sx, int sy);

    public abstract void renderIndexedTile(int tileIndex, int x, int y);

    public abstract void renderOverlay(byte tx, byte ty, int px, int py);

    public abstract void setGraphics(Object cells);

    /**
     * setGraphics receives cellData first. Each key holds the row in its high byte and the column
     * in its low byte, so row 2 with column 3 decodes to those values. The packed offset's high 16
     * bits are x and its low 16 bits are y, and both are taken relative to originOffset. Active
     * maps draw with renderOverlay and inactive ones with renderTile, and both get the column
     * before the row.
     */
    public void drawSelectedCells(Object cellData, boolean skipRefresh) {
        short[] keys = selectedCells.keys;
        setGraphics(cellData);

        if (super.active) {
            for (int i = 0; i < selectedCells.size; i++) {
                coordBuffer[0] = (byte) (keys[i] >>> 8);
                coordBuffer[1] = (byte) keys[i];
                tileBuffer[0] = (short) (packedOffsets[coordBuffer[0]][coordBuffer[1]] >>> 16);
                tileBuffer[1] = (short) packedOffsets[coordBuffer[0]][coordBuffer[1]];
                renderOverlay(coordBuffer[1], coordBuffer[0],
                        tileBuffer[0] - originOffset[0],
                        tileBuffer[1] - originOffset[1]);
            }
        } else {
            for (int i = 0; i < selectedCells.size; i++) {
                coordBuffer[0] = (byte) (keys[i] >>> 8);
                coordBuffer[1] = (byte) keys[i];
                tileBuffer[0] = (short) (packedOffsets[coordBuffer[0]][coordBuffer[1]] >>> 16);
                tileBuffer[1] = (short) packedOffsets[coordBuffer[0]][coordBuffer[1]];
                renderTile(coordBuffer[1], coordBuffer[0],
                        tileBuffer[0] - originOffset[0],
                        tileBuffer[1] - originOffset[1]);
            }
        }
    }

    public abstract int getPixelWidth();

    public abstract int getPixelHeight();

    public void applyShift(ShortKeyTable keys, byte dx, byte dy) {
        // behavior is used as it is, so createBehavior must already have run.
        LevelBuilder relays = (LevelBuilder) behavior;
        relays.solve(keys, dx, dy);
    }

    /**
     * Writes the four corners of the diamond inside the cell's box: top middle, right middle,
     * bottom middle and left middle, with y before x. With offset (64,32) and tiles of 64 by 32
     * they are (32,96), (48,128), (64,96) and (48,64). A cell outside the grid gets (-1,-1) four
     * times.
     */
    public void fillCellCorners(int x, int y, Polygon target) {
        if (x >= 0 && y >= 0 && x < grid[0].length && y < grid.length) {
            GameObject.splitInt(packedOffsets[y][x], tileBuffer, 0);
            target.setVertex(0, tileBuffer[1],
                    (short) (tileBuffer[0] + halfTileWidth));
            target.setVertex(1, (short) (tileBuffer[1] + halfTileHeight),
                    (short) (tileBuffer[0] + tileWidth));
            target.setVertex(2, (short) (tileBuffer[1] + tileHeight),
                    (short) (tileBuffer[0] + halfTileWidth));
            target.setVertex(3, (short) (tileBuffer[1] + halfTileHeight),
                    tileBuffer[0]);
        } else {
            target.setVertex(0, (short) -1, (short) -1);
            target.setVertex(1, (short) -1, (short) -1);
            target.setVertex(2, (short) -1, (short) -1);
            target.setVertex(3, (short) -1, (short) -1);
        }
    }

    /**
     * Passes the call to the renderer for the current state; in any other state it does nothing.
     */
    public void updateViewStart(byte unusedLayer, int viewX, int viewY,
                           int viewWidth, int viewHeight) {
        switch (state) {
            case 1:
                orthoRenderer.updateViewStart(unusedLayer, viewX, viewY, viewWidth, viewHeight);
                break;
            case 4:
                isoRenderer.updateViewStart(unusedLayer, viewX, viewY, viewWidth, viewHeight);
                break;
        }
    }

    public void centerViewOn(int column, int row, int viewX, int viewY, int viewWidth, int viewHeight) {
        switch (state) {
            case 1:
                orthoRenderer.centerOn(column, row, viewX, viewY, viewWidth, viewHeight);
                break;
            case 4:
                isoRenderer.moveTo(column, row, viewX, viewY, viewWidth, viewHeight);
                break;
        }
    }

    /**
     * In a state other than 1 or 4, cellKeys is left untouched, so updateCellState then links no
     * cells.
     */
    public void collectCoveredCells(int x, int y, int width, int height, int column, int row,
                                  ShortKeyTable cellKeys) {
        switch (state) {
            case 1:
                orthoRenderer.renderAt(x, y, width, height, column, row, cellKeys);
                break;
            case 4:
                isoRenderer.sweepPath(x, y, width, height, column, row, cellKeys);
                break;
        }
    }

    /**
     * A behavior is created just for this call when none exists and released afterwards, so one
     * that was already attached is kept.
     */
    public void initRendererCache() {
        boolean wasAttached = false;
        if (behavior == null) {
            createBehavior();
            wasAttached = true;
        }
        LevelBuilder provider = (LevelBuilder) behavior;
        provider.fillTable();

        if (wasAttached) {
            super.releaseBehavior();
        }
    }

    public void renderWithMap(int x, int y, int width, int height, int column, int row,
                              int[] offset, ShortKeyTable cellKeys, boolean drawGrid, boolean withOccupants,
                              TileMap[] layers) {

        switch (state) {
            case 1:
                orthoRenderer.drawTiles(x, y, width, height, column, row, offset, cellKeys, drawGrid, withOccupants, layers);
                break;
            case 4:
                isoRenderer.sweepLayers(x, y, width, height, column, row, offset, cellKeys, drawGrid, withOccupants, layers);
                break;
        }
    }

    public abstract int getImageWidth();

    public abstract int getImageHeight();

    /**
     * Uses the same temporary-behavior pattern as initRendererCache.
     */
    public void remapValues(ShortKeyTable remap) {
        boolean wasAttached = false;
        if (behavior == null) {
            createBehavior();
            wasAttached = true;
        }
        LevelBuilder provider = (LevelBuilder) behavior;
        provider.remapValues(remap);

        if (wasAttached) {
            super.releaseBehavior();
        }
    }

    public void dispose() {
        // The parent is disposed first. The index tables are cleared and dropped only while
        // active.
        super.dispose();
        grid = null;
        tileIds = null;
        rowOffsets = null;
        cellObjects = null;
        stepTable = null;

        if (super.active) {
            if (overflowIndex != null) {
                overflowIndex.clear();
                overflowIndex = null;
            }
            if (cellIndex != null) {
                cellIndex.clear();
                cellIndex = null;
            }
            if (actorIdsByCell != null) {
                actorIdsByCell.clear();
                actorIdsByCell = null;
            }
            if (boundsIdsByCell != null) {
                boundsIdsByCell.clear();
                boundsIdsByCell = null;
            }
            if (othersByCell != null) {
                othersByCell.clear();
                othersByCell = null;
            }
            if (actorsByCell != null) {
                actorsByCell.clear();
                actorsByCell = null;
            }
        }
        // The shared buffers are dropped too, so the map cannot be used after dispose.
        changedCells.clear();
        changedCells = null;
        shiftedCells.clear();
        shiftedCells = null;
        zeroOffset = null;
        resultCoords = null;
        coordBuffer = null;
        tileBuffer = null;
        endCell = null;
        selectedCells.clear();
        selectedCells = null;
        packedOffsets = null;
        originOffset = null;
        tileOrigins = null;
        backupGrid = null;
        viewStartCell = null;
        scratchObjects = null;
        tileSources = null;
    }

    public abstract void setTileImage(Object cells);

    public abstract Object getTileImage();

    public short tileWidth;
    public short tileHeight;
    public short halfTileWidth;
    public short halfTileHeight = 0;
    /**
     * Indexed [row][column], so grid.length is the row count and grid[0].length the column count.
     */
    public byte[][] grid;
    public byte[][] tileIds;
    /**
     * rowOffsets[row] + column is a cell's slot in cellObjects.
     */
    public short[] rowOffsets;
    /**
     * For each cell, the origin keys (row first) of the objects whose footprint covers it.
     */
    public short[][] cellObjects;
    /**
     * Row-first origin key to the covered cells that fall outside the grid.
     */
    private ShortKeyTable overflowIndex;
    /**
     * Row-first origin key to the in-grid cells its footprint covers.
     */
    public ShortKeyTable cellIndex;

    public short[] stepTable;
    /**
     * Chooses which object table fills the first slot in getCellOccupants.
     */
    public byte rotation = 0;

    /**
     * Maps each cell to ids of types 1 and 2 here, and of types 3 and 4 in boundsIdsByCell, as
     * maintained by updateCellLinks.
     */
    public ShortKeyTable actorIdsByCell;
    public ShortKeyTable boundsIdsByCell;
    /**
     * Column-first origin key to objects of types other than 1 and 2, filled by indexByCell.
     */
    public ShortKeyTable othersByCell;
    /**
     * Column-first origin key to objects of types 1 and 2.
     */
    public ShortKeyTable actorsByCell;
    public short imageId = 0;

    /**
     * Scratch table that updateCellState fills through collectCoveredCells and clears after use.
     */
    public ShortKeyTable changedCells = new ShortKeyTable();
    public ShortKeyTable shiftedCells = new ShortKeyTable(false, false);
    public int[] zeroOffset = new int[2];
    /**
     * Shared return buffer for getPixelOffset, getOffsetCoords and getScreenCoords.
     */
    public int[] resultCoords = new int[2];

    public byte[] coordBuffer = new byte[2];
    public short[] tileBuffer = new short[2];
    /**
     * Being static, this is one array shared by every TileMap.
     */
    public static byte[] endCell = new byte[2];
    public ShortKeyTable selectedCells = new ShortKeyTable(false, false);
    public int[][] packedOffsets;
    public int[] originOffset = new int[2];
    public short[][] tileOrigins;
    public byte[][] backupGrid;
    public int[] viewStartCell = new int[2];
    public int isoOffsetX;
    public int mapWidth;
    public int mapHeight;
    public byte mode = 0;
    /**
     * Two-slot result of getCellOccupants, reused on every call.
     */
    private Object[] scratchObjects;
    public byte[][] tileSources;
    public Walker isoRenderer;
    public MapRenderer orthoRenderer;
}
