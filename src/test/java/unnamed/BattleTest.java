/*
 * Plays the first story level through the game's key input and checks what each action changes in
 * the screen's private fields. The helpers read and write private state by reflection (call here;
 * get, set and state from GameTest), press digit keys, and poll the pair printed as
 * screenState/screenPhase against deadlines, because the game moves on by itself between presses.
 * Every test begins with battle(), which clears the rs1 record store, starts a new campaign and
 * stops at the first friendly turn (15/1). The tests then move the cursor, press keys and assert
 * on units' sourceData slots, the unit tables and the saved record.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameTest.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * The first story level, played through the game as the host starts it.
 */
class BattleTest {

    /**
     * Only the runtime class's own declared methods are searched, so an inherited method is not
     * found. The first method with a matching name and argument count is the one invoked, and
     * reflection lists methods in no fixed order.
     */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            // Boxed arguments such as Integer or Short are unboxed by invoke to fit primitive
            // parameters, so only the count has to match here.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // setAccessible lets the test reach private methods such as isWalkable,
                // loadScenario or removeUnit.
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses digit keys, e.g. "6,6,5". */
    static void keys(String digits) throws Exception {
        for (String digit : digits.split(",")) {
            // KEY_NUM0 through KEY_NUM9 are consecutive MIDP key codes, so adding the digit gives
            // that digit's key; "6,6,5" presses 6, 6 and then 5.
            press(Canvas.KEY_NUM0 + Integer.parseInt(digit));
        }
    }

    static String[] record(String name) throws Exception {
        // Passing false makes openRecordStore fail if the store does not exist yet, so reading a
        // save the game never wrote throws and the test fails.
        RecordStore store = RecordStore.openRecordStore(name, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The first UTF string counts the whole array including itself. A record holding "2" then
        // "0" gives values {"2","0"}: a length of 2 and a single stored value. Slot 0 is refilled
        // with that count so the array can be compared as it stands.
        String[] values = new String[Integer.parseInt(in.readUTF())];
        values[0] = String.valueOf(values.length);
        for (int i = 1; i < values.length; i++) {
            values[i] = in.readUTF();
        }
        return values;
    }

    static Sprite unit(GameScreen screen, String table, int index) throws Exception {
        return (Sprite) ((ShortKeyTable) get(screen, table)).objects[index];
    }

    /** Waits until the friendly unit's turn (15/1), closing the story dialogs on the way. */
    static void untilPlayerTurn(GameScreen screen) throws Exception {
        // Polls for up to 30 seconds; the failure message shows the state/phase the game stopped
        // at.
        long end = System.currentTimeMillis() + 30000;
        while (!at(screen, 15, 1)) {
            assertTrue(System.currentTimeMillis() < end, "at " + state(screen, "screenState") + "/" + state(screen, "screenPhase"));
            if (at(screen, 26, 1)) {
                // Waits and checks the dialog again before pressing, so the press does not land on
                // whatever screen comes after a dialog that has already closed.
                Thread.sleep(800);
                if (at(screen, 26, 1)) {
                    press(Canvas.KEY_NUM5); // the dialog may have closed by itself meanwhile
                }
            }
            Thread.sleep(50);
        }
    }

    /** A new campaign on a fresh record store, up to the first unit's turn. */
    static GameScreen battle() throws Exception {
        // Waits for the startup screen (1/6) before touching the record store.
        GameScreen screen = start();
        waitFor(screen, 1, 6);
        try {
            // Deleting rs1 makes every run start without a saved campaign; the catch covers the
            // case where there is no store to delete.
            RecordStore.deleteRecordStore("rs1");
        } catch (Exception none) {
        }
        press(Canvas.KEY_NUM5);
        waitFor(screen, 2, 0);
        set(screen, "random", new Random(7));
        // By now the screen's random field holds a Random seeded with 7, so later shuffles, such
        // as the opponents' order, repeat from run to run. Each 5 then confirms one menu step:
        // main menu (2/0), then 3/0, then 24/1.
        keys("5");
        waitFor(screen, 3, 0);
        keys("5");
        waitFor(screen, 24, 1);
        keys("5");
        untilPlayerTurn(screen);
        return screen;
    }

    /** Opens the in-game menu and, once the run loop has built it, presses the keys on it. */
    static void inGameMenu(GameScreen screen, String digits) throws Exception {
        keys("0");
        // The key presses are sent only after 23/3 is reached, or they would act on the battle
        // screen instead of the menu.
        waitFor(screen, 23, 3);
        keys(digits);
    }

    /** Moves the cursor to the cell with the arrow keys. */
    static void cursorTo(GameScreen screen, int x, int y) throws Exception {
        short[] cursor = (short[]) get(screen, "cursor");
        // Fixes x before y: 6 when the cursor is left of the target, 4 when right of it, then 8 or
        // 2 for y. Going from (0,6) to (2,6) presses 6 twice. More than 30 presses fails the test
        // rather than looping forever.
        for (int presses = 0; cursor[0] != x || cursor[1] != y; presses++) {
            assertTrue(presses < 30, "cursor at " + cursor[0] + "," + cursor[1] + ", not " + x + "," + y);
            keys(cursor[0] < x ? "6" : cursor[0] > x ? "4" : cursor[1] < y ? "8" : "2");
        }
    }

    /** Puts the opponent on a cell through the map, as a move does. */
    static void place(GameScreen screen, Sprite unit, int x, int y) throws Exception {
        ((TileMap) get(screen, "unitLayer")).setPosition(unit, (short) x, (short) y);
    }

    /**
     * Calls the screen's private isWalkable and unboxes the Boolean it returns.
     */
    static boolean walkable(GameScreen screen, int x, int y) throws Exception {
        return ((Boolean) call(screen, "isWalkable", x, y)).booleanValue();
    }

    /** Brings each opponent, one hit from death, next to the unit whose turn it is, and hits it. */
    static void winBattle(GameScreen screen) throws Exception {
        // Loops until the neutral table is empty, failing after 30 turns. Each pass handles the
        // unit whose turn it is.
        untilPlayerTurn(screen);
        ShortKeyTable opponents = (ShortKeyTable) get(screen, "neutralUnits");
        int[][] steps = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
        for (int turns = 0; opponents.size > 0; turns++) {
            assertTrue(turns < 30);
            untilPlayerTurn(screen);
            Sprite unit = (Sprite) get(screen, "selectedUnit");
            // Resets slot 0, which the move and attack tests show being spent, to the value in
            // slot 23, so the unit can act this turn.
            unit.sourceData[0] = unit.sourceData[23];
            Sprite opponent = null;
            short key = opponents.keys[0];
            // Looks first for an opponent at a Manhattan distance of 1, such as (0,5) next to a
            // unit at (0,6); its key is kept so its removal can be checked below.
            for (int i = 0; i < opponents.size && opponent == null; i++) {
                Sprite near = (Sprite) opponents.objects[i];
                if (Math.abs(near.position[0] - unit.position[0]) + Math.abs(near.position[1] - unit.position[1]) == 1) {
                    opponent = near;
                    key = opponents.keys[i];
                }
            }
            // If no opponent is adjacent, the first opponent in the table is moved onto the first
            // walkable neighbour, trying right, +y, left and -y in that order. The null check
            // stops any further moves once one opponent has been placed.
            for (int[] step : steps) {
                int x = unit.position[0] + step[0], y = unit.position[1] + step[1];
                if (opponent == null && walkable(screen, x, y)) {
                    opponent = (Sprite) opponents.objects[0];
                    place(screen, opponent, x, y);
                }
            }
            if (opponent == null) {
                keys("9"); // hemmed in: the next unit's turn
                continue;
            }
            // Slot 16 set to 1 leaves the opponent one hit from death, as the method's own
            // description says.
            opponent.sourceData[16] = 1;
            cursorTo(screen, opponent.position[0], opponent.position[1]);
            keys("5");
            // State 20 is the action list, shown when the target offers more than one action;
            // otherwise the selection goes straight to the confirmation at 15/6.
            if (state(screen, "screenState") == 20) {
                waitFor(screen, 20, 2);
                keys("5"); // "Attack", the first row
            }
            waitFor(screen, 15, 6);
            keys("5");
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 seconds for the opponent's key to leave the table. If it is still
            // there afterwards, the outer loop tries again on a later turn.
            while (opponents.getObject(key) != null && System.currentTimeMillis() < end) {
                Thread.sleep(50); // a miss leaves it for the next turn
            }
        }
    }

    @Test
    void newCampaignSavesAndOpensTheFirstLevel() throws Exception {
        // The new campaign's save holds only the level index, 0.
        GameScreen screen = battle();
        assertArrayEquals(new String[] { "2", "0" }, record("rs1"));
        // The scene's link and finalize steps reported their work to the loading bar's fields.
        assertTrue(state(screen, "progressDone") > 0);
        // The load reports progress that never exceeds its total.
        assertTrue(state(screen, "progressTotal") >= state(screen, "progressDone"));
        assertEquals(3, ((ShortKeyTable) get(screen, "friendlyUnits")).size);
        assertEquals(3, ((ShortKeyTable) get(screen, "neutralUnits")).size);
        // The level file's sections as loadScenario read them.
        assertArrayEquals(new short[] { 0, 2, 1 }, ((ShortKeyTable) get(screen, "tileTriggers")).getValues((short) 40));
        // tileTriggers key 40 and the first script row are checked against the values read from
        // the level file.
        assertArrayEquals(new short[] { 0, -1, 4, 1, 0 }, ((short[][]) get(screen, "scriptRows"))[0]);
        Sprite knight = (Sprite) get(screen, "selectedUnit");
        assertEquals(0, knight.position[0]);
        assertEquals(6, knight.position[1]);
    }

    @Test
    void aUnitWalksThePathAroundOthersAndPaysForIt() throws Exception {
        GameScreen screen = battle();
        Sprite knight = (Sprite) get(screen, "selectedUnit");
        // Selecting (2,6) computes the path (phase 2). A second 5 starts the walk.
        cursorTo(screen, 2, 6);
        keys("5");
        assertEquals(2, state(screen, "screenPhase"));
        short[][] path = (short[][]) get(screen, "unitPath");
        assertArrayEquals(new short[] { 2, 6 }, path[path.length - 1]);
        // The path leaves out (1,6), where another unit stands.
        for (short[] cell : path) {
            assertFalse(cell[0] == 1 && cell[1] == 6); // the Mage's cell is walked around
        }
        keys("5");
        long end = System.currentTimeMillis() + 10000;
        while (knight.position[0] != 2 || knight.position[1] != 6) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Each path entry costs 3 from slot 0, which begins at 12; a path of 3 entries leaves 12 -
        // 9 = 3.
        assertEquals(12 - 3 * path.length, knight.sourceData[0]);
    }

    @Test
    void anAttackHurtsAndAKillLeavesAGrave() throws Exception {
        GameScreen screen = battle();
        Sprite knight = (Sprite) get(screen, "selectedUnit");
        Sprite orc = unit(screen, "neutralUnits", 0);
        // (0,5) is directly next to the Knight at (0,6), so the Orc can be attacked without
        // moving.
        place(screen, orc, 0, 5);
        short health = orc.sourceData[16];
        cursorTo(screen, 0, 5);
        keys("5"); // with no skill for this target, straight to the attack's confirmation
        waitFor(screen, 15, 6);
        keys("5");
        untilPlayerTurn(screen);
        assertTrue(orc.sourceData[16] < health);
        // One attack spends the Knight's slot 5 cost from the 12 in slot 0.
        assertEquals(12 - knight.sourceData[5], knight.sourceData[0]);
        orc.sourceData[16] = 1;
        cursorTo(screen, 0, 5);
        // With the Orc at 1 in slot 16, this attack kills it. The table shrinks to 2, a grave
        // object takes the cell, and the Knight's slot 33 climbs past 75.
        keys("5,5");
        untilPlayerTurn(screen);
        assertEquals(2, ((ShortKeyTable) get(screen, "neutralUnits")).size);
        assertNotNull(((TileMap) get(screen, "unitLayer")).getCellOccupants((byte) 0, (byte) 5)[0]); // the grave
        assertTrue(knight.sourceData[33] > 75);
    }

    @Test
    void aSkillIsCastFromTheActionList() throws Exception {
        GameScreen screen = battle();
        // Each 9 ends the current unit's turn; two of them pass the Knight and the Mage and reach
        // the Priest.
        keys("9");
        untilPlayerTurn(screen);
        keys("9");
        untilPlayerTurn(screen);
        Sprite priest = (Sprite) get(screen, "selectedUnit");
        cursorTo(screen, 0, 6); // the Knight
        keys("5");
        waitFor(screen, 20, 2);
        assertEquals(14, ((Integer) ((java.util.Vector) get(screen, "actionIds")).elementAt(0)).intValue()); // Heal
        keys("5");
        untilPlayerTurn(screen);
        // The cast costs 6 of the 12 in slot 0 and 25 of the 60 in slot 21.
        assertEquals(12 - 6, priest.sourceData[0]);
        assertEquals(60 - 25, priest.sourceData[21]);
    }

    @Test
    void unitInfoAndTheInGameMenu() throws Exception {
        GameScreen screen = battle();
        // 7 opens the unit info page (22/3), 5 goes to its next page (22/4), and each 0 steps back
        // one level, ending at the battle (15/1).
        keys("7");
        waitFor(screen, 22, 3);
        keys("5");
        waitFor(screen, 22, 4);
        keys("0");
        waitFor(screen, 22, 3);
        keys("0");
        waitFor(screen, 15, 1);
        inGameMenu(screen, "5"); // resume
        waitFor(screen, 15, 1);
        inGameMenu(screen, "6,5"); // end this unit
        untilPlayerTurn(screen);
        // Ending the Knight's turn through the menu hands the turn to the unit at x = 1.
        assertEquals(1, ((Sprite) get(screen, "selectedUnit")).position[0]); // the Mage on (1,6)
        inGameMenu(screen, "6,6,5"); // help
        waitFor(screen, 5, 1);
        keys("5");
        waitFor(screen, 15, 1);
        inGameMenu(screen, "4,5"); // quit to the main menu
        waitFor(screen, 2, 0);
    }

    @Test
    void endingTheTurnLetsTheOpponentsActThenANewRoundBegins() throws Exception {
        GameScreen screen = battle();
        Sprite knight = (Sprite) get(screen, "selectedUnit");
        place(screen, unit(screen, "neutralUnits", 0), 0, 5);
        // The Knight's and friendly unit 1's slot 16 values are added up, so the check passes
        // whichever of the two the opponents hit.
        int health = knight.sourceData[16] + unit(screen, "friendlyUnits", 1).sourceData[16];
        // Three 9s end all three friendly turns. After the opponents act, the round starts again
        // with the Knight, and its slot 0 is back at 12.
        keys("9");
        untilPlayerTurn(screen);
        keys("9");
        untilPlayerTurn(screen);
        keys("9");
        untilPlayerTurn(screen);
        assertSame(knight, get(screen, "selectedUnit"));
        assertEquals(12, knight.sourceData[0]);
        assertTrue(knight.sourceData[16] + unit(screen, "friendlyUnits", 1).sourceData[16] < health);
    }

    @Test
    void steppingOnTheRuleTileOpensItsDialog() throws Exception {
        GameScreen screen = battle();
        // (1,3) is the cell whose rule row opens a dialog when a unit ends its move there; "5,5"
        // selects the cell and confirms the move.
        cursorTo(screen, 1, 3);
        keys("5,5");
        waitFor(screen, 26, 1);
        assertEquals(1, state(screen, "dialogIndex")); // the second dialog row
    }

    @Test
    void enoughExperienceShowsTheLevelUpPages() throws Exception {
        GameScreen screen = battle();
        keys("9");
        untilPlayerTurn(screen);
        Sprite mage = (Sprite) get(screen, "selectedUnit");
        // 149 leaves slot 33 one short of the second skill, so the kill below pushes it over and
        // the level-up pages (28/1 to 28/3) are shown.
        mage.sourceData[33] = 149; // one short of the second skill
        // (3,6) is two cells from the Mage at (1,6), so this attack is made from where the Mage
        // stands.
        place(screen, unit(screen, "neutralUnits", 0), 3, 6);
        cursorTo(screen, 3, 6);
        keys("5");
        waitFor(screen, 20, 2);
        keys("5,5");
        waitFor(screen, 28, 1);
        keys("5");
        waitFor(screen, 28, 2);
        keys("5");
        waitFor(screen, 28, 3);
        keys("5");
        untilPlayerTurn(screen);
        // After the pages, slot 19 reads 2 and slot 30 holds a learned skill.
        assertEquals(2, mage.sourceData[19]);
        assertTrue(mage.sourceData[30] > 0);
    }

    @Test
    void defeatingEveryOpponentMovesOnToTheNextLevel() throws Exception {
        GameScreen screen = battle();
        winBattle(screen);
        waitFor(screen, 24, 1);
        assertEquals(0, ((ShortKeyTable) get(screen, "neutralUnits")).size);
        // Beating the level saves the next level index, 1, into the record.
        assertEquals("1", record("rs1")[1]);
    }

    @Test
    void theAiCastsALearnedSkillAndPassesWhenNoOneIsInReach() throws Exception {
        GameScreen screen = battle();
        Sprite knight = (Sprite) get(screen, "selectedUnit");
        keys("9");
        untilPlayerTurn(screen);
        keys("9");
        untilPlayerTurn(screen);
        Sprite priest = (Sprite) get(screen, "selectedUnit");
        // Heal, the Priest's first skill, on the Knight as the AI would pick it.
        assertEquals(Boolean.TRUE, call(screen, "tryCastSkill", priest, knight, (short) 7, (short) 0));
        // The cast runs through the game loop, which hands the turn back before slot 21's cost is
        // checked.
        untilPlayerTurn(screen);
        assertEquals(60 - 25, priest.sourceData[21]);
        // Opponents at 1 hp with a self skill (19) and a reach of 0 find no one to act on.
        ShortKeyTable opponents = (ShortKeyTable) get(screen, "neutralUnits");
        for (int i = 0; i < opponents.size; i++) {
            Sprite orc = (Sprite) opponents.objects[i];
            // These slot values give each Orc a self skill (19) and a reach of 0, so the AI has no
            // one to act on. With slot 16 at 1 a single hit would kill, so a count that stays at 3
            // shows no opponent attacked.
            orc.sourceData[1] = 2;
            orc.sourceData[11] = 8;
            orc.sourceData[31] = 19;
            orc.sourceData[16] = 1;
            orc.sourceData[28] = 0;
        }
        keys("9");
        untilPlayerTurn(screen);
        keys("9");
        untilPlayerTurn(screen);
        assertEquals(3, opponents.size);
    }

    @Test
    void aSkillTheUnitCannotAffordIsNotCast() throws Exception {
        GameScreen screen = battle();
        Sprite knight = (Sprite) get(screen, "selectedUnit");
        // Slot 30 is set to skill 12 and slot 21's energy to 0, so the skill cannot be paid for.
        knight.sourceData[30] = 12; // costs 35 energy
        knight.sourceData[21] = 0;
        cursorTo(screen, 0, 6); // the Knight's own cell
        keys("5");
        waitFor(screen, 20, 2);
        // Each 6 moves the list selection down one row, starting from row 0, until skill 12's row
        // is reached.
        for (int row = ((java.util.Vector) get(screen, "actionIds")).indexOf(Integer.valueOf(12)); row > 0; row--) {
            keys("6");
        }
        keys("5");
        // The screen stays on the action list and slot 0 is left at 12, so nothing was cast or
        // paid for.
        assertTrue(at(screen, 20, 2));
        assertEquals(12, knight.sourceData[0]);
    }

    @Test
    void aRuleTileWithANonzeroFirstValueOpensItsDialogEvenWithoutAPortrait() throws Exception {
        GameScreen screen = battle();
        ((ShortKeyTable) get(screen, "tileTriggers")).getValues((short) 40)[0] = 1;
        ((short[][]) get(screen, "dialogRows"))[1][3] = 0;
        // The first trigger value is now nonzero and dialog row 1's slot 3 is 0, yet stepping on
        // the tile still opens that row.
        cursorTo(screen, 1, 3);
        keys("5,5");
        waitFor(screen, 26, 1);
        assertEquals(1, state(screen, "dialogIndex"));
    }

    @Test
    void aRemovedUnitsEffectsOnOthersEnd() throws Exception {
        GameScreen screen = battle();
        Sprite knight = (Sprite) get(screen, "selectedUnit");
        Sprite orc = unit(screen, "neutralUnits", 0);
        short cost = knight.sourceData[5];
        // The Orc's hit left its effect 1 on the Knight: attacks cost 3 more.
        ShortKeyTable ids = (ShortKeyTable) get(screen, "unitKeyBySprite");
        // addEntry puts effect 1 from the Orc onto the Knight, each found through unitKeyBySprite,
        // which maps a sprite id to the unit's key. The effect raises the Knight's slot 5 by 3;
        // removeUnit on the Orc takes it off again.
        call(screen, "addEntry", 1, ids.getValues(orc.getId())[0], ids.getValues(knight.getId())[0], null);
        assertEquals(cost + 3, knight.sourceData[5]);
        call(screen, "removeUnit", orc);
        assertEquals(cost, knight.sourceData[5]);
    }
}
