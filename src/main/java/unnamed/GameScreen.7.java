package unnamed;

import com.welnenia.conqueracts.CAMidlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps units in three tables by side (friendlyUnits, enemyUnits, neutralUnits) and drives
 * scenario scripts from the tables filled by loadScenario.
 */
public class GameScreen extends BaseCanvas implements Runnable, GameListener {

    private TextRenderer textLoader = null;

    private Graphics graphics = null;

    private Player2 font = null;

    private Player2 font2 = null;

    private Player2 titleFont = null;

    private BattleMenu background = null;

    private BattleMap board2 = null;

    private BattleMap chaseManager = null;

    private BattleMap effectLayer = null;

    private Actor selectedUnit = null;

    /**
     * Only slots 0 and 1 are read here, narrowed to byte as the cell passed to getCellUnitType.
     */
    private short[] cursor = new short[3];

    /**
     * Set to null whenever a script spawns a unit.
     */
    private short[][] board = null;

    private int barY = 0;

    private int animFrame = 0;

    private int pageIndex = 0;

    private Sprite activeBehavior = null;

    private int frameCounter = 0;

    private CAMidlet midlet = null;

    private int aiState = 0;

    private int actionCount = 0;

    private int bonus = 0;

    private int combo = 0;

    private int difficulty = 0;

    private int phase = 0;

    private int animFrame2 = 0;

    private ShortKeyTable friendlyUnits = null;

    private ShortKeyTable enemyUnits = null;

    private ShortKeyTable neutralUnits = null;

    private ShortKeyTable gameLayer = null;

    private ShortKeyTable deadUnits = null;

    private Vector blockedTiles = null;

    private Vector neutralQueue = null;

    private Random random = new Random(System.currentTimeMillis());

    private Vector cellList = null;
    private ShortKeyTable boardLayer = null;
    private ShortKeyTable effectModes = null;
    private ShortKeyTable effectApplied = null;
    private ShortKeyTable bannerLayer = null;

    private ShortKeyTable cellIndex = null;
    private ShortKeyTable entrySpeed = null;
    private ShortKeyTable borderLayer = null;

    /**
     * Last key handed out by addEntry. It is a short, so after 32767 it wraps to -32768.
     */
    public short activeId = 0;
    private short[][] spawnTable = null;
    private short[][] cellLevels = null;
    private ShortKeyTable effectRules = null;

    private short[][] cellAges = null;

    private short[][] cellOwners = null;
    private ShortKeyTable effectMap = null;

    private ShortKeyTable effectTable = null;

    private short[][] cellStates = null;

    private long[][] cellTimes = null;

    private short leftBound = 0;
    private short endTextId = 0;
    private short bottomBound2 = 0;

    private short dialogIndex = 0;

    private boolean actionPending = false;

    private short choiceIndex = 0;

    private short[] dice = null;

    private short[] colBuffer = null;

    private short saveSlot = 0;

    // Runs the script entry selected by dialogIndex, then dispatches its follow-up event.
    private boolean runScript() {
        // Row layout: [0] follow-up event type, [1] its data (already 0-based from loading), [2]
        // action kind, [3] and [4] action arguments.
        short[] entry = this.cellOwners[this.dialogIndex];

        switch (entry[2]) {
            case 0: {
                Actor targetUnit = findUnitById(entry[3]);
                if (targetUnit != null) {
                    // The linked tile is dropped from effectLayer and deadUnits before the unit
                    // itself goes. The cursor square is then reselected so the selection reflects
                    // the removal.
                    Tile linkTarget = (Tile) deadUnits.getObject(targetUnit.getId());
                    effectLayer.removeChildById(linkTarget.getId());
                    deadUnits.removeObject(targetUnit.getId());
                    removeUnit(targetUnit);
                    selectSquare(cursor);
                }
                break;
            }

            case 1: {
                Entity origin = findUnitById(entry[4]);
                if (origin != null) {
                    Actor topActor = (Actor) effectTable.getObject(entry[3]);
                    // The template's bonusActor is placed on the free cell nearest the origin unit
                    // before createUnit builds the friendly unit from it.
                    UnitModel bonusActor = topActor.bonusActor;

                    ((Entity) bonusActor).position = findNearestFreeCell(origin.position);

                    short currentEntryId = createUnit(topActor, friendlyUnits, (byte) 1, bonusActor.stats[1], false);
                    blockedTiles.addElement(new Short(currentEntryId));
                    // Drops the cached board. While it is null, dispatchEvent sends a living
                    // selected unit to mode 15/10.
                    board = null;
                }
                break;
            }

            case 2: {
                short entryID = entry[4];

                Actor topActor = (Actor) effectTable.getObject(entry[3]);
                // Unlike cases 1 and 5, the position comes from the chaseManager tile whose id is
                // entry[4], not from an existing unit.
                UnitModel bonusActor = topActor.bonusActor;

                ((Entity) bonusActor).position = findTileIndex(chaseManager, entryID);
                // Copies slot 18, the value findUnitById matches on, so later script rows can
                // address the new unit.
                bonusActor.stats[18] = topActor.attrs[18];

                short currentEntryId = createUnit(topActor, neutralUnits, (byte) 4, bonusActor.stats[1], false);
                neutralQueue.addElement(new Short(currentEntryId));
                break;
            }

            case 3: {
                short entryID = entry[4];

                // remove every linked child standing on a tile with the given id
                ShortKeyTable children = ((ContainerObject) chaseManager).linkChildren;
                int i = children.size;
                while (--i >= 0) {
                    Tile linkTarget = (Tile) children.objects[i];
                    if ((linkTarget != null) && (chaseManager.tileIds[linkTarget.position[1]][linkTarget.position[0]] == entryID)) {
                        chaseManager.removeChild(linkTarget);
                    }
                }
                break;
            }

            case 4: {
                // This case and case 6 return without calling dispatchEvent, so the row's
                // follow-up event never runs.
                actionPending = true;
                boolean finished = false;
                switch (saveSlot) {
                    case 1:
                        bottomBound2 = entry[3];
                        break;

                    case 2:
                        // saveSlot 2 walks dice one step per call. Once choiceIndex is on the last
                        // element the sequence is finished, and mode 29 follows instead of a save.
                        if (choiceIndex < this.dice.length - 1) {
                            choiceIndex++;
                            bottomBound2 = this.dice[this.choiceIndex];
                            break;
                        }
                        finished = true;
                        break;

                    default:
                        break;
                }
                if (finished) {
                    setMode(29, 0, false);
                } else {
                    this.saveRecords();
                    setMode(24, 3, false);
                }
                return true;
            }

            case 5: {
                Entity origin = findUnitById(entry[4]);
                if (origin != null) {
                    Actor topActor = (Actor) effectTable.getObject(entry[3]);
                    UnitModel bonusActor = topActor.bonusActor;
                    ((Entity) bonusActor).position = findNearestFreeCell(origin.position);
                    bonusActor.stats[18] = topActor.attrs[18];
                    short currentEntryId = createUnit(topActor, neutralUnits, (byte) 4, bonusActor.stats[1], false);
                    // Inserted at index 0, ahead of neutrals queued earlier, whereas case 2
                    // appends.
                    neutralQueue.insertElementAt(new Short(currentEntryId), 0);
                    board = null;
                }
                break;
            }

            case 6:
                actionPending = true;
                bottomBound2 = entry[3];
                setMode(29, 0, false);
                return true;

            case 7: {
                Actor topActor = findUnitById(entry[4]);
                if (topActor != null) {
                    // Grants only the shortfall: entry[3]=10 with attrs[33]=7 gives 3, and nothing
                    // happens once attrs[33] is 10 or more.
                    int gain = entry[3] - topActor.attrs[33];
                    if (gain > 0) {
                        gainExperience(topActor, gain, false);
                    }
                }
                break;
            }

            case 8: {
                short entryID = entry[3];

                // Applies entry type entry[3] to every friendly and neutral unit; enemies are
                // skipped. Each unit's entity id is the first value gameLayer holds for it.
                if (friendlyUnits.size > 0) {
                    int i = friendlyUnits.size;
                    while (--i >= 0) {
                        addEntry(entryID, (short) -1, gameLayer.getValues(((Actor) friendlyUnits.objects[i]).getId())[0], null);
                    }
                }

                if (neutralUnits.size > 0) {
                    int i = neutralUnits.size;
                    while (--i >= 0) {
                        addEntry(entryID, (short) -1, gameLayer.getValues(((Actor) neutralUnits.objects[i]).getId())[0], null);
                    }
                }
                break;
            }

            case 9: {
                short entryID = entry[3];
                Entity targetUnit = findUnitById(entry[4]);
                // entry[4] must name an existing unit.
                addEntry(entryID, (short) -1, gameLayer.getValues(targetUnit.getId())[0], null);
                break;
            }

            case 10: {
                // Requires a selected unit.
                addEntry(entry[3], (short) -1, gameLayer.getValues(selectedUnit.getId())[0], null);
                break;
            }

            default:
                break;
        }
        // Reached by every action kind except 4 and 6. dispatchEvent always returns true.
        return dispatchEvent(entry[0], entry[1]);
    }

    /**
     * Scans each table's whole backing array from the end, skipping empty slots, in the order
     * friendly, enemy, neutral. The first unit whose attrs[18] equals id wins; null if none does.
     */
    private final Actor findUnitById(int id) {
        Object[] units = friendlyUnits.objects;
        int i = units.length;
        while (--i >= 0) {
            Actor unit = (Actor) units[i];
            if ((unit != null) && (id == unit.attrs[18])) {
                return unit;
            }
        }

        Object[] enemies = enemyUnits.objects;
        i = enemies.length;
        while (--i >= 0) {
            Actor unit = (Actor) enemies[i];
            if ((unit != null) && (id == unit.attrs[18])) {
                return unit;
            }
        }

        Object[] neutrals = neutralUnits.objects;
        i = neutrals.length;
        while (--i >= 0) {
            Actor unit = (Actor) neutrals[i];
            if ((unit != null) && (id == unit.attrs[18])) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Row layout in cellAges: [0] outcome type, [1] its target (0-based), [2] test kind, [3] test
     * operand. Returns true whenever the test passes.
     */
    private boolean checkCondition(Actor unit, short condition) {
        boolean result = false;

        // Tests 0 and 1 read selectedUnit, not unit, so they need a selection. unit is only passed
        // on to chained rows.
        switch (this.cellAges[condition][2]) {
            case 0:
                if (selectedUnit.attrs[11] == this.cellAges[condition][3]) {
                    result = true;
                }
                break;

            case 1:
                if (listIndexOf(gameLayer.getValues(selectedUnit.getId())[0]) == this.cellAges[condition][3]) {
                    result = true;
                }
                break;

            case 2:
                if (neutralUnits.size == 0) {
                    result = true;
                }
                break;

            case 3: {
                Entity target = findUnitById(this.cellAges[condition][3]);
                // Passes when listIndexOf places the target's entity at position 4.
                if ((target != null) && (listIndexOf(gameLayer.getValues(target.getId())[0]) == 4)) {
                    result = true;
                }
                break;
            }

            default:
                break;
        }

        if (result) {
            switch (this.cellAges[condition][0]) {
                case 2:
                    this.dialogIndex = this.cellAges[condition][1];
                    this.actionPending = true;
                    setMode(26, 0, false);
                    break;

                case 3:
                    this.dialogIndex = this.cellAges[condition][1];
                    return runScript();

                case 7:
                    // Type 7 chains to another row and is checked recursively, so a chain must end
                    // in a row of another type.
                    return checkCondition(unit, this.cellAges[condition][1]);

                default:
                    break;
            }
            return true;
        }

        return false;
    }

    /**
     * Reads the scenario file section by section. Nearly every read is guarded by available(), so
     * a field absent at the end of the file keeps its default (0 or null) instead of failing.
     * Values followed by a decrement are stored 1-based and become 0-based indexes: 3 becomes 2,
     * and 0 becomes -1.
     */
    private void loadScenario(String mapPath) {
        InputStream stream = getClass().getResourceAsStream(mapPath);

        DataInputStream inputStream = new DataInputStream(stream);

        // The first short is read here but is later reused as the key of each record.
        short bitmask = 0;

        // number of header values present in the file
        short bitmaskIndex = 0;

        int mapRows = 0;
        int tempValue = 0;
        if (stream != null && inputStream != null) {
            try {
                if (inputStream.available() > 0) {
                    bitmask = inputStream.readShort();
                }

                if (inputStream.available() > 0) {
                    bitmaskIndex = inputStream.readShort();
                }

                // Header field 1 is the id of the background object.
                if (bitmaskIndex > 0) {
                    mapRows = inputStream.readShort();

                    background = (BattleMenu) textLoader.loadObject((short) mapRows, false);
                }

                // Header field 2 is read and not used.
                if (bitmaskIndex > 1) {
                    mapRows = inputStream.readShort();
                }

                if (bitmaskIndex > 2) {
                    if (inputStream.available() > 0) {
                        leftBound = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        endTextId = inputStream.readShort();
                    }
                }

                // A short read and discarded before each table's count. Every section below
                // repeats this so the reads stay aligned with the file.
                if (inputStream.available() > 0) {
                    mapRows = inputStream.readShort();
                }

                if (inputStream.available() > 0) {
                    mapRows = inputStream.readShort();
                    // Rows have room for 5 and 2 values, but only 4 and 1 are read, so the rest
                    // stay 0.
                    cellStates = new short[mapRows][];
                    cellTimes = new long[mapRows][];
                    // bitmaskIndex is reused as the loop counter once the header is done.
                    for (bitmaskIndex = 0; bitmaskIndex < mapRows; bitmaskIndex++) {
                        cellStates[bitmaskIndex] = new short[5];
                        cellTimes[bitmaskIndex] = new long[2];
                        if (inputStream.available() > 0) {
                            cellStates[bitmaskIndex][0] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            cellStates[bitmaskIndex][1] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            cellStates[bitmaskIndex][2] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            cellStates[bitmaskIndex][3] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            cellTimes[bitmaskIndex][0] = inputStream.readShort();
                        }
                    }
                }

                // Only saveSlot 1 reads the script sections. saveSlot 2 builds spawnTable from
                // colBuffer instead.
                if (saveSlot == 1) {
                    if (inputStream.available() > 0) {
                        bitmaskIndex = inputStream.readShort();
                        tempValue = inputStream.readShort();
                        tempValue--;
                        // Command id 0 means none. The argument is stored 1-based.
                        if (bitmaskIndex > 0) {
                            enqueueCommand(bitmaskIndex, new Short((short) tempValue), null);
                        }
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                    }

                    short[][] tempTable = null;
                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                        tempTable = new short[mapRows][];
                        spawnTable = new short[tempTable.length][2];
                    }

                    for (bitmaskIndex = 0; bitmaskIndex < tempTable.length; bitmaskIndex++) {
                        if (inputStream.available() > 0) {
                            spawnTable[bitmaskIndex][0] = inputStream.readShort();
                        }
                        if (inputStream.available() > 0) {
                            spawnTable[bitmaskIndex][1] = inputStream.readShort();
                        }
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                        effectRules = new ShortKeyTable(true, false);
                        short tempTable2[] = null;
                        tempValue = 0;
                        for (int z = 0; z < mapRows; z++) {
                            if (inputStream.available() > 0) {
                                bitmask = inputStream.readShort();
                                tempTable2 = new short[3];
                                if (inputStream.available() > 0) {
                                    tempTable2[0] = inputStream.readShort();
                                }
                                if (inputStream.available() > 0) {
                                    tempTable2[1] = inputStream.readShort();
                                }
                                if (inputStream.available() > 0) {
                                    tempTable2[2] = inputStream.readShort();
                                    tempTable2[2]--;
                                }
                                // Keyed by the first short of each record; slot [2] is made
                                // 0-based.
                                effectRules.addShorts(bitmask, tempTable2);
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                        this.cellLevels = new short[mapRows][];
                        for (bitmaskIndex = 0; bitmaskIndex < this.cellLevels.length; bitmaskIndex++) {
                            this.cellLevels[bitmaskIndex] = new short[5];
                            if (inputStream.available() > 0) {
                                this.cellLevels[bitmaskIndex][0] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellLevels[bitmaskIndex][1] = inputStream.readShort();
                                this.cellLevels[bitmaskIndex][1]--;
                            }
                            if (inputStream.available() > 0) {
                                this.cellLevels[bitmaskIndex][2] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellLevels[bitmaskIndex][3] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellLevels[bitmaskIndex][4] = inputStream.readShort();
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                        this.cellAges = new short[mapRows][];
                        for (bitmaskIndex = 0; bitmaskIndex < this.cellAges.length; bitmaskIndex++) {
                            this.cellAges[bitmaskIndex] = new short[4];
                            if (inputStream.available() > 0) {
                                this.cellAges[bitmaskIndex][0] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellAges[bitmaskIndex][1] = inputStream.readShort();
                                this.cellAges[bitmaskIndex][1]--;
                            }
                            if (inputStream.available() > 0) {
                                this.cellAges[bitmaskIndex][2] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellAges[bitmaskIndex][3] = inputStream.readShort();
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                        this.cellOwners = new short[mapRows][];
                        for (bitmaskIndex = 0; bitmaskIndex < this.cellOwners.length; bitmaskIndex++) {
                            this.cellOwners[bitmaskIndex] = new short[5];
                            if (inputStream.available() > 0) {
                                this.cellOwners[bitmaskIndex][0] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellOwners[bitmaskIndex][1] = inputStream.readShort();
                                this.cellOwners[bitmaskIndex][1]--;
                            }
                            if (inputStream.available() > 0) {
                                this.cellOwners[bitmaskIndex][2] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellOwners[bitmaskIndex][3] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.cellOwners[bitmaskIndex][4] = inputStream.readShort();
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                        this.effectMap = new ShortKeyTable(true, false);
                        short[] tempTable2 = null;
                        tempValue = 0;
                        for (int i1 = 0; i1 < mapRows; i1++) {
                            // Once a key is read, its four values follow without available()
                            // checks. A truncated record throws, the IOException is printed, and
                            // loading stops there.
                            if (inputStream.available() > 0) {
                                bitmask = inputStream.readShort();
                                tempTable2 = new short[4];
                                tempTable2[0] = inputStream.readShort();
                                tempTable2[1] = inputStream.readShort();
                                tempTable2[1]--;
                                tempTable2[2] = inputStream.readShort();
                                tempTable2[3] = inputStream.readShort();
                                this.effectMap.addShorts(bitmask, tempTable2);
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        mapRows = inputStream.readShort();
                        this.effectTable = new ShortKeyTable(false, true);
                        tempValue = 0;
                        for (int i2 = 0; i2 < mapRows; i2++) {
                            if (inputStream.available() > 0) {
                                bitmask = inputStream.readShort();
                                // Only the keys are read; each maps to a placeholder Integer(0).
                                this.effectTable.addObject(bitmask, new Integer(0));
                            }
                        }
                    }
                } else if (saveSlot == 2) {
                    spawnTable = new short[colBuffer.length][2];
                    for (int i3 = colBuffer.length; --i3 >= 0;) {
                        spawnTable[i3][0] = colBuffer[i3];
                        // The remainder lies between -(length-1) and length-1, so abs gives a
                        // valid index. For example, nextInt -7 with 5 weapons gives 2.
                        spawnTable[i3][1] = (short) Math.abs(random.nextInt() % GameData.weaponIds.length);
                    }
                }

                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles event types 2 (dialog, mode 26), 3 (script) and 7 (condition). Any other type, or a
     * condition that fails, falls through to choosing the next mode from selectedUnit. Always
     * returns true.
     */
    private boolean dispatchEvent(short eventType, short eventData) {
        boolean handled = false;
        switch (eventType) {
            case 2:
                this.dialogIndex = eventData;
                this.actionPending = true;
                handled = true;
                setMode(26, 0, false);
                break;

            case 3:
                this.dialogIndex = eventData;
                // Returns directly, so the fallback mode choice below is skipped.
                return runScript();

            case 7:
                handled = checkCondition(null, eventData);
                break;

            default:
                break;
        }

        if (!handled) {
            if (selectedUnit != null) {
                // attrs[0] of 0 sends the game to the mode stored in bonus and combo.
                if (selectedUnit.attrs[0] == 0) {
                    setMode(this.bonus, combo, false);
                } else if (board != null && selectedUnit.pathIndex < board.length) {
                    if (activeBehavior != null) {
                        // Only one behaviour sprite is held. The previous one is disposed before
                        // loading the one for the unit's attrs[11].
                        activeBehavior.dispose();
                    }

                    activeBehavior = (Sprite) textLoader.loadObject((short) GameData.frameIds[selectedUnit.attrs[11]], false);
                    activeBehavior.attach((GameListener) null);

                    switch (actionCount) {
                        case 16:
                            setMode(16, 3, false);
                            break;

                        case 18:
                            setMode(15, 6, false);
                            break;

                        default:
                            setMode(15, 2, false);
                            break;
                    }
                } else {
                    setMode(15, 10, false);
                }
            } else {
                setMode(15, 0, false);
            }
        }
        return true;
    }

    /**
     * Each entry is keyed by activeId and spread over parallel tables. boardLayer holds the type,
     * effectModes and effectApplied take entityTable[type][8] and [9], entrySpeed takes [7],
     * bannerLayer holds the item id, cellIndex the entity id and borderLayer the optional link.
     * cellList keeps creation order. removeEntry must clear the same tables.
     */
    private final short addEntry(int type, short itemId, short entityId, Short linkedEntry) {
        short[] items = boardLayer.keysWithValue((short) type);

        int itemCount = 0;

        if (items != null) {
            itemCount = items.length;
        }

        // set when an existing entry of this type for the entity was refreshed
        boolean removeEntry = false;

        int i = 0;

        // An entity keeps at most one entry per type. A repeat resets effectModes to the full
        // entityTable[type][8] and replaces the link, or clears it when linkedEntry is null,
        // instead of adding a second entry.
        for (i = 0; i < itemCount; i++) {
            if (cellIndex.getValues(items[i])[0] == entityId) {
                borderLayer.removeKey(items[i]);
                if (linkedEntry != null) {
                    borderLayer.addShort(items[i], linkedEntry.shortValue());
                }
                effectModes.removeKey(items[i]);
                effectModes.addShort(items[i], (short) GameData.entityTable[type][8]);
                removeEntry = true;
            }
        }

        // New entries are made only for entities that gameLayer holds as a value.
        if (gameLayer.keysWithValue(entityId) != null && !removeEntry) {
            activeId++;

            cellList.addElement(new Short(activeId));
            boardLayer.addShort(activeId, (short) type);
            effectModes.addShort(activeId, (short) GameData.entityTable[type][8]);
            effectApplied.addShort(activeId, (short) GameData.entityTable[type][9]);

            entrySpeed.addShort(activeId, (short) GameData.entityTable[type][7]);
            bannerLayer.addShort(activeId, itemId);
            cellIndex.addShort(activeId, entityId);

            if (linkedEntry != null) {
                borderLayer.addShort(activeId, linkedEntry.shortValue());
            }
        }

        switch (type) {
            case 1:
                // The attribute bonus is applied only on creation, so refreshing does not stack
                // it.
                if (!removeEntry) {
                    Actor targetUnit = lookupUnit(entityId);
                    if (targetUnit != null) {
                        targetUnit.attrs[26] += GameData.entityTable[1][7];
                        targetUnit.attrs[5] += GameData.entityTable[1][7];
                    }
                }
                break;

            case 26: {
                // types 26 and 27 cancel each other out on the same entity
                items = boardLayer.keysWithValue((short) 27);
                int size = 0;

                if (items != null) {
                    size = items.length;
                }

                i = size;
                while (--i >= 0) {
                    if (cellIndex.getValues(items[i])[0] == entityId) {
                        removeEntry((short) items[i]);
                    }
                }

                break;
            }

            case 27: {
                items = boardLayer.keysWithValue((short) 26);
                int size = 0;
                if (items != null) {
                    size = items.length;
                }

                i = size;
                while (--i >= 0) {
                    if (cellIndex.getValues(items[i])[0] == entityId) {
                        removeEntry((short) items[i]);
                    }
                }
                break;
            }

            default:
                break;
        }

        // The selected unit's entity gets delta mode 1; every other entity gets mode 2.
        if (selectedUnit != null && entityId == gameLayer.getValues(selectedUnit.getId())[0]) {
            applyMoveDelta((short) type, (short) 1);
        } else if (entityId == getCellUnitType((byte) cursor[0], (byte) cursor[1])) {
            applyMoveDelta((short) type, (short) 2);
        } else {
            applyMoveDelta((short) type, (short) 2);
        }

        // Returns activeId even when an entry was only refreshed or none was added. The result is
        // then the newest key rather than one made by this call.
        return activeId;
    }

    /**
     * Clears a key from every table addEntry writes.
     */
    private final void removeEntry(short key) {
        boardLayer.removeKey(key);
        effectModes.removeKey(key);
        effectApplied.removeKey(key);
        entrySpeed.removeKey(key);
        bannerLayer.removeKey(key);
        cellIndex.removeKey(key);
        // Keys are unique, so only the first match in cellList is removed.
        for (int i = 0; i < cellList.size(); i++) {
            if (key == ((Short) cellList.elementAt(i)).shortValue()) {
                cellList.removeElement(cellList.elementAt(i));
                break;
            }
        }
        borderLayer.removeKey(key);
    }
}
