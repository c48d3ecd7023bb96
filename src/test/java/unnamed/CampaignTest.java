/*
 * Plays the campaign across levels through key input. It covers the saves written after each win,
 * the chapter text after the third level, continuing from a save with the heroes' experience,
 * defeat with retry or return to the menu, a two-battle time-attack run that keeps its rsx store
 * only while it runs, and a level file that ends early. It reuses BattleTest's battle, winBattle,
 * keys and record helpers and GameTest's state polling. mapIndex is the screen's private index of
 * the current level.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.BattleTest.*;
import static unnamed.GameTest.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * The campaign from level to level, continue, defeat, and the time-attack run.
 */
class CampaignTest {

    static int mapIndex(GameScreen screen) throws Exception {
        return state(screen, "mapIndex");
    }

    @Test
    void winningLeadsOnWithTheChapterTextAfterTheThirdLevel() throws Exception {
        GameScreen screen = battle();
        for (int level = 0; level < 3; level++) {
            assertEquals(level, mapIndex(screen));
            winBattle(screen);
            // After the first two wins the level-end screen (24/1) comes straight away and the
            // save holds the next index. After the third, the chapter text (29/1) comes first.
            if (level < 2) {
                waitFor(screen, 24, 1);
                assertEquals(String.valueOf(level + 1), record("rs1")[1]);
                keys("5");
            }
        }
        waitFor(screen, 29, 1); // the chapter text
        keys("5");
        waitFor(screen, 24, 1);
        assertEquals(3, mapIndex(screen));
        assertEquals("3", record("rs1")[1]);
    }

    @Test
    void continueLoadsTheSavedLevelWithTheHeroesExperience() throws Exception {
        GameScreen screen = battle();
        winBattle(screen);
        waitFor(screen, 24, 1);
        // The saved record is kept to compare with the heroes after the level is reloaded from it.
        String[] saved = record("rs1");
        keys("5");
        untilPlayerTurn(screen);
        inGameMenu(screen, "4,5"); // quit to the main menu
        waitFor(screen, 2, 0);
        // Six main menu choices show that Continue is offered; 5 picks the first choice.
        assertEquals(6, ((short[][]) get(screen, "choices")).length); // Continue is there
        keys("5");
        untilPlayerTurn(screen);
        assertEquals(1, mapIndex(screen));
        ShortKeyTable heroes = (ShortKeyTable) get(screen, "friendlyUnits");
        // From index 2 the record holds pairs. Each pair is matched to the hero whose slot 18
        // equals the first value, and that hero's slot 33 must equal the second value. With no
        // such hero, hero stays null and the test fails.
        for (int i = 2; i < saved.length; i += 2) {
            Sprite hero = null;
            for (int h = 0; h < heroes.size; h++) {
                if (((Sprite) heroes.objects[h]).sourceData[18] == Short.parseShort(saved[i])) {
                    hero = (Sprite) heroes.objects[h];
                }
            }
            assertEquals(Short.parseShort(saved[i + 1]), hero.sourceData[33]);
        }
    }

    @Test
    void aDefeatOffersARetryThatReloadsTheLevelOrTheMenu() throws Exception {
        GameScreen screen = battle();
        for (int defeat = 0; defeat < 2; defeat++) {
            ((Sprite) get(screen, "selectedUnit")).sourceData[16] = 1; // the Knight, whose death loses
            place(screen, unit(screen, "neutralUnits", 0), 0, 5);
            // Heroes and opponents take turns one by one, the opponents in a shuffled order, so the
            // heroes end their turns until the opponent next to the Knight has hit it.
            long end = System.currentTimeMillis() + 60000;
            // Keeps ending friendly turns at 15/1 until the defeat screen (state 27) appears,
            // failing after 60 seconds.
            while (state(screen, "screenState") != 27) {
                assertTrue(System.currentTimeMillis() < end, "at " + state(screen, "screenState") + "/" + state(screen, "screenPhase"));
                if (at(screen, 15, 1)) {
                    keys("9");
                }
                Thread.sleep(50);
            }
            // 27/1 is the defeat message; 5 leads to the retry question at 27/2.
            waitFor(screen, 27, 1);
            keys("5");
            waitFor(screen, 27, 2);
            if (defeat == 0) {
                // 2 moves the selection to yes. The level is reloaded at index 0 with all three
                // heroes.
                keys("2,5"); // yes
                untilPlayerTurn(screen);
                assertEquals(0, mapIndex(screen));
                assertEquals(3, ((ShortKeyTable) get(screen, "friendlyUnits")).size);
            }
        }
        // The second time, 8 moves the selection to no, which goes back to the main menu (2/0).
        keys("8,5"); // no
        waitFor(screen, 2, 0);
    }

    @Test
    void aTimeAttackRunIsWonAndLeavesNoSave() throws Exception {
        GameScreen screen = start();
        waitFor(screen, 1, 6);
        press(Canvas.KEY_NUM5);
        waitFor(screen, 2, 0);
        keys("5");
        waitFor(screen, 3, 0);
        // 6 then 5 picks the second entry of the new game menu, the time attack, which asks for a
        // number of battles at 9/2.
        keys("6,5");
        waitFor(screen, 9, 2);
        keys("8,5"); // two battles
        untilPlayerTurn(screen);
        // The rsx store exists while the run lasts.
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("rsx"));
        assertEquals(2, ((ShortKeyTable) get(screen, "friendlyUnits")).size);
        assertEquals(5, ((ShortKeyTable) get(screen, "neutralUnits")).size);
        // A time-attack level is picked from indexes 0 to 5.
        assertTrue(mapIndex(screen) >= 0 && mapIndex(screen) < 6);
        winBattle(screen);
        untilPlayerTurn(screen); // the second battle
        assertEquals(5, ((ShortKeyTable) get(screen, "neutralUnits")).size);
        winBattle(screen);
        waitFor(screen, 29, 1); // the ending text
        keys("5");
        waitFor(screen, 2, 0);
        // Once the ending text is dismissed, the rsx store is deleted, so the finished run leaves
        // no save.
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("rsx"));
    }

    @Test
    void aLevelFileEndingBeforeItsSpawnTableKeepsTheDefaults() throws Exception {
        // menu() stops at the main menu. saveSlot 1 is set so loadScenario has a slot to use.
        GameScreen screen = menu();
        set(screen, "saveSlot", (short) 1);
        // Header, an empty first table and the script command, then nothing.
        File file = new File(new File(GameTest.class.getResource("/").toURI()), "ends-early.bin");
        // The file goes into the classpath root, so the resource path "/ends-early.bin" finds it.
        // Seven shorts are written and nothing more.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int value : new int[] { 0, 0, 0, 0, 0, 1, 0 }) {
                out.writeShort(value);
            }
        }
        call(screen, "loadScenario", "/ends-early.bin");
        // The file is deleted before the assertion, so a failed check still leaves no file behind.
        file.delete();
        assertNull(get(screen, "spawnTable"));
    }
}
