package unnamed;

import com.welnenia.conqueracts.CAMidlet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas implements Runnable, Callback {
    private SaveData textLoader = null;
    private Graphics graphics = null;
    private TextRendererBase font2 = null;
    private TextRendererBase titleFont = null;
    private TileMap board2 = null;
    private TileMap chaseManager = null;
    private TileMap effectLayer = null;
    private Sprite selectedUnit = null;
    private short[] cursor = new short[3];
    public short[] backgroundRgb = new short[3];
    public Bounds[] icons = null;
    private short[][] board = (short[][]) null;
    private int barY = 0;
    private int animFrame = 0;
    private int pageIndex = 0;
    private int[] cursorPos = new int[2];
    private Bounds cursorSprite = null;
    public short boxHeight = 0;
    public short lineSpacing = 0;
    private Bounds[] altTiles;
    private int frameCounter = 0;
    private CAMidlet midlet = null;
    private Display2 camera = null;
    private int aiState = 0;
    private int aiPhase = 0;
    private int deadCount = 0;
    private int bonus = 0;
    private int combo = 0;
    private boolean running = false;
    private long animStart = 0L;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] lines = null;
    private StringBuffer[][] pages = (StringBuffer[][]) null;
    private Vector messages = null;
    private int difficulty = 0;
    private int phase = 0;
    private int speed = 1;
    private int animFrame2 = 0;
    public int activePlayer = 1;
    private ShortKeyTable friendlyUnits = null;
    private ShortKeyTable enemyUnits = null;
    private ShortKeyTable neutralUnits = null;
    private ShortKeyTable activeUnits2 = null;
    private ShortKeyTable gameLayer = null;
    private ShortKeyTable deadUnits = null;
    private Sprite activeCell = null;
    private ShortKeyTable boardLayer = null;
    private ShortKeyTable cellIndex = null;
    private ShortKeyTable cardLayer = null;
    private ShortKeyTable coverLayer = null;
    private ShortKeyTable blackCounts = null;
    private ShortKeyTable bgLayer = null;
    private ShortKeyTable fxLayer = null;
    private ShortKeyTable lowerList = null;
    private boolean[][] visited = (boolean[][]) null;
    private int currentPage = 0;
    private short bottomBound2 = 0;
    private short saveSlot = 0;

    /**
     * Groups come from listIndexOf: 1 friendly, 2 enemy, 4 neutral. Kind 1 gathers units in range
     * from the unit's own group, kind 2 from the other two groups. Returns null, never an empty
     * array, when nothing matches or the unit is in no list.
     */
    private final short[] collectAdjacentIds(Sprite unit, short kind) {
        short[] ids = null;
        short count = 0;
        short unitType = this.listIndexOf(this.gameLayer.getValues(unit.getId())[0]);
        // Sized for every unit in all three lists, so count can never run past the end.
        short[] results = new short[this.friendlyUnits.size + this.neutralUnits.size + this.enemyUnits.size];
        if (unitType == 1 && kind == 1 || unitType == 2 && kind == 2 || unitType == 4 && kind == 2) {
            if (this.friendlyUnits.size > 0) {
                Object[] objects = this.friendlyUnits.objects;

                for (int x = this.friendlyUnits.size; --x >= 0; ) {
                    Sprite other = (Sprite) objects[x];
                    // Only the friendly list also drops units for which isMatchingKind holds.
                    if (other != unit && this.isWithinRange(((GameObject) unit).position, ((GameObject) other).position) && !this.isMatchingKind(other)) {
                        results[count++] = this.gameLayer.getValues(other.getId())[0];
                    }
                }
            }
        }

        if (unitType == 1 && kind == 2 || unitType == 2 && kind == 1 || unitType == 4 && kind == 2) {
            if (this.enemyUnits.size > 0) {
                Object[] objects = this.enemyUnits.objects;

                for (int x = this.enemyUnits.size; --x >= 0; ) {
                    GameObject other = (Sprite) objects[x];
                    if (other != unit && this.isWithinRange(((GameObject) unit).position, other.position)) {
                        results[count++] = this.gameLayer.getValues(other.getId())[0];
                    }
                }
            }
        }

        if (unitType == 1 && kind == 2 || unitType == 2 && kind == 2 || unitType == 4 && kind == 1) {
            if (this.neutralUnits.size > 0) {
                Object[] objects = this.neutralUnits.objects;

                for (int x = this.neutralUnits.size; --x >= 0; ) {
                    GameObject other = (Sprite) objects[x];
                    if (other != unit && this.isWithinRange(((GameObject) unit).position, other.position)) {
                        results[count++] = this.gameLayer.getValues(other.getId())[0];
                    }
                }
            }
        }

        if (results != null && count > 0) {
            ids = new short[count];

            for (int x = ids.length; --x >= 0; ) {
                ids[x] = results[x];
            }
        }

        return ids;
    }

    /**
     * Keys -1 and 0 share a frame; any key not listed gives 0.
     */
    private static final short mapKeyToFrame(int key) {
        short frame = 0;
        switch (key) {
            case -3:
                frame = 212;
                break;
            case -2:
                frame = 220;
                break;
            case -1:
                frame = 211;
                break;
            case 0:
                frame = 211;
                break;
            default:
                break;
        }

        return frame;
    }

    /**
     * activeUnits2 is left unchanged when the key is in no list; the friendly list wins if the key
     * is in more than one.
     */
    private final void selectListFor(short key) {
        if (this.friendlyUnits.getObject(key) != null) {
            this.activeUnits2 = this.friendlyUnits;
        } else if (this.enemyUnits.getObject(key) != null) {
            this.activeUnits2 = this.enemyUnits;
        } else if (this.neutralUnits.getObject(key) != null) {
            this.activeUnits2 = this.neutralUnits;
        }

    }

    /**
     * Returns 0 when the key is in none of the three lists.
     */
    private final short listIndexOf(short key) {
        short group = 0;
        if (this.friendlyUnits.getObject(key) != null) {
            group = 1;
        } else if (this.enemyUnits.getObject(key) != null) {
            group = 2;
        } else if (this.neutralUnits.getObject(key) != null) {
            group = 4;
        }

        return group;
    }

    public static final int canAdvance(Sprite unit) {
        // Both comparisons must hold; the result is 1 or -3, not a boolean.
        return unit.sourceData[0] >= unit.sourceData[5] && unit.sourceData[21] >= unit.sourceData[6] ? 1 : -3;
    }

    /**
     * Only 29, 30 and 31 are recognised; any other level reports false.
     */
    public static final boolean hasBonusAt(Sprite unit, int level) {
        boolean result = false;
        switch (level) {
            case 29:
                result = unit.sourceData[29] > 0;
                break;
            case 30:
                result = unit.sourceData[30] > 0;
                break;
            case 31:
                result = unit.sourceData[31] > 0;
        }

        return result;
    }

    /**
     * Experience thresholds 75, 150 and 300 fill skill slots 29, 30 and 31 from the unit kind's
     * row and set slot 19 to 1, 2 or 3. Returns the last skill granted, or -1 if none.
     */
    public final short gainExperience(Sprite unit, int bonus, boolean restoring) {
        short kind = unit.sourceData[11];
        short skill = -1;
        short oldExp = unit.sourceData[33];
        int newExp = oldExp + bonus;
        // Restoring replays every threshold from zero up to bonus, so a unit's skills can be
        // rebuilt from an experience total alone; no commands are queued in this mode.
        if (restoring) {
            oldExp = 0;
            newExp = bonus;
        }

        if (oldExp < 75 && newExp >= 75) {
            if (GameTables.neighborTable[kind][0] > 0) {
                skill = GameTables.neighborTable[kind][0];
                unit.sourceData[29] = skill;
                if (!restoring) {
                    this.enqueueCommand(8, unit, new Short(skill));
                }

                this.applySpecialBonus(unit, skill);
            }

            // The level slot advances even when the table holds no skill for this step.
            unit.sourceData[19] = 1;
        }

        if (oldExp < 150 && newExp >= 150) {
            if (GameTables.neighborTable[kind][1] > 0) {
                skill = GameTables.neighborTable[kind][1];
                unit.sourceData[30] = skill;
                if (!restoring) {
                    this.enqueueCommand(8, unit, new Short(skill));
                }

                this.applySpecialBonus(unit, skill);
            }

            unit.sourceData[19] = 2;
        }

        // Thresholds are checked separately, so one large gain can cross several in a single call;
        // with oldExp 70 and bonus 100, newExp is 170, so the 75 and 150 steps both fire and the
        // level slot ends at 2.
        if (oldExp < 300 && newExp >= 300) {
            if (GameTables.neighborTable[kind][2] > 0) {
                skill = GameTables.neighborTable[kind][2];
                unit.sourceData[31] = skill;
                if (!restoring) {
                    this.enqueueCommand(8, unit, new Short(skill));
                }

                this.applySpecialBonus(unit, skill);
            }

            unit.sourceData[19] = 3;
        }

        unit.sourceData[33] = (short)newExp;
        // Reach is recomputed only when a skill was granted or when restoring.
        if (skill >= 0 || restoring) {
            this.recomputeReach(unit);
        }

        return skill;
    }

    private final void applySpecialBonus(Sprite unit, short skill) {
        switch (skill) {
            case 1:
                unit.sourceData[9] = skill;
                break;
            case 4:
                unit.sourceData[9] = skill;
                break;
            case 24:
                unit.sourceData[9] = skill;
                break;
            case 28:
                // Skill 28 doubles slot 22 on every call, so applying it twice quadruples the
                // original value.
                unit.sourceData[22] += unit.sourceData[22];
                break;
            default:
                break;
        }

    }

    /**
     * best is carried from the first list into the friendly scan, so the result is the best across
     * both; the friendly list is always scanned.
     */
    public final Sprite findTargetUnit(short group, short mode) {
        Sprite target = null;
        if (group == 2) {
            target = this.findNearestUnit(target, this.neutralUnits, mode);
        } else if (group == 4) {
            target = this.findNearestUnit(target, this.enemyUnits, mode);
        }

        return this.findNearestUnit(target, this.friendlyUnits, mode);
    }

    /**
     * Picks by the midpoint of slots 7 and 8, not by distance: mode 0 keeps the lowest, any other
     * mode the highest. With slot 7 at 10 and slot 8 at 14 the midpoint is 12.
     */
    public final Sprite findNearestUnit(Sprite best, ShortKeyTable units, short mode) {
        int index = (short) units.size;

        while (--index >= 0) {
            Sprite candidate = (Sprite) units.objects[index];
            // Range is measured from selectedUnit, not from best; units with slot 16 at zero or
            // below are never chosen.
            if (this.isWithinRange(((GameObject) this.selectedUnit).position, ((GameObject) candidate).position) && candidate.sourceData[16] > 0) {
                if (best == null) {
                    best = candidate;
                    continue;
                }

                int candidateMid = candidate.sourceData[8] + candidate.sourceData[7] >> 1;
                int bestMid = best.sourceData[8] + best.sourceData[7] >> 1;
                if (mode == 0) {
                    // Strict comparisons keep the unit found first on ties, and lists are scanned
                    // from the last index down.
                    if (bestMid > candidateMid) {
                        best = candidate;
                    }
                    continue;
                }

                if (bestMid < candidateMid) {
                    best = candidate;
                }
            }
        }

        return best;
    }

    public final Sprite findWeakestUnit() {
        Sprite weakest = null;
        int index = this.enemyUnits.size;

        while (--index >= 0) {
            Sprite candidate = (Sprite) this.enemyUnits.objects[index];
            // Only units below their maximum (slot 24) qualify; the lowest slot 16 wins and ties
            // keep the first found.
            if (this.isWithinRange(((GameObject) this.selectedUnit).position, ((GameObject) candidate).position) && candidate.sourceData[24] - candidate.sourceData[16] > 0) {
                if (weakest == null) {
                    weakest = candidate;
                    continue;
                }

                if (candidate.sourceData[16] < weakest.sourceData[16]) {
                    weakest = candidate;
                }
            }
        }

        return weakest;
    }

    public final boolean tryAttackWith(Sprite unit, Sprite target, short unitKind, short damageType) {
        short skill = 0;

        // Skill slots are tried from the first level up; the first one that fits moves the cursor
        // to the target and switches mode, and the rest are not tried.
        for (int level = 0; level < 3; ++level) {
            switch (level) {
                case 0:
                    skill = unit.sourceData[29];
                    break;
                case 1:
                    skill = unit.sourceData[30];
                    break;
                case 2:
                    skill = unit.sourceData[31];
            }

            if (hasBonusAt(unit, skill) && GameTables.neighborTable[unitKind][level] > 0 && GameTables.entityTable[GameTables.neighborTable[unitKind][level]][11] == damageType && this.canCastSpell(unit, unit.sourceData[skill]) == 1) {
                this.cursor[0] = ((GameObject) target).position[0];
                this.cursor[1] = ((GameObject) target).position[1];
                this.setMode(21, GameTables.neighborTable[unitKind][level], true);
                return true;
            }
        }

        return false;
    }

    public final void startAttack(Sprite unit, Sprite target) {
        // The path is built before the square is selected and the AI is set to state 18, phase 3.
        this.board = this.computePath(unit, ((GameObject) target).position, 2);
        this.selectSquare(((GameObject) target).position);
        this.activeCell = target;
        this.aiState = 18;
        this.aiPhase = 3;
    }

    /**
     * Returns null when findTargetUnit finds no threat.
     */
    public final short[] computeRetreatCell(Sprite unit) {
        short[] cell = null;
        int quadrant = 0;
        GameObject threat = this.findTargetUnit((short)2, (short)1);
        if (threat != null) {
            short[] position = ((GameObject) unit).position;
            // Quadrant 1 means the threat is at or before the unit on both axes; the remaining
            // three branches cover every other case, so quadrant is always 1 to 4 here.
            if (threat.position[0] > position[0] || threat.position[1] > position[1]) {
                if (threat.position[0] > position[0] && threat.position[1] <= position[1]) {
                    quadrant = 2;
                } else if (threat.position[0] > position[0] && threat.position[1] > position[1]) {
                    quadrant = 3;
                } else if (threat.position[0] <= position[0] && threat.position[1] > position[1]) {
                    quadrant = 4;
                }
            } else {
                quadrant = 1;
            }

            // Slot 28 is the step size. From (5,5) with a step of 2 and a threat at (7,3),
            // quadrant 2 gives (7,7) before the nearest free cell is looked up.
            short[] retreat = new short[2];
            switch (quadrant) {
                case 1:
                    retreat[0] = (short)(position[0] + unit.sourceData[28]);
                    retreat[1] = (short)(position[1] - unit.sourceData[28]);
                    break;
                case 2:
                    retreat[0] = (short)(position[0] + unit.sourceData[28]);
                    retreat[1] = (short)(position[1] + unit.sourceData[28]);
                    break;
                case 3:
                    retreat[0] = (short)(position[0] - unit.sourceData[28]);
                    retreat[1] = (short)(position[1] + unit.sourceData[28]);
                    break;
                case 4:
                    retreat[0] = (short)(position[0] - unit.sourceData[28]);
                    retreat[1] = (short)(position[1] - unit.sourceData[28]);
            }

            cell = this.findNearestFreeCell(retreat);
        }

        return cell;
    }

    public final boolean isAdjacent(short[] from, short[] to) {
        // Manhattan distance of at most 1: the same cell counts, diagonal cells do not.
        return Math.abs(from[0] - to[0]) + Math.abs(from[1] - to[1]) <= 1;
    }

    public final void engageTarget(Sprite unit, short unitKind, short skillUses) {
        Sprite target = this.findAttackTarget(unit);
        if (target != null) {
            // below 30% of the maximum, a skill is tried before a plain attack
            int threshold = unit.sourceData[24] * 30 / 100;
            // A skill is only tried while skillUses is positive; if none fits, a plain attack
            // follows.
            if (unit.sourceData[16] < threshold && skillUses > 0) {
                if (!this.tryAttackWith(unit, target, unitKind, (short)1)) {
                    this.startAttack(unit, target);
                }
            } else {
                this.startAttack(unit, target);
            }
        } else {
            // Phase 7 is set whenever the unit has nothing to do this turn.
            this.aiPhase = 7;
        }
    }

    public final void runAiTurn(Sprite unit, short behavior, short unitKind, short option) {
        boolean usedSelfSkill = false;
        boolean usedSupportSkill = false;
        short health = this.selectedUnit.sourceData[16];
        // health was just read from the same slot, so this branch is never taken
        if (behavior == 3 && this.selectedUnit.sourceData[16] < health) {
            short[] cell = new short[2];
            short[] threats = this.collectAdjacentIds(this.selectedUnit, (short)2);
            if (threats != null && threats.length > 0) {
                short[] retreat = this.computeRetreatCell(this.selectedUnit);
                this.cursor[0] = retreat[0];
                this.cursor[1] = retreat[1];
                this.board = this.computePath(this.selectedUnit, retreat, 1);
                this.setMode(19, 1, true);
            } else {
                short[] allies = this.collectAdjacentIds(this.selectedUnit, (short)1);
                if (allies != null && allies.length > 0) {
                    GameObject ally = this.unitForKey(allies[0]);
                    cell[0] = ally.position[0];
                    cell[1] = ally.position[1];
                    this.cursor[0] = cell[0];
                    this.cursor[1] = cell[1];
                    if (this.isAdjacent(((GameObject) this.selectedUnit).position, ally.position)) {
                        this.aiPhase = 7;
                    } else {
                        short[] destination = this.findNearestFreeCell(cell);
                        this.board = this.computePath(this.selectedUnit, destination, 1);
                        this.setMode(19, 1, true);
                    }
                } else {
                    this.aiPhase = 7;
                }
            }
        } else {
            // Integer division: a maximum of 45 gives a threshold of 13.
            int threshold = this.selectedUnit.sourceData[24] * 30 / 100;
            if (this.selectedUnit.sourceData[16] < threshold) {
                Sprite target = this.findAttackTarget(unit);
                usedSelfSkill = this.tryAttackWith(this.selectedUnit, target, unitKind, (short)2);
            }

            // Priority is a self skill (type 2) when low, then a type 0 skill on the weakest
            // enemy-list unit, then a type 1 skill on the attack target, then a plain attack.
            if (!usedSelfSkill) {
                Sprite weakest = this.findWeakestUnit();
                if (weakest != null) {
                    usedSupportSkill = this.tryAttackWith(this.selectedUnit, weakest, unitKind, (short)0);
                }

                if (!usedSupportSkill) {
                    Sprite target = this.findAttackTarget(unit);
                    if (target != null) {
                        if (!this.tryAttackWith(this.selectedUnit, target, unitKind, (short)1)) {
                            this.startAttack(this.selectedUnit, target);
                        }
                    } else {
                        this.aiPhase = 7;
                    }
                }
            }
        }
    }

    /**
     * A cell blocks on tile id 1, on any occupant in slot 1, or on an occupant in slot 0 that is
     * not focused.
     */
    private boolean isWalkable(int x, int y) {
        if (!this.isInsideGrid(x, y)) {
            return false;
        } else if (this.board2.tileIds[y][x] == 1) {
            return false;
        } else {
            Object[] occupants = this.chaseManager.getCellOccupants((byte)x, (byte)y);
            if (occupants[1] != null) {
                return false;
            } else {
                return occupants[0] == null || ((ViewItem)occupants[0]).focused;
            }
        }
    }

    private boolean isInsideGrid(int x, int y) {
        // The row is checked first, so grid[0] is only read when the grid has at least one row;
        // the width of row 0 is used for every row.
        if (y >= 0 && y - this.chaseManager.grid.length < 0) {
            return x >= 0 && x - this.chaseManager.grid[0].length < 0;
        } else {
            return false;
        }
    }

    private void refreshCellsFor(short boardIndex) {
        short cellKey = 0;
        // Board 1 clears the fx, bg and lower tables and uses the selected unit's key; board 2
        // clears the cover, card and black-count tables and uses the unit type under the cursor.
        // Other values clear nothing and use key 0.
        switch (boardIndex) {
            case 1:
                this.fxLayer = new ShortKeyTable();
                this.bgLayer = new ShortKeyTable();
                this.lowerList = new ShortKeyTable();
                cellKey = this.gameLayer.getValues(this.selectedUnit.getId())[0];
                break;
            case 2:
                this.coverLayer = new ShortKeyTable();
                this.cardLayer = new ShortKeyTable();
                this.blackCounts = new ShortKeyTable();
                cellKey = this.getCellUnitType((byte)this.cursor[0], (byte)this.cursor[1]);
                break;
            default:
                break;
        }

        // A negative key from getCellUnitType skips token placement.
        if (cellKey >= 0) {
            short[] unitKeys = this.cellIndex.keysWithValue(cellKey);
            if (unitKeys != null) {
                for (int i = 0; i < unitKeys.length; ++i) {
                    Sprite item = (Sprite)this.boardLayer.getValues(unitKeys[i])[0];
                    this.placeUnitToken(item, boardIndex);
                }
            }
        }

    }

    private void placeUnitToken(Sprite unit, short tileIndex) {
        // Tile index 3 never gets a token.
        if (tileIndex != 3) {
            short itemIndex = unit.getId();
            ViewItem item = null;
            // Any earlier token for this unit is detached and disposed first, so deadUnits holds
            // at most one token per unit id.
            if (this.deadUnits.getValues(itemIndex) != null) {
                item = (ViewItem)this.deadUnits.getObject(itemIndex);
                this.effectLayer.removeChild(item);
                this.deadUnits.removeKey(itemIndex);
                item.dispose();
            }

            item = new ViewItem(this.altTiles[tileIndex], ((GameObject) unit).position[0], ((GameObject) unit).position[1], true);
            // The token stays registered even if adding it to the layer throws.
            this.deadUnits.addObject(itemIndex, item);

            try {
                this.effectLayer.addChild(item, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void moveUnitToken(Sprite unit) {
        short itemIndex = unit.getId();
        ViewItem item = null;
        if (this.deadUnits.getObject(itemIndex) != null) {
            item = (ViewItem)this.deadUnits.getObject(itemIndex);
            // The token is detached while its position changes and re-added at the new cell; units
            // without a token are ignored.
            this.effectLayer.removeChildById(item.getId());
            ((GameObject) item).position[0] = ((GameObject) unit).position[0];
            ((GameObject) item).position[1] = ((GameObject) unit).position[1];

            try {
                this.effectLayer.addChild(item, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void removeUnitToken(Sprite unit) {
        short itemIndex = unit.getId();
        ViewItem item = null;
        if (this.deadUnits.getObject(itemIndex) != null) {
            item = (ViewItem)this.deadUnits.getObject(itemIndex);
            // The token leaves the layer but stays in deadUnits, so a later move re-adds it and a
            // later placement disposes it.
            this.effectLayer.removeChildById(item.getId());
        }

    }

    private void drawMenu(int[] area, int[] bounds, int selected) {
        int lineCount = 0;
        boolean hasPages = false;
        // The page counter and arrows appear only with more than one page.
        if (this.pages.length - 1 > 0) {
            hasPages = true;
        }

        this.drawDialog(area, bounds, false, hasPages, hasPages, false);
        if (hasPages) {
            this.drawCounter(this.currentPage, this.pages.length, area, bounds);
        }

        // trailing empty lines of the page are not drawn
        for (lineCount = this.pages[this.currentPage].length; this.pages[this.currentPage][lineCount - 1] == null; --lineCount) {
        }

        int totalHeight = this.lineSpacing * lineCount;

        for (int x = 0; x < lineCount; ++x) {
            // A null line in the middle is skipped but keeps its vertical slot.
            if (this.pages[this.currentPage][x] != null) {
                // Width is alignment times character count, treating alignment as a fixed
                // per-character width.
                this.centerRect(area, bounds, ((TextRendererBase)this.font2).alignment * this.pages[this.currentPage][x].length(), totalHeight);
                this.font2.paint(this.graphics, this.pages[this.currentPage][x], this.cursorPos[0], this.cursorPos[1] + x * this.lineSpacing, ((TextRendererBase)this.font2).alignment * this.pages[this.currentPage][x].length(), this.font2.mode, 0, this.pages[this.currentPage][x].length(), false, 0);
                if (selected == x) {
                    Bounds arrow = this.icons[1];
                    // Centres the icon on a line of height mode: with mode 16 and an 8-pixel icon
                    // the offset is 4.
                    int iconOffset = (this.font2.mode >> 1) - (this.icons[1].getHeight() >> 1);
                    // Arrows are drawn 8 pixels left of the text and 8 pixels right of its end.
                    arrow.draw(this.graphics, this.cursorPos[0] - 8, this.cursorPos[1] + x * this.lineSpacing + iconOffset, (byte)0);
                    arrow.draw(this.graphics, this.cursorPos[0] + ((TextRendererBase)this.font2).alignment * this.pages[this.currentPage][x].length() + 8, this.cursorPos[1] + x * this.lineSpacing + iconOffset, (byte)0);
                }
            }
        }

    }

    private static final void copyAttributes(Sprite from, Sprite to) {
        int len = from.sourceData.length;
        // A new array is made, so the two sprites never share attribute storage.
        to.sourceData = new short[len];

        for (int x = len; --x >= 0; ) {
            to.sourceData[x] = from.sourceData[x];
        }

    }

    private static final void loadAttributes(Attributes from, Sprite to) {
        int len = from.values.length;
        to.sourceData = new short[len];

        for (int x = len; --x >= 0; ) {
            to.sourceData[x] = from.values[x];
        }

    }

    private void saveRecords() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        RecordStore store = null;
        int count = 0;
        short[] keys = null;
        StringBuffer storeName = null;
        switch (this.saveSlot) {
            case 1:
                storeName = new StringBuffer("rs1");
                break;
            case 2:
                storeName = new StringBuffer("rsx");
                break;
            default:
                break;
        }

        try {
            String[] storeNames = RecordStore.listRecordStores();
            int index = storeNames.length;

            // Any existing store for this slot is deleted first, so the store opened below holds
            // only the record added here.
            while (--index >= 0) {
                if (storeNames[index].equals(storeName.toString())) {
                    RecordStore.deleteRecordStore(storeName.toString());
                }
            }

            if (this.friendlyUnits != null && this.friendlyUnits.size > 0) {
                count = this.friendlyUnits.size;
                keys = this.friendlyUnits.keys;
            }

            // The first string is the number of strings in the record, itself included: 2 header
            // entries plus 2 per friendly unit, so 3 units give "8".
            String val = String.valueOf((short)(count * 2 + 2));
            dataStream.writeUTF(val);
            // Values are written as decimal strings with writeUTF, not as binary shorts; after
            // this come pairs of slot 18 and slot 33 (experience) per friendly unit, in key-table
            // order.
            val = String.valueOf(this.bottomBound2);
            dataStream.writeUTF(val);
            Sprite unit = null;
            if (this.friendlyUnits != null && this.friendlyUnits.size > 0) {
                // Bounded by size rather than keys.length, since only the first size keys are
                // iterated.
                for (int x = 0; x < count; ++x) {
                    unit = (Sprite)this.friendlyUnits.getObject(keys[x]);
                    short stat = unit.sourceData[18];
                    short experience = unit.sourceData[33];
                    val = String.valueOf(stat);
                    dataStream.writeUTF(val);
                    val = String.valueOf(experience);
                    dataStream.writeUTF(val);
                }
            }

            byte[] records = byteStream.toByteArray();
            store = RecordStore.openRecordStore(storeName.toString(), true);
            store.addRecord(records, 0, records.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
