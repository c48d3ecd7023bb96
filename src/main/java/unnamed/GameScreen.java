package unnamed;

import com.welnenia.conqueracts.CAMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Game canvas that is also a Runnable and a Callback. The constructor loads its three text
 * renderers, cursor sprite and icons from the "testRecordStore1" store, then derives layout sizes
 * from them.
 */
public class GameScreen  extends BaseCanvas implements Runnable, Callback
{
	private SaveData textLoader = null;
	private Graphics graphics = null;
	private TextRendererBase font = null;
	private TextRendererBase menuFont = null;
	private TextRendererBase damageFont = null;
	private Canvas2dLayer background = null;
	private TileMap groundLayer = null;
	private TileMap unitLayer = null;
	private TileMap markerLayer = null;
	private Sprite selectedUnit = null;
	private int portraitUnitId = 0;
	private short[] cursor = new short[3];
	public short[] pathRgb = new short[3];
	public Bounds[] hudSprites = null;
	public Bounds[] icons = null;
	public ShortKeyTable savedProgress = null;
	private short[][] unitPath = null;
	private int bottomBound = 0;
	private int barY = 0;
	private int progressTotal = 0;
	private int progressDone = 0;
	private int pageCount = 0;
	private int[] boxPos = new int[2];
	private Bounds dialogBackdrop = null;
	public short boxHeight = 0;
	public short boxWidth = 0;
	public short lineSpacing = 0;
	public short bottomMargin = 0;
	public Bounds[] buttons = new Bounds[3];
	private Bounds portrait = null;
	private Bounds[] sprites;
	private Bounds[] tokenImages;
	private int listOffset = 0;
	private CAMidlet midlet = null;
	private GameView display = null;
	private int screenState = 0;
	private int screenPhase = 0;
	private int returnState = 0;
	private int returnPhase = 0;
	private int doneState = 0;
	private int donePhase = 0;
	private int continueState = 0;
	private int continuePhase = 0;
	private boolean running = false;
	private long animStart = 0L;
	private long blinkUntil = 0L;
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer[] lines = null;
	private StringBuffer[][] pages = null;
	private Vector actionLabels = null;
	private Vector actionIds = null;
	private ShortKeyTable actionStats = null;
	private int difficulty = 0;
	private int musicOff = 1;
	private int heldKey = 0;
	private int scrolledLines = 1;
	private int scrollPixels = 0;
	public int castResult = 1;
	private ShortKeyTable friendlyUnits = null;
	private ShortKeyTable enemyUnits = null;
	private ShortKeyTable neutralUnits = null;
	private ShortKeyTable animatedProps = null;
	private ShortKeyTable sideUnits = null;
	private ShortKeyTable unitKeyBySprite = null;
	private ShortKeyTable unitTokens = null;
	private ShortKeyTable aiTargets = null;
	private ShortKeyTable corpseUnits = new ShortKeyTable();
	private ShortKeyTable corpseMarkers = null;
	private Vector friendlyQueue = null;
	private Vector enemyQueue = null;
	private Vector neutralQueue = null;
	private Vector activeQueue = null;
	private short committedUnitKey = -1;
	private short currentUnitKey = -1;
	private Sprite attackTarget = null;
	/**
	 * Seeded from the clock, so each run produces a different sequence.
	 */
	private Random random = new Random(System.currentTimeMillis());
	private Vector effectIds = null;
	private ShortKeyTable effectTypes = null;
	private ShortKeyTable effectCharges = null;
	private ShortKeyTable effectApplied = null;
	private ShortKeyTable effectSources = null;
	private ShortKeyTable effectTargets = null;
	private ShortKeyTable effectStrengths = null;
	private ShortKeyTable effectParams = null;
	private ShortKeyTable rightIconSpeed = null;
	private ShortKeyTable rightIconX = null;
	private ShortKeyTable rightIconState = null;
	private ShortKeyTable leftIconSpeed = null;
	private ShortKeyTable leftIconX = null;
	private ShortKeyTable leftIconState = null;
	private boolean[][] blockedCells = null;
	private short startNode = 0;
	private short goalNode = 0;
	private Vector closedSet = new Vector<>();
	private Vector openSet = new Vector<>();
	private ShortKeyTable fScore = new ShortKeyTable();
	private ShortKeyTable costSoFar = new ShortKeyTable();
	private ShortKeyTable heuristicCost = new ShortKeyTable(64, 16, true, false);
	private ShortKeyTable cameFrom = new ShortKeyTable();
	public byte[] levelBytes = null;
	public byte[] backupBytes = null;
	public short volume = 128;
	public short lastEffectId = 0;
	public short effectAmount = 0;
	private Attributes cursorMarker = null;
	private int damageAmount = 0;
	private long damageUntil = 0L;
	private short damagedUnit = 0;
	private int currentPage = 0;
	private short[] selectionSlots = null;
	private int[][] hudRects = null;
	private int[][] panelSizes = null;
	private short[][] itemIds = null;
	private short[][] spawnTable = null;
	private short[][] dialogRows = null;
	private ShortKeyTable tileTriggers = null;
	private short[][] conditionRows = null;
	private short[][] scriptRows = null;
	private ShortKeyTable unitTriggers = null;
	private ShortKeyTable unitTemplates = null;
	private short[][] tileSwaps = null;
	private long[][] tileSwapTimes = null;
	private Vector commandQueue = null;
	private Vector argQueue = null;
	private Vector extraQueue = null;
	private int commandReturnState = -1;
	private int commandReturnPhase = -1;
	private short introTextId = 0;
	private short goalTextId = 0;
	private short mapIndex = 0;
	private short nextMapIndex = 0;
	private short dialogIndex = 0;
	private boolean actionPending = false;
	private short[][] choices = null;
	private short runLengthChoice = 0;
	private short randomMapStep = 0;
	private short[] randomMaps = null;
	private short[] randomHeroIds = null;
	private short saveSlot = 0;
	private long timerStart = 0L;
	public Player music = null;
	private static final int ATTRIB_REACH = 20;
	private static final int ATTRIB_COUNTER = 26;
	private static final int ATTRIB_HP = 16;
	private static final int ATTRIB_MAX_HP = 24;
	private static final int ATTRIB_EXPIRY = 29;
	private static final int ANIM_DELAY = 50;
	private static final int MAX_POINTS = 4;
	private static final int WALKABLE_TILE = 0;
	private static final int FLAG_TILE = 2;
	private static final byte CONDITION_MOVE = 7;

	public GameScreen(CAMidlet aMidlet, GameView aDisplay)
	{
		midlet = aMidlet;
		display = aDisplay;
		screenState = 1;
		screenPhase = 1;
		continuePhase = 0;
		running = true;

		textLoader = SaveData.openInstance("testRecordStore1");
		// An IOException is only printed and construction goes on. The loadObject calls below
		// still run against the same store.
		try {
			textLoader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}

		font = (TextRendererBase) textLoader.loadObject((short) 46, false);
		font.link(null);
		font.init();
		menuFont = (TextRendererBase) textLoader.loadObject((short) 45, false);
		menuFont.link(null);
		menuFont.init();
		damageFont = (TextRendererBase) textLoader.loadObject((short) 47, false);
		damageFont.link(null);
		damageFont.init();

		// One and a half times menuFont.mode, with the half rounded down: mode 10 gives 10 + 5 = 15,
		// and mode 11 gives 11 + 5 = 16.
		this.lineSpacing = (short) (this.menuFont.charHeight + (this.menuFont.charHeight >> 1));
		// Three past font.mode, so mode 12 gives 15.
		this.bottomMargin = (short)(this.font.charHeight + 3);

		this.dialogBackdrop = (Bounds)textLoader.loadObject((short)187, false);
		this.dialogBackdrop.link(null);

		// Seven eighths of the cursor sprite's width, truncated before multiplying: width 50 gives
		// (50 >> 3) * 7 = 6 * 7 = 42, not 43.
		this.boxHeight = (short)((this.dialogBackdrop.getWidth() >> 3) * 7);
		// Three quarters of the cursor sprite's height, truncated before multiplying: height 30
		// gives (30 >> 2) * 3 = 7 * 3 = 21.
		this.boxWidth = (short)((this.dialogBackdrop.getHeight() >> 2) * 3);

		this.portrait = (Bounds)textLoader.loadObject((short)56, false);
		this.portrait.link(null);

		this.icons = new Bounds[7];
		this.icons[0] = (Bounds)textLoader.loadObject((short)189, false);
		this.icons[1] = (Bounds)textLoader.loadObject((short)190, false);
		this.icons[2] = (Bounds)textLoader.loadObject((short)141, false);
		this.icons[3] = (Bounds)textLoader.loadObject((short)142, false);
		this.icons[4] = (Bounds)textLoader.loadObject((short)140, false);
		this.icons[5] = (Bounds)textLoader.loadObject((short)143, false);
		this.icons[6] = (Bounds)textLoader.loadObject((short)188, false);

		// Counts down through all seven slots. Every slot must have been filled above, since a
		// null entry would throw a NullPointerException here.
		for (int i = icons.length; --i >= 0; )
        	this.icons[i].link(null);

		this.friendlyUnits = new ShortKeyTable(false, true);
		this.enemyUnits = new ShortKeyTable(false, true);
		this.neutralUnits = new ShortKeyTable(false, true);
		this.animatedProps = new ShortKeyTable(false, true);
		this.unitKeyBySprite = new ShortKeyTable(true, false);
		this.mapIndex = 0;
		this.savedProgress = new ShortKeyTable();
		// the main loop waits until this moment before its first tick
		this.animStart = System.currentTimeMillis() + 1500L;

		// musicOff starts at 1, so the MIDI track below is loaded only if musicOff has been set to 0
		// before the check, for example by loadSettings. Keep this call ahead of the check.
		loadSettings();

		if (this.musicOff == 0)
			this.loadSound("/sound.mid", "audio/midi");
	}


    /* Draws the current screen state; screenPhase selects the step within it. */
    public void paint(Object surface) {
        // The helper draw calls use this field, so it must be set before any of them run.
        graphics = (Graphics) surface;
        // An exception ends this frame's drawing at that point, and whatever was already drawn
        // stays on the surface.
        try {
            switch (screenState) {
                case 1:
                    // Intro: two title halves slide in from the top and bottom, then the captions follow
                    switch (screenPhase) {
                        case 0:
                            // The slide is done only when both halves have reached or passed their
                            // targets. The comparisons are inclusive because a step of 2 or 4 px
                            // can jump past the exact target.
                            if (sprites[0].position[1] >= barY
                                    && sprites[1].position[1] <= bottomBound) {
                                // After both halves settle there is a 1500 ms hold, counted from
                                // the last slide step's timestamp in animStart, before the
                                // captions are placed.
                                if (animStart + 1500L < System.currentTimeMillis()) {
                                    // The caption x is boxPos[0] as left by centerBox.
                                    // Caption 2 ends half its own height above the middle line,
                                    // where caption 3 starts. With half of display.getViewHeight() at 160
                                    // and height 20, caption 2 spans 130 to 150 and caption 3
                                    // starts at 160.
                                    centerBox(sprites[2].getWidth(), sprites[2].getHeight());
                                    sprites[2].position[0] = (short) boxPos[0];
                                    sprites[2].position[1] = (short) ((display.getViewHeight() >> 1) - sprites[2].getHeight() - (sprites[2].getHeight() >> 1));
                                    centerBox(sprites[3].getWidth(), sprites[3].getHeight());
                                    sprites[3].position[0] = (short) boxPos[0];
                                    sprites[3].position[1] = (short) (display.getViewHeight() >> 1);
                                    // From here on, animStart holds a deadline instead of a past
                                    // timestamp. State 10 shows the captions until it passes,
                                    // which is 2500 ms.
                                    animStart = System.currentTimeMillis() + 2500L;
                                    screenPhase = 10;
                                }
                                break;
                            }
                            // A slide step runs at most once every 20 ms after the previous one.
                            // heldKey skips that wait and also doubles each step below.
                            if (animStart + 20L >= System.currentTimeMillis() && heldKey <= 0) {
                                break;
                            }
                            fillScreen(16777215);
                            // The top half moves down 1 px per step, or 2 with heldKey.
                            if (sprites[0].position[1] < barY) {
                                if (heldKey > 0) {
                                    sprites[0].position[1]++;
                                }
                                sprites[0].position[1]++;
                            }
                            // The bottom half moves up 2 px per step, or 4 with heldKey.
                            if (sprites[1].position[1] > bottomBound) {
                                if (heldKey > 0) {
                                    sprites[1].position[1] -= 2;
                                }
                                sprites[1].position[1] -= 2;
                            }
                            sprites[0].draw(graphics, sprites[0].position[0], sprites[0].position[1], (byte) 0);
                            sprites[1].draw(graphics, sprites[1].position[0], sprites[1].position[1], (byte) 0);
                            // Both the 20 ms step pacing and the 1500 ms settle hold measure from
                            // this timestamp.
                            animStart = System.currentTimeMillis();
                            break;
                        case 1:
                            {
                                // This setup step replaces the sprite array with six newly loaded
                                // images, places them, and then jumps on without drawing anything.
                                sprites = new Bounds[6];
                                sprites[0] = (Bounds) textLoader.loadObject((short) 205, false);
                                sprites[0].link(null);
                                // The top half starts fully above the screen (y = -height) and
                                // targets the centre minus half its height. With half of
                                // display.getViewHeight() at 160 and height 40, it goes from -40 to 140.
                                centerBox(sprites[0].getWidth(), sprites[0].getHeight());
                                sprites[0].position[0] = (short) boxPos[0];
                                sprites[0].position[1] = (short) -sprites[0].getHeight();
                                barY = (short) ((display.getViewHeight() >> 1) - (sprites[0].getHeight() >> 1));
                                sprites[1] = (Bounds) textLoader.loadObject((short) 204, false);
                                sprites[1].link(null);
                                centerBox(sprites[1].getWidth(), sprites[1].getHeight());
                                // gap is how far the top half has to travel from its start just
                                // above the top edge to its target. With display.getViewHeight() 320 and a
                                // 40 px top half, that is 160 - 20 - (-40) = 180.
                                short gap = (short) ((display.getViewHeight() >> 1) - (sprites[0].getHeight() >> 1) - sprites[0].position[1]);
                                sprites[1].position[0] = (short) boxPos[0];
                                sprites[1].position[1] = (short) ((display.getViewHeight() >> 1) + (gap << 1) + sprites[1].getHeight());
                                // The bottom half stops with its top edge at the centre plus half
                                // the top half's height, which is exactly where the top half's
                                // bottom edge ends, so the two halves meet without overlap. With
                                // the numbers above, the top half spans 140 to 180 and the bottom
                                // half starts at 180.
                                bottomBound = (short) ((display.getViewHeight() >> 1) + (sprites[0].getHeight() >> 1));
                                sprites[2] = (Bounds) textLoader.loadObject((short) 202, false);
                                sprites[2].link(null);
                                sprites[3] = (Bounds) textLoader.loadObject((short) 206, false);
                                sprites[3].link(null);
                                sprites[4] = (Bounds) textLoader.loadObject((short) 203, false);
                                sprites[4].link(null);
                                sprites[5] = (Bounds) textLoader.loadObject((short) 54, false);
                                sprites[5].link(null);
                                // sprites[5] keeps the centred position from centerBox on both
                                // axes. It is shown alone in state 11.
                                centerBox(sprites[5].getWidth(), sprites[5].getHeight());
                                sprites[5].position[0] = (short) boxPos[0];
                                sprites[5].position[1] = (short) boxPos[1];
                                // continuePhase is where the intro continues once loading is done.
                                screenPhase = continuePhase;
                                break;
                            }
                        case 6:
                            {
                                fillScreen(6697830);
                                // drawDialog reads boxPos as its top-left, so centerBox has
                                // to run first.
                                centerBox(boxWidth, boxHeight);
                                drawDialog(boxPos, new int[]{boxWidth, boxHeight}, false, false, false, true);
                                textLoader.readString((short) 33, true, textBuffer);
                                // The text is recentred horizontally. Its y is the box top plus
                                // boxHeight minus twice charWidth, so it sits near the bottom
                                // edge.
                                centerBox(menuFont.charWidth * textBuffer.length(), boxHeight);
                                menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1] + boxHeight - (menuFont.charWidth << 1), menuFont.charWidth * textBuffer.length(),
                                        menuFont.charHeight, 0, textBuffer.length(), false, 0);
                                graphics.setColor(6697830);
                                drawSelection();
                                showMessage((short) 217, 2);
                                break;
                            }
                        case 10:
                            if (animStart > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[2].draw(graphics, sprites[2].position[0], sprites[2].position[1], (byte) 0);
                                sprites[3].draw(graphics, sprites[3].position[0], sprites[3].position[1], (byte) 0);
                                break;
                            }
                            // Moving to state 6 draws nothing this frame. The next paint draws the
                            // text screen.
                            screenPhase = 6;
                            break;
                        case 11:
                            // State 11 shows sprites[5] until animStart passes, then places
                            // captions 4 and 3 and starts a new 2500 ms hold in state 12.
                            if (animStart > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[5].draw(graphics, sprites[5].position[0], sprites[5].position[1], (byte) 0);
                                break;
                            }
                            // Caption 4 ends exactly on the middle line and caption 3 starts half
                            // its own height below it. With middle 160 and heights 20, caption 4
                            // spans 140 to 160 and caption 3 starts at 170.
                            centerBox(sprites[4].getWidth(), sprites[4].getHeight());
                            sprites[4].position[0] = (short) boxPos[0];
                            sprites[4].position[1] = (short) ((display.getViewHeight() >> 1) - sprites[4].getHeight());
                            centerBox(sprites[3].getWidth(), sprites[3].getHeight());
                            sprites[3].position[0] = (short) boxPos[0];
                            sprites[3].position[1] = (short) ((display.getViewHeight() >> 1) + (sprites[3].getHeight() >> 1));
                            animStart = System.currentTimeMillis() + 2500L;
                            screenPhase = 12;
                            break;
                        case 12:
                            if (animStart > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[4].draw(graphics, sprites[4].position[0], sprites[4].position[1], (byte) 0);
                                sprites[3].draw(graphics, sprites[3].position[0], sprites[3].position[1], (byte) 0);
                                break;
                            }
                            screenPhase = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // In states 2 to 4, screenPhase is also the highlighted row passed to
                    // drawCounterAt.
                    fillScreen(6697830);
                    centerBox(boxWidth, boxHeight);
                    drawDialog(boxPos, new int[]{boxWidth, boxHeight}, true, true, true, true);
                    drawCounterAt(screenPhase, choices.length);
                    break;
                case 3:
                    fillScreen(6697830);
                    centerBox(boxWidth, boxHeight);
                    drawDialog(boxPos, new int[]{boxWidth, boxHeight}, true, true, true, true);
                    drawCounterAt(screenPhase, GameTables.playMenu.length);
                    break;
                case 4:
                    fillScreen(6697830);
                    centerBox(boxWidth, boxHeight);
                    drawDialog(boxPos, new int[]{boxWidth, boxHeight}, false, true, true, true);
                    drawCounterAt(screenPhase, GameTables.optionsMenu.length);
                    // The caption is indexed by screenPhase before the bound check below, so lines
                    // needs an entry for every screenPhase value, including the one equal to
                    // options.length.
                    centerBox(menuFont.charWidth * lines[screenPhase].length(), menuFont.charHeight);
                    menuFont.paint(graphics, lines[screenPhase], boxPos[0], boxPos[1] - 10, menuFont.charWidth * lines[screenPhase].length(), menuFont.charHeight, 0,
                            lines[screenPhase].length(), false, 0);
                    // screenPhase equal to options.length is a row with no values, so no values and
                    // no arrows are drawn for it.
                    if (screenPhase < GameTables.optionsMenu.length) {
                        Bounds arrow = icons[1];
                        int arrowLeftX = 0;
                        int arrowRightX = 0;
                        int arrowY = 0;
                        // Each option has two value lines, drawn at 5 and 15 px below the centred
                        // y.
                        int firstWidth = menuFont.charWidth * pages[screenPhase][0].length();
                        centerBox(firstWidth, menuFont.charHeight);
                        menuFont.paint(graphics, pages[screenPhase][0], boxPos[0], boxPos[1] + 5, menuFont.charWidth * pages[screenPhase][0].length(), menuFont.charHeight, 0,
                                pages[screenPhase][0].length(), false, 0);
                        // The arrows flank the first value only for option 0 with difficulty 0 or
                        // option 1 with musicOff 0. In every other case they go around the second
                        // value.
                        if (screenPhase == 0 && difficulty == 0 || screenPhase == 1 && musicOff == 0) {
                            arrowLeftX = boxPos[0];
                            // The right arrow's base is the last character's x, and both arrows
                            // are drawn 8 px outward. With x 40, charWidth 6 and a 4-char value,
                            // the arrows land at 32 and 66.
                            arrowRightX = arrowLeftX + firstWidth - menuFont.charWidth;
                            arrowY = boxPos[1] + 5;
                        }
                        int secondWidth = menuFont.charWidth * pages[screenPhase][1].length();
                        centerBox(secondWidth, menuFont.charHeight);
                        menuFont.paint(graphics, pages[screenPhase][1], boxPos[0], boxPos[1] + 15, menuFont.charWidth * pages[screenPhase][1].length(), menuFont.charHeight, 0,
                                pages[screenPhase][1].length(), false, 0);
                        // No arrows placed on the first line: mark the second one
                        if (arrowLeftX == 0 || arrowY == 0) {
                            // Zero doubles as the "not placed" marker for the arrow position.
                            arrowLeftX = boxPos[0];
                            arrowRightX = arrowLeftX + secondWidth - menuFont.charWidth;
                            arrowY = boxPos[1] + 15;
                        }
                        // The icon is centred vertically on the text row. With charHeight 8 and
                        // icon height 6, it sits 1 px below the row top.
                        int iconY = arrowY + ((menuFont.charHeight >> 1) - (icons[1].getHeight() >> 1));
                        arrow.draw(graphics, arrowLeftX - 8, iconY, (byte) 0);
                        arrow.draw(graphics, arrowRightX + 8, iconY, (byte) 0);
                    }
                    break;
                case 5:
                    switch (screenPhase) {
                        case 1:
                            fillScreen(6697830);
                            // hudRects[0] supplies both the size to centre and the menu size. The
                            // origin goes to drawMenu as a new array, not boxPos itself.
                            centerBox(hudRects[0][0], hudRects[0][1]);
                            drawMenu(new int[]{boxPos[0], boxPos[1]}, hudRects[0], -1);
                            showMessage((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    // The screen that was showing before is drawn again underneath the soft key.
                    drawScroll(returnState, returnPhase);
                    showMessage((short) 219, 2);
                    break;
                case 8:
                    switch (screenPhase) {
                        case 1:
                            {
                                drawDialog(hudRects[0], panelSizes[0], false, false, false, true);
                                menuFont.paint(graphics, lines[1], hudRects[2][0], hudRects[2][1], panelSizes[2][0], panelSizes[2][1], 0, lines[1].length(),
                                        false, 0);
                                menuFont.paint(graphics, lines[2], hudRects[3][0], hudRects[3][1], panelSizes[3][0], panelSizes[3][1], 0, lines[2].length(),
                                        false, 0);
                                menuFont.paint(graphics, lines[3], hudRects[4][0], hudRects[4][1], panelSizes[4][0], panelSizes[4][1], 0, lines[3].length(),
                                        false, 0);
                                Bounds arrow = icons[1];
                                // listOffset 0 puts the arrows around the panel-3 line; any other
                                // value puts them around the panel-4 line. panelSizes[5][1] is
                                // their y offset.
                                if (listOffset == 0) {
                                    arrow.draw(graphics, hudRects[3][0] - 8, hudRects[3][1] + panelSizes[5][1], (byte) 0);
                                    arrow.draw(graphics, hudRects[3][0] + panelSizes[3][0] + 8, hudRects[3][1] + panelSizes[5][1], (byte) 0);
                                    break;
                                }
                                arrow.draw(graphics, hudRects[4][0] - 8, hudRects[4][1] + panelSizes[5][1], (byte) 0);
                                arrow.draw(graphics, hudRects[4][0] + panelSizes[4][0] + 8, hudRects[4][1] + panelSizes[5][1], (byte) 0);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (screenPhase) {
                        case 2:
                            // Here runLengthChoice is the third argument, where other menus pass -1.
                            drawMenu(hudRects[0], panelSizes[0], runLengthChoice);
                            showMessage((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch (screenPhase) {
                        case 1:
                            {
                                fillScreen(6697830);
                                centerBox(boxWidth, boxHeight);
                                drawDialog(boxPos, new int[]{boxWidth, boxHeight}, false, false, false, true);
                                graphics.setColor(6697830);
                                drawSelection();
                                textLoader.readString((short) 33, true, textBuffer);
                                centerBox(menuFont.charWidth * textBuffer.length(), boxHeight);
                                menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1] + boxHeight - (menuFont.charWidth << 1), menuFont.charWidth * textBuffer.length(),
                                        menuFont.charHeight, 0, textBuffer.length(), false, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 15:
                    {
                        // Each screenPhase only sets flags. The overlays are drawn afterwards in one
                        // fixed order over whatever background was rendered.
                        boolean drawDamage = false;
                        boolean drawUnit = false;
                        boolean drawPanel = false;
                        int softKeyText = 0;
                        switch (screenPhase) {
                            case 1:
                                advanceAnimationFrame();
                                background.render(graphics);
                                drawDamage = true;
                                drawUnit = true;
                                drawPanel = true;
                                // Soft key 208 shows only when friendlyQueue matches friendlyUnits
                                // in count and sourceData[0] equals sourceData[23], which state 22
                                // prints as current and maximum AP.
                                if (friendlyQueue.size() == friendlyUnits.size && selectedUnit.sourceData[0] == selectedUnit.sourceData[23]) {
                                    softKeyText = 208;
                                }
                                break;
                            case 2:
                                // The frame animation advances only while sourceData[26] is
                                // positive.
                                if (selectedUnit.sourceData[26] > 0) {
                                    advanceAnimationFrame();
                                }
                                background.render(graphics);
                                drawPathOutline();
                                showContinueLabel();
                                drawDamage = true;
                                drawUnit = true;
                                drawPanel = true;
                                // Soft key 216 shows only when sourceData[0] is below
                                // sourceData[26].
                                if (selectedUnit.sourceData[0] >= selectedUnit.sourceData[26]) {
                                    break;
                                }
                                softKeyText = 216;
                                break;
                            case 3:
                                drawDamage = true;
                                drawUnit = true;
                                drawPanel = true;
                                break;
                            case 4:
                                // When selectedUnit.state is 0 the background is not rendered, so
                                // the overlays draw over the previous frame's map.
                                if (selectedUnit.direction != 0) {
                                    background.render(graphics);
                                }
                                drawDamage = true;
                                drawUnit = true;
                                drawPanel = true;
                                break;
                            case 5:
                                softKeyText = 216;
                                drawDamage = true;
                                drawUnit = false;
                                drawPanel = true;
                                break;
                            case 6:
                                // The ranges are drawn only when sourceData[0] reaches
                                // sourceData[5], and the move range only for sourceData[10] of 1
                                // or 3. Otherwise only soft key 216 is set, with no overlays.
                                if (selectedUnit.sourceData[0] >= selectedUnit.sourceData[5]) {
                                    background.render(graphics);
                                    short moveMode = selectedUnit.sourceData[10];
                                    if (moveMode == 1 || moveMode == 3) {
                                        drawPathOutline();
                                    }
                                    showContinueLabel();
                                    drawDamage = true;
                                    drawUnit = true;
                                    drawPanel = true;
                                    break;
                                }
                                softKeyText = 216;
                                break;
                            case 8:
                                drawDamage = true;
                                drawUnit = true;
                                drawPanel = true;
                                break;
                            default:
                                background.render(graphics);
                                break;
                        }
                        // Tile swaps and animations step on every frame of this screen, whatever
                        // the screenPhase.
                        cycleTileSwaps();
                        advancePropAnimations();
                        if (drawDamage) {
                            drawDamageText();
                        }
                        if (drawUnit) {
                            drawHealthBarsInRange(selectedUnit);
                        }
                        if (drawPanel) {
                            drawIconColumns();
                            paintStatusBar(graphics);
                        }
                        // Key 216 switches to screenPhase 5 before drawing. Case 5 sets 216 again, so
                        // the screen stays in screenPhase 5 until something else changes it.
                        if (softKeyText > 0) {
                            if (softKeyText == 216) {
                                setMode(15, 5, false);
                            }
                            showMessage((short) softKeyText, 1);
                        }
                        break;
                    }
                case 16:
                    switch (screenPhase) {
                        case 1:
                            background.render(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    cycleTileSwaps();
                    background.render(graphics);
                    drawDamageText();
                    paintStatusBar(graphics);
                    break;
                case 19:
                    background.render(graphics);
                    cycleTileSwaps();
                    drawIconColumns();
                    drawDamageText();
                    paintStatusBar(graphics);
                    break;
                case 20:
                    switch (screenPhase) {
                        case 2:
                            {
                                cycleTileSwaps();
                                background.render(graphics);
                                drawDamageText();
                                paintStatusBar(graphics);
                                // drawDialog and drawCounterAt read screenPhase as the highlighted
                                // row, so it is swapped for currentPage during those two calls
                                // and restored right after.
                                int savedPhase = screenPhase;
                                screenPhase = currentPage;
                                centerBox(boxWidth, boxHeight);
                                drawDialog(boxPos, new int[]{boxWidth, boxHeight}, true, true, true, false);
                                drawCounterAt(screenPhase, lines.length);
                                screenPhase = savedPhase;
                                // actionIds holds one Integer per row. An id of 0 or more shows that
                                // unit type's icon, -1 shows type 0, and any other negative shows
                                // no icon. The icon sits 2 px left of display.getViewWidth().
                                Integer itemId = (Integer) actionIds.elementAt(currentPage);
                                if (itemId.intValue() >= 0) {
                                    Bounds unitIcon = getUnitIcon(itemId.intValue());
                                    unitIcon.draw(graphics, display.getViewWidth() - unitIcon.getWidth() - 2, bottomMargin + 2, (byte) 0);
                                } else if (itemId.intValue() == -1) {
                                    Bounds unitIcon = getUnitIcon(0);
                                    unitIcon.draw(graphics, display.getViewWidth() - unitIcon.getWidth() - 2, bottomMargin + 2, (byte) 0);
                                }
                                if (itemId.intValue() >= 0) {
                                    short[] effectData = actionStats.getValues((short) itemId.intValue());
                                    // A positive first actionStats value is shown alone, followed by
                                    // icons[5].
                                    if (effectData[0] > 0) {
                                        textBuffer = new StringBuffer(new Short(effectData[0]).toString());
                                        centerBox(textBuffer.length() * menuFont.charWidth, menuFont.charHeight);
                                        // After centring, the amount row is moved one text row
                                        // plus 2 px below the centre.
                                        boxPos[1] += menuFont.charHeight + 2;
                                        menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1], 0, 0, 0, textBuffer.length(), false, 0);
                                        icons[5].draw(graphics, boxPos[0] + textBuffer.length() * menuFont.charWidth, boxPos[1], (byte) 0);
                                    } else {
                                        // With no actionStats amount, the two amounts come from
                                        // entityTable columns 4 and 5. Only positive ones are
                                        // printed, and after printing each amount variable holds
                                        // its text length, so it stays positive exactly when its
                                        // icon should be drawn.
                                        int firstAmount = GameTables.entityTable[itemId.intValue()][4];
                                        int secondAmount = GameTables.entityTable[itemId.intValue()][5];
                                        StringBuffer firstText = new StringBuffer(new Integer(firstAmount).toString());
                                        StringBuffer secondText = new StringBuffer(new Integer(secondAmount).toString());
                                        if (secondAmount > 0) {
                                            textBuffer = new StringBuffer(secondText.toString());
                                            secondAmount = secondText.length();
                                            // When both amounts are positive the text reads "first
                                            // second". For 120 and 5 that is "120  5", with icon 4
                                            // at x + 3 chars (inside the two spaces) and icon 3 at
                                            // x + 6 chars. If neither amount is positive,
                                            // textBuffer keeps whatever it held before.
                                            if (firstAmount > 0) {
                                                textBuffer.insert(0, "  ").insert(0, firstText.toString());
                                                firstAmount = firstText.length();
                                            }
                                        } else if (firstAmount > 0) {
                                            textBuffer = new StringBuffer(firstText.toString());
                                            firstAmount = firstText.length();
                                        }
                                        centerBox(textBuffer.length() * menuFont.charWidth, menuFont.charHeight);
                                        boxPos[1] += menuFont.charHeight + 2;
                                        menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1], 0, 0, 0, textBuffer.length(), false, 0);
                                        if (firstAmount > 0) {
                                            icons[4].draw(graphics, boxPos[0] + firstText.length() * menuFont.charWidth, boxPos[1], (byte) 0);
                                        }
                                        if (secondAmount > 0) {
                                            icons[3].draw(graphics, boxPos[0] + textBuffer.length() * menuFont.charWidth, boxPos[1], (byte) 0);
                                        }
                                    }
                                }
                                // The soft key is drawn only when castResult is below 1, and its
                                // label comes from castResultMessageId.
                                if (castResult < 1) {
                                    showMessage(castResultMessageId(castResult), 1);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 21:
                    if (selectedUnit.direction != 0) {
                        background.render(graphics);
                    }
                    cycleTileSwaps();
                    drawDamageText();
                    paintStatusBar(graphics);
                    break;
                case 22:
                    {
                        switch (screenPhase) {
                            case 3:
                                {
                                    // The highlight is on only while more than 750 ms remain
                                    // before blinkUntil. If blinkUntil is set 1000 ms ahead, the
                                    // outlines show for the first 250 ms.
                                    boolean highlight = blinkUntil - 750L > System.currentTimeMillis();
                                    fillScreen(6697830);
                                    portrait.draw(graphics, 4, 4, (byte) 0);
                                    // selectionSlots[0] nonzero outlines the portrait.
                                    // selectionSlots[1] and [2] are 1-based slots in the button
                                    // row and the visible item row, where 0 means nothing is
                                    // selected there.
                                    if (highlight && selectionSlots[0] != 0) {
                                        graphics.setColor(10066380);
                                        graphics.drawRect(hudRects[0][0] - 1, hudRects[0][1] - 1, portrait.getWidth() + 1, portrait.getHeight() + 1);
                                    }
                                    drawDialog(hudRects[1], panelSizes[1], false, false, false, false);
                                    // AP, HP and MP print current/maximum from the sourceData
                                    // pairs 0/23, 16/24 and 21/25.
                                    textBuffer = new StringBuffer(new StringBuffer().append("AP:").append(selectedUnit.sourceData[0])
                                            .append("/").append(selectedUnit.sourceData[23]).toString());
                                    menuFont.paint(graphics, textBuffer, hudRects[1][0] + 15, hudRects[1][1] + 10, menuFont.charWidth * textBuffer.length(), menuFont.charHeight, 0,
                                            textBuffer.length(), false, 0);
                                    textBuffer = new StringBuffer(new StringBuffer().append("HP:").append(selectedUnit.sourceData[ATTRIB_HP])
                                            .append("/").append(selectedUnit.sourceData[ATTRIB_MAX_HP]).toString());
                                    menuFont.paint(graphics, textBuffer, hudRects[1][0] + 15, hudRects[1][1] + 10 + menuFont.charHeight + 2,
                                            menuFont.charWidth * textBuffer.length(), menuFont.charHeight, 0, textBuffer.length(), false, 0);
                                    textBuffer = new StringBuffer(new StringBuffer().append("MP:").append(selectedUnit.sourceData[21])
                                            .append("/").append(selectedUnit.sourceData[25]).toString());
                                    // The shift binds looser than the addition, so this is 2 *
                                    // (charHeight + 2). With charHeight 8, the three rows sit at
                                    // +10, +20 and +30.
                                    menuFont.paint(graphics, textBuffer, hudRects[1][0] + 15, hudRects[1][1] + 10 + (menuFont.charHeight + 2 << 1),
                                            menuFont.charWidth * textBuffer.length(), menuFont.charHeight, 0, textBuffer.length(), false, 0);
                                    drawDialog(hudRects[2], panelSizes[2], false, false, false, false);
                                    // The start x centres three buttons, each as wide as
                                    // getUnitIcon(0) and 5 px apart, on the panel's middle. With
                                    // panel x 10, width 100 and width 16 it gives 10 + 50 - 5 - 16
                                    // - 8 = 31, and the row spans 31 to 89 around centre 60.
                                    int buttonX = hudRects[2][0] + (panelSizes[2][0] >> 1) - 5 - getUnitIcon(0).getWidth() - (getUnitIcon(0).getWidth() >> 1);
                                    int buttonY = hudRects[2][1] + 5;
                                    for (int n = 0; n < buttons.length; n++) {
                                        buttons[n].draw(graphics, buttonX, buttonY, (byte) 0);
                                        // selectionSlots[1] - (n + 1) == 0 means slot n + 1 holds
                                        // the selection, so button 0 matches slot 1.
                                        if (highlight && selectionSlots[1] - (n + 1) == 0) {
                                            graphics.setColor(3355494);
                                            graphics.drawRect(buttonX - 1, buttonY - 1, buttons[n].getWidth() + 1, buttons[n].getHeight() + 1);
                                        }
                                        buttonX += 5 + buttons[n].getWidth();
                                    }
                                    if (sprites != null) {
                                        // The dialog's arrow flag is set when there are more than
                                        // three items.
                                        drawDialog(hudRects[3], panelSizes[3], false, sprites.length > 3, selectionSlots[2] != 0, false);
                                        // Item icons are centred the same way as the buttons,
                                        // using the width of the first item.
                                        int itemX = hudRects[3][0] + (panelSizes[3][0] >> 1) - 5 - sprites[0].getWidth() - (sprites[0].getWidth() >> 1);
                                        int itemY = hudRects[3][1] + 5;
                                        // At most three items are shown, starting at listOffset
                                        for (int n = 0; sprites.length - (listOffset + n) > 0; n++) {
                                            // Drawing starts at listOffset and stops at the end of
                                            // the array or after three items, whichever comes
                                            // first.
                                            sprites[listOffset + n].draw(graphics, itemX, itemY, (byte) 0);
                                            if (highlight && selectionSlots[2] - (n + 1) == 0) {
                                                graphics.setColor(3355494);
                                                graphics.drawRect(itemX - 1, itemY - 1, sprites[n].getWidth() + 1, sprites[n].getHeight() + 1);
                                            }
                                            itemX += 5 + sprites[n].getWidth();
                                            if (n >= 2) {
                                                break;
                                            }
                                        }
                                    } else {
                                        drawDialog(hudRects[3], panelSizes[3], false, false, false, false);
                                    }
                                    showMessage((short) 218, 2);
                                    break;
                                }
                            case 4:
                                {
                                    fillScreen(6697830);
                                    portrait.draw(graphics, hudRects[0][0], hudRects[0][1], (byte) 0);
                                    drawDialog(hudRects[1], panelSizes[1], false, false, false, false);
                                    textBuffer = new StringBuffer();
                                    textLoader.readString(selectedUnit.sourceData[27], true, textBuffer);
                                    // The name row sits one charHeight above the panel centre, the
                                    // level on it, and XP one charHeight below.
                                    centerRect(hudRects[1], panelSizes[1], menuFont.charWidth * textBuffer.length(), menuFont.charHeight);
                                    menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1] - menuFont.charHeight, menuFont.charWidth * textBuffer.length(), menuFont.charHeight, 0,
                                            textBuffer.length(), false, 0);
                                    textBuffer = new StringBuffer(new Integer(selectedUnit.sourceData[19]).toString());
                                    textBuffer.insert(0, "LEVEL ");
                                    centerRect(hudRects[1], panelSizes[1], menuFont.charWidth * textBuffer.length(), menuFont.charHeight);
                                    menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1], menuFont.charWidth * textBuffer.length(), menuFont.charHeight, 0, textBuffer.length(),
                                            false, 0);
                                    short experience = selectedUnit.sourceData[33];
                                    textBuffer = new StringBuffer(new Integer(experience).toString());
                                    textBuffer.insert(0, "XP ");
                                    // XP caps step 75, 150, 300, and a value equal to a cap still
                                    // shows that cap. 75 shows "XP 75/75", 76 shows "XP 76/150",
                                    // 151 shows "XP 151/300", and anything above 300 shows "/MAX".
                                    if (experience - 300 > 0) {
                                        textBuffer.append("/MAX");
                                    } else if (experience - 150 > 0) {
                                        textBuffer.append("/300");
                                    } else if (experience - 75 > 0) {
                                        textBuffer.append("/150");
                                    } else {
                                        textBuffer.append("/75");
                                    }
                                    centerRect(hudRects[1], panelSizes[1], menuFont.charWidth * textBuffer.length(), menuFont.charHeight);
                                    menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1] + menuFont.charHeight, menuFont.charWidth * textBuffer.length(), menuFont.charHeight, 0,
                                            textBuffer.length(), false, 0);
                                    drawMenu(hudRects[4], panelSizes[4], -1);
                                    showMessage((short) 218, 2);
                                    break;
                                }
                            case 5:
                                {
                                    fillScreen(6697830);
                                    portrait.draw(graphics, hudRects[0][0], hudRects[0][1], (byte) 0);
                                    drawDialog(hudRects[1], panelSizes[1], false, false, false, false);
                                    short entityIndex;
                                    // Slots are 1-based. A selected button indexes itemIds[0]
                                    // directly, while an item slot is offset by the scrolled list,
                                    // so listOffset 3 and slot 2 read itemIds[1][4].
                                    if (selectionSlots[1] != 0) {
                                        entityIndex = itemIds[0][selectionSlots[1] - 1];
                                    } else {
                                        entityIndex = itemIds[1][listOffset + selectionSlots[2] - 1];
                                    }
                                    short nameKey = GameTables.entityTable[entityIndex][1];
                                    textLoader.readString(nameKey, false, textBuffer);
                                    centerRect(hudRects[1], panelSizes[1], menuFont.charWidth * textBuffer.length(), menuFont.charHeight);
                                    menuFont.paint(graphics, textBuffer, boxPos[0], boxPos[1], menuFont.charWidth * textBuffer.length(), menuFont.charHeight, 0, textBuffer.length(),
                                            false, 0);
                                    drawMenu(hudRects[4], panelSizes[4], -1);
                                    showMessage((short) 218, 2);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                case 23:
                    switch (screenPhase) {
                        case 3:
                            {
                                centerBox(boxWidth, boxHeight);
                                // The same screenPhase swap applies here for drawDialog and
                                // drawCounter. Both get origin, a copy of the centred top-left.
                                int savedPhase = screenPhase;
                                int[] origin = new int[2];
                                origin[0] = boxPos[0];
                                origin[1] = boxPos[1];
                                screenPhase = currentPage;
                                drawDialog(origin, new int[]{boxWidth, boxHeight}, true, true, true, true);
                                drawCounter(currentPage, lines.length, origin, new int[]{boxWidth, boxHeight});
                                screenPhase = savedPhase;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 24:
                    switch (screenPhase) {
                        case 1:
                            drawScroll(24, 4);
                            showMessage((short) 219, 2);
                            break;
                        case 4:
                            {
                                fillScreen(6697830);
                                centerBox(boxWidth, boxHeight);
                                drawDialog(boxPos, new int[]{boxWidth, boxHeight}, false, false, false, true);
                                centerBox(80, 7);
                                if (lines != null) {
                                    for (int row = 0; row < lines.length; row++) {
                                        if (lines[row] != null) {
                                            centerBox(menuFont.charWidth * lines[row].length(), menuFont.charHeight);
                                            // Each row is recentred on its own width. Rows start
                                            // 15 px above the centred y and step by lineSpacing,
                                            // so with lineSpacing 10 they sit at -15, -5 and +5.
                                            menuFont.paint(graphics, lines[row], boxPos[0], boxPos[1] - 15 + row * lineSpacing,
                                                    menuFont.charWidth * lines[row].length(), menuFont.charHeight, 0, lines[row].length(), false, 0);
                                        }
                                    }
                                }
                                centerBox(boxWidth, boxHeight);
                                // The bar is half as tall as icons[6] is wide and inset four bar
                                // heights from each side. With width 12 and boxWidth 120, the bar
                                // is 6 px tall and 72 px wide, and its bottom is 7 px above the
                                // box bottom.
                                int barHeight = icons[6].getWidth() >> 1;
                                int barInset = barHeight << 2;
                                drawProgressBar(graphics, boxPos[0] + barInset, boxPos[1] + boxHeight - 7 - barHeight, boxWidth - (barInset << 1), barHeight, progressTotal, progressDone);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 26:
                    switch (screenPhase) {
                        case 1:
                            fillScreen(6697830);
                            if (portrait != null)
                                portrait.draw(graphics, hudRects[0][0], hudRects[0][1], (byte) 0);
                            drawMenu(hudRects[1], panelSizes[1], -1);
                            showMessage((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    switch (screenPhase) {
                        case 1:
                            cycleTileSwaps();
                            background.render(graphics);
                            drawDialog(hudRects[0], panelSizes[0], false, false, false, true);
                            menuFont.paint(graphics, lines[0], hudRects[1][0], hudRects[1][1], panelSizes[1][0], panelSizes[1][1], 0, lines[0].length(),
                                    false, 0);
                            showMessage((short) 217, 2);
                            break;
                        case 2:
                            {
                                cycleTileSwaps();
                                background.render(graphics);
                                drawDialog(hudRects[0], panelSizes[0], false, false, false, true);
                                menuFont.paint(graphics, lines[1], hudRects[2][0], hudRects[2][1], panelSizes[2][0], panelSizes[2][1], 0, lines[1].length(),
                                        false, 0);
                                menuFont.paint(graphics, lines[2], hudRects[3][0], hudRects[3][1], panelSizes[3][0], panelSizes[3][1], 0, lines[2].length(),
                                        false, 0);
                                menuFont.paint(graphics, lines[3], hudRects[4][0], hudRects[4][1], panelSizes[4][0], panelSizes[4][1], 0, lines[3].length(),
                                        false, 0);
                                Bounds arrow = icons[1];
                                if (listOffset == 0) {
                                    arrow.draw(graphics, hudRects[3][0] - 8, hudRects[3][1] + panelSizes[5][1], (byte) 0);
                                    arrow.draw(graphics, hudRects[3][0] + panelSizes[3][0] + 8, hudRects[3][1] + panelSizes[5][1], (byte) 0);
                                    break;
                                }
                                arrow.draw(graphics, hudRects[4][0] - 8, hudRects[4][1] + panelSizes[5][1], (byte) 0);
                                arrow.draw(graphics, hudRects[4][0] + panelSizes[4][0] + 8, hudRects[4][1] + panelSizes[5][1], (byte) 0);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 28:
                    switch (screenPhase) {
                        case 1:
                            centerBox(boxWidth, boxHeight);
                            drawDialog(boxPos, new int[]{boxWidth, boxHeight}, false, false, false, true);
                            centerBox(80, 7);
                            if (lines != null) {
                                for (int row = 0; row < lines.length; row++) {
                                    if (lines[row] != null) {
                                        centerBox(menuFont.charWidth * lines[row].length(), menuFont.charHeight);
                                        menuFont.paint(graphics, lines[row], boxPos[0], boxPos[1] - 15 + row * lineSpacing,
                                                menuFont.charWidth * lines[row].length(), menuFont.charHeight, 0, lines[row].length(), false, 0);
                                    }
                                }
                            }
                            showMessage((short) 219, 2);
                            break;
                        case 2:
                            centerBox(boxWidth, boxHeight);
                            drawDialog(boxPos, new int[]{boxWidth, boxHeight}, false, false, false, true);
                            centerBox(80, 7);
                            if (lines != null) {
                                for (int row = 0; row < lines.length; row++) {
                                    if (lines[row] != null) {
                                        centerBox(menuFont.charWidth * lines[row].length(), menuFont.charHeight);
                                        menuFont.paint(graphics, lines[row], boxPos[0], boxPos[1] - 15 + row * lineSpacing,
                                                menuFont.charWidth * lines[row].length(), menuFont.charHeight, 0, lines[row].length(), false, 0);
                                    }
                                }
                            }
                            showMessage((short) 219, 2);
                            break;
                        case 3:
                            centerBox(boxWidth, boxHeight);
                            drawDialog(boxPos, new int[]{boxWidth, boxHeight}, false, false, false, true);
                            centerBox(80, 7);
                            if (lines != null) {
                                int row;
                                for (row = 0; row < lines.length; row++) {
                                    if (lines[row] != null) {
                                        centerBox(menuFont.charWidth * lines[row].length(), menuFont.charHeight);
                                        menuFont.paint(graphics, lines[row], boxPos[0], boxPos[1] - 15 + row * lineSpacing,
                                                menuFont.charWidth * lines[row].length(), menuFont.charHeight, 0, lines[row].length(), false, 0);
                                    }
                                }
                                // The icon goes on the row below the text
                                int iconY = boxPos[1] - 15 + row++ * lineSpacing;
                                // In this screenPhase listOffset selects the unit type whose icon is
                                // shown.
                                Bounds unitIcon = getUnitIcon(listOffset);
                                centerBox(unitIcon.getWidth(), unitIcon.getHeight());
                                boxPos[1] += unitIcon.getHeight() >> 1;
                                unitIcon.draw(graphics, boxPos[0], iconY, (byte) 0);
                            }
                            showMessage((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    switch (screenPhase) {
                        case 1:
                            drawScroll(29, 2);
                            showMessage((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // A failed frame is skipped
        }
    }

    // advances the animation frame of every registered sprite whose frame time has elapsed
    private void advancePropAnimations() {
        int nSize = animatedProps.size;
        while (--nSize >= 0) {
            Sprite spriteDesc = (Sprite) animatedProps.objects[nSize];

            long dwCurrentTime = System.currentTimeMillis();
            // A sprite advances when at least its frame duration has passed since stamp.
            // Example: stamp 1000 and duration 100 advance at 1100 or later. It moves only
            // one frame per call, because stamp is reset to the current time.
            if (spriteDesc.stamp + spriteDesc.attributes.frameDurations[spriteDesc.animation][spriteDesc.facing] <= dwCurrentTime) {
                spriteDesc.stamp = dwCurrentTime;
                // Frames run from 0 to frameCounts - 1 and then wrap to 0. A count of 4 cycles
                // through 0, 1, 2, 3.
                if (spriteDesc.tick < spriteDesc.attributes.frameCounts[spriteDesc.animation][spriteDesc.facing] - 1) {
                    spriteDesc.tick++;
                } else {
                    spriteDesc.tick = 0;
                }
            }
        }
    }

    private final void paintStatusBar(Graphics graphics_) {
        drawSelectedInfo();
        // The name line sits 24 px plus one small-font line plus 1 px above the bottom, so the
        // three 5 px bars fit below it.
        barY = display.getViewHeight() - 24 - font.charHeight - 1;
        graphics_.setColor(3355494);
        graphics_.fillRect(bottomBound, barY, display.getViewWidth(), display.getViewHeight());
        graphics_.setColor(16764006);
        graphics_.drawLine(bottomBound, barY, display.getViewWidth(), barY);
        // The pre-increment draws a second separator line one pixel below the first, giving a
        // two-pixel border.
        graphics_.drawLine(bottomBound, ++barY, display.getViewWidth(), barY);
        barY++;
        bottomBound += 2;
        textBuffer = new StringBuffer();
        textLoader.readString(selectedUnit.sourceData[27], true, textBuffer);
        font.paint(graphics_, textBuffer, bottomBound, barY, font.charWidth * (textBuffer.length()), font.charHeight,
                0, textBuffer.length(), false, 0);
        // The bottom bar is 5 px tall and sits 2 px above the screen edge.
        barY = display.getViewHeight() - 5 - 2;
        // This bar is skipped when its maximum sourceData[25] is zero or negative. The next bar still
        // steps up from this slot, so the gap stays.
        if (selectedUnit.sourceData[25] > 0) {
            drawBar(bottomBound, barY, display.getViewWidth() - bottomBound - 2, 5, selectedUnit.sourceData[21], selectedUnit.sourceData[25],
                    39372, false);
            textBuffer = new StringBuffer(String.valueOf(selectedUnit.sourceData[21]));
            graphics_.setColor(52224);
            // The value is right-aligned at width - 2 because the bottomBound terms cancel. Example:
            // width 176, step 6 and "45" put the text at 162.
            font.paint(graphics_, textBuffer, bottomBound + display.getViewWidth() - bottomBound - 2
                    - (font.charWidth * (textBuffer.length())), barY,
                    font.charWidth * (textBuffer.length()), font.charHeight, 0, textBuffer.length(), false, 0);
        }
        // Each bar sits 7 px above the previous one: 5 px of height and a 2 px gap.
        barY = barY - 5 - 2;
        drawBar(bottomBound, barY, display.getViewWidth() - bottomBound - 2, 5, selectedUnit.sourceData[ATTRIB_HP], selectedUnit.sourceData[ATTRIB_MAX_HP],
                13369344, false);
        textBuffer = new StringBuffer(String.valueOf(selectedUnit.sourceData[ATTRIB_HP]));
        graphics_.setColor(52224);
        font.paint(graphics_, textBuffer, bottomBound + display.getViewWidth() - bottomBound - 2
                - (font.charWidth * (textBuffer.length())), barY,
                font.charWidth * (textBuffer.length()), font.charHeight, 0, textBuffer.length(), false, 0);
        barY = barY - 5 - 2;
        // sourceData[0] is drawn against a fixed maximum of 24.
        drawBar(bottomBound, barY, display.getViewWidth() - bottomBound - 2, 5, selectedUnit.sourceData[0], 24,
                52224, true);
        textBuffer = new StringBuffer(String.valueOf(selectedUnit.sourceData[0]));
        graphics_.setColor(52224);
        font.paint(graphics_, textBuffer, bottomBound + display.getViewWidth() - bottomBound - 2
                - (font.charWidth * (textBuffer.length())), barY,
                font.charWidth * (textBuffer.length()), font.charHeight, 0, textBuffer.length(), false, 0);
    }

    // outlines each tile of the path as a diamond; tiles beyond the unit's reach are drawn at half brightness
    private final void drawPathOutline() {
        if (unitPath != null) {
            // The waypoint values are compared per row with the unit's sourceData[0] to decide whether
            // a tile is within reach.
            short[] stepCosts = buildStepCosts(unitPath, selectedUnit);
            short nWidth = groundLayer.halfTileWidth;
            short nHeight = groundLayer.halfTileHeight;
            short viewX = (short) groundLayer.originOffset[0];
            short viewY = (short) groundLayer.originOffset[1];
            int[] tileCenter = null;

            short maxmove = selectedUnit.sourceData[0];
            int currentX = 0;
            int currentY = 0;
            short r = pathRgb[0];
            short g = pathRgb[1];
            short b = pathRgb[2];

            int step = unitPath.length;
            // Rows are walked from the last one down to selectedUnit.pathIndex. Rows below it are not
            // outlined.
            while (--step >= selectedUnit.pathIndex) {
                if (stepCosts[step] <= maxmove) {
                    graphics.setColor(r, g, b);
                } else {
                    // Out-of-reach tiles use each pathRgb channel shifted right by one, so
                    // 200 becomes 100.
                    drawDiamond(graphics, unitPath[step][0], unitPath[step][1], (short) (pathRgb[0] >> 1), (short) (pathRgb[1] >> 1),
                            (short) (pathRgb[2] >> 1));
                    graphics.setColor(r >> 1, g >> 1, b >> 1);
                }
                tileCenter = groundLayer.getOffsetCoords(unitPath[step][0], unitPath[step][1], viewX, viewY);
                currentX = tileCenter[0];
                currentY = tileCenter[1];

                // The four lines join the top, right, bottom and left points, which are half a
                // tile away from the tile centre.
                graphics.drawLine(currentX, currentY - nHeight, currentX + nWidth, currentY);
                graphics.drawLine(currentX + nWidth, currentY, currentX, currentY + nHeight);
                graphics.drawLine(currentX, currentY + nHeight, currentX - nWidth, currentY);
                graphics.drawLine(currentX - nWidth, currentY, currentX, currentY - nHeight);
            }
        }
    }

    private final void showContinueLabel() {
        showMessage((short) 219, 1);
    }

    // slides the sprites of both side columns: state 1 moves in, state 2 moves out, state 3 has arrived
    private final void drawIconColumns() {
        int margin = 2;
        // Columns start 4 px below bottomMargin.
        int topY = bottomMargin + 2 + margin;
        // Hidden positions use the width of sprite 1 for every key, so all sprites are assumed to
        // share that width.
        int hiddenLeftX = -getUnitIcon(1).getWidth();
        int shownLeftX = margin;

        short[] keys = leftIconX.keys;
        int sz = leftIconX.size;
        while (--sz >= 0) {
            short key = keys[sz];
            Bounds sprite = getUnitIcon(key);
            barY = leftIconSpeed.getValues(key)[0];
            short x = leftIconX.getValues(key)[0];
            short step = leftIconSpeed.getValues(key)[0];
            short slideState = leftIconState.getValues(key)[0];
            if (slideState == 1) {
                if (x - shownLeftX < 0) {
                    x += step;
                }
                // The position is clamped so a step cannot overshoot. At x = -1 with step 4 and
                // shownLeftX 2, the next step gives 3, which snaps to 2 and sets state 3.
                if (x - shownLeftX >= 0) {
                    x = (short) shownLeftX;
                    slideState = 3;
                }
            } else if (slideState == 2) {
                if (x - hiddenLeftX > 0) {
                    x -= step;
                }
                if (x - hiddenLeftX <= 0) {
                    x = (short) hiddenLeftX;
                    slideState = 3;
                }
            }
            // Sprites stack downward by their index: index * (height + 2) + topY.
            getUnitIcon(key).draw(graphics, x, sz * (sprite.getHeight() + 2) + topY, (byte) 0);

            leftIconX.removeKey(key);
            leftIconX.addShort(key, x);
            leftIconState.removeKey(key);
            leftIconState.addShort(key, slideState);
        }

        int shownRightX = display.getViewWidth() - getUnitIcon(1).getWidth() - margin;
        // The hidden right position is a full sprite width past the screen edge.
        int hiddenRightX = display.getViewWidth() + getUnitIcon(1).getWidth();

        short[] rightKeys = rightIconX.keys;
        int rightSize = rightIconX.size;
        while (--rightSize >= 0) {
            short key = rightKeys[rightSize];
            Bounds sprite = getUnitIcon(key);
            barY = -rightIconSpeed.getValues(key)[0];
            short x = rightIconX.getValues(key)[0];
            // The stored speed is negated, so a positive value moves right-side sprites leftward
            // when sliding in.
            short step = (short) -rightIconSpeed.getValues(key)[0];
            short slideState = rightIconState.getValues(key)[0];
            if (slideState == 1) {
                if (x - shownRightX > 0) {
                    x += step;
                }
                if (x - shownRightX <= 0) {
                    x = (short) shownRightX;
                    slideState = 3;
                }
            } else if (slideState == 2) {
                if (x - hiddenRightX < 0) {
                    x -= step;
                }
                if (x - hiddenRightX >= 0) {
                    x = (short) hiddenRightX;
                    slideState = 3;
                }
            }
            getUnitIcon(key).draw(graphics, x, rightSize * (sprite.getHeight() + 2) + topY, (byte) 0);

            rightIconX.removeKey(key);
            rightIconX.addShort(key, x);
            rightIconState.removeKey(key);
            rightIconState.addShort(key, slideState);
        }
    }

    public void onKeyPressed(int key) {
        heldKey = key;
    }

   /**
    * Clears heldKey on every key, then dispatches on screenState and, for several modes, on screenPhase.
    * Keys a mode does not list are ignored unless that mode has a default branch.
    */
   public void onKeyReleased(int key) {
      this.heldKey = 0;
      switch(this.screenState) {
      case 1:
         switch(key) {
         default:
            // Only in phase 6 does a key leave this mode. Each non-null sprite is disposed, from
            // the last index down, and the array is dropped before menu 2 is built. sprites must
            // be non-null here.
            if (this.screenPhase == 6) {
               int index = this.sprites.length;

               while(--index >= 0) {
                  if (this.sprites[index] != null) {
                     this.sprites[index].dispose();
                  }
               }

               this.sprites = null;
               this.buildMenu(2);
            }
            break;
         }
         break;
      case 2:
         // musicOff 0 is the setting under which the loop is loaded and played (see mode 4, key 5).
         // Player state 400 is STARTED, so the loop restarts when it has stopped. This relies on
         // music being non-null whenever musicOff is 0.
         if (this.musicOff == 0 && this.music.getState() != Player.STARTED) {
            this.playSoundLoop(10);
         }

         switch(key) {
         case 4:
            // Keys 4 and 6 step through choices with wraparound. With 4 choices, stepping back
            // from 0 gives 3.
            if (this.screenPhase > 0) {
               --this.screenPhase;
            } else {
               this.screenPhase = this.choices.length - 1;
            }
            break;
         case 5:
            // Column 1 of the selected choices row is the menu id passed to buildMenu.
            short choice = this.choices[this.screenPhase][1];
            switch(choice) {
            default:
               this.buildMenu(choice);
            }
            break;
         case 6:
            if (this.screenPhase < this.choices.length - 1) {
               ++this.screenPhase;
            } else {
               this.screenPhase = 0;
            }
         }
         break;
      case 3:
         switch(key) {
         case 4:
            if (this.screenPhase > 0) {
               --this.screenPhase;
            } else {
               this.screenPhase = this.lines.length - 1;
            }
            break;
         case 5:
            switch(this.screenPhase) {
            default:
               // The selection range comes from lines.length but the target comes from
               // playMenu. playMenu needs at least as many rows as lines.
               this.buildMenu(GameTables.playMenu[this.screenPhase][1]);
            }
            break;
         case 6:
            if (this.screenPhase < this.lines.length - 1) {
               ++this.screenPhase;
            } else {
               this.screenPhase = 0;
            }
         }
         break;
      case 4:
         switch(key) {
         // Keys 2 and 8 both flip the option under the selection. Row 0 toggles difficulty and row
         // 1 toggles musicOff; other rows do nothing.
         case 2:
            switch(this.screenPhase) {
            case 0:
               if (this.difficulty == 0) {
                  this.difficulty = 1;
               } else {
                  this.difficulty = 0;
               }
               break;
            case 1:
               if (this.musicOff == 0) {
                  this.musicOff = 1;
               } else {
                  this.musicOff = 0;
               }
            }
            break;
         case 4:
            if (this.screenPhase > 0) {
               --this.screenPhase;
            } else {
               this.screenPhase = GameTables.optionsMenu.length - 1;
            }
            break;
         case 5:
            // The menu is built first, then music is started or stopped to match musicOff, then the
            // settings are saved.
            this.buildMenu(GameTables.optionsMenu[this.screenPhase][1]);
            if (this.musicOff == 0) {
               this.loadSound("/sound.mid", "audio/midi");
            } else if (this.music != null && this.music.getState() == Player.STARTED) {
               try {
                  this.music.stop();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            this.saveSettings();
            break;
         case 6:
            if (this.screenPhase < GameTables.optionsMenu.length - 1) {
               ++this.screenPhase;
            } else {
               this.screenPhase = 0;
            }
            break;
         case 8:
            switch(this.screenPhase) {
            case 0:
               if (this.difficulty == 0) {
                  this.difficulty = 1;
               } else {
                  this.difficulty = 0;
               }
               break;
            case 1:
               if (this.musicOff == 0) {
                  this.musicOff = 1;
               } else {
                  this.musicOff = 0;
               }
            }
            break;
         }
         break;
      case 5:
         switch(this.screenPhase) {
         case 1:
            switch(key) {
            case 4:
               if (this.currentPage > 0) {
                  --this.currentPage;
               } else {
                  // hudRects[1][1] is the last page index itself, not a count. The wrap goes 0 to
                  // hudRects[1][1] and back to 0.
                  this.currentPage = this.hudRects[1][1];
               }
               break;
            case 5:
               this.setMode(5, 2, false);
               break;
            case 6:
               if (this.currentPage < this.hudRects[1][1]) {
                  ++this.currentPage;
               } else {
                  this.currentPage = 0;
               }
            }
         }
         break;
      case 6:
         switch(key) {
         case 5:
            this.buildMenu(2);
         }
         break;
      case 7:
         switch(key) {
         case 5:
            this.buildMenu(2);
         }
         break;
      case 8:
         switch(this.screenPhase) {
         case 1:
            switch(key) {
            case 2:
               // listOffset acts as a two-way choice of 0 or 1: key 2 picks 0, key 8 picks 1. On
               // confirm, 0 calls setMode and 1 returns to menu 2. Mode 27 phase 2 uses the same
               // scheme.
               if (this.listOffset == 1) {
                  this.listOffset = 0;
               }
               break;
            case 5:
               if (this.listOffset == 0) {
                  this.setMode(8, 2, false);
               } else {
                  this.buildMenu(2);
               }
               break;
            case 8:
               if (this.listOffset == 0) {
                  this.listOffset = 1;
               }
            }
         }
         break;
      case 9:
         switch(this.screenPhase) {
         case 2:
            switch(key) {
            case 2:
               if (this.runLengthChoice > 0) {
                  --this.runLengthChoice;
               } else {
                  // runLengthChoice wraps over the rows of lines. It is a short, hence the cast.
                  this.runLengthChoice = (short)(this.lines.length - 1);
               }
               break;
            case 5:
               this.setMode(9, 1, false);
               break;
            case 8:
               if (this.runLengthChoice < this.lines.length - 1) {
                  ++this.runLengthChoice;
               } else {
                  this.runLengthChoice = 0;
               }
            }
         }
         break;
      default:
         break;
      case 11:
         switch(key) {
         case 5:
            // The saved level is loaded before the menu is rebuilt.
            this.loadSavedLevel();
            this.buildMenu(2);
         }
         break;
      case 12:
         switch(this.screenPhase) {
         default:
         }
         break;
      case 15:
         switch(this.screenPhase) {
         case 1:
            // move the cursor over the board and act on the cell under it
            short[] target = new short[]{this.cursor[0], this.cursor[1]};
            switch(key) {
            case 0:
               this.setMode(23, 1, true);
               break;
            default:
               break;
            case 2:
               if (this.isTargetReady()) {
                  --target[1];
               }
               break;
            case 4:
               if (this.isTargetReady()) {
                  --target[0];
               }
               break;
            case 5:
               // Set to 1 before any check. Mode 20 later overwrites it with the canCastSpell
               // result.
               this.castResult = 1;
               if (this.isTargetReady()) {
                  // Confirm acts on the cursor cell only when it is within range and its groundLayer
                  // tile is not 1. tileIds is indexed [y][x]. No arrow case ran, so target still
                  // equals the cursor here.
                  if (this.isWithinRange(this.selectedUnit.position, this.cursor) && this.groundLayer.tileIds[this.cursor[1]][this.cursor[0]] != 1) {
                     // Each confirm starts fresh lists. actionLabels and actionIds are parallel:
                     // actionIds[i] is the action run when message i is picked in mode 20, so every
                     // insert must go into both at the same index.
                     this.actionLabels = new Vector();
                     this.actionIds = new Vector();
                     this.actionStats = new ShortKeyTable();
                     byte flags;
                     // Flag 1 opens the option list only if some entries were collected. Flags 2
                     // and 4 act directly when nothing was collected, and otherwise open the list.
                     // Flag 3 and any unknown value fall through to the move branch.
                     switch(flags = this.getCellFlags((byte)target[0], (byte)target[1])) {
                     case 1:
                        this.collectSlotActions(target, 29, flags);
                        this.collectSlotActions(target, 30, flags);
                        this.collectSlotActions(target, 31, flags);
                        if (!this.actionLabels.isEmpty()) {
                           this.buildMessageList();
                           this.setMode(20, 1, true);
                        }
                        break;
                     case 2:
                        this.collectSlotActions(target, 29, flags);
                        this.collectSlotActions(target, 30, flags);
                        this.collectSlotActions(target, 31, flags);
                        if (this.actionLabels.isEmpty()) {
                           // Only units whose sourceData[10] is 3 or 1 get a kind-2 path.
                           // Otherwise unitPath keeps its previous value in this branch, while flag 4
                           // clears it to null.
                           if (this.selectedUnit.sourceData[10] == 3 || this.selectedUnit.sourceData[10] == 1) {
                              this.unitPath = this.computePath(this.selectedUnit, this.cursor, 2);
                           }

                           this.attackTarget = (Sprite)this.unitLayer.getCellOccupants((byte)this.cursor[0], (byte)this.cursor[1])[1];
                           this.screenPhase = 6;
                        } else {
                           StringBuffer buffer = new StringBuffer();
                           this.textLoader.readString((short)5, false, buffer);
                           // Text 5 goes in at index 0 with action -1, the same action that
                           // running it directly would take, so both vectors stay aligned.
                           this.actionLabels.insertElementAt(buffer, 0);
                           this.actionIds.insertElementAt(new Integer(-1), 0);
                           this.buildMessageList();
                           this.setMode(20, 1, true);
                        }
                        break;
                     case 3:
                     default:
                        // When sourceData[0] is below sourceData[26] the unit goes to phase 5
                        // instead of moving.
                        if (this.selectedUnit.sourceData[0] < this.selectedUnit.sourceData[26]) {
                           this.screenPhase = 5;
                        } else if (this.isWalkable(this.cursor[0], this.cursor[1])) {
                           this.unitPath = this.computePath(this.selectedUnit, this.cursor, 1);
                           this.screenPhase = 2;
                        }
                        break;
                     case 4:
                        this.collectSlotActions(target, 29, flags);
                        this.collectSlotActions(target, 30, flags);
                        this.collectSlotActions(target, 31, flags);
                        this.attackTarget = (Sprite)this.unitLayer.getCellOccupants((byte)this.cursor[0], (byte)this.cursor[1])[1];
                        if (this.actionLabels.isEmpty()) {
                           if (this.selectedUnit.sourceData[10] != 3 && this.selectedUnit.sourceData[10] != 1) {
                              this.unitPath = null;
                           } else {
                              this.unitPath = this.computePath(this.selectedUnit, this.cursor, 2);
                           }

                           this.screenPhase = 6;
                        } else {
                           StringBuffer buffer = new StringBuffer();
                           this.textLoader.readString((short)5, false, buffer);
                           this.actionLabels.insertElementAt(buffer, 0);
                           this.actionIds.insertElementAt(new Integer(-1), 0);
                           this.buildMessageList();
                           this.setMode(20, 1, true);
                        }
                     }
                  } else if (this.isNearby(this.selectedUnit.position, this.cursor) && this.isWalkable(this.cursor[0], this.cursor[1])) {
                     this.unitPath = this.computePath(this.selectedUnit, this.cursor, 1);
                     this.screenPhase = 2;
                  }
               }
               break;
            case 6:
               if (this.isTargetReady()) {
                  ++target[0];
               }
               break;
            case 7:
               this.setMode(22, 1, true);
               break;
            case 8:
               if (this.isTargetReady()) {
                  ++target[1];
               }
               break;
            case 9:
               if (this.isTargetReady()) {
                  this.setMode(this.screenState, 9, false);
               }
            }

            // This runs only if the key left the phase at 1, so confirms that changed phase skip
            // it. The candidate must lie inside the grid: grid.length bounds x and grid[0].length
            // bounds y. An arrow step off the edge is therefore dropped and nothing is redrawn.
            if (this.screenPhase == 1 && target[0] >= 0 && target[0] < this.groundLayer.grid.length && target[1] >= 0 && target[1] < this.groundLayer.grid[0].length) {
               // A cell counts as a target if it is walkable or has an occupant in slot 1.
               if (this.isWalkable(target[0], target[1]) || this.unitLayer.getCellOccupants((byte)target[0], (byte)target[1])[1] != null) {
                  if (this.isWithinRange(this.selectedUnit.position, target)) {
                     this.cursor[2] = 2;
                     this.pathRgb[0] = this.selectedUnit.sourceData[14];
                     this.pathRgb[1] = this.selectedUnit.sourceData[13];
                     this.pathRgb[2] = this.selectedUnit.sourceData[12];
                     this.setCursorStyle(2);
                  } else if (this.isNearby(this.selectedUnit.position, target)) {
                     this.cursor[2] = 3;
                     this.pathRgb[0] = this.selectedUnit.sourceData[14];
                     this.pathRgb[1] = this.selectedUnit.sourceData[13];
                     this.pathRgb[2] = this.selectedUnit.sourceData[12];
                     this.setCursorStyle(3);
                  } else {
                     this.cursor[2] = 1;
                     // Out-of-reach cells use the unit's colour at half intensity. Each channel is
                     // shifted right by one, e.g. 200 becomes 100. sourceData[14], [13] and [12]
                     // fill pathRgb 0, 1 and 2 in that order.
                     this.pathRgb[0] = (short)(this.selectedUnit.sourceData[14] >> 1);
                     this.pathRgb[1] = (short)(this.selectedUnit.sourceData[13] >> 1);
                     this.pathRgb[2] = (short)(this.selectedUnit.sourceData[12] >> 1);
                     this.setCursorStyle(1);
                  }
               } else {
                  this.cursor[2] = 1;
                  this.pathRgb[0] = (short)(this.selectedUnit.sourceData[14] >> 1);
                  this.pathRgb[1] = (short)(this.selectedUnit.sourceData[13] >> 1);
                  this.pathRgb[2] = (short)(this.selectedUnit.sourceData[12] >> 1);
                  this.setCursorStyle(1);
               }

               // The redraw comes before selectSquare, so the cell is drawn at the new target
               // first.
               this.groundLayer.centerViewOn(target[0], target[1], 0, 0, this.display.getViewWidth(), this.display.getViewHeight());
               this.selectSquare(target);
            }
            break;
         case 2:
            switch(key) {
            case 5:
               // Phase 2 confirm: when sourceData[0] reaches sourceData[26], commitActingUnit runs with the
               // current tile and the phase moves to 3. Any other key returns to phase 1.
               if (this.selectedUnit.sourceData[0] >= this.selectedUnit.sourceData[26]) {
                  this.commitActingUnit(this.currentUnitKey);
                  this.screenPhase = 3;
               } else {
                  this.screenPhase = 1;
               }
               break;
            default:
               this.screenPhase = 1;
            }
            break;
         case 5:
            switch(key) {
            case 9:
               this.setMode(this.screenState, 9, false);
               break;
            default:
               this.screenPhase = 1;
            }
            break;
         case 6:
            switch(key) {
            case 5:
               // Like phase 2, but the check uses sourceData[5] and screenState also switches to 18.
               if (this.selectedUnit.sourceData[0] >= this.selectedUnit.sourceData[5]) {
                  this.commitActingUnit(this.currentUnitKey);
                  this.screenState = 18;
                  this.screenPhase = 3;
               } else {
                  this.screenPhase = 1;
               }
               break;
            default:
               this.screenPhase = 1;
            }
            break;
         default:
            break;
         }
         break;
      case 20:
         switch(key) {
         case 2:
            if (this.currentPage > 0) {
               --this.currentPage;
            } else {
               // Keys 2 and 4 both step back with wraparound, and keys 6 and 8 both step forward.
               // Any other key calls setMode(20, 3).
               this.currentPage = this.actionLabels.size() - 1;
            }
            break;
         case 4:
            if (this.currentPage > 0) {
               --this.currentPage;
            } else {
               this.currentPage = this.actionLabels.size() - 1;
            }
            break;
         case 5:
            // actionIds[currentPage] picks the action. It relies on actionIds being exactly as long as
            // actionLabels. Switching on the Integer unboxes it, so a null entry would throw.
            Integer action = (Integer) this.actionIds.elementAt(this.currentPage);
            // These four fields are set on every confirm in this mode, before the action and
            // whatever its outcome.
            this.doneState = 15;
            this.donePhase = 9;
            this.continueState = 15;
            this.continuePhase = 1;
            switch(action) {
            case -3:
               this.setMode(this.screenState, 3, false);
               break;
            default:
               break;
            case -1:
               if (this.selectedUnit.sourceData[10] == 3 || this.selectedUnit.sourceData[10] == 1) {
                  this.unitPath = this.computePath(this.selectedUnit, this.cursor, 2);
               }
               this.setMode(15, 6, true);
               break;
            case 1:
               // canCastSpell's result is stored in castResult, and mode 21 is entered only when
               // it is 1. The action id becomes the phase. Actions 1, 5, 7, 8, 11, 14, 17 and 21
               // check slot 29; 2, 6, 9, 12, 13, 15, 18 and 23 check slot 30; 3, 10, 16 and 19
               // check slot 31.
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 1, true);
               }
               break;
            case 2:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 2, true);
               }
               break;
            case 3:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.castResult == 1) {
                  this.setMode(21, 3, true);
               }
               break;
            case 5:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 5, true);
               }
               break;
            case 6:
               // The path is rebuilt before the check, so unitPath changes even when the check fails.
               this.unitPath = this.computePath(this.selectedUnit, this.cursor, 2);
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 6, true);
               }
               break;
            case 7:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 7, true);
               }
               break;
            case 8:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 8, true);
               }
               break;
            case 9:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 9, true);
               }
               break;
            case 10:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.castResult == 1) {
                  this.setMode(21, 10, true);
               }
               break;
            case 11:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 11, true);
               }
               break;
            case 12:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 12, true);
               }
               break;
            case 13:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 13, true);
               }
               break;
            case 14:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 14, true);
               }
               break;
            case 15:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 15, true);
               }
               break;
            case 16:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.castResult == 1) {
                  this.setMode(21, 16, true);
               }
               break;
            case 17:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 17, true);
               }
               break;
            case 18:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 18, true);
               }
               break;
            case 19:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.castResult == 1) {
                  this.setMode(21, 19, true);
               }
               break;
            case 21:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.castResult == 1) {
                  this.setMode(21, 21, true);
               }
               break;
            case 23:
               this.castResult = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.castResult == 1) {
                  this.setMode(21, 23, true);
               }
            }
            break;
         case 6:
            if (this.currentPage < this.actionLabels.size() - 1) {
               ++this.currentPage;
            } else {
               this.currentPage = 0;
            }
            break;
         case 8:
            if (this.currentPage < this.actionLabels.size() - 1) {
               ++this.currentPage;
            } else {
               this.currentPage = 0;
            }
            break;
         default:
            this.setMode(20, 3, false);
         }
         break;
      case 22:
         switch(this.screenPhase) {
         case 3:
            // the three entries of selectionSlots mark which row is focused and the column within it
            switch(key) {
            case 0:
               this.setMode(22, 2, false);
               break;
            case 2:
               // At most one selectionSlots entry is non-zero at a time; every move clears one
               // entry and sets another. Row 1 is reachable only when itemIds[0] is non-null,
               // and row 2 only when itemIds[1] is non-null. Null rows are skipped in both
               // directions.
               if (this.selectionSlots[0] != 0) {
                  if (this.itemIds[1] != null) {
                     this.selectionSlots[0] = 0;
                     this.selectionSlots[2] = 1;
                  } else if (this.itemIds[0] != null) {
                     this.selectionSlots[0] = 0;
                     this.selectionSlots[1] = 1;
                  }
               } else if (this.selectionSlots[1] != 0) {
                  this.selectionSlots[1] = 0;
                  this.selectionSlots[0] = 1;
               } else if (this.selectionSlots[2] != 0) {
                  if (this.itemIds[0] != null) {
                     this.selectionSlots[2] = 0;
                     this.selectionSlots[1] = 1;
                  } else {
                     this.selectionSlots[2] = 0;
                     this.selectionSlots[0] = 1;
                  }
               }
               break;
            case 4:
               if (this.selectionSlots[1] != 0) {
                  // Row 1 columns wrap within 1..3, so stepping back from 1 gives 3.
                  --this.selectionSlots[1];
                  if (this.selectionSlots[1] < 1) {
                     this.selectionSlots[1] = 3;
                  }
               } else if (this.selectionSlots[2] != 0) {
                  // Row 2 scrolls past its edges. At column 1 it lowers listOffset, and at
                  // column 3 it raises it up to sprites.length - 3. This keeps a three-wide window
                  // over sprites: with 7 sprites, listOffset runs 0..4.
                  if (this.selectionSlots[2] > 1) {
                     --this.selectionSlots[2];
                  } else if (this.listOffset > 0) {
                     --this.listOffset;
                  }
               }
               break;
            case 5:
               if (this.selectionSlots[0] != 0) {
                  this.setMode(this.screenState, 8, false);
               } else if (this.selectionSlots[1] != 0) {
                  this.setMode(this.screenState, 10, false);
               } else if (this.selectionSlots[2] != 0) {
                  this.setMode(this.screenState, 10, false);
               }
               break;
            case 6:
               if (this.selectionSlots[1] != 0) {
                  ++this.selectionSlots[1];
                  if (this.selectionSlots[1] > 3) {
                     this.selectionSlots[1] = 1;
                  }
               } else if (this.selectionSlots[2] != 0) {
                  if (this.selectionSlots[2] < 3) {
                     ++this.selectionSlots[2];
                  } else if (this.listOffset < this.sprites.length - 3) {
                     ++this.listOffset;
                  }
               }
               break;
            case 8:
               if (this.selectionSlots[0] != 0) {
                  if (this.itemIds[0] != null) {
                     this.selectionSlots[0] = 0;
                     this.selectionSlots[1] = 1;
                  } else if (this.itemIds[1] != null) {
                     this.selectionSlots[0] = 0;
                     this.selectionSlots[2] = 1;
                  }
               } else if (this.selectionSlots[1] != 0) {
                  if (this.itemIds[1] != null) {
                     this.selectionSlots[1] = 0;
                     this.selectionSlots[2] = 1;
                  } else {
                     this.selectionSlots[1] = 0;
                     this.selectionSlots[0] = 1;
                  }
               } else if (this.selectionSlots[2] != 0) {
                  this.selectionSlots[2] = 0;
                  this.selectionSlots[0] = 1;
               }
               break;
            default:
               break;
            }
            break;
         case 4:
            switch(key) {
            case 0:
               this.setMode(this.screenState, 3, false);
               break;
            case 4:
               // Pages here clamp at both ends instead of wrapping.
               if (this.currentPage > 0) {
                  --this.currentPage;
               }
               break;
            case 6:
               if (this.currentPage < this.pages.length - 1) {
                  ++this.currentPage;
               }
               break;
            default:
               break;
            }
            break;
         case 5:
            switch(key) {
            case 0:
               this.setMode(this.screenState, 3, false);
               break;
            case 4:
               if (this.currentPage > 0) {
                  --this.currentPage;
               }
               break;
            case 6:
               if (this.currentPage < this.pages.length - 1) {
                  ++this.currentPage;
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 23:
         switch(this.screenPhase) {
         case 3:
            switch(key) {
            case 4:
               if (this.currentPage > 0) {
                  --this.currentPage;
               } else {
                  this.currentPage = this.lines.length - 1;
               }
               break;
            case 5:
               // currentPage indexes this menu; entries 0 to 3 each open a mode, and larger values
               // do nothing.
               switch(this.currentPage) {
               case 0:
                  this.setMode(this.screenState, 2, false);
                  break;
               case 1:
                  this.setMode(15, 9, false);
                  break;
               case 2:
                  this.setMode(5, 0, false);
                  break;
               case 3:
                  this.setMode(24, 2, false);
               }
               break;
            case 6:
               if (this.currentPage < this.lines.length - 1) {
                  ++this.currentPage;
               } else {
                  this.currentPage = 0;
               }
               break;
            default:
               // Any other key restores the mode and phase held in returnState and returnPhase.
               this.setMode(this.returnState, this.returnPhase, false);
            }
         }
         break;
      case 24:
         switch(this.screenPhase) {
         case 1:
            switch(key) {
            case 5:
               // lines is cleared before the mode change.
               this.lines = null;
               this.setMode(24, 4, false);
            }
         }
         break;
      case 26:
         switch(this.screenPhase) {
         case 1:
            switch(key) {
            case 4:
               if (this.currentPage > 0) {
                  --this.currentPage;
               }

               // Key 4 restarts the timer even when already on the first page. Key 6 restarts it
               // only when the page actually advanced.
               this.animStart = System.currentTimeMillis();
               break;
            case 5:
               // Confirm is accepted only once 750 ms have passed since animStart.
               if (this.animStart + 750L < System.currentTimeMillis()) {
                  this.setMode(26, 2, false);
               }
               break;
            case 6:
               if (this.currentPage < this.pages.length - 1) {
                  ++this.currentPage;
                  this.animStart = System.currentTimeMillis();
               }
            }
         }
         break;
      case 27:
         switch(this.screenPhase) {
         case 1:
            switch(key) {
            case 5:
               // Only slots 1 and 2 react; any other saveSlot value ignores confirm.
               switch(this.saveSlot) {
               case 1:
                  this.setMode(27, 2, false);
                  break;
               case 2:
                  this.buildMenu(2);
               }
            }
            break;
         case 2:
            switch(key) {
            case 2:
               if (this.listOffset == 1) {
                  this.listOffset = 0;
               }
               break;
            case 5:
               if (this.listOffset == 0) {
                  this.setMode(24, 3, false);
               } else {
                  this.buildMenu(2);
               }
               break;
            case 8:
               if (this.listOffset == 0) {
                  this.listOffset = 1;
               }
            }
         }
         break;
      case 28:
         switch(this.screenPhase) {
         case 1:
            switch(key) {
            case 5:
               this.lines = this.pages[1];
               // lines is switched to the next page set before setMode so the new phase reads it.
               // animStart is placed 2500 ms ahead of now.
               this.animStart = System.currentTimeMillis() + 2500L;
               this.setMode(28, 2, false);
            }
            break;
         case 2:
            switch(key) {
            case 5:
               this.lines = this.pages[2];
               this.animStart = System.currentTimeMillis() + 2500L;
               this.setMode(28, 3, false);
            }
            break;
         case 3:
            switch(key) {
            case 5:
               this.setMode(28, 4, false);
            }
         }
         break;
      case 29:
         switch(this.screenPhase) {
         case 1:
            switch(key) {
            case 5:
               // Music is stopped only when musicOff is 0 and the player is STARTED. Unlike the
               // mode-4 stop, this does not check music for null.
               if (this.musicOff == 0 && this.music.getState() == Player.STARTED) {
                  try {
                     this.music.stop();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               this.setMode(29, 2, false);
            }
         }
      }
   }

	/**
	 * Only listType 2 and 1 pick tables. Every key in the source table gets the given value and a
	 * quarter of the unit width, replacing what it held.
	 */
	private void setIconColumnState(short listType, short value) {
		ShortKeyTable speedTable = null;
		ShortKeyTable stateTable = null;
		ShortKeyTable xTable = null;
		switch (listType) {
		case 2: {
            speedTable = rightIconSpeed;
            stateTable = rightIconState;
            xTable = rightIconX;
			break;
		}
		case 1: {
            speedTable = leftIconSpeed;
            stateTable = leftIconState;
            xTable = leftIconX;
			break;
		}

		}
		if (xTable.size > 0) {
			// Arithmetic shift: a width of 40 gives 10.
			short quarterWidth = (short) (getUnitIcon(1).getWidth() >> 2);
			short[] keys = xTable.keys;
			int index = xTable.size;
			while (--index >= 0) {
				stateTable.removeKey(keys[index]);
				stateTable.addShort(keys[index], value);
				speedTable.removeKey(keys[index]);
				speedTable.addShort(keys[index], quarterWidth);
			}
		}
	}

	private void addIconToColumn(short key, short listType) {
		ShortKeyTable speedTable = null;
		ShortKeyTable xTable = null;
		ShortKeyTable stateTable = null;
		int startX = getUnitIcon(1).getWidth();
		// Taken before the switch, so the quarter is always width/4 whatever the direction.
		short quarterWidth = (short) (startX >> 2);
		switch (listType) {
		case 2: {
            speedTable = rightIconSpeed;
            xTable = rightIconX;
            stateTable = rightIconState;
            // Width 40 with a view width of 16 stores 56. Type 1 stores -40 instead.
            startX += display.getViewWidth();
			break;
		}
		case 1: {
            speedTable = leftIconSpeed;
            xTable = leftIconX;
            stateTable = leftIconState;
            startX *= -1;
			break;
		}

		}
		// The sum is cast to short, so large offsets wrap.
		xTable.addShort(key, (short) startX);
		speedTable.addShort(key, quarterWidth);
		stateTable.addShort(key, (short) 1);
	}
	
	private final void collectSlotActions(short[] cell, int slot, int filter) {
		// Negative slots are skipped, and item 0 is skipped below.
		if (selectedUnit.sourceData[slot] >= 0) {
			short itemId = selectedUnit.sourceData[slot];
            StringBuffer label = new StringBuffer();
			if (itemId > 0) {
				int previousCount = actionIds.size();
				textLoader.readString(GameTables.entityTable[itemId][1], false, label);
				switch (filter) {
				// Kind 1 is always offered. Kind 3 is offered only when the unit stands on this
				// cell, and kind 5 only when it does not.
				case 1: {
					if ((selectedUnit.position[0] == cell[0] && selectedUnit.position[1] == cell[1])
							&& GameTables.entityTable[itemId][0] == 3) {
						actionLabels.addElement(label);
						actionIds.addElement(new Integer(itemId));
					}
					if (GameTables.entityTable[itemId][0] == 1) {
						actionLabels.addElement(label);
						actionIds.addElement(new Integer(itemId));
					}
					
					if ((selectedUnit.position[0] == cell[0] && selectedUnit.position[1] == cell[1])
							|| GameTables.entityTable[itemId][0] != 5) {
						break;
					}
					actionLabels.addElement(label);
					actionIds.addElement(new Integer(itemId));
					break;
				}
				// Filters 2 and 4 both accept only kind 2.
				case 2: {
					if (GameTables.entityTable[itemId][0] == 2) {
						actionLabels.addElement(label);
						actionIds.addElement(new Integer(itemId));
					}
					break;
				}
				case 4: {
					if (GameTables.entityTable[itemId][0] == 2) {
						actionLabels.addElement(label);
						actionIds.addElement(new Integer(itemId));
					}
					break;
				}
				case 8: {
					ViewItem occupant = (ViewItem) unitLayer.getCellOccupants((byte) cell[0],
							(byte) cell[1])[0];
					switch ((short) occupant.type) {
					case 193: {
						if (selectedUnit.sourceData[11] == 7) {
							// The item id is replaced here, so the HUD stats below describe this
							// item, not the slot's.
							itemId = selectedUnit.sourceData[31];
							if (itemId > 0) {
                                StringBuffer extraLabel = new StringBuffer();
								actionIds.addElement(new Integer(itemId));
								textLoader.readString(
										GameTables.entityTable[itemId][1], false, extraLabel);
								actionLabels.addElement(extraLabel);
								buildMessageList();
								setMode(20, 1, true);
							}
						}
						break;
					}
					}break;
				}
				}
				// a new entry was added: record its stats for the HUD
				if (previousCount < actionIds.size()) {
					short[] stats = new short[3];
					short unitType = unitKeyBySprite.getValues(selectedUnit.getId())[0];
					short[] matches = effectSources.keysWithValue(unitType);
					if (matches != null) {
						// Walking down, lower indices overwrite, so the first matching key wins.
						// With no match stats[0] stays 0.
						int index = matches.length;
						while (--index >= 0) {
							short key = matches[index];
							if (effectTypes.getValues(key)[0] == itemId && effectCharges.getValues(key)[0] > 0) {
								stats[0] = effectCharges.getValues(key)[0];
							}
						}
					}
					// The cost when affordable, else the shortfall: 5 on hand against a cost of 8
					// gives -3.
					stats[1] = (short) (selectedUnit.sourceData[0] - GameTables.entityTable[itemId][4]);
					if (stats[1] >= 0) {
						stats[1] = GameTables.entityTable[itemId][4];
					}
					stats[2] = (short) (selectedUnit.sourceData[21] - GameTables.entityTable[itemId][5]);
					if (stats[2] >= 0) {
						stats[2] = GameTables.entityTable[itemId][5];
					}
					actionStats.addShorts(itemId, stats);
				}
			}
		}
	}

	private final void commitActingUnit(short col) {
		// committedUnitKey starts at -1, so the first non-negative column always triggers the callback.
		if (committedUnitKey != col) {
			onUnitSelected(selectedUnit);
		}
		committedUnitKey = col;
	}
	
	private final void selectSquare(short[] cell) {
		try {
			markerLayer.removeChildById(cursorMarker.getId());
			cursor[0] = cell[0];
			cursor[1] = cell[1];
			cursorMarker.position[0] = cell[0];
			cursorMarker.position[1] = cell[1];
			markerLayer.addChild(cursorMarker, true);
		} catch (Exception e) {
			// Failures are only printed. The cursor may keep the previous cell and is still used
			// below.
			e.printStackTrace();
		}
		short unitType = getCellUnitId((byte) cursor[0], (byte) cursor[1]);
		// An empty cell or one holding the selected unit's own type propagates; a rival type
		// refreshes instead.
		if (unitType >= 0) {
			if (unitType == unitKeyBySprite.getValues(selectedUnit.getId())[0]) {
				setIconColumnState((short) 2, (short) 2);
			} else {
				refreshCellsFor((short) 2);
			}
		} else {
			setIconColumnState((short) 2, (short) 2);
		}
	}
	
	private final void setCursorStyle(int mode) {
		switch (mode) {
		case 1: {
			cursorMarker.cellIndex = 1;
			break;
		}
		case 2: {
			cursorMarker.cellIndex = 0;
			break;
		}
		case 3: {
			cursorMarker.cellIndex = 2;
			break;
		}
		}
		// Always restarts the timer, even for an unknown mode that leaves size unchanged.
		cursorMarker.frameIndex = 0;
		cursorMarker.stamp = System.currentTimeMillis();
	}

    public void run()
    {
        while (running) 
        {
            actionPending = false;
            
            switch (screenState)
            {
                case 29:
                    switch (screenPhase)
                    {
                        case 0:
                        	switch( saveSlot )
                        	{
                        		case 1:
                        			textBuffer = new StringBuffer();
                                    textLoader.readString(nextMapIndex, false, textBuffer);
                        			break;
                        			
                        		case 2:
                        			textLoader.readString((short)7, false, textBuffer);
                        			break;
                        	}
                    
                            // The text is split before string 219 is read into textBuffer. Reading
                            // first would mix the two texts.
                            splitLines(textBuffer.toString());
                            textLoader.readString((short)219, false, textBuffer);
                            // The box keeps a 4-pixel margin on every side and leaves room for one
                            // line and 3 pixels below it. Example: a 240 x 320 screen with
                            // 12-pixel lines gives a 232 x 297 box.
                            setupPanels(4, 4, display.getViewWidth() - 8, display.getViewHeight() - 8 - font.charHeight - 3);
                            setMode(29, 1, false);
                            break;

                        case 1:
                            // musicOff of 0 is the setting under which music plays here. The loop
                            // restarts only if the player is not already started.
                            if(musicOff == 0)
                            	if(music.getState() != Player.STARTED)
                            		playSoundLoop(1);
                            	
                            if( animStart > System.currentTimeMillis() )
                            	setMode(29, 2, false);
                            break;
                        case 2:
                        	// On saveSlot 1, maps 2 and 5 save the next stage value and reload
                        	// through state 24 phase 3. Any other map clears state and returns to
                        	// state 2.
                        	if( saveSlot == 1 )
                        	{
	                        	switch( mapIndex )
	                            {
	                                case 2:
	                                	nextMapIndex = 3;
	                                	saveRecords();
	            	                    setMode(24, 3, false);
	                                    break;
	                                    
	                                case 5:
	                                	nextMapIndex = 6;
	                                	saveRecords();
	                                	setMode(24, 3, false);
	                                    break;
	                                    
	                                default:
	                                	resetLevelState();
	                                	buildMenu(2);
	                                    break;
	                            }
                        	}
                        	else
                        	{
                        		textBuffer = new StringBuffer("rsx");
                            	
                            	// listRecordStores returns null when the MIDlet suite has no
                            	// record stores, so the null check comes before the loop. The
                            	// store is deleted only if it is listed. Failures are printed and
                            	// the state change still happens.
                            	String list[] = RecordStore.listRecordStores();
                                
                                if( list != null )
                                for( int i2 = list.length; --i2 >= 0; )
                                {
                                    if( !list[i2].equals(textBuffer.toString()) )
                                        continue;
                                    
                                    try
                                    {
                                    	RecordStore.deleteRecordStore(textBuffer.toString());
                                    }
                                    catch( RecordStoreNotFoundException recordstorenotfoundexception ) 
                                    {
                                    	recordstorenotfoundexception.printStackTrace();
                                    }
                                    catch( RecordStoreException recordstoreexception )
                                    {
                                    	recordstoreexception.printStackTrace();
                                    }
                                }
                            	buildMenu(2);
                        	}
                            break;
                        }
                        break;

                case 5:
                    switch (screenPhase)
                    {
                        case 0:
                        	textLoader.readString((short)22, true, textBuffer);
                            splitLines(textBuffer.toString());
                            hudRects = new int[2][];
                            hudRects[0] = new int[2];
                            hudRects[0][0] = boxWidth;
                            hudRects[0][1] = boxHeight;
                            hudRects[1] = new int[2];
                            // The result is how many text lines fit in the box, for example 100 /
                            // 20 = 5. lineSpacing must be non-zero or this division throws.
                            hudRects[1][0] = hudRects[0][1] / lineSpacing;
                            hudRects[1][1] = lines.length / (hudRects[1][0] - 1);
                            // One line of the box is held back, so a page carries one line fewer
                            // than the box fits. cols must come out non-zero, which means the box
                            // must fit at least two lines, because lines.length % cols is taken
                            // next.
                            int cols = hudRects[1][0] - 1;
                            int rows = hudRects[1][1];
                            // A partial last page, or a text shorter than one box, adds a row.
                            // Example: 10 lines with 5 per box give cols 4 and rows 10 / 4 = 2.
                            // Since 10 % 4 = 2, rows becomes 3, and the 10 lines fill pages 4 + 4
                            // + 2. The last page's index is kept in hudRects[1][1].
                            if(rows == 0 || lines.length % cols != 0)
                                rows++;
                            hudRects[1][1] = rows - 1;
                            pages = new StringBuffer[rows][cols];
                            int r = 0;
                            int c;
                            // The loop fills row r left to right, then wraps c back to 0 and moves
                            // to the next row. It stops once r * cols + c reaches the number of
                            // lines. Slots past the last line stay null.
                            for(c = 0; r * cols + c < lines.length; )
                                if(c < cols)
                                {
                                    pages[r][c] = lines[r * cols + c];
                                    c++;
                                }
                                else
                                {
                                    c = 0;
                                    r++;
                                }

                            currentPage = 0;
                            setMode(screenState, 1, false);
                            break;

                        case 2:
                            setMode(returnState, returnPhase, false);
                            break;

                    }
                    break;
                    
                case 8:
                	switch( screenPhase )
                    {
                        case 0:
                        	
                        	// Without a saved record the menu layout is skipped and a new game
                        	// starts at phase 2.
                        	if( hasSavedRecord() )
                        	{
                        		lines = new StringBuffer[4];
                        		lines[0] = new StringBuffer();
                        		lines[1] = new StringBuffer();
                        		lines[2] = new StringBuffer();
                        		lines[3] = new StringBuffer();
                        		textLoader.readString((short)209, true, lines[0]);
                        		textLoader.readString((short)207, true, lines[1]);
                        		textLoader.readString((short)221, true, lines[2]);
                        		textLoader.readString((short)215, true, lines[3]); 
                        		// Each label is sized as its length times charWidth by
                        		// lineHeight.
                        		short lineHeight = menuFont.charHeight;
                        		short charWidth = menuFont.charWidth;
                        		int length = -1;
                        		hudRects = new int[5][];
                        		panelSizes = new int[6][];
                                length = hudRects.length;
                                while(--length >= 0)
                                    hudRects[length] = new int[2];

                                length = panelSizes.length;
                                while(--length >= 0)
                                    panelSizes[length] = new int[2];

                                // centerRect leaves its result in boxPos. Each hudRects entry
                                // must be copied right after its own call, before the next call
                                // overwrites boxPos.
                                centerRect(new int[] {
                                    0, 0
                                }, new int[] {
                                    display.getViewWidth(), display.getViewHeight()
                                }, boxWidth, boxHeight);
                                hudRects[0][0] = boxPos[0];
                                hudRects[0][1] = boxPos[1];
                                panelSizes[0][0] = boxWidth;
                                panelSizes[0][1] = boxHeight;
                                // barY is one eighth of the box height. The third and fourth
                                // labels are centered in quarter-height strips that start 5 and 6
                                // eighths down. Example: a height of 160 gives barY 20 and strips
                                // at +100 and +120, each 40 tall.
                                barY = boxHeight >> 3;
                                panelSizes[1][0] = lines[0].length() * charWidth;
                                panelSizes[1][1] = lineHeight;
                                centerRect(hudRects[0], panelSizes[0], panelSizes[1][0], panelSizes[1][1]);
                                hudRects[1][0] = boxPos[0];
                                hudRects[1][1] = boxPos[1];
                                panelSizes[2][0] = lines[1].length() * charWidth;
                                panelSizes[2][1] = lineHeight;
                                // The second label is centered in the top half of the box.
                                centerRect(hudRects[0], new int[] {
                                    panelSizes[0][0], panelSizes[0][1] >> 1
                                }, panelSizes[2][0], panelSizes[2][1]);
                                hudRects[2][0] = boxPos[0];
                                hudRects[2][1] = boxPos[1];
                                panelSizes[3][0] = lines[2].length() * charWidth;
                                panelSizes[3][1] = lineHeight;
                                centerRect(new int[] {
                                    hudRects[0][0], hudRects[0][1] + barY * 5
                                }, new int[] {
                                    panelSizes[0][0], panelSizes[0][1] >> 2
                                }, panelSizes[3][0], panelSizes[3][1]);
                                hudRects[3][0] = boxPos[0];
                                hudRects[3][1] = boxPos[1];
                                panelSizes[4][0] = lines[3].length() * charWidth;
                                panelSizes[4][1] = lineHeight;
                                centerRect(new int[] {
                                    hudRects[0][0], hudRects[0][1] + barY * 6
                                }, new int[] {
                                    panelSizes[0][0], panelSizes[0][1] >> 2
                                }, panelSizes[4][0], panelSizes[4][1]);
                                hudRects[4][0] = boxPos[0];
                                hudRects[4][1] = boxPos[1];
                                // This is the vertical offset that centers an icon on a text line.
                                // Example: 14-pixel lines and an 8-pixel icon give 7 - 4 = 3.
                                panelSizes[5][1] = (lineHeight >> 1) - (icons[1].getHeight() >> 1);
                                listOffset = 0;
                                animStart = System.currentTimeMillis();
                                setMode(screenState, 1, false);
                        	}
                        	else
                        		setMode( screenState, 2, false );
                        	
                            break;

                        case 2:
                        	// A new game uses saveSlot 1, clears nextMapIndex and saves before
                        	// loading the level.
                        	saveSlot = 1;
                        	
                        	if( musicOff == 0 )
                            {
                            	playSoundLoop(1);
                            }
                        	
                        	initUnitIcons();
                        	nextMapIndex = 0;
                            saveRecords();
                            setMode(24, 3, false);
                            break;
                        
                    }
                	break;

                case 11:
                    if( hasSavedRecord() )
                    {
                        // Units are created only if the HUD sprites are not already loaded, so
                        // continuing from a live session keeps them.
                        if( hudSprites == null )
                            initUnitIcons();
                        saveSlot = 1;
                        setMode(24, 3, false);
                        break;
                    }
                    buildMenu(2);
                    break;

                case 12:
                    switch (screenPhase)
                    {
                        case 0:
                            portrait = (Bounds)textLoader.loadObject((short)56, false);
                            portrait.link(null);
                            textBuffer = new StringBuffer();
                            textLoader.readString((short)33, false, textBuffer);
                            // The 1000 ms delay is measured from here. Phase 2 clears running,
                            // which ends the loop and quits the midlet.
                            animStart = System.currentTimeMillis() + 1000L;
                            setMode(12, 1, false);
                            break;

                        case 1:
                            if(System.currentTimeMillis() - animStart > 0L)
                                setMode(12, 2, false);
                            break;

                        case 2:
                            running = false;
                            break;
                    }
                    break;

                case 14:
                    switch (screenPhase)
                    {
                        case 0:
                            prepareTurn();
                            onIdle();
                            break;

                        case 1:
                            // Friendly units wait in friendlyQueue. While any remain, the state
                            // goes to 15. doneState and donePhase (14, 9) and continueState and continuePhase (15,
                            // 1) are the state and phase that later steps return to.
                            if(friendlyQueue.size() > 0)
                            {
                                activeQueue = friendlyQueue;
                                sideUnits = friendlyUnits;
                                doneState = 15;
                                donePhase = 9;
                                continueState = 15;
                                continuePhase = 1;
                                screenState = 15;
                                screenPhase = 0;
                                break;
                            }
                            screenState = 14;
                            screenPhase = 2;
                            break;

                        case 2:
                            // Enemies, then neutrals, are run through state 16 with the same
                            // return state and phase, 14 and 16. donePhase sends each side back to the
                            // sequencer phase that checks the next side.
                            if(!enemyQueue.isEmpty())
                            {
                                activeQueue = enemyQueue;
                                sideUnits = enemyUnits;
                                doneState = 14;
                                donePhase = 3;
                                continueState = 16;
                                continuePhase = 3;
                                screenState = 16;
                                screenPhase = 1;
                                break;
                            }
                            screenState = 14;
                            screenPhase = 3;
                            break;

                        case 3:
                            if(!neutralQueue.isEmpty())
                            {
                                activeQueue = neutralQueue;
                                sideUnits = neutralUnits;
                                doneState = 14;
                                donePhase = 4;
                                continueState = 16;
                                continuePhase = 3;
                                screenState = 16;
                                screenPhase = 1;
                                break;
                            }
                            screenState = 14;
                            screenPhase = 4;
                            break;

                        case 4:
                            // Once the turn is not over, phase 1 runs again if friendly units are
                            // still waiting. Otherwise the sequencer goes back to the enemy phase.
                            if(isQueueEmpty())
                            {
                                resetTurnState();
                                break;
                            }
                            if(!friendlyQueue.isEmpty())
                            {
                                screenPhase = 1;
                                break;
                            }
                            screenState = 14;
                            screenPhase = 2;
                            break;
                    }
                    break;

                case 15:
                    // Queued messages are shown one per pass before any phase logic, so a unit's
                    // step waits until the queue is empty.
                    if(!commandQueue.isEmpty())
                    {
                        runQueuedCommand();
                        break;
                    }
                    switch (screenPhase)
                    {
                        case 0:
                            committedUnitKey = -1;
                            // The friendly unit is always taken from the head of friendlyQueue.
                            // Phase 9 removes that head after the unit finishes.
                            currentUnitKey = ((Short)friendlyQueue.elementAt(0)).shortValue();
                            setFocusActor((Sprite)friendlyUnits.getObject(currentUnitKey));
                            clearUnitEffects(selectedUnit);
                            refreshCellsFor((short)1);
                            // If setTurnMode raised actionPending, the state stays at phase 0. The
                            // flag is cleared at the top of every pass.
                            if(!actionPending)
                                screenPhase = 1;
                            break;

                        case 1:
                            // The unit is finished once sourceData[20] exceeds sourceData[0].
                            if(selectedUnit.sourceData[20] > selectedUnit.sourceData[0])
                                setMode(15, 9, false);
                            break;

                        case 3:
                            screenState = 19;
                            screenPhase = 1;
                            break;

                        case 7:
                            screenState = 18;
                            screenPhase = 3;
                            break;

                        case 9:
                            actionPending = false;
                            onUnitDeselected(selectedUnit);
                            onIdle();
                            // activeQueue is friendlyQueue here, because state 14 phase 1 set it.
                            // The check guards the removal from an empty queue.
                            if(!activeQueue.isEmpty())
                                friendlyQueue.removeElementAt(0);
                            setMode(14, 2, false);
                            break;

                        case 10:
                            portrait = (Bounds)textLoader.loadObject((short)GameTables.frameIds[selectedUnit.sourceData[11]], false);
                            portrait.link(null);
                            setMode(15, 1, false);
                            break;
                    }
                    break;

                case 16:
                    switch (screenPhase)
                    {
                        case 1:
                        {
                            actionPending = false;
                            short unitKey = ((Short)activeQueue.elementAt(0)).shortValue();
                            // The previous unit's id is kept in portraitUnitId before the selection
                            // changes.
                            if(selectedUnit != null)
                                portraitUnitId = selectedUnit.getId();
                            selectedUnit = (Sprite)sideUnits.getObject(unitKey);
                            clearUnitEffects(selectedUnit);
                            refreshCellsFor((short)1);
                            if(aiTargets.getObject(selectedUnit.getId()) != null)
                                aiTargets.removeObject(selectedUnit.getId());
                            // If setTurnMode raised actionPending, the return point is set to
                            // state 16, phase 3. Otherwise that phase is entered directly.
                            if(!actionPending)
                            {
                                screenPhase = 3;
                                break;
                            }
                            returnState = 16;
                            returnPhase = 3;
                            break;
                        }

                        case 3:
                            // Only units with sourceData[ATTRIB_HP] above 0 act. A group value of 1 runs
                            // a single action, and any other value runs a group action with that
                            // group value.
                            if(selectedUnit.sourceData[ATTRIB_HP] > 0)
                            {
                                if(canAffordAttack())
                                {
                                    short type = selectedUnit.sourceData[11];
                                    short behavior = selectedUnit.sourceData[1];
                                    short level = selectedUnit.sourceData[19];
                                    if(behavior == 1)
                                        engageTarget(selectedUnit, type, level);
                                    else
                                        runAiTurn(selectedUnit, behavior, type, level);
                                }
                                else
                                {
                                    screenPhase = 7;
                                }
                                // When the action has moved the state to 16 phase 7, the selection
                                // is cleared so the next queued unit starts fresh.
                                if(screenState == 16 && screenPhase == 7)
                                {
                                    portraitUnitId = selectedUnit.getId();
                                    selectedUnit = null;
                                    break;
                                }
                                setFocusActor(selectedUnit);
                                break;
                            }
                            screenPhase = 7;
                            break;

                        case 5:
                            screenPhase = 7;
                            break;

                        case 7:
                            actionPending = false;
                            if(!activeQueue.isEmpty())
                                activeQueue.removeElementAt(0);
                            // The head of the queue is removed before returning, so the sequencer
                            // sees the remaining units. doneState and donePhase were set by state 14 for
                            // this side.
                            setMode(doneState, donePhase, false);
                            break;
                    }
                    break;

                case 20:
                    switch (screenPhase)
                    {
                        case 1:
                            currentPage = 0;
                            setMode(screenState, 2, false);
                            break;

                        case 3:
                            setMode(returnState, returnPhase, false);
                            break;
                        
                    }
                    break;

                case 21:
                    // waitForAnimation runs on every pass of this state, before the phase decides
                    // which skill resolves.
                    waitForAnimation(selectedUnit);
                    switch (screenPhase)
                    {
                        case 1:
                            // cursor coordinates are cast to byte before getCellUnitId, so they must
                            // stay within -128..127 to map to the intended tile.
                            addEntry(1, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[1][4];
                            refreshView();
                            break;

                        case 2:
                            addEntry(2, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[2][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[2][5]);
                            refreshView();
                            break;

                        case 3:
                        {
                            short pos[] = new short[2];
                            pos[0] = selectedUnit.position[0];
                            pos[1] = selectedUnit.position[1];
                            GameObject summon = (Attributes)textLoader.loadObject(spawnTable[0][0], false);
                            short freePos[] = findNearestFreeCell(pos);
                            summon.position[0] = freePos[0];
                            summon.position[1] = freePos[1];
                            addEntry(3, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)freePos[0], (byte)freePos[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[3][4];
                            refreshView();
                            break;
                        }

                        case 5:
                            addEntry(5, unitKeyBySprite.getValues(selectedUnit.getId())[0], unitKeyBySprite.getValues(selectedUnit.getId())[0], null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[5][4];
                            refreshView();
                            break;

                        case 6:
                            System.out.println("<<RUN--> EXECUTION ACTIVATED>>");
                            addEntry(6, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[6][4];
                            // The skill charges its own cost, then restores energy by
                            // sourceData[6] and adds sourceData[5] back to sourceData[0]. Those
                            // are exactly the amounts state 18 phase 3 checks and deducts for an
                            // attack, so the attack that follows can always be paid for.
                            restoreEnergy(selectedUnit, selectedUnit.sourceData[6]);
                            selectedUnit.sourceData[0] += selectedUnit.sourceData[5];
                            setMode(18, 3, false);
                            break;

                        case 7:
                            addEntry(7, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            refreshView();
                            break;

                        case 8:
                        {
                            short owner = unitKeyBySprite.getValues(selectedUnit.getId())[0];
                            Sprite target = findUnitById(getCellUnitId((byte)cursor[0], (byte)cursor[1]));
                            applyDamage(selectedUnit, target, GameTables.entityTable[8][7]);
                            addEntry(8, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[8][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[8][5]);
                            refreshView();
                            break;
                        }

                        case 9:
                        {
                            int max = 60;
                            int min = 40;
                            // nextInt() % 20 lies in -19..19 and can never be Integer.MIN_VALUE,
                            // so Math.abs gives an exact result and amount falls in 40..59.
                            // Example of the clamp below: with sourceData[ATTRIB_HP] at 30 and a roll of
                            // 45, amount becomes 45 + (30 - 45) - 1 = 29, which leaves the caster
                            // at 1. With sourceData[ATTRIB_HP] at 1, amount drops to 0.
                            int amount = Math.abs(random.nextInt() % (max - min)) + min;
                            // never drain the caster below one point of health
                            if(selectedUnit.sourceData[ATTRIB_HP] - amount <= 0)
                                amount = amount + (selectedUnit.sourceData[ATTRIB_HP] - amount) - 1;
                            selectedUnit.sourceData[0] -= GameTables.entityTable[9][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[9][5]);
                            damageUnit(selectedUnit, amount);
                            healUnit(findUnitById(getCellUnitId((byte)cursor[0], (byte)cursor[1])), amount);
                            refreshView();
                            break;
                        }

                        case 10:
                        {
                            int max = 40;
                            int min = 30;
                            int amount = Math.abs(random.nextInt() % (max - min)) + min;
                            // The transferred share is a percentage of the rolled amount,
                            // truncated. Example: a roll of 35 at 50 percent moves 17.
                            int share = amount * GameTables.entityTable[10][7] / 100;
                            // The caster is the unit standing on the tile that unitKeyBySprite records
                            // for the selected unit. It can differ from selectedUnit itself.
                            Sprite caster = findUnitById(unitKeyBySprite.getValues(selectedUnit.getId())[0]);
                            Sprite target = findUnitById(getCellUnitId((byte)cursor[0], (byte)cursor[1]));
                            applyDamage(selectedUnit, target, amount);
                            healUnit(caster, amount);
                            reduceEnergy(target, share);
                            restoreEnergy(caster, share);
                            addEntry(10, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[10][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[10][5]);
                            refreshView();
                            break;
                        }

                        case 11:
                        {
                            short owner = unitKeyBySprite.getValues(selectedUnit.getId())[0];
                            short effect = addEntry(11, owner, owner, null);
                            short stats[] = new short[2];
                            stats[0] = selectedUnit.sourceData[8];
                            stats[1] = selectedUnit.sourceData[7];
                            effectParams.addShorts(lastEffectId, stats);
                            applyEffect(effect);
                            // neighbors returns one entry per adjacent slot. Only entries above 0
                            // name a unit, and each of those gets the same effect and its stats
                            // recorded under lastEffectId.
                            short allies[] = collectIdsInRange(selectedUnit, (short)1);
                            if(allies != null)
                            {
                                int length = allies.length;
                                while(--length >= 0)
                                {
                                    if(allies[length] > 0)
                                    {
                                        short allyEffect = addEntry(11, owner, allies[length], null);
                                        Sprite ally = findUnitById(allies[length]);
                                        short allyStats[] = new short[2];
                                        allyStats[0] = ally.sourceData[8];
                                        allyStats[1] = ally.sourceData[7];
                                        effectParams.addShorts(lastEffectId, allyStats);
                                        applyEffect(allyEffect);
                                    }
                                }
                            }
                            selectedUnit.sourceData[0] -= GameTables.entityTable[11][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[11][5]);
                            refreshView();
                            break;
                        }

                        case 12:
                        {
                            short type = 0;
                            short friendlyKeys[] = friendlyUnits.keys;
                            if(friendlyKeys != null && friendlyKeys.length > 0)
                            {
                                // The walk uses the table's size, not keys.length, so only live
                                // entries are visited even if the key array is longer.
                                int count = friendlyUnits.size;
                                while(--count >= 0)
                                {
                                    short key = friendlyKeys[count];
                                    short cells[] = effectTargets.keysWithValue(key);
                                    if(cells != null)
                                    {
                                        int length = cells.length;
                                        while(--length >= 0)
                                        {
                                            type = effectTypes.getValues(cells[length])[0];
                                            // For friendly units, effects whose entityTable flag
                                            // [12] is 0 are removed. The enemy and neutral passes
                                            // below remove those flagged 1.
                                            if(GameTables.entityTable[type][12] == 0)
                                                removeEffect(cells[length]);
                                        }
                                    }
                                }
                            }
                            short enemyKeys[] = enemyUnits.keys;
                            if(enemyKeys != null && enemyKeys.length > 0)
                            {
                                int count = enemyUnits.size;
                                while(--count >= 0)
                                {
                                    short key = enemyKeys[count];
                                    short cells[] = effectTargets.keysWithValue(key);
                                    if(cells != null)
                                    {
                                        int length = cells.length;
                                        while(--length >= 0)
                                        {
                                            type = effectTypes.getValues(cells[length])[0];
                                            if(GameTables.entityTable[type][12] == 1)
                                                removeEffect(cells[length]);
                                        }
                                    }
                                }
                            }
                            short neutralKeys[] = neutralUnits.keys;
                            if(neutralKeys != null && neutralKeys.length > 0)
                            {
                                int count = neutralUnits.size;
                                while(--count >= 0)
                                {
                                    short key = neutralKeys[count];
                                    short cells[] = effectTargets.keysWithValue(key);
                                    if(cells != null)
                                    {
                                        int length = cells.length;
                                        while(--length >= 0)
                                        {
                                            type = effectTypes.getValues(cells[length])[0];
                                            if(GameTables.entityTable[type][12] == 1)
                                                removeEffect(cells[length]);
                                        }
                                    }
                                }
                                selectedUnit.sourceData[0] = 0;
                                reduceEnergy(selectedUnit, GameTables.entityTable[12][5]);
                            }
                            refreshView();
                            break;
                        }

                        case 13:
                        {
                            Sprite target = findUnitById(getCellUnitId((byte)cursor[0], (byte)cursor[1]));
                            addEntry(13, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]),
                                    new Short(target.sourceData[23]));
                            // addEntry receives the value from before the halving. The shift
                            // then halves it, rounding toward negative infinity. Example: 50
                            // becomes 25 and -5 becomes -3.
                            target.sourceData[23] = (short)(target.sourceData[23] >> 1);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[13][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[13][5]);
                            refreshView();
                            break;
                        }

                        case 14:
                            healUnit(findUnitById(getCellUnitId((byte)cursor[0], (byte)cursor[1])), GameTables.entityTable[14][7]);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[14][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[14][5]);
                            refreshView();
                            break;

                        case 15:
                        {
                            int amount = 0;
                            addEntry(15, unitKeyBySprite.getValues(selectedUnit.getId())[0], unitKeyBySprite.getValues(selectedUnit.getId())[0], null);
                            short allies[] = collectIdsInRange(selectedUnit, (short)1);
                            if(allies != null)
                            {
                                int length = allies.length;
                                while(--length >= 0)
                                {
                                    if(allies[length] > 0)
                                    {
                                        Sprite ally = findUnitById(allies[length]);
                                        // Each ally heals by a percentage of its own
                                        // sourceData[ATTRIB_MAX_HP]. Example: 120 at 25 percent gives 30.
                                        amount = ally.sourceData[ATTRIB_MAX_HP] * GameTables.entityTable[15][7] / 100;
                                        healUnit(ally, amount);
                                    }
                                }
                            }
                            short foes[] = collectIdsInRange(selectedUnit, (short)2);
                            if(foes != null)
                            {
                                int length = foes.length;
                                while(--length >= 0)
                                {
                                    if(foes[length] > 0)
                                    {
                                        Sprite foe = findUnitById(foes[length]);
                                        amount = foe.sourceData[ATTRIB_MAX_HP] * GameTables.entityTable[15][7] / 100;
                                        healUnit(foe, amount);
                                    }
                                }
                            }
                            // amount still holds the value computed for the last ally visited, or
                            // 0 if none was found.
                            healUnit(selectedUnit, amount);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[15][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[15][5]);
                            refreshView();
                            break;
                        }

                        case 17:
                            addEntry(17, unitKeyBySprite.getValues(selectedUnit.getId())[0], unitKeyBySprite.getValues(selectedUnit.getId())[0], null);
                            refreshView();
                            break;

                        case 18:
                        {
                            addEntry(18, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[18][4];
                            Sprite recipient = findUnitById(effectTargets.getValues(lastEffectId)[0]);
                            // The bonus is added to the unit on the cell linked to lastEffectId and is
                            // also recorded in effectParams under the same key.
                            short bonusValue = GameTables.entityTable[18][7];
                            recipient.sourceData[26] += bonusValue;
                            effectParams.addShort(lastEffectId, bonusValue);
                            refreshView();
                            break;
                        }

                        case 19:
                            selectedUnit.sourceData[0] -= GameTables.entityTable[19][4];
                            addEntry(19, unitKeyBySprite.getValues(selectedUnit.getId())[0], unitKeyBySprite.getValues(selectedUnit.getId())[0], null);
                            // This writes into the shared static table, so every later use of
                            // entityTable[19][7] sees this unit's stored sourceData[26] until
                            // something writes it again. The unit's own total is then cleared.
                            GameTables.entityTable[19][7] = selectedUnit.sourceData[26];
                            selectedUnit.sourceData[26] = 0;
                            refreshView();
                            break;

                        case 21:
                            selectedUnit.sourceData[0] -= GameTables.entityTable[21][4];
                            addEntry(21, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            refreshView();
                            break;

                        case 23:
                            addEntry(23, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[23][4];
                            // Same pattern as skill 6: the skill pays its cost and pre-credits the
                            // attack that state 18 phase 3 charges next.
                            restoreEnergy(selectedUnit, selectedUnit.sourceData[6]);
                            selectedUnit.sourceData[0] += selectedUnit.sourceData[5];
                            setMode(18, 3, false);
                            break;

                        case 25:
                        {
                            addEntry(25, unitKeyBySprite.getValues(selectedUnit.getId())[0], getCellUnitId((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[25][4];
                            Sprite recipient = findUnitById(effectTargets.getValues(lastEffectId)[0]);
                            short bonusValue = GameTables.entityTable[25][7];
                            recipient.sourceData[26] += bonusValue;
                            effectParams.addShort(lastEffectId, bonusValue);
                            refreshView();
                            break;
                        }
                    }
                    break;

                case 24:
                    switch (screenPhase)
                    {
                        case 1:
                            if(animStart > System.currentTimeMillis())
                            {
                                lines = null;
                                setMode(24, 4, false);
                            }
                            break;

                        case 2:
                            resetLevelState();
                            buildMenu(2);
                            break;

                        case 3:
                            resetLevelState();
                            progressDone = 0;
                            loadSavedLevel();
                            // The map index is stored in savedProgress under key -1.
                            mapIndex = savedProgress.getValues((short)-1)[0];
                            // All per-level tables are created fresh, so nothing from the previous
                            // map carries over.
                            effectIds = new Vector();
                            effectTypes = new ShortKeyTable();
                            effectCharges = new ShortKeyTable();
                            effectApplied = new ShortKeyTable();
                            effectSources = new ShortKeyTable();
                            effectTargets = new ShortKeyTable();
                            effectStrengths = new ShortKeyTable();
                            effectParams = new ShortKeyTable();
                            loadScenario(GameTables.levelPaths[mapIndex]);
                            // saveSlot 1 shows the level's intro text first. saveSlot 2 goes
                            // straight to building the board.
                            switch (saveSlot)
                            {
                                case 1:
                                    textLoader.readString(introTextId, false, textBuffer);
                                    splitLines(textBuffer.toString());
                                    textLoader.readString((short)219, false, textBuffer);
                                    setupPanels(4, 4, display.getViewWidth() - 8, display.getViewHeight() - 8 - font.charHeight - 3);
                                    setMode(24, 1, false);
                                    break;

                                case 2:
                                    setMode(24, 4, false);
                                    break;
                            }
                            break;

                        case 4:
                        {
                            if(musicOff == 0)
                            {
                                try
                                {
                                    music.stop();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            hudRects = null;
                            panelSizes = null;
                            boolean timeAttack = false;
                            if(saveSlot == 2)
                            {
                                timeAttack = true;
                                // The randomized run uses this fixed text in place of a string
                                // from the loader.
                                textBuffer = new StringBuffer("- XTIME -*DERROTA*TUS ENEMIGOS!");
                            }
                            else
                            {
                                textLoader.readString(goalTextId, false, textBuffer);
                            }
                            splitLines(textBuffer.toString());
                            background.link(this);
                            groundLayer = background.layer;
                            unitLayer = background.layers[1];
                            markerLayer = background.layers[0];
                            tokenImages = new Bounds[3];
                            tokenImages[0] = (Bounds)textLoader.loadObject((short)49, false);
                            tokenImages[0].link(null);
                            tokenImages[1] = (Bounds)textLoader.loadObject((short)49, false);
                            tokenImages[1].link(null);
                            tokenImages[2] = (Bounds)textLoader.loadObject((short)52, false);
                            tokenImages[2].link(null);
                            ShortKeyTable placed = unitLayer.actorChildren;
                            if(timeAttack)
                            {
                                unitTriggers = new ShortKeyTable(true, false);
                                int count = placed.size;
                                while(--count >= 0)
                                {
                                    Sprite unit = (Sprite)placed.objects[count];
                                    unitLayer.removeChild(unit);
                                }
                                // Both picks index their tables by abs(nextInt() % length). The
                                // spawn and enemy tables must therefore be non-empty.
                                short spawn = GameTables.heroSpawnTiles[(short)Math.abs(random.nextInt() % GameTables.heroSpawnTiles.length)];
                                // One friendly unit is created per entry of randomHeroIds, which state
                                // 9 fills. Its slot index becomes both stats[18] and its key in
                                // unitTriggers. stats[33] comes from savedProgress, or 300 when the slot
                                // has no entry.
                                short slot = (short)randomHeroIds.length;
                                while(true)
                                {
                                    slot--;
                                    if(slot < 0)
                                        break;
                                    Attributes attrs = (Attributes)textLoader.loadObject(randomHeroIds[slot], false);
                                    attrs.link(null);
                                    attrs.position = findTileIndex(markerLayer, spawn);
                                    attrs.position = findNearestFreeCell(attrs.position);
                                    attrs.stats[18] = slot;
                                    if(savedProgress.getValues(slot) != null)
                                        attrs.stats[33] = savedProgress.getValues(slot)[0];
                                    else
                                        attrs.stats[33] = 300;
                                    Sprite unit = new Sprite(attrs);
                                    loadAttributes(attrs, unit);
                                    createUnit(unit, friendlyUnits, (byte)1, (short)0, false);
                                    unitTriggers.addShorts(slot, new short[] { -1, -1, 1, -1 });
                                }
                                short enemyType = (short)Math.abs(random.nextInt() % GameTables.opponentModelIds.length);
                                Attributes enemy = (Attributes)textLoader.loadObject(GameTables.opponentModelIds[enemyType], false);
                                enemy.link(null);
                                for(short wave = 0; wave < 5; wave++)
                                {
                                    short spot = GameTables.opponentSpawnTiles[(short)Math.abs(random.nextInt() % GameTables.opponentSpawnTiles.length)];
                                    enemy.position = findTileIndex(markerLayer, spot);
                                    enemy.position = findNearestFreeCell(enemy.position);
                                    // The wave keys are 10, 20, 30, 40 and 50, which keeps them
                                    // apart from the friendly slot keys 0 and 1.
                                    short key = (short)((wave + 1) * 10);
                                    enemy.stats[18] = key;
                                    enemy.stats[33] = 75;
                                    Sprite unit = new Sprite(enemy);
                                    loadAttributes(enemy, unit);
                                    createUnit(unit, neutralUnits, (byte)4, (short)1, false);
                                    unitTriggers.addShorts(key, new short[] { 7, 0, 2, -1 });
                                }
                                // This mode uses a single fixed row for conditionRows and for
                                // scriptRows instead of rows loaded with the map.
                                conditionRows = new short[1][];
                                conditionRows[0] = new short[4];
                                conditionRows[0][0] = 3;
                                conditionRows[0][1] = 0;
                                conditionRows[0][2] = 2;
                                conditionRows[0][3] = -1;
                                scriptRows = new short[1][];
                                scriptRows[0] = new short[5];
                                scriptRows[0][0] = -1;
                                scriptRows[0][1] = -1;
                                scriptRows[0][2] = 4;
                                scriptRows[0][3] = -1;
                                scriptRows[0][4] = -1;
                            }
                            else
                            {
                                int count = placed.size;
                                while(--count >= 0)
                                {
                                    Sprite unit = (Sprite)placed.objects[count];
                                    if(unit != null && unit.sourceData != null)
                                    {
                                        // Placed units whose key already exists in unitTemplates
                                        // replace that entry and are detached from the layer.
                                        // Everything still placed afterwards is handled by the
                                        // next loop.
                                        short key = unit.sourceData[18];
                                        if(unitTemplates.getObject(key) != null)
                                        {
                                            unitTemplates.removeObject(key);
                                            unitTemplates.addObject(key, unit);
                                            unitLayer.removeChild(unit);
                                        }
                                    }
                                }
                                int remaining = placed.size;
                                while(--remaining >= 0)
                                {
                                    Sprite unit = (Sprite)placed.objects[remaining];
                                    unit.attributes.setState(3);
                                    if(unit.sourceData != null)
                                    {
                                        // The new key is built from the neutral table's current
                                        // size and the side value 4. So it must be computed before
                                        // the put below grows the table. Otherwise two units would
                                        // get keys one apart from what the table holds.
                                        short key = GameObject.readShort(new byte[] { (byte)neutralUnits.size, 4 }, 0);
                                        neutralUnits.addObject(key, unit);
                                        unitKeyBySprite.addShort(unit.getId(), key);
                                        placeUnitToken(unit, (short)2);
                                        // Current health starts at sourceData[ATTRIB_MAX_HP] and
                                        // sourceData[21] starts at sourceData[25]. So every
                                        // neutral placed from the map begins each level fully
                                        // restored.
                                        unit.sourceData[ATTRIB_HP] = unit.sourceData[ATTRIB_MAX_HP];
                                        unit.sourceData[21] = unit.sourceData[25];
                                        if(difficulty == 1)
                                        {
                                            // Difficulty 1 raises both stats by a quarter, with
                                            // integer division rounding down. Example: 40 becomes
                                            // 50 and 9 becomes 9 + 2 = 11.
                                            unit.sourceData[8] += (short)(unit.sourceData[8] * 25 / 100);
                                            unit.sourceData[7] += (short)(unit.sourceData[7] * 25 / 100);
                                        }
                                        short type = unit.sourceData[11];
                                        // The three skill slots come from the skill set for the
                                        // unit's type, sourceData[11]. A -1 in a slot means no
                                        // skill; state 22 counts the slots on that basis.
                                        unit.sourceData[29] = GameTables.classSkills[type][0];
                                        unit.sourceData[30] = GameTables.classSkills[type][1];
                                        unit.sourceData[31] = GameTables.classSkills[type][2];
                                        unit.sourceData[19] = 3;
                                    }
                                    else
                                    {
                                        // Placed objects without sourceData are kept in
                                        // animatedProps rather than joining a side.
                                        animatedProps.addObject(unit.getId(), unit);
                                    }
                                    unit.stamp = System.currentTimeMillis();
                                }
                                for(int spawnIndex = 0; spawnIndex < spawnTable.length; spawnIndex++)
                                {
                                    // A spawnTable row with a key of -1 is skipped. Otherwise the
                                    // unit stored under that key is placed at the tile given in
                                    // column 1.
                                    if(spawnTable[spawnIndex][0] > -1)
                                    {
                                        Sprite unit = (Sprite)unitTemplates.getObject(spawnTable[spawnIndex][0]);
                                        Attributes attrs = unit.attributes;
                                        attrs.position = findTileIndex(groundLayer, spawnTable[spawnIndex][1]);
                                        attrs.stats[18] = spawnTable[spawnIndex][0];
                                        if(savedProgress.getValues(spawnTable[spawnIndex][0]) != null)
                                            unit.sourceData[33] = savedProgress.getValues(spawnTable[spawnIndex][0])[0];
                                        createUnit(unit, friendlyUnits, (byte)1, (short)0, false);
                                    }
                                }
                            }
                            // Each tileSwaps row starts as two tile coordinates (x1, y1, x2, y2).
                            // groundLayer.tiles is indexed [y][x]. The row is replaced in place by the
                            // two tile values found there. This conversion must run exactly once
                            // per load, because a second pass would read the converted values as
                            // coordinates.
                            if(tileSwaps != null)
                            {
                                int length = tileSwaps.length;
                                while(--length >= 0)
                                {
                                    short from = (short)groundLayer.grid[tileSwaps[length][1]][tileSwaps[length][0]];
                                    short to = (short)groundLayer.grid[tileSwaps[length][3]][tileSwaps[length][2]];
                                    tileSwaps[length] = new short[2];
                                    tileSwaps[length][0] = from;
                                    tileSwaps[length][1] = to;
                                }
                            }
                            if(portrait != null)
                                portrait.dispose();
                            // The previous frame object is disposed first so its resources are
                            // released before the replacement is loaded.
                            portrait = (Bounds)textLoader.loadObject((short)224, false);
                            portrait.link(null);
                            portraitUnitId = -1;
                            // The cursor marker is placed at tile 26 of groundLayer and linked with no
                            // callback. It is reset to frame 0
                            // with a fresh frame time so its animation starts from the beginning.
                            cursorMarker = (Attributes)textLoader.loadObject((short)198, false);
                            cursorMarker.position = findTileIndex(groundLayer, (short)26);
                            cursorMarker.link(null);
                            // A collection is requested after the level's objects are loaded and
                            // before the cursor marker joins the effect layer. If adding it fails, the
                            // exception is printed and the move below still runs.
                            System.gc();
                            try
                            {
                                markerLayer.addChild(cursorMarker, true);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            markerLayer.setPosition((GameObject)cursorMarker, cursorMarker.position[0], cursorMarker.position[1]);
                            cursorMarker.setState(3);
                            cursorMarker.frameIndex = 0;
                            cursorMarker.stamp = System.currentTimeMillis();
                            // These are assigned directly, not through setMode, so the turn
                            // sequencer starts on the next pass.
                            screenState = 14;
                            screenPhase = 0;
                            break;
                        }
                    }
                    break;

                case 27:
                    switch (screenPhase)
                    {
                        case 0:
                        {
                            lines = new StringBuffer[4];
                            lines[0] = new StringBuffer();
                            lines[1] = new StringBuffer();
                            lines[2] = new StringBuffer();
                            lines[3] = new StringBuffer();
                            textLoader.readString((short)209, true, lines[0]);
                            textLoader.readString((short)210, true, lines[1]);
                            textLoader.readString((short)221, true, lines[2]);
                            textLoader.readString((short)215, true, lines[3]);
                            short lineHeight = menuFont.charHeight;
                            short charWidth = menuFont.charWidth;
                            int length = -1;
                            hudRects = new int[5][];
                            panelSizes = new int[6][];
                            length = hudRects.length;
                            while(--length >= 0)
                                hudRects[length] = new int[2];

                            length = panelSizes.length;
                            while(--length >= 0)
                                panelSizes[length] = new int[2];

                            centerRect(new int[] {
                                0, 0
                            }, new int[] {
                                display.getViewWidth(), display.getViewHeight()
                            }, boxWidth, boxHeight);
                            hudRects[0][0] = boxPos[0];
                            hudRects[0][1] = boxPos[1];
                            panelSizes[0][0] = boxWidth;
                            panelSizes[0][1] = boxHeight;
                            barY = boxHeight >> 3;
                            panelSizes[1][0] = lines[0].length() * charWidth;
                            panelSizes[1][1] = lineHeight;
                            centerRect(hudRects[0], panelSizes[0], panelSizes[1][0], panelSizes[1][1]);
                            hudRects[1][0] = boxPos[0];
                            hudRects[1][1] = boxPos[1];
                            panelSizes[2][0] = lines[1].length() * charWidth;
                            panelSizes[2][1] = lineHeight;
                            centerRect(hudRects[0], new int[] {
                                panelSizes[0][0], panelSizes[0][1] >> 1
                            }, panelSizes[2][0], panelSizes[2][1]);
                            hudRects[2][0] = boxPos[0];
                            hudRects[2][1] = boxPos[1];
                            panelSizes[3][0] = lines[2].length() * charWidth;
                            panelSizes[3][1] = lineHeight;
                            centerRect(new int[] {
                                hudRects[0][0], hudRects[0][1] + barY * 5
                            }, new int[] {
                                panelSizes[0][0], panelSizes[0][1] >> 2
                            }, panelSizes[3][0], panelSizes[3][1]);
                            hudRects[3][0] = boxPos[0];
                            hudRects[3][1] = boxPos[1];
                            panelSizes[4][0] = lines[3].length() * charWidth;
                            panelSizes[4][1] = lineHeight;
                            centerRect(new int[] {
                                hudRects[0][0], hudRects[0][1] + barY * 6
                            }, new int[] {
                                panelSizes[0][0], panelSizes[0][1] >> 2
                            }, panelSizes[4][0], panelSizes[4][1]);
                            hudRects[4][0] = boxPos[0];
                            hudRects[4][1] = boxPos[1];
                            panelSizes[5][1] = (lineHeight >> 1) - (icons[1].getHeight() >> 1);
                            listOffset = 0;
                            animStart = System.currentTimeMillis();
                            setMode(27, 1, false);
                            break;
                        }

                        case 1:
                            // The result screen stays up for 5000 ms. saveSlot 2 then deletes the
                            // record store and returns to state 2, so a randomized run leaves no
                            // saved record.
                            if(System.currentTimeMillis() > animStart + 5000L)
                            {
                                switch (saveSlot)
                                {
                                    case 1:
                                        setMode(27, 2, false);
                                        break;

                                    case 2:
                                    {
                                        textBuffer = new StringBuffer("rsx");
                                        String list[] = RecordStore.listRecordStores();
                                        if( list != null )
                                        for( int i2 = list.length; --i2 >= 0; )
                                        {
                                            if( !list[i2].equals(textBuffer.toString()) )
                                                continue;

                                            try
                                            {
                                                RecordStore.deleteRecordStore(textBuffer.toString());
                                            }
                                            catch( RecordStoreNotFoundException recordstorenotfoundexception )
                                            {
                                                recordstorenotfoundexception.printStackTrace();
                                            }
                                            catch( RecordStoreException recordstoreexception )
                                            {
                                                recordstoreexception.printStackTrace();
                                            }
                                        }
                                        buildMenu(2);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    break;

                case 28:
                    switch (screenPhase)
                    {
                        case 0:
                        {
                        	Sprite unit = (Sprite)argQueue.firstElement();
                            short skillId = ((Short)extraQueue.firstElement()).shortValue();
                            StringBuffer line = new StringBuffer();
                            // listOffset holds the skillId shown by this popup.
                            listOffset = skillId;
                            pages = new StringBuffer[3][];
                            
                            textBuffer = new StringBuffer();
                            textLoader.readString((short)213, false, textBuffer);
                            // "*" is inserted at 0 and then the name at 0, which gives the name,
                            // then "*", then the text.
                            textBuffer.insert(0, "*");
                            textLoader.readString(unit.sourceData[27], true, line);
                            textBuffer.insert(0, line.toString());
                            splitLines(textBuffer.toString());
                            int length = lines.length;
                            pages[0] = new StringBuffer[length];
                            
                            // Each page copies the lines into new buffers, so pages do not share
                            // buffers with lines when splitLines runs again.
                            for( int idx = length; --idx >= 0; )
                            	pages[0][idx] = new StringBuffer(lines[idx].toString());
                            
                            textLoader.readString((short)214, false, textBuffer);
                            textBuffer.insert(0, "*");
                            textLoader.readString(unit.sourceData[27], true, line);
                            textBuffer.insert(0, line.toString());
                            textBuffer.append("*");
                            StringBuffer skillName = new StringBuffer();
                            textLoader.readString(GameTables.entityTable[skillId][1], false, skillName);
                            textBuffer.append(skillName.toString());
                            splitLines(textBuffer.toString());
                            length = lines.length;
                            pages[1] = new StringBuffer[length];
                            
                            for( int idx = length; --idx >= 0; )
                            	pages[1][idx] = new StringBuffer(lines[idx].toString());
                            
                            textLoader.readString(GameTables.entityTable[skillId][3], false, textBuffer);
                            splitLines(textBuffer.toString());
                            length = lines.length;
                            pages[2] = new StringBuffer[length];
                            
                            for( int idx = length; --idx >= 0; )
                            	pages[2][idx] = new StringBuffer(lines[idx].toString());
                            
                            lines = pages[0];
                            // Each of the three pages stays up for 2500 ms, and phase 3 waits one
                            // more period before the popup closes.
                            animStart = System.currentTimeMillis() + 2500L;
                            setMode(screenState, 1, false);
                            break;
                        }

                        case 1:
                            if(System.currentTimeMillis() - animStart > 0L)
                            {
                            	lines = pages[1];
                            	animStart = System.currentTimeMillis() + 2500L;
                                setMode(screenState, 2, false);
                            }
                            break;

                        case 2:
                        	if( System.currentTimeMillis() - animStart > 0L )
                            {
                            	lines = pages[2];
                            	animStart = System.currentTimeMillis() + 2500L;
                                setMode(screenState, 3, false);
                            }
                            break;
                            
                        case 3:
                        	if( System.currentTimeMillis() - animStart > 0L )
                            {
                        		animStart = System.currentTimeMillis() + 2500L;
                                setMode(screenState, 4, false);
                            }
                            break;
                            
                        case 4:
                        	// The three queues are parallel. Their heads must be removed together
                        	// to stay aligned. The popup then returns to the state and phase held
                        	// in commandReturnState and commandReturnPhase.
                        	commandQueue.removeElementAt(0);
                        	argQueue.removeElementAt(0);
                        	extraQueue.removeElementAt(0);
                        	
                            lines = null;
                            pages = null;
                            setMode(commandReturnState, commandReturnPhase, false);
                            break;
                        
                    }
                    break;
                
                case 9:
                    switch (screenPhase)
                    {
                        case 0:
                        	runLengthChoice = 0;
                            
                            pages = new StringBuffer[1][];
                            pages[0] = new StringBuffer[3];
                            pages[0][0] = new StringBuffer();
                            textLoader.readString((short)38, false, pages[0][0]);
                            pages[0][1] = new StringBuffer();
                            textLoader.readString((short)36, false, pages[0][1]);
                            pages[0][2] = new StringBuffer();
                            textLoader.readString((short)37, false, pages[0][2]);
                            currentPage = 0;
                            centerBox(boxWidth, boxHeight);
                            
                            hudRects = new int[1][];
                            hudRects[0] = new int[2];
                            hudRects[0][0] = boxPos[0];
                            hudRects[0][1] = boxPos[1];
                            panelSizes = new int[1][];
                            panelSizes[0] = new int[2];
                            panelSizes[0][0] = boxWidth;
                            panelSizes[0][1] = boxHeight;
                            setMode(screenState, 2, false);
                            break;

                        case 1:
                        {
                        	startTimer();
                        	// The die count comes from runLengths for the current level, and each die
                        	// is 0..5.
                        	short numDice = GameTables.runLengths[runLengthChoice];
                        	randomMaps = new short[numDice];
                            
                            for( int die = numDice; --die >= 0; )
                            	randomMaps[die] = (short)Math.abs(random.nextInt() % 6);
                            
                            randomMapStep = (short)0;
                            
                            randomHeroIds = new short[2];
                            unitTriggers = new ShortKeyTable(true, false);
                            Vector pool = new Vector();
                            Short g = null;
                            int length = GameTables.heroModelIds.length;
                            
                            while(--length >= 0)
                                pool.addElement(new Short(GameTables.heroModelIds[length]));
                            
                            // Two distinct ids are drawn from heroModelIds. Each pick is removed from
                            // the pool so the second cannot repeat the first. heroModelIds must hold
                            // at least two entries, or the modulo by pool.size() divides by zero.
                            numDice = 2;
                            
                            while(--numDice >= 0)
                            {
                            	g = (Short)pool.elementAt(Math.abs(random.nextInt() % pool.size()));
                            	randomHeroIds[numDice] = g.shortValue();
                            	pool.removeElement(g);
                            	// The unitTriggers keys 0 and 1 match the slot keys given to the two
                            	// friendly units in state 24 phase 4.
                            	unitTriggers.addShorts((short)numDice, new short[] { -1, -1, 1, -1 } );
                            }
                            
                            g = null;
                            pool.removeAllElements();
                            pool = null;
                            // saveSlot 2 selects the randomized run that state 24 builds from
                            // randomHeroIds. It is the path whose record store is deleted when it
                            // ends.
                            saveSlot = 2;
                            initUnitIcons();
                            // randomMapStep was just set to 0, so the first die chooses the value
                            // stored before saving.
                            nextMapIndex = randomMaps[randomMapStep];
                            saveRecords();
                            setMode(24, 3, false);
                            break;
                        }
                        
                    }
                    break;    

                case 18:
                    switch (screenPhase)
                    {
                        case 1:
                    		// A state of 0 means the attack is ready to resolve. Any other state
                    		// keeps advancing the unit's timer until it reaches 0.
                    		if( selectedUnit.direction == 0 )
                        	{
                    			calculateAttack(selectedUnit, attackTarget);
                                refreshView();
                        	}
                        	else
                        		advanceAttackAnimation(selectedUnit, attackTarget);
                    		break;

                        case 3:
                        {
                            short moveMode = selectedUnit.sourceData[10];
                            boolean actionDone = false;
                            // Units with sourceData[10] of 3 or 1 first try to step toward the
                            // target. They do so only while sourceData[0] covers sourceData[26].
                            // At 0 points they return to the state and phase held in doneState and
                            // donePhase.
                            if(moveMode == 3 || moveMode == 1)
                            {
                                if((selectedUnit.pathIndex < unitPath.length - 1) && (selectedUnit.sourceData[0] >= selectedUnit.sourceData[26]))
                                {
                                    actionDone = true;
                                    stepTowardTarget(true);
                                } else
                                {
                                    actionDone = false;
                                    if(selectedUnit.sourceData[0] == 0)
                                        setMode(doneState, donePhase, false);
                                }
                            }
                            
                            // An attack needs sourceData[0] of at least sourceData[5] and
                            // sourceData[21] of at least sourceData[6]. Both are deducted before
                            // the unit turns toward the target, the board is positioned on it, and
                            // phase 1 resolves the hit.
                            if( !actionDone )
                                if( selectedUnit.sourceData[0] >= selectedUnit.sourceData[5] &&
                                		selectedUnit.sourceData[21] >= selectedUnit.sourceData[6] ) 
                                {
                                	reduceEnergy( selectedUnit, selectedUnit.sourceData[6] );
                                    selectedUnit.sourceData[0] -= selectedUnit.sourceData[5];
                                    faceTarget( selectedUnit, ( (GameObject) attackTarget).position);
                                    groundLayer.centerViewOn(selectedUnit.position[0], selectedUnit.position[1], 0, 0, display.getViewWidth(), display.getViewHeight());
                                    screenState = 18;
                                    screenPhase = 1;
                                } else
                                {
                                    refreshView();
                                }
                            break;
                        }
                    }

                    break;

                case 19:
                    switch (screenPhase)
                    {
                        case 1:
                            // While sourceData[26] is positive the unit moves step by step.
                            // Otherwise it jumps to the cursor tile, and the board is positioned
                            // on the unit first so the move is in view.
                            if(selectedUnit.sourceData[26] > 0)
                            {
                                if(selectedUnit.pathIndex < unitPath.length && selectedUnit.sourceData[0] >= selectedUnit.sourceData[26])
                                {
                                    stepTowardTarget(true);
                                    break;
                                }
                                if(selectedUnit.sourceData[0] == 0)
                                {
                                    setMode(doneState, donePhase, false);
                                    break;
                                }
                                setMode(continueState, continuePhase, false);
                                break;
                            }
                            groundLayer.centerViewOn(cursor[0], cursor[1], 0, 0, display.getViewWidth(), display.getViewHeight());
                            unitLayer.setPosition((GameObject)selectedUnit, cursor[0], cursor[1]);
                            // returnState and returnPhase hold the state and phase to return to once
                            // a sub-screen finishes.
                            returnState = screenState;
                            returnPhase = screenPhase;
                            screenState = 19;
                            screenPhase = 2;
                            if(selectedUnit.sourceData[0] == 0)
                            {
                                setMode(doneState, donePhase, false);
                                break;
                            }
                            setMode(continueState, continuePhase, false);
                            break;

                        case 2:
                            if(selectedUnit.direction != 0)
                                updateMovement(selectedUnit);
                            break;

                        case 3:
                            // The move finishes and the cursor is released before control returns
                            // to the saved state and phase.
                            moveUnitToken(selectedUnit);
                            selectSquare(cursor);
                            setMode(returnState, returnPhase, false);
                            break;
                    }
                    break;

                case 22:
                    switch (screenPhase)
                    {
                        case 1:
                        {
                            Sprite unit = selectedUnit;
                            selectionSlots = new short[3];
                            selectionSlots[0] = 1;
                            itemIds = new short[2][];
                            // The portrait frame is chosen by the unit type, sourceData[11].
                            int portraitId = GameTables.frameIds[unit.sourceData[11]];
                            portrait = (Bounds)textLoader.loadObject((short)portraitId, false);
                            portrait.link(null);
                            // Only skill slots that are not -1 get a button and an entry in
                            // itemIds[0]. With no skills, buttons has length 0 and itemIds[0]
                            // stays null.
                            int count = 0;
                            if(unit.sourceData[29] != -1)
                                count++;
                            if(unit.sourceData[30] != -1)
                                count++;
                            if(unit.sourceData[31] != -1)
                                count++;
                            if(count > 0)
                                itemIds[0] = new short[count];
                            buttons = new Bounds[count];
                            count = 0;
                            if(unit.sourceData[29] != -1)
                            {
                                buttons[count] = (Bounds)textLoader.loadObject(GameTables.entityTable[unit.sourceData[29]][10], false);
                                buttons[count].link(null);
                                itemIds[0][count] = unit.sourceData[29];
                                count++;
                            }
                            if(unit.sourceData[30] != -1)
                            {
                                buttons[count] = (Bounds)textLoader.loadObject(GameTables.entityTable[unit.sourceData[30]][10], false);
                                buttons[count].link(null);
                                itemIds[0][count] = unit.sourceData[30];
                                count++;
                            }
                            if(unit.sourceData[31] != -1)
                            {
                                buttons[count] = (Bounds)textLoader.loadObject(GameTables.entityTable[unit.sourceData[31]][10], false);
                                buttons[count].link(null);
                                itemIds[0][count] = unit.sourceData[31];
                            }
                            // These are the cells linked to the unit's key in effectTargets. Each gets
                            // a sprite and its type in itemIds[1].
                            short keys[] = effectTargets.keysWithValue(unitKeyBySprite.getValues(unit.getId())[0]);
                            if(keys != null)
                            {
                                int length = -1;
                                itemIds[1] = new short[keys.length];
                                sprites = new Bounds[keys.length];
                                length = sprites.length;
                                while(--length >= 0)
                                {
                                    short type = GameTables.entityTable[effectTypes.getValues(keys[length])[0]][10];
                                    sprites[length] = (Bounds)textLoader.loadObject(type, false);
                                    sprites[length].link(null);
                                    itemIds[1][length] = effectTypes.getValues(keys[length])[0];
                                }
                            }
                            listOffset = 0;
                            hudRects = new int[5][2];
                            panelSizes = new int[5][2];
                            hudRects[0][0] = 4;
                            hudRects[0][1] = 4;
                            panelSizes[0][0] = portrait.getWidth();
                            panelSizes[0][1] = portrait.getHeight();
                            hudRects[1][0] = portrait.getWidth() + 8;
                            hudRects[1][1] = 4;
                            // The side panel fills the screen width minus the portrait and 12
                            // pixels of margin. Example: 240 - 12 - 48 = 180.
                            panelSizes[1][0] = (display.getViewWidth() - 8 - 4) - portrait.getWidth();
                            panelSizes[1][1] = portrait.getHeight();
                            hudRects[2][0] = 4;
                            // The rows are stacked below the portrait with a gap of one eighth of
                            // the portrait height. hudRects[4] starts at the same y as
                            // hudRects[2].
                            hudRects[2][1] = hudRects[0][1] + portrait.getHeight() + (portrait.getHeight() >> 3);
                            panelSizes[2][0] = display.getViewWidth() - 8;
                            panelSizes[2][1] = getUnitIcon(0).getHeight() + 10;
                            hudRects[3][0] = 4;
                            hudRects[3][1] = hudRects[2][1] + panelSizes[2][1] + (portrait.getHeight() >> 3);
                            panelSizes[3][0] = panelSizes[2][0];
                            panelSizes[3][1] = panelSizes[2][1];
                            hudRects[4][0] = 4;
                            hudRects[4][1] = hudRects[0][1] + portrait.getHeight() + (portrait.getHeight() >> 3);
                            panelSizes[4][0] = panelSizes[2][0];
                            // The last area runs to the bottom of the screen, less bottomMargin
                            // and 4 pixels.
                            panelSizes[4][1] = display.getViewHeight() - hudRects[4][1] - bottomMargin - 4;
                            setMode(screenState, 3, false);
                            break;
                        }

                        case 2:
                            selectionSlots = null;
                            hudRects = null;
                            panelSizes = null;
                            if(portrait != null)
                                portrait.dispose();
                            portrait = (Bounds)textLoader.loadObject((short)GameTables.frameIds[selectedUnit.sourceData[11]], false);
                            portrait.link(null);
                            if(sprites != null)
                            {
                                int count = sprites.length;
                                while(--count >= 0)
                                    sprites[count].dispose();

                                sprites = null;
                            }
                            if(buttons != null)
                            {
                                int count = buttons.length;
                                while(--count >= 0)
                                    if(buttons[count] != null)
                                        buttons[count].dispose();

                            }
                            setMode(returnState, returnPhase, false);
                            break;

                        case 8:
                        {
                            textBuffer = new StringBuffer();
                            textLoader.readString(selectedUnit.sourceData[15], false, textBuffer);
                            splitLines(textBuffer.toString());
                            // Pages hold 6 lines, and the count is rounded up. Example: 13 lines
                            // give 3 pages, and the last page has 1 line and 5 null slots.
                            pageCount = lines.length / 6;
                            if(lines.length % 6 != 0)
                                pageCount++;
                            pages = new StringBuffer[pageCount][6];
                            int c = 0;
                            int r = 0;
                            while(r * 6 + c < lines.length)
                                if(c < 6)
                                {
                                    pages[r][c] = lines[r * 6 + c];
                                    c++;
                                } else
                                {
                                    c = 0;
                                    r++;
                                }
                            currentPage = 0;
                            setMode(screenState, 4, false);
                            break;
                        }

                        case 9:
                            for(int p = 0; p < pages.length; p++)
                                pages[p] = null;

                            pages = null;
                            currentPage = 0;
                            setMode(screenState, 3, false);
                            break;

                        case 10:
                        {
                            short entityId = 0;
                            // A non-zero selectionSlots[1] picks a skill, counting from 1.
                            // Otherwise the effect list is indexed by the scroll offset
                            // listOffset plus selectionSlots[2] - 1.
                            if(selectionSlots[1] != 0)
                                entityId = itemIds[0][selectionSlots[1] - 1];
                            else
                                entityId = itemIds[1][listOffset + selectionSlots[2] - 1];
                            short stringId = 0;
                            stringId = GameTables.entityTable[entityId][2];
                            textLoader.readString(stringId, false, textBuffer);
                            splitLines(textBuffer.toString().trim());
                            pageCount = lines.length / 6;
                            if(lines.length % 6 != 0)
                                pageCount++;
                            pages = new StringBuffer[pageCount][6];
                            int row = 0;
                            int col = 0;
                            while(row * 6 + col < lines.length)
                                if(col < 6)
                                {
                                    pages[row][col] = lines[row * 6 + col];
                                    col++;
                                } else
                                {
                                    col = 0;
                                    row++;
                                }
                            currentPage = 0;
                            setMode(screenState, 5, false);
                            break;
                        }

                        case 11:
                            for(int p = 0; p < pages.length; p++)
                                pages[p] = null;

                            pages = null;
                            currentPage = 0;
                            setMode(screenState, 3, false);
                            break;
                    }
                    break;

                case 23:
                    switch (screenPhase)
                    {
                        case 1:
                            lines = new StringBuffer[GameTables.pauseMenuTextIds.length];
                            int length;
                            for(length = GameTables.pauseMenuTextIds.length; --length >= 0;)
                            {
                                textBuffer = new StringBuffer();
                                textLoader.readString(GameTables.pauseMenuTextIds[length], false, textBuffer);
                                // Each entry keeps its own buffer. textBuffer is left null, so
                                // anything reading into textBuffer afterwards must allocate it
                                // first.
                                lines[length] = textBuffer;
                                textBuffer = null;
                            }

                            currentPage = 0;
                            setMode(screenState, 3, false);
                            break;

                        case 2:
                            for(length = lines.length; --length >= 0;)
                                lines[length] = null;

                            lines = null;
                            setMode(returnState, returnPhase, false);
                            break;
                    }
                    break;

                case 26:
                    switch (screenPhase)
                    {
                        case 0:
                        {
                        	currentPage = 0;
                            // Column 3 of the dialog row is the portrait object id, and only a
                            // positive id loads one. Column 2 is the text id, column 4 the time
                            // per page in ms, and columns 0 and 1 are passed to dispatchEvent.
                            if(dialogRows[dialogIndex][3] > 0)
                            {
                                portrait = (Bounds)textLoader.loadObject(dialogRows[dialogIndex][3], false);
                                portrait.link(null);
                            } else
                            {
                                portrait = null;
                            }
                            hudRects = new int[2][2];
                            panelSizes = new int[2][2];
                            hudRects[0][0] = 4;
                            hudRects[0][1] = 4;
                            panelSizes[0][0] = portrait == null ? 0 : portrait.getWidth();
                            panelSizes[0][1] = portrait == null ? 0 : portrait.getHeight();
                            panelSizes[1][0] = display.getViewWidth() - 8;
                            // The text area fills the height under the portrait, less the margins
                            // and one line. Example: 320 - 48 - 8 - 4 - 12 - 3 = 245.
                            panelSizes[1][1] = (display.getViewHeight() - panelSizes[0][1]) - 8 - 4 - font.charHeight - 3;
                            hudRects[1][0] = 4;
                            hudRects[1][1] = panelSizes[0][1] + 8;
                            textBuffer = new StringBuffer();
                            textLoader.readString(dialogRows[dialogIndex][2], false, textBuffer);
                            splitLines(textBuffer.toString().trim());
                            pageCount = lines.length / 6;
                            if(lines.length % 6 != 0)
                                pageCount++;
                            pages = new StringBuffer[pageCount][6];
                            int row = 0;
                            int col = 0;
                            while(row * 6 + col < lines.length)
                                if(col < 6)
                                {
                                    pages[row][col] = lines[row * 6 + col];
                                    col++;
                                } else
                                {
                                    col = 0;
                                    row++;
                                }
                            animStart = System.currentTimeMillis();
                            setMode(screenState, 1, false);
                            break;
                        }

                        case 1:
                            // The page advances each time the row's time per page has passed.
                            // After the last page, phase 2 dispatches the row's event.
                            if(animStart + dialogRows[dialogIndex][4] < System.currentTimeMillis())
                                if(currentPage < pages.length - 1)
                                {
                                    currentPage++;
                                    animStart = System.currentTimeMillis();
                                } else
                                {
                                    setMode(screenState, 2, false);
                                }
                            break;

                        case 2:
                            portrait = null;
                            textBuffer = null;
                            currentPage = 0;
                            actionPending = false;
                            dispatchEvent(dialogRows[dialogIndex][0], dialogRows[dialogIndex][1]);
                            break;
                    }
                    break;
            }
            
            // The display is repainted after every pass, whichever state ran.
            display.repaintAndWait();
            
            try
            {
                // The 10 ms sleep paces the loop and gives other threads a chance to run.
                Thread.sleep(10L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
		}
        // This is reached only after running is cleared, as state 12 phase 2 does.
        midlet.quit();
        
    }

    // Runs the script entry selected by dialogIndex, then dispatches its follow-up event.
    private boolean runScript() {
        // Row layout: [0] follow-up event type, [1] its data (already 0-based from loading), [2]
        // action kind, [3] and [4] action arguments.
        short[] entry = this.scriptRows[this.dialogIndex];

        switch (entry[2]) {
            case 0: {
                Sprite targetUnit = findUnitByScriptId(entry[3]);
                if (targetUnit != null) {
                    // The linked tile is dropped from markerLayer and unitTokens before the unit
                    // itself goes. The cursor square is then reselected so the selection reflects
                    // the removal.
                    ViewItem linkTarget = (ViewItem) unitTokens.getObject(targetUnit.getId());
                    markerLayer.removeChildById(linkTarget.getId());
                    unitTokens.removeObject(targetUnit.getId());
                    removeUnit(targetUnit);
                    selectSquare(cursor);
                }
                break;
            }

            case 1: {
                GameObject origin = findUnitByScriptId(entry[4]);
                if (origin != null) {
                    Sprite template = (Sprite) unitTemplates.getObject(entry[3]);
                    // The template's bonusActor is placed on the free cell nearest the origin unit
                    // before createUnit builds the friendly unit from it.
                    Attributes templateAttributes = template.attributes;

                    templateAttributes.position = findNearestFreeCell(origin.position);

                    short unitKey = createUnit(template, friendlyUnits, (byte) 1, templateAttributes.stats[1], false);
                    friendlyQueue.addElement(new Short(unitKey));
                    // Drops the cached unitPath. While it is null, dispatchEvent sends a living
                    // selected unit to mode 15/10.
                    unitPath = null;
                }
                break;
            }

            case 2: {
                short tileId = entry[4];

                Sprite template = (Sprite) unitTemplates.getObject(entry[3]);
                // Unlike cases 1 and 5, the position comes from the unitLayer tile whose id is
                // entry[4], not from an existing unit.
                Attributes templateAttributes = template.attributes;

                templateAttributes.position = findTileIndex(unitLayer, tileId);
                // Copies slot 18, the value findUnitById matches on, so later script rows can
                // address the new unit.
                templateAttributes.stats[18] = template.sourceData[18];

                short unitKey = createUnit(template, neutralUnits, (byte) 4, templateAttributes.stats[1], false);
                neutralQueue.addElement(new Short(unitKey));
                break;
            }

            case 3: {
                short tileId = entry[4];

                // remove every linked child standing on a tile with the given id
                ShortKeyTable children = unitLayer.linkChildren;
                int i = children.size;
                while (--i >= 0) {
                    ViewItem linkTarget = (ViewItem) children.objects[i];
                    if ((linkTarget != null) && (unitLayer.tileIds[linkTarget.position[1]][linkTarget.position[0]] == tileId)) {
                        unitLayer.removeChild(linkTarget);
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
                        nextMapIndex = entry[3];
                        break;

                    case 2:
                        // saveSlot 2 walks randomMaps one step per call. Once randomMapStep is on the last
                        // element the sequence is finished, and mode 29 follows instead of a save.
                        if (randomMapStep < this.randomMaps.length - 1) {
                            randomMapStep++;
                            nextMapIndex = this.randomMaps[this.randomMapStep];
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
                GameObject origin = findUnitByScriptId(entry[4]);
                if (origin != null) {
                    Sprite template = (Sprite) unitTemplates.getObject(entry[3]);
                    Attributes templateAttributes = template.attributes;
                    templateAttributes.position = findNearestFreeCell(origin.position);
                    templateAttributes.stats[18] = template.sourceData[18];
                    short unitKey = createUnit(template, neutralUnits, (byte) 4, templateAttributes.stats[1], false);
                    // Inserted at index 0, ahead of neutrals queued earlier, whereas case 2
                    // appends.
                    neutralQueue.insertElementAt(new Short(unitKey), 0);
                    unitPath = null;
                }
                break;
            }

            case 6:
                actionPending = true;
                nextMapIndex = entry[3];
                setMode(29, 0, false);
                return true;

            case 7: {
                Sprite unit = findUnitByScriptId(entry[4]);
                if (unit != null) {
                    // Grants only the shortfall: entry[3]=10 with sourceData[33]=7 gives 3, and nothing
                    // happens once sourceData[33] is 10 or more.
                    int gain = entry[3] - unit.sourceData[33];
                    if (gain > 0) {
                        gainExperience(unit, gain, false);
                    }
                }
                break;
            }

            case 8: {
                short effectType = entry[3];

                // Applies entry type entry[3] to every friendly and neutral unit; enemies are
                // skipped. Each unit's entity id is the first value unitKeyBySprite holds for it.
                if (friendlyUnits.size > 0) {
                    int i = friendlyUnits.size;
                    while (--i >= 0) {
                        addEntry(effectType, (short) -1, unitKeyBySprite.getValues(((Sprite) friendlyUnits.objects[i]).getId())[0], null);
                    }
                }

                if (neutralUnits.size > 0) {
                    int i = neutralUnits.size;
                    while (--i >= 0) {
                        addEntry(effectType, (short) -1, unitKeyBySprite.getValues(((Sprite) neutralUnits.objects[i]).getId())[0], null);
                    }
                }
                break;
            }

            case 9: {
                short effectType = entry[3];
                GameObject targetUnit = findUnitByScriptId(entry[4]);
                // entry[4] must name an existing unit.
                addEntry(effectType, (short) -1, unitKeyBySprite.getValues(targetUnit.getId())[0], null);
                break;
            }

            case 10: {
                // Requires a selected unit.
                addEntry(entry[3], (short) -1, unitKeyBySprite.getValues(selectedUnit.getId())[0], null);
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
     * friendly, enemy, neutral. The first unit whose sourceData[18] equals id wins; null if none does.
     */
    private final Sprite findUnitByScriptId(int id) {
        Object[] units = friendlyUnits.objects;
        int i = units.length;
        while (--i >= 0) {
            Sprite unit = (Sprite) units[i];
            if ((unit != null) && (id == unit.sourceData[18])) {
                return unit;
            }
        }

        Object[] enemies = enemyUnits.objects;
        i = enemies.length;
        while (--i >= 0) {
            Sprite unit = (Sprite) enemies[i];
            if ((unit != null) && (id == unit.sourceData[18])) {
                return unit;
            }
        }

        Object[] neutrals = neutralUnits.objects;
        i = neutrals.length;
        while (--i >= 0) {
            Sprite unit = (Sprite) neutrals[i];
            if ((unit != null) && (id == unit.sourceData[18])) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Row layout in conditionRows: [0] outcome type, [1] its target (0-based), [2] test kind, [3] test
     * operand. Returns true whenever the test passes.
     */
    private boolean checkCondition(Sprite unit, short condition) {
        boolean result = false;

        // Tests 0 and 1 read selectedUnit, not unit, so they need a selection. unit is only passed
        // on to chained rows.
        switch (this.conditionRows[condition][2]) {
            case 0:
                if (selectedUnit.sourceData[11] == this.conditionRows[condition][3]) {
                    result = true;
                }
                break;

            case 1:
                if (groupOf(unitKeyBySprite.getValues(selectedUnit.getId())[0]) == this.conditionRows[condition][3]) {
                    result = true;
                }
                break;

            case 2:
                if (neutralUnits.size == 0) {
                    result = true;
                }
                break;

            case 3: {
                GameObject target = findUnitByScriptId(this.conditionRows[condition][3]);
                // Passes when groupOf places the target's entity at position 4.
                if ((target != null) && (groupOf(unitKeyBySprite.getValues(target.getId())[0]) == 4)) {
                    result = true;
                }
                break;
            }

            default:
                break;
        }

        if (result) {
            switch (this.conditionRows[condition][0]) {
                case 2:
                    this.dialogIndex = this.conditionRows[condition][1];
                    this.actionPending = true;
                    setMode(26, 0, false);
                    break;

                case 3:
                    this.dialogIndex = this.conditionRows[condition][1];
                    return runScript();

                case 7:
                    // Type 7 chains to another row and is checked recursively, so a chain must end
                    // in a row of another type.
                    return checkCondition(unit, this.conditionRows[condition][1]);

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
        short key = 0;

        // number of header values present in the file
        short bitmaskIndex = 0;

        int count = 0;
        int commandArg = 0;
        if (stream != null && inputStream != null) {
            try {
                if (inputStream.available() > 0) {
                    key = inputStream.readShort();
                }

                if (inputStream.available() > 0) {
                    bitmaskIndex = inputStream.readShort();
                }

                // Header field 1 is the id of the background object.
                if (bitmaskIndex > 0) {
                    count = inputStream.readShort();

                    background = (Canvas2dLayer) textLoader.loadObject((short) count, false);
                }

                // Header field 2 is read and not used.
                if (bitmaskIndex > 1) {
                    count = inputStream.readShort();
                }

                if (bitmaskIndex > 2) {
                    if (inputStream.available() > 0) {
                        introTextId = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        goalTextId = inputStream.readShort();
                    }
                }

                // A short read and discarded before each table's count. Every section below
                // repeats this so the reads stay aligned with the file.
                if (inputStream.available() > 0) {
                    count = inputStream.readShort();
                }

                if (inputStream.available() > 0) {
                    count = inputStream.readShort();
                    // Rows have room for 5 and 2 values, but only 4 and 1 are read, so the rest
                    // stay 0.
                    tileSwaps = new short[count][];
                    tileSwapTimes = new long[count][];
                    // bitmaskIndex is reused as the loop counter once the header is done.
                    for (bitmaskIndex = 0; bitmaskIndex < count; bitmaskIndex++) {
                        tileSwaps[bitmaskIndex] = new short[5];
                        tileSwapTimes[bitmaskIndex] = new long[2];
                        if (inputStream.available() > 0) {
                            tileSwaps[bitmaskIndex][0] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            tileSwaps[bitmaskIndex][1] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            tileSwaps[bitmaskIndex][2] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            tileSwaps[bitmaskIndex][3] = inputStream.readShort();
                        }

                        if (inputStream.available() > 0) {
                            tileSwapTimes[bitmaskIndex][0] = inputStream.readShort();
                        }
                    }
                }

                // Only saveSlot 1 reads the script sections. saveSlot 2 builds spawnTable from
                // randomHeroIds instead.
                if (saveSlot == 1) {
                    if (inputStream.available() > 0) {
                        bitmaskIndex = inputStream.readShort();
                        commandArg = inputStream.readShort();
                        commandArg--;
                        // Command id 0 means none. The argument is stored 1-based.
                        if (bitmaskIndex > 0) {
                            enqueueCommand(bitmaskIndex, new Short((short) commandArg), null);
                        }
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                    }

                    short[][] tempTable = new short[0][];
                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                        tempTable = new short[count][];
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
                        count = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                        tileTriggers = new ShortKeyTable(true, false);
                        short tileTrigger[] = null;
                        commandArg = 0;
                        for (int z = 0; z < count; z++) {
                            if (inputStream.available() > 0) {
                                key = inputStream.readShort();
                                tileTrigger = new short[3];
                                if (inputStream.available() > 0) {
                                    tileTrigger[0] = inputStream.readShort();
                                }
                                if (inputStream.available() > 0) {
                                    tileTrigger[1] = inputStream.readShort();
                                }
                                if (inputStream.available() > 0) {
                                    tileTrigger[2] = inputStream.readShort();
                                    tileTrigger[2]--;
                                }
                                // Keyed by the first short of each record; slot [2] is made
                                // 0-based.
                                tileTriggers.addShorts(key, tileTrigger);
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                        this.dialogRows = new short[count][];
                        for (bitmaskIndex = 0; bitmaskIndex < this.dialogRows.length; bitmaskIndex++) {
                            this.dialogRows[bitmaskIndex] = new short[5];
                            if (inputStream.available() > 0) {
                                this.dialogRows[bitmaskIndex][0] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.dialogRows[bitmaskIndex][1] = inputStream.readShort();
                                this.dialogRows[bitmaskIndex][1]--;
                            }
                            if (inputStream.available() > 0) {
                                this.dialogRows[bitmaskIndex][2] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.dialogRows[bitmaskIndex][3] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.dialogRows[bitmaskIndex][4] = inputStream.readShort();
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                        this.conditionRows = new short[count][];
                        for (bitmaskIndex = 0; bitmaskIndex < this.conditionRows.length; bitmaskIndex++) {
                            this.conditionRows[bitmaskIndex] = new short[4];
                            if (inputStream.available() > 0) {
                                this.conditionRows[bitmaskIndex][0] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.conditionRows[bitmaskIndex][1] = inputStream.readShort();
                                this.conditionRows[bitmaskIndex][1]--;
                            }
                            if (inputStream.available() > 0) {
                                this.conditionRows[bitmaskIndex][2] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.conditionRows[bitmaskIndex][3] = inputStream.readShort();
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                        this.scriptRows = new short[count][];
                        for (bitmaskIndex = 0; bitmaskIndex < this.scriptRows.length; bitmaskIndex++) {
                            this.scriptRows[bitmaskIndex] = new short[5];
                            if (inputStream.available() > 0) {
                                this.scriptRows[bitmaskIndex][0] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.scriptRows[bitmaskIndex][1] = inputStream.readShort();
                                this.scriptRows[bitmaskIndex][1]--;
                            }
                            if (inputStream.available() > 0) {
                                this.scriptRows[bitmaskIndex][2] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.scriptRows[bitmaskIndex][3] = inputStream.readShort();
                            }
                            if (inputStream.available() > 0) {
                                this.scriptRows[bitmaskIndex][4] = inputStream.readShort();
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                        this.unitTriggers = new ShortKeyTable(true, false);
                        short[] unitTrigger = null;
                        commandArg = 0;
                        for (int i1 = 0; i1 < count; i1++) {
                            // Once a key is read, its four values follow without available()
                            // checks. A truncated record throws, the IOException is printed, and
                            // loading stops there.
                            if (inputStream.available() > 0) {
                                key = inputStream.readShort();
                                unitTrigger = new short[4];
                                unitTrigger[0] = inputStream.readShort();
                                unitTrigger[1] = inputStream.readShort();
                                unitTrigger[1]--;
                                unitTrigger[2] = inputStream.readShort();
                                unitTrigger[3] = inputStream.readShort();
                                this.unitTriggers.addShorts(key, unitTrigger);
                            }
                        }
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                    }

                    if (inputStream.available() > 0) {
                        count = inputStream.readShort();
                        this.unitTemplates = new ShortKeyTable(false, true);
                        commandArg = 0;
                        for (int i2 = 0; i2 < count; i2++) {
                            if (inputStream.available() > 0) {
                                key = inputStream.readShort();
                                // Only the keys are read; each maps to a placeholder Integer(0).
                                this.unitTemplates.addObject(key, new Integer(0));
                            }
                        }
                    }
                } else if (saveSlot == 2) {
                    spawnTable = new short[randomHeroIds.length][2];
                    for (int i3 = randomHeroIds.length; --i3 >= 0;) {
                        spawnTable[i3][0] = randomHeroIds[i3];
                        // The remainder lies between -(length-1) and length-1, so abs gives a
                        // valid index. For example, nextInt -7 with 5 weapons gives 2.
                        spawnTable[i3][1] = (short) Math.abs(random.nextInt() % GameTables.heroSpawnTiles.length);
                    }
                }

                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                try { inputStream.close(); } catch (IOException closing) { }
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
                // sourceData[0] of 0 sends the game to the mode stored in doneState and donePhase.
                if (selectedUnit.sourceData[0] == 0) {
                    setMode(this.doneState, donePhase, false);
                } else if (unitPath != null && selectedUnit.pathIndex < unitPath.length) {
                    if (portrait != null) {
                        // Only one behaviour sprite is held. The previous one is disposed before
                        // loading the one for the unit's sourceData[11].
                        portrait.dispose();
                    }

                    portrait = (Bounds) textLoader.loadObject((short) GameTables.frameIds[selectedUnit.sourceData[11]], false);
                    portrait.link(null);

                    switch (returnState) {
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
     * Each entry is keyed by lastEffectId and spread over parallel tables. effectTypes holds the type,
     * effectCharges and effectApplied take entityTable[type][8] and [9], effectStrengths takes [7],
     * effectSources holds the item id, effectTargets the entity id and effectParams the optional link.
     * effectIds keeps creation order. removeEntry must clear the same tables.
     */
    private final short addEntry(int type, short itemId, short entityId, Short linkedEntry) {
        short[] items = effectTypes.keysWithValue((short) type);

        int itemCount = 0;

        if (items != null) {
            itemCount = items.length;
        }

        // set when an existing entry of this type for the entity was refreshed
        boolean refreshed = false;

        int i = 0;

        // An entity keeps at most one entry per type. A repeat resets effectCharges to the full
        // entityTable[type][8] and replaces the link, or clears it when linkedEntry is null,
        // instead of adding a second entry.
        for (i = 0; i < itemCount; i++) {
            if (effectTargets.getValues(items[i])[0] == entityId) {
                effectParams.removeKey(items[i]);
                if (linkedEntry != null) {
                    effectParams.addShort(items[i], linkedEntry.shortValue());
                }
                effectCharges.removeKey(items[i]);
                effectCharges.addShort(items[i], GameTables.entityTable[type][8]);
                refreshed = true;
            }
        }

        // New entries are made only for entities that unitKeyBySprite holds as a value.
        if (unitKeyBySprite.keysWithValue(entityId) != null && !refreshed) {
            lastEffectId++;

            effectIds.addElement(new Short(lastEffectId));
            effectTypes.addShort(lastEffectId, (short) type);
            effectCharges.addShort(lastEffectId, GameTables.entityTable[type][8]);
            effectApplied.addShort(lastEffectId, GameTables.entityTable[type][9]);

            effectStrengths.addShort(lastEffectId, GameTables.entityTable[type][7]);
            effectSources.addShort(lastEffectId, itemId);
            effectTargets.addShort(lastEffectId, entityId);

            if (linkedEntry != null) {
                effectParams.addShort(lastEffectId, linkedEntry.shortValue());
            }
        }

        switch (type) {
            case 1:
                // The attribute bonus is applied only on creation, so refreshing does not stack
                // it.
                if (!refreshed) {
                    Sprite targetUnit = lookupUnit(entityId);
                    if (targetUnit != null) {
                        targetUnit.sourceData[26] += GameTables.entityTable[1][7];
                        targetUnit.sourceData[5] += GameTables.entityTable[1][7];
                    }
                }
                break;

            case 26: {
                // types 26 and 27 cancel each other out on the same entity
                items = effectTypes.keysWithValue((short) 27);
                int size = 0;

                if (items != null) {
                    size = items.length;
                }

                i = size;
                while (--i >= 0) {
                    if (effectTargets.getValues(items[i])[0] == entityId) {
                        removeEntry(items[i]);
                    }
                }

                break;
            }

            case 27: {
                items = effectTypes.keysWithValue((short) 26);
                int size = 0;
                if (items != null) {
                    size = items.length;
                }

                i = size;
                while (--i >= 0) {
                    if (effectTargets.getValues(items[i])[0] == entityId) {
                        removeEntry(items[i]);
                    }
                }
                break;
            }

            default:
                break;
        }

        // The selected unit's entity gets delta mode 1; every other entity gets mode 2.
        if (selectedUnit != null && entityId == unitKeyBySprite.getValues(selectedUnit.getId())[0]) {
            addIconToColumn((short) type, (short) 1);
        } else if (entityId == getCellUnitId((byte) cursor[0], (byte) cursor[1])) {
            addIconToColumn((short) type, (short) 2);
        } else {
            addIconToColumn((short) type, (short) 2);
        }

        // Returns lastEffectId even when an entry was only refreshed or none was added. The result is
        // then the newest key rather than one made by this call.
        return lastEffectId;
    }

    /**
     * Clears a key from every table addEntry writes.
     */
    private final void removeEntry(short key) {
        effectTypes.removeKey(key);
        effectCharges.removeKey(key);
        effectApplied.removeKey(key);
        effectStrengths.removeKey(key);
        effectSources.removeKey(key);
        effectTargets.removeKey(key);
        // Keys are unique, so only the first match in effectIds is removed.
        for (int i = 0; i < effectIds.size(); i++) {
            if (key == ((Short) effectIds.elementAt(i)).shortValue()) {
                effectIds.removeElement(effectIds.elementAt(i));
                break;
            }
        }
        effectParams.removeKey(key);
    }

	private final int calculateAttack(Sprite attacker, Sprite target) {
		int finaldmg = 0, luck = random.nextInt();
		// basedmg must be above zero, since luck % 0 throws. With sourceData[8] = 10 and
		// sourceData[7] = 15, dmg falls in 10..14 and percent in 0..99.
		final int basedmg =
				attacker.sourceData[7] - attacker.sourceData[8],
				dmg = attacker.sourceData[8]
						+ Math.abs(luck % basedmg),
				percent = Math.abs(luck % 0x64);
		// A low roll misses, a high roll hits 40% harder.
		if (percent <= 0x05)
			return 0;
		else if (percent >= 0x5F)
			finaldmg = dmg + ((dmg * 0x28) / 0x64);

		else
			finaldmg = dmg;

		// These are the effect entries bound to the target's unitKeyBySprite id. Only entries with
		// charges left in effectCharges take part.
		final short[] relationships =
				effectTargets
						.keysWithValue(unitKeyBySprite.getValues(
								target.getId())[0]);
		if (relationships != null) {
			for (int k = 0; k < relationships.length; k++) {
				if (effectCharges.getValues(relationships[k])[0] > 0) {
					switch (effectTypes.getValues(relationships[k])[0]) {
					case 17: {
						damageUnit(attacker, finaldmg);
						break;
					}
					
					case 20: {
						// This is the same value as percent, so it is always above 5 here.
						final int roll = Math.abs(luck % 0x64);
						if (roll <= GameTables.entityTable[0x14][7])
							finaldmg = 0;
						break;
					}
					case 23: {
						finaldmg *= GameTables.entityTable[0x17][7];
						// One-shot multipliers drop their entry after use.
						removeEntry(relationships[k]);
						break;
					}
					case 6: {
						finaldmg *= GameTables.entityTable[0x6][7];
						removeEntry(relationships[k]);
						break;
					}
					case 2: {
						final short reduction =
								effectStrengths.getValues(
										relationships[k])[0];
						finaldmg -= ((finaldmg * reduction) / 0x64);
						short charges =
								effectCharges.getValues(
										relationships[k])[0];
						// The charge count is replaced by removing the key and adding it again
						// with one less.
						effectCharges.removeKey(relationships[k]);
						effectCharges.addShort(relationships[k],
								(short) (charges - 1));
						break;
					}
					case 7: {
						final short reduction =
								effectStrengths.getValues(
										relationships[k])[0],
								reflect =
										GameTables.entityTable[0x7][7];
						finaldmg -= ((finaldmg * reduction) / 0x64);

						damageUnit(attacker,
								((finaldmg * reflect) / 0x64));
						short charges =
								effectCharges.getValues(
										relationships[k])[0];
						effectCharges.removeKey(relationships[k]);
						effectCharges.addShort(relationships[k],
								(short) (charges - 1));
						break;
					}
					}
				}
			}
		}
		// Attack kinds 1 and 2 are reduced by the target's sourceData[4], kinds 3 and 4 by
		// sourceData[3]. Any other kind skips this step. A result below zero returns 0 before
		// applyDamage, so no hit, experience or event follows.
		if ((attacker.sourceData[0xA] == 0x1)
				|| (attacker.sourceData[0xA] == 0x2)) {
			finaldmg -= target.sourceData[0x4];
			if (finaldmg < 0)
				return 0;
		} else if ((attacker.sourceData[0xA] == 0x3)
				|| (attacker.sourceData[0xA] == 0x4)) {
			finaldmg -= target.sourceData[0x3];
			if (finaldmg < 0)
				return 0;
		}

		// Damage hp.
		applyDamage(attacker, target, finaldmg);
		// Follow-up commands are queued only while both units still have a unitKeyBySprite entry after
		// the damage.
		if ((unitKeyBySprite.getValues(attacker.getId()) != null)
				&& (unitKeyBySprite.getValues(target.getId()) != null)) {
			if (attacker.sourceData[0x9] != 0x0) {

				switch (attacker.sourceData[0x9]) {
				case 0x18: {

					addEntry(
							0x18,

							unitKeyBySprite
									.getValues(attacker
											.getId())[0],
							unitKeyBySprite.getValues(target
									.getId())[0],
							new Short((short) finaldmg));
					break;
				}
				case 0x1: {

					addEntry(
							0x1,

							unitKeyBySprite
									.getValues(attacker
											.getId())[0],
							unitKeyBySprite.getValues(target
									.getId())[0], null);
					break;
				}
				case 0x4:
					addEntry(
							0x4,

							unitKeyBySprite
									.getValues(attacker
											.getId())[0],
							unitKeyBySprite.getValues(target
									.getId())[0],
							new Short((short) finaldmg));
					break;
				}
			}
		}

		if (isMatchingKind(attacker))
			removeEntry((short) barY);
		return finaldmg;
	}

	public final void setTotal(int total) {
		progressTotal = total;
	}

	public final void setProgress(int done) {
		progressDone = done;
		display.repaintAndWait();
	}

	private final void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, display.getViewWidth(), display.getViewHeight());
	}

	public final void centerBox(int width, int height) {
		centerRect(new int[] { 0, 0, },
				new int[] { display.getViewWidth(), display.getViewHeight() }, width, height);
	}

	private final void centerRect(int[] origin, int[] area, int width, int height) {
		// Centres a box of width and height inside area, offset by origin. With area width 240 and
		// width 100, x = 0 + 120 - 50 = 70.
		boxPos[0] = origin[0] + (area[0] >> 1) - (width >> 1);
		boxPos[1] = origin[1] + (area[1] >> 1) - (height >> 1);
	}

	private void buildMenu(int state) {

		short[][] menu = null;
		boolean reset = false;
		switch (state) {
		case 0x3: {
			menu = GameTables.playMenu;
			break;
		}
		case 0x4: {
			menu = GameTables.optionsMenu;
			pages = new StringBuffer[menu.length][0x2];
			for (int k = 0; k < pages.length; k++) {
				for (int k2 = 0; k2 < 0x2; k2++) {
					textBuffer = new StringBuffer();
					textLoader.readString(
							GameTables.optionValueTextIds[k][k2], true,
							textBuffer);
					pages[k][k2] = textBuffer;
				}
			}
			break;
		}
		case 2: {
			final boolean saved = hasSavedRecord();
			final int size = (saved ? (0x1 + 0x5)
					: 0x5);
			menu = new short[size][];
			int z = 0;
			// The extra first entry appears only with a saved record, giving six entries instead
			// of five.
			if (saved) {
				
				menu[z] = new short[0x2];
				menu[z][0] = 0x8;
				menu[z++][1] = 0xB;
			}
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x1B;
			menu[z++][1] = 0x3;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x1A;
			menu[z++][1] = 0x4;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x15;
			menu[z++][1] = 0x5;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x2;
			menu[z++][1] = 0x6;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x11;
			menu[z++][1] = 0xC;
			choices = menu;
			break;
		}
		case 5:

			// setMode already stored the return point, so the history step below is skipped.
			reset = true;

			setMode(0x5, 0x0, true);
			break;
		case 6:

			textLoader.readString((short) 0x3, false, textBuffer);
			splitLines(textBuffer.toString());
			centerBox(boxWidth, boxHeight);
			setupPanels(boxPos[0], boxPos[1], boxWidth,
					boxHeight);

			break;

		case 0x0C: {
			reset = true;

			setMode(0xC, 0x00, false);

			break;
		}
		}
		if (menu != null) {
			lines = new StringBuffer[menu.length];
			// Any menu sets screenState to 0xD first, so 0xD is what gets remembered below.
			screenState = 0xD;
			progressTotal = menu.length;
			progressDone = 0;
			display.repaintAndWait();
			for (int k = 0; k < menu.length; k++) {
				textBuffer = new StringBuffer();
				textLoader
						.readString(menu[k][0], true, textBuffer);
				lines[k] = textBuffer;

				progressDone++;
				display.repaintAndWait();
			}
		}

		if (!reset) {
			// Returning to the remembered state restores its saved phase. Otherwise the current
			// state and phase become the new return point.
			if (returnState == state)
				screenPhase = returnPhase;
			else {
				
				returnState = screenState;
				returnPhase = screenPhase;
				
				screenPhase = 0;
			}
			
			screenState = state;
		}

	}

	public final void drawDialog(int[] pos, int[] size, boolean showText, boolean showArrows,
			boolean nudgeArrows,
			boolean withBackdrop) {
		int bcolor = 0x00, base = 0x00;
		final byte menuFontHeight = menuFont.charHeight;
		final byte menuFontWidth = menuFont.charWidth;

		if (withBackdrop) {
			centerBox(dialogBackdrop.getWidth(),
					dialogBackdrop.getHeight());
			dialogBackdrop.draw(graphics, boxPos[0], boxPos[1],
					(byte) 0x0);
		}
		base = size[0];
		bcolor = size[1];
		centerBox(base, bcolor);
		boxPos[0] = pos[0];
		boxPos[1] = pos[1];

		graphics.setColor(0xFFCC66);
		graphics.fillRect(boxPos[0], boxPos[1], base, bcolor);
		graphics.setColor(0x333366);
		graphics.drawRect(boxPos[0], boxPos[1], base - 1, bcolor - 1);

		graphics.drawRect(boxPos[0] + 1, boxPos[1] + 1, base - 3,
				bcolor - 3);

		// Corner ornaments, mirrored per corner.
		final Bounds region8 = icons[0x06];
		final int rw8 = region8.getWidth() >> 1,

		rh8 = region8.getHeight() >> 1,

		offset = 0x05;

		region8.draw(graphics, boxPos[0] - rw8 + offset,
				boxPos[1] - rh8 + offset, (byte) 0x0);
		region8.draw(graphics, boxPos[0] - rw8 + base - offset,
				boxPos[1] - rh8 + offset, (byte) 0x2);
		region8.draw(graphics, boxPos[0] - rw8 + offset, boxPos[1]
				- rh8 + bcolor
				- offset, (byte) 0x1);
		region8.draw(graphics, boxPos[0] - rw8 + base - offset,
				boxPos[1] - rh8 + bcolor - offset,
				(byte) 0x3);

		if (showArrows) {
			final Bounds menuIcons = icons[0x0];

			int rp2 = -(base >> 1);
			final int rh2 = -(menuIcons.getHeight() >> 1);
			// During phase 4 or 6 the matching arrow sits 3 px in from the edge instead of 5.
			if (nudgeArrows && (this.heldKey == 0x4))
				rp2 += 3;
			else
				rp2 += 5;

			// Arrows are placed relative to the dialog centre.
			boxPos[0] = pos[0] + (size[0] >> 1);
			boxPos[1] = pos[1] + (size[1] >> 1);

			menuIcons.draw(graphics, boxPos[0] + rp2, boxPos[1]
					+ rh2, (byte) 0x2);
			rp2 = (base >> 1);
			rp2 -= menuIcons.getWidth();

			if (nudgeArrows && (this.heldKey == 0x6))
				rp2 -= 3;
			else
				rp2 -= 5;
			menuIcons.draw(graphics, boxPos[0] + rp2, boxPos[1]
					+ rh2, (byte) 0x0);
		}
		if (showText) {

			centerBox(menuFontWidth * lines[screenPhase].length(),
					menuFontHeight);

			menuFont.paint(graphics, lines[screenPhase], boxPos[0],
					boxPos[1],
					menuFontWidth * lines[screenPhase].length(), menuFontHeight, 0,
					lines[screenPhase].length(), false,
					0);
		}
	}

	private final void drawCounterAt(int index, int count) {	
		centerBox(
				boxWidth,
				boxHeight);
		drawCounter(index, count, new int[] { boxPos[0], boxPos[1] }, new int[] {
				boxWidth,
				boxHeight });
	}

	private final void drawCounter(int index, int cnt, int[] pos, int[] size) {
		// The first number is shown 1-based, so index = 0 and cnt = 5 give "1/5".
		textBuffer = new StringBuffer((index + 0x01) + "/" + cnt);

		
		centerRect(pos, size, size[0], size[1]);

		menuFont.paint(
				graphics,
				textBuffer, boxPos[0] + 0xD,
				boxPos[1] + size[1] - 0xA,
				menuFont.charWidth * textBuffer.length(),
				menuFont.charHeight, 0, textBuffer.length(), false, 0);
	}

	/**
	 * Each '*' ends a line, so "ab*cd" gives 2 lines.
	 */
	private final void splitLines(String str) {
		String temp = "";
		int enter = 0;
		for (int k = 0; k < str.length(); k++)
			if (str.charAt(k) == '*')
				enter++;

		lines = null;
		lines = new StringBuffer[enter + 0x01];
		int zm = 0;
		for (int j = 0; j < str.length(); j++)
			if (str.charAt(j) == '*') {
				lines[zm] = new StringBuffer(temp);

				temp = "";
				zm++;
			} else
				temp = new StringBuffer(temp).append(
						str.charAt(j)).toString();

		// temp is compared by reference. When the text is empty or ends with '*', the last slot
		// stays null.
		if (temp != "")
			lines[zm] = new StringBuffer(temp);
	}

	private final static void drawProgressBar(Graphics g, int tx, int ty,
			int fieldW, int fieldH, int max,
			int value) {
		int remain = 0;

		if (max > 0) {

			g.setColor(0xFFCC66);
			g.fillRect(tx, ty, fieldW, fieldH);
			g.setColor(0x333366);
			g.drawRect(tx, ty, fieldW, fieldH);
			// The fill is rounded down. fieldW 50 and max 20 give value 10 a fill of 25 px, and
			// max 200 gives value 100 a fill of 25 px. With max of zero or less, nothing is drawn.
			remain = value * fieldW / max;
			g.setColor(0x333366);
			g.fillRect(tx + 0x1, ty + 0x1, remain, fieldH - 0x1);

		}

	}

	private final short createUnit(Sprite template, ShortKeyTable units, byte groupBit, short entryid,
			boolean comp) {

		Sprite unit = null;
		int childIndex = 0;
		byte[] keyBytes = new byte[2];
		unit = new Sprite(template.attributes);

		try {
			childIndex = unitLayer.addChild(unit, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		keyBytes[0] = (byte) units.size;
		keyBytes[1] = groupBit;
		// The id is built from the table's current size and the groupBit byte. comp adds 1.
		short unitKey =
				GameObject.readShort(keyBytes, 0x0);
		if (comp)
			unitKey += 0x1;

		units.addObject(unitKey, unit);

		unitKeyBySprite.addShort((short) childIndex, unitKey);
		unitLayer.setPosition(unit, unit.position[0],
				unit.position[1]);

		unit.attributes.setState(0x3);

		copyAttributes(template, unit);

		// A new unit starts with current values equal to its maxima: sourceData[0] from 0x17, hp
		// from 0x18, energy from 0x19.
		unit.sourceData[0x0] =
				unit.sourceData[0x17];
		unit.sourceData[ATTRIB_HP] =
				unit.sourceData[ATTRIB_MAX_HP];
		unit.sourceData[0x15] =
				unit.sourceData[0x19];
		if (saveSlot == 0x2)
			unit.sourceData[0x1C] = 0x5;
		gainExperience(unit, unit.sourceData[0x21],
				true);
		int type;
		// Query bits 1, 2 and 4 map to token types 0..2, and any other value places no token.
		switch (groupBit) {
		case 0x1:
			type = 0;
			break;
		case 0x2:
			type = 1;
			break;
		case 0x4:
			type = 2;
			break;
		default:
			type = 3;
			break;
		}
		
		if (type != 3)
			placeUnitToken(unit,
				(short) type);	
		
		unit.stamp = System.currentTimeMillis();
		
		return unitKey;
	}

	private final byte getCellFlags(byte x, byte y) {
		final short res = getCellUnitId(x, y);

		// The result is the bit for the owning table. 0x08 is returned only when the raw id is 8
		// and no table holds it.
		if (friendlyUnits.getObject(res) != null)
			return 0x01;
		else if (enemyUnits.getObject(res) != null)
			return 0x02;
		else if (neutralUnits.getObject(res) != null)
			return 0x04;
		else if (res == 0x08)
			return 0x08;
		return 0x00;

	}

	private final Sprite findUnitById(short id) {
		if (friendlyUnits.getObject(id) != null)
			return (Sprite) friendlyUnits.getObject(id);
		else if (enemyUnits.getObject(id) != null)
			return (Sprite) enemyUnits.getObject(id);
		else if (neutralUnits.getObject(id) != null)
			return (Sprite) neutralUnits.getObject(id);
		return null;
	}

	private final short[] findNearestFreeCell(short[] startcell) {

		Object[] data = null;
		short[] res = null;
		int dist = 0;
		// Widen the search square until a walkable, unoccupied cell is found.
		while (res == null) {
			
			// The ranges stop before start + dist, so dist 0 scans nothing and dist 1 scans the
			// two rows and columns start - 1 and start. A later match in the same pass replaces an
			// earlier one. dist grows until a cell is found.
			for (int row = startcell[0x01] - dist; row < startcell[0x01] + dist; row++)
				for (int col = startcell[0x00] - dist; col < startcell[0x00] + dist; col++) {
					final boolean bWalkable = isWalkable(
							col, row);
					data =
							unitLayer.getCellOccupants(
									(byte) col,
									(byte) row);
					if (bWalkable
							&& (data[1] == null)) {
						res = new short[] { (short) col, (short) row };
					}

				}
			dist++;
		}

		return res;
	}

	public final void setMode(int newState, int newPhase, boolean reset) {
	
		// reset stores the current state and phase as the return point. Mode 2 goes through
		// buildMenu instead of being set directly.
		if (reset) {
			
			returnState = screenState;
			returnPhase = screenPhase;
		}
		if (newState == 0x2)
			buildMenu(newState);
		else {
		
			screenState = newState;
			screenPhase = newPhase;
		}

	}

	private final void healUnit(Sprite unit, int heals) {

		damageAmount = heals;
		damageUntil = System.currentTimeMillis()
				+ 2000;
		damagedUnit = unitKeyBySprite.getValues(unit.getId())[0];
		unit.sourceData[ATTRIB_HP] += heals;
		// Hit points are capped at the maximum in sourceData[ATTRIB_MAX_HP].
		if (unit.sourceData[ATTRIB_HP] > unit.sourceData[ATTRIB_MAX_HP])
			unit.sourceData[ATTRIB_HP] = unit.sourceData[ATTRIB_MAX_HP];

		
	}

	private static final void restoreEnergy(Sprite unit, int en) {
		unit.sourceData[0x15] += en;
		// Energy is capped at sourceData[0x19].
		if (unit.sourceData[0x15] > unit.sourceData[0x19])
			unit.sourceData[0x15] = unit.sourceData[0x19];

	}

	private final short getCellUnitId(byte x, byte y) {
		final Object[] r = unitLayer.getCellOccupants(x, y);
		if (r != null) {
			
			// Returns -1 for a cell blocked by an item that is not passable, an empty cell, or a unit without
			// a unitKeyBySprite entry.
			if ((r[0] != null) && (!((ViewItem) r[0]).passable))
				return -0x1;
			else if (r[1] != null)
				if (unitKeyBySprite.getValues(((Sprite) r[1])
						.getId()) != null)
					return unitKeyBySprite.getValues(((Sprite) r[1])
							.getId())[0];
				else
					return -0x1;

		}
		return -0x1;
	}

	private final int canCastSpell(Sprite caster, short spell) {
		if (spell < 0x0)
			return 0x00;

		else if ((spell == 0x10)
				&& (unitKeyBySprite.getValues(caster.getId()) != null))
			return 0x00;

		final short id = unitKeyBySprite
				.getValues(caster.getId())[0x00];
		short[] keys = effectTypes.keysWithValue(spell);
		if (keys != null) {

			for (int k = 0x00; k < keys.length; k++) {
			
				if (effectSources
						.getValues(keys[k])[0] == id)
					return -0x02;
			}
		}

		// Returns 1 when both costs are covered, with entityTable[4] against sourceData[0] and
		// entityTable[5] against energy, and -3 otherwise. It returns -2 when the spell is already
		// active under this caster's id.
		return (((GameTables.entityTable[spell][0x04] <= caster.sourceData[0x00])
				&& (GameTables.entityTable[spell][0x05] <= caster.sourceData[0x15])) ? 0x01
				: -0x03);
	}

	private final void damageUnit(Sprite victim, int dmg) {

		applyDamage(null, victim, dmg);
	}

	private final void applyDamage(Sprite attacker, Sprite victim, int damage) {
		int alliesInRange = 0;
		ShortKeyTable attackerSide = null;

		victim.sourceData[ATTRIB_HP] -= damage;
		
		// The negative value marks a loss for the two-second display. healUnit stores a positive
		// one.
		damageAmount = -(damage);
		damageUntil = System.currentTimeMillis() + 2000;
		damagedUnit = unitKeyBySprite.getValues(victim
				.getId())[0];
		if (attacker != null)
			if (unitKeyBySprite.getValues(attacker
					.getId()) != null) {

				final short id = unitKeyBySprite
						.getValues(attacker.getId())[0];
				if (friendlyUnits.getObject(id) != null)
					attackerSide = friendlyUnits;
				else if (enemyUnits.getObject(id) != null)
					attackerSide = enemyUnits;
				else if (neutralUnits.getObject(id) != null)
					attackerSide = neutralUnits;

				// Friendly attackers share the damage dealt as experience
				// among living friendly units in range.
				if (attackerSide == friendlyUnits) {
					for (int k = 0x00; k < attackerSide.size; k++) {
						final Sprite ally = (Sprite) attackerSide.objects[k];
						if (isWithinRange(
								attacker.position,
								ally.position)
								&& (ally.sourceData[ATTRIB_HP] > 0x00))
							alliesInRange++;
					}
					if (alliesInRange > 0x00) {
						// Integer split: 30 damage over 4 units in range gives 7 each, and the
						// remainder is dropped. The alliesInRange > 0 check guards the division.
						final int exp = damage / alliesInRange;
						for (int k = 0x00; k < attackerSide.size; k++) {
							final Sprite ally = (Sprite) attackerSide.objects[k];

							if (isWithinRange(
									attacker.position,
									ally.position)
									&& (ally.sourceData[ATTRIB_HP] > 0x00))
								gainExperience(ally, exp, false);
						}
					}
				}
			}
		// Hit points are floored at zero before killUnit.
		if (victim.sourceData[ATTRIB_HP] <= 0x0) {
			victim.sourceData[ATTRIB_HP] = 0x0;
			killUnit(victim);
		}

		// Events fire only for positive damage, after any kill.
		if (damage > 0x00) {
			triggerEvents(victim, 0x0);
		}
	}

	private void triggerEvents(Sprite unit, int eventtype) {
		
		if (this.unitTriggers != null) {
			final short triggers[] =
					unitTriggers
							.getValues(unit.sourceData[0x12]);
			if (triggers != null) {
				short count = (short) (triggers.length / 4);
				int index = 0;
				short[] trigger = null;
				// Entries are stored as groups of four shorts.
				while ((--count) >= 0) {
					
					trigger = new short[4];
					for (int i = 0; i < 4; i++) {
						trigger[i] = triggers[index];
						index++;
					}

					if ((trigger != null) && (trigger[2] == eventtype)) {
					
					switch (eventtype) {
					case 0:
					
						// Fires at or below the threshold share of max hp. With max 80 and
						// threshold 25, that is hp 20 or less.
						if (unit.sourceData[ATTRIB_HP] <= ((unit.sourceData[ATTRIB_MAX_HP] * trigger[3]) / 100))
							switch (trigger[0]) {
							case 2:
								this.dialogIndex = trigger[1];
								this.actionPending = true;
								setMode(0x1A, 0, false);
								break;
							case 3:
								this.dialogIndex = trigger[1];
								runScript();
								break;
							case 7:
								checkCondition(null, trigger[1]);
								break;
							}
						break;
					case 0x01:
						actionPending = true;
						setMode(0x1B, 0, false);
						break;
					case 0x02:
						switch (trigger[0]) {
						case 2:
							this.dialogIndex = trigger[1];
							this.actionPending = true;
							setMode(0x1A, 0, false);
							break;
						case 3:
							this.dialogIndex = trigger[1];
							runScript();
							break;
						case 7:
							checkCondition(null, trigger[1]);
							break;
						}
						break;
					case 0x03:
						actionPending = true;
						setMode(0x1C, 0, false);
						break;
					}
					}
				}
			}
		}
	}

	private static final void reduceEnergy(Sprite unit, int n) {
		unit.sourceData[0x15] -= n;
		// Energy never goes below zero.
		if (unit.sourceData[0x15] < 0x0)
			unit.sourceData[0x15] = 0x0;
	}

	private final Sprite lookupUnit(int id) {

		if (friendlyUnits.getObject((short) id) != null)
			return (Sprite) friendlyUnits
					.getObject((short) id);
		else if (enemyUnits.getObject((short) id) != null)
			return (Sprite) enemyUnits
					.getObject((short) id);
		else if (neutralUnits.getObject((short) id) != null)
			return (Sprite) neutralUnits
					.getObject((short) id);
		return null;
	}

	private final void animateMove(short[] from, short[] to) {

		int[] step = { from[0] - to[0] > 0 ? -1 : 1,
				from[1] - to[1] > 0 ? -1 : 1 };
		int[] pos = { from[0], from[1] };
		// Steps both axes at once until each reaches its target, so max is the larger distance:
		// (2,5) to (6,3) passes (3,4), (4,3), (5,3), (6,3).
		int max = Math.max(Math.abs(from[0] - to[0]), Math.abs(from[1] - to[1]));
		
		for (int i = 0; i < max; i++) {

			if (pos[0] != to[0]) pos[0] += step[0];
			if (pos[1] != to[1]) pos[1] += step[1];		

			groundLayer.centerViewOn(pos[0],pos[1],0, 0, display.getViewWidth(), display.getViewHeight());

			display.repaintAndWait();
		}
	}

	private final void refreshView() {

		if (!actionPending) {
			// Skipped while an action is pending; a nonzero sourceData[0] computes a path to the
			// cursor first.
			if (selectedUnit.sourceData[0] == 0) {
				setMode(doneState, donePhase, false);
			} else {
				unitPath = computePath(selectedUnit, cursor, 2);
				setMode(continueState, continuePhase, false);
			}
		}
	}

	private final void killUnit(Sprite unit) {

		if (unit.sourceData[ATTRIB_HP] <= 0) {

			animStart = System.currentTimeMillis();

			// blink the unit before it is removed
			for (int i = 0; i < 6; i++) {

				while (animStart + 200 > System.currentTimeMillis()) {
				}

				if (unit.visible) {
					unitLayer.removeChild(unit);
				} else {
					try {
						unitLayer.addChild(unit, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				unit.visible = !unit.visible;
				display.repaintAndWait();

				animStart = System.currentTimeMillis();
			}
			
			// Slot and marker are read before removeUnit, which drops the unit's unitKeyBySprite entry
			// that both lookups need.
			short unitId = unit.getId();
			short slot = unitKeyBySprite.getValues(unit.getId())[0];
			ViewItem token = (ViewItem)unitTokens.getObject(unitId);

			markerLayer.removeChildById(token.getId());
			unitTokens.removeObject(unitId);
			aiTargets.removeByObject(unit);

			removeUnit(unit);

			Bounds bounds = (Bounds) textLoader.loadObject((short) 193, false);
			bounds.link(null);
			ViewItem unitView = new ViewItem(bounds, 0, 0, true);

			unitView.position[0] = unit.position[0];
			unitView.position[1] = unit.position[1];

			try {
				unitLayer.addChild(unitView, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The marker's id maps back to the dead unit; markers also put in corpseMarkers are
			// disposed by prepareTurn.
			corpseUnits.addObject(unitView.getId(), unit);
			
			if (groupOf(slot) != 1) {
				corpseMarkers.addObject(unitView.getId(), unitView);
				triggerEvents(unit, 2);
			}

			triggerEvents(unit, 1);
		}
	}

	private final void removeUnit(Sprite unit) {

		int index = 0;
		Vector queue = null;
		ShortKeyTable typeList = null;

		// The cell flag must be 1, 2 or 4; it picks the turn queue and unit table the unit leaves.
		switch (getCellFlags((byte)unit.position[0], (byte)unit.position[1])) {
		case 1:
			queue = friendlyQueue; 
			typeList = friendlyUnits;
			break;
		case 2:
			queue = enemyQueue;
			typeList = enemyUnits;
			break;
		case 4:
			queue = neutralQueue;
			typeList = neutralUnits;
			break;
		}

		// Removing a unit with sourceData[11] of 1 also removes, recursively, every active unit
		// whose sourceData[11] is 2.
		if (unit.sourceData[11] == 1) {

			Sprite other = null;

			for(short idx=0; idx < sideUnits.size; idx++) {

				other = (Sprite)sideUnits.objects[idx];

				if (other.sourceData[11] == 2) {
					removeUnit(other);
				}
			}
		}

		// Effects aimed at the unit's slot are reverted by removeEffect before removeEntry, since
		// removeEffect still reads their table entries.
		short[] keys = effectTargets.keysWithValue(unitKeyBySprite.getValues(unit.getId())[0]);

		if (keys != null) {

			for(int i=0;i<keys.length;i++) {
				removeEffect(keys[i]);
				removeEntry(keys[i]);
			}
		}

		keys = effectSources.keysWithValue(unitKeyBySprite.getValues(unit.getId())[0]);

		if (keys != null) {

			for(int i=0;i<keys.length;i++) {
				removeEffect(keys[i]);
				removeEntry(keys[i]);
			}
		}

		unitLayer.removeChild(unit);
		typeList.removeKey(unitKeyBySprite.getValues(unit.getId())[0]);

		if (queue.contains(new Short(unitKeyBySprite.getValues(unit.getId())[0]))) {
			queue.removeElement(new Short(unitKeyBySprite.getValues(unit.getId())[0]));
		}

		// The unitKeyBySprite entry goes last because every step above looks up the slot through it.
		unitKeyBySprite.removeKey(unit.getId());
	}

	private final void drawSelection() {

		centerBox(portrait.getWidth(), portrait.getHeight());

		portrait.draw(
				graphics, 
				boxPos[0],
				boxPos[1], 
				(byte) 0);
	}

	private final void showMessage(short textId, int placement) {

		textBuffer = new StringBuffer(textId);

		bottomBound = display.getViewWidth();
		// Bar height is font height plus 3; placement 1 puts it at the top with a 2 px line below,
		// others at the bottom with the line above.
		barY = font.charHeight + 3;

		graphics.setColor(0xFFCC66);

		if (placement == 1) {

			graphics.drawLine(0, barY, bottomBound, barY);
			graphics.drawLine(0, barY + 1, bottomBound, barY + 1);

			barY = 0;

		} else {

			barY = display.getViewHeight() - barY;
			graphics.drawLine(0, barY - 1, bottomBound, barY - 1);
			graphics.drawLine(0, barY - 2, bottomBound, barY - 2);
		}

		graphics.setColor(0x333366);
		graphics.fillRect(0, barY, bottomBound, font.charHeight + 3);

		if (blinkUntil < System.currentTimeMillis()) {
			// Restarts a 1500 ms period whenever the last one has ended.
			blinkUntil = System.currentTimeMillis() + 1500;
		}

		// the text blinks: shown during the first half of each period
		if (blinkUntil - 750 > System.currentTimeMillis()) {

			textLoader.readString(textId, true, textBuffer);
			// Text width is char width times length.
			centerBox(font.charWidth * textBuffer.length() , font.charHeight);
			font.paint(graphics, textBuffer, boxPos[0], barY + 1, 
					font.charWidth * textBuffer.length(), font.charHeight, 0, textBuffer.length(), false, 0);
		}
	}

	private final void drawSelectedInfo() {

		if (selectedUnit != null) {

			// The frame is reloaded and the old one disposed only when the selected unit changes.
			if (portraitUnitId != selectedUnit.getId()) {

				if (portrait != null) {
					portrait.dispose();
				}

				portrait = (Bounds) textLoader.loadObject((short) GameTables.frameIds[selectedUnit.sourceData[11]], 
				                                                                                             false);
				portrait.link(null);

				portraitUnitId = selectedUnit.getId();
			}

			bottomBound = portrait.getWidth();
			barY = display.getViewHeight() - portrait.getHeight() + 1;

			portrait.draw(graphics, 0, barY, (byte) 0);
		}
	}

	private final void drawBar(int x, int y, int width, int height, int count,
			int total, int color, boolean segmented) {

		int fillWidth = 0;

		graphics.setColor(color);		

		if (segmented) {			

			if (total > 0) {
				// Segment width is width / total minus one, leaving a 1 px gap: width 50, total 5
				// draws 9 px segments 10 px apart.
				fillWidth = (width / total++);			
			}

			fillWidth--;			

			for (int index = 0; index < count; index++) {
				graphics.fillRect(x, y, fillWidth, height);
				x += fillWidth + 1;
			}

		} else {			

			if (total > 0) {
				// A full bar takes the whole width, since the formula rounds down: 40, 3, 3 would
				// give 39.
				if (count == total) {
					fillWidth = width;
				} else {
					// Scaling by 100 before dividing keeps precision: width 40, total 3, count 2
					// gives 26.
					fillWidth = (width * 100 / total * count) / 100;
				}
			}

			graphics.drawRect(x, y, width, height);
			graphics.fillRect(x, y, fillWidth, height);
		}
	}

	private final void onUnitSelected(Sprite unit) {
	}

	private final void onUnitDeselected(Sprite unit) {
	}

	private final void onIdle() {
	}

	private final void drawDamageText() {

		int damage = damageAmount;

		if (System.currentTimeMillis() < damageUntil) {

			textBuffer = new StringBuffer(new Integer(damage).toString());
			if (damage > 0) textBuffer.insert(0, "+");

			Sprite unit = lookupUnit(damagedUnit);

			if (unit != null) {			

				short[] pos = unit.position;

				int[] screenPos = groundLayer.getOffsetCoords(pos[0], pos[1], 
						(short) groundLayer.originOffset[0], (short) groundLayer.originOffset[1]);
				
				int[] textPos = new int[]{screenPos[0], screenPos[1]};
				
				textPos[0] -= (textBuffer.length() * damageFont.charWidth) >> 1;
				textPos[1] -= 30 + damageFont.charHeight;

				groundLayer.getPixelOffset((int)pos[0], (int)pos[1]);
				// screenPos is added back out, so the text ends at unit.pixelPos minus half its width
				// and lifted 30 plus the font height.
				textPos[0] += unit.pixelPos[0] - screenPos[0];
				textPos[1] += unit.pixelPos[1] - screenPos[1];

				damageFont.paint(graphics, textBuffer, textPos[0], textPos[1], 
						textBuffer.length() * damageFont.charWidth, damageFont.charHeight,
						0, textBuffer.length(), false, 0);
			}
		} else {
			// damageAmount holds the amount shown; it is cleared once damageUntil passes.
			damageAmount = 0;
		}
	}

	private final void drawHealthBar(short unitId) {

		final int frameWidth = unitLayer.tileWidth >> 2;
		short[] pos = lookupUnit(unitId).position;
		
		int[] screenPos = groundLayer.getOffsetCoords(pos[0], pos[1], 
				(short) groundLayer.originOffset[0], (short) groundLayer.originOffset[1]);
		
		screenPos[0] -= unitLayer.halfTileWidth;
		screenPos[1] -= unitLayer.tileWidth;

		short hp = lookupUnit(unitId).sourceData[ATTRIB_HP];
		short maxHp = lookupUnit(unitId).sourceData[ATTRIB_MAX_HP];
		int barWidth = unitLayer.tileWidth - (frameWidth << 1);
		// maxHp must be nonzero. Tile width 32 gives 8 px frames and a 16 px bar; 7 of 10 hp fills
		// 11 px.
		int filled = ((barWidth * 100 / maxHp * hp) / 100);

		screenPos[0] += frameWidth;

		short[] effectKeys = effectTargets.keysWithValue(unitId);
		boolean flagged = false;

		// the bar is green while an effect of type 4 or 24 is on the unit
		if (effectKeys != null) {

			for (int i = effectKeys.length; --i >= 0;) {
				if (effectTypes.getValues(effectKeys[i])[0] == 4
						|| effectTypes.getValues(effectKeys[i])[0] == 24) {
					flagged = true;
				}
			}
		}

		if (flagged) {
			graphics.setColor(0x00CC00);
		} else {
			graphics.setColor(0xCC0000);
		}

		graphics.drawLine(screenPos[0], screenPos[1], screenPos[0] + filled, screenPos[1]);
		graphics.setColor(0x000000);
		graphics.drawRect(screenPos[0] - 1, screenPos[1] - 1, barWidth + 1, 2);
	}

	private void drawHealthBarsInRange(Sprite unit) {

		if (unit != null) {

			Sprite other = null;

			// Only draws health bars for every other living unit in range; nothing is changed.
			for (int index = 0; index < unitKeyBySprite.size; index++) {

				other = lookupUnit(unitKeyBySprite.values[index][0]);

				if (other != null) {
					if (other.getId() != unit.getId()) {
						if (isWithinRange(unit.position, other.position)) {
							if (other.sourceData[ATTRIB_HP] > 0) {
								drawHealthBar(unitKeyBySprite.values[index][0]);
							}
						}
					}
				}
			}
		}
	}

	private void buildMessageList() {

		StringBuffer message = new StringBuffer();

		textLoader.readString((short) 6, false, message);
		actionLabels.addElement(message);
		// actionIds gets one entry for the message added here; lines is then rebuilt from all
		// actionLabels.
		actionIds.addElement(new Integer(-3));

		lines = new StringBuffer[actionLabels.size()];

		int count = actionLabels.size();

		while (--count >= 0) {
			lines[count] = (StringBuffer) actionLabels.elementAt(count);
		}
	}

	private final void prepareTurn() {

		ViewItem view = null;

		if (corpseMarkers.size > 0) {

			int remaining = corpseMarkers.size;		

			while(--remaining >= 0) {

				view = (ViewItem)corpseMarkers.objects[remaining];

				unitLayer.removeChild(view);

				corpseMarkers.removeObject(view.getId());	
				view.dispose();

			}
		}

		final int friendlyCount = friendlyUnits.size;

		for (int i = 0; i < friendlyCount; i++) {
			applyUnitEffects((Sprite)friendlyUnits.objects[i]);
		}

		final int enemyCount = enemyUnits.size;

		for (int i = 0; i < enemyCount; i++) {
			applyUnitEffects((Sprite)enemyUnits.objects[i]);
		}

		final int neutralCount = neutralUnits.size;

		for (int i = 0; i < neutralCount; i++) {
			applyUnitEffects((Sprite)neutralUnits.objects[i]);
		}

		short[] enemyKeys = enemyUnits.keys;
		short[] neutralKeys = neutralUnits.keys;
		Vector enemyList = new Vector();
		Vector neutralList = new Vector();
		int pick = 0;

		for (int idx = 0; idx < enemyUnits.size; idx++) {
			enemyList.addElement(new Short(enemyKeys[idx]));
		}

		for (int idx = 0; idx < neutralUnits.size; idx++) {
			neutralList.addElement(new Short(neutralKeys[idx]));
		}

		friendlyQueue = null;
		friendlyQueue = new Vector();

		// Friendly units keep table order; only enemy and neutral orders are shuffled.
		for (int idx = 0; idx < friendlyUnits.size; idx++) {
			friendlyQueue.addElement(new Short(friendlyUnits.keys[idx]));
		}

		if (friendlyQueue.size() > 0) {
			currentUnitKey = ((Short) friendlyQueue.elementAt(0)).shortValue();
		}

		committedUnitKey = -1;

		enemyQueue = new Vector();
		neutralQueue = new Vector();

		// shuffle the enemy and neutral turn order
		while (enemyList.size() > 0) {
			// The remainder lies in (-size, size); Math.abs makes it an index, as size 5 with -13 gives
			// 3.
			pick = Math.abs(random.nextInt() % enemyList.size());
			enemyQueue.addElement(enemyList.elementAt(pick));
			enemyList.removeElementAt(pick);
		}

		while (neutralList.size() > 0) {
			pick = Math.abs(random.nextInt() % neutralList.size());
			neutralQueue.addElement(neutralList.elementAt(pick));
			neutralList.removeElementAt(pick);
		}

		// Cleared so the first unit of the new turn chooses them again.
		activeQueue = null;
		sideUnits = null;

		screenState = 14;
		// Phase 1 marks a fresh turn; resetTurnState uses phase 0.
		screenPhase = 1;
	}

	private final void applyUnitEffects(Sprite unit) {

		// Each turn restarts sourceData[0] from sourceData[23], then applies the per-turn heal in
		// [17] and restore in [22].
		unit.sourceData[0] = unit.sourceData[23];

		if (unit.sourceData[17] > 0) {
			healUnit(unit, unit.sourceData[17]);
		}

		if (unit.sourceData[22] > 0) {
			restoreEnergy(unit, unit.sourceData[22]);
		}
	}

	private final boolean isQueueEmpty() {

		// True only when all three team queues are used up.
		if (friendlyQueue.isEmpty() && enemyQueue.isEmpty() && neutralQueue.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	private final void resetTurnState() {

		screenState = 14;
		screenPhase = 0;
	}

	private final void applyEffect(short effectId) {

		int first = -1;
		int second = -1;		

		switch (effectTypes.getValues(effectId)[0]) {

		case 3: {

			short sourceId = effectSources.getValues(effectId)[0];
			Sprite source = (Sprite) sideUnits.getObject(sourceId);

			short[] targetPos = new short[2];
			short[] sourcePos = new short[2];

			sourcePos[0] = source.position[0];
			sourcePos[1] = source.position[1];

			short targetId = effectTargets.getValues(effectId)[0];

			Sprite target = (Sprite) sideUnits.getObject(targetId);
			targetPos[0] = target.position[0];
			targetPos[1] = target.position[1];

			// out of the source's range: the target is dropped from the friendly units
			if (!isWithinRange(targetPos, sourcePos)) {

				effectApplied.removeKey(effectId);
				effectApplied.addShort(effectId, (short) 1);
				Vector blocked = friendlyQueue;
				ShortKeyTable friendly = friendlyUnits;

				unitLayer.removeChild(target);
				friendly.removeKey(unitKeyBySprite.getValues(target.getId())[0]);

				if (blocked.contains(new Short(unitKeyBySprite.getValues(target.getId())[0]))) {
					blocked.removeElement(new Short(unitKeyBySprite.getValues(target.getId())[0]));
				}
			}
			break;
		}

		case 4: {

			int amount = 0;
			short targetId = effectTargets.getValues(effectId)[0];

			// Runs before the lookup below, which reads sideUnits.
			selectListFor(targetId);

			Sprite target = (Sprite) sideUnits.getObject(targetId);

			if (effectParams.getValues(effectId) != null) {
				effectAmount = effectParams.getValues(effectId)[0];
			} else effectAmount = 0;

			// Mode 2 halves with integer division (7 gives 3), mode 1 uses the full value, any
			// other mode gives 0; effectAmount keeps the value as a side effect.
			if (effectCharges.getValues(effectId)[0] == 2) {
				amount = effectAmount / 2;
			} else if (effectCharges.getValues(effectId)[0] == 1) {
				amount = effectAmount;
			}

			if (target != null) {

				applyDamage(
						lookupUnit(effectSources.getValues(effectId)[0]), 
						target, 
						amount);
			}
			break;
		}

		case 8: {

			short amount = GameTables.entityTable[8][7];
			short targetId = effectTargets.getValues(effectId)[0];

			selectListFor(targetId);

			if (sideUnits != null) {

				Sprite target = lookupUnit(targetId);

				applyDamage(
						lookupUnit(effectSources.getValues(effectId)[0]), 
						target, 
						amount);
			}
			break;
		}

		case 11: {

			short points = GameTables.entityTable[11][7];

			short targetId = effectTargets.getValues(effectId)[0];

			selectListFor(targetId);

			Sprite target = lookupUnit(targetId);
			short[] pair = effectParams.getValues(effectId);

			// Scaled from the originals stored in pair, not the current stats, so repeats never
			// compound: 40 with 25 points gives 50.
			second = pair[0] + ((points * pair[0]) / 100);
			target.sourceData[8] = (short) second;

			first = (pair[1] + ((points * pair[1]) / 100));
			target.sourceData[7] = (short) first;
			break;
		}
			
		case 14: {

			Sprite target = lookupUnit(effectTargets.getValues(effectId)[0]);			
			// Heals a percentage of sourceData[ATTRIB_MAX_HP]: 80 with 25 heals 20.
			healUnit(target, (target.sourceData[ATTRIB_MAX_HP] * GameTables.entityTable[14][7]) / 100);
			break;
		}

		case 21: {
			
			Sprite target = lookupUnit(effectTargets.getValues(effectId)[0]);
			short amount = GameTables.entityTable[21][7];
			// removeEffect case 21 subtracts this same table value, so both must read the same
			// entry.
			target.sourceData[26] += amount;
			break;
		}
			
		case 24: {

			int amount = 0;
			short targetId = effectTargets.getValues(effectId)[0];

			selectListFor(targetId);

			Sprite target = lookupUnit(targetId);

			if (effectParams.getValues(effectId) != null) {
				effectAmount = effectParams.getValues(effectId)[0];
			} else effectAmount = 0;

			if (effectCharges.getValues(effectId)[0] == 2) {
				amount = effectAmount / 2;
			} else if (effectCharges.getValues(effectId)[0] == 1) {
				amount = effectAmount;
			}

			if (target != null) {

				applyDamage(
						lookupUnit(effectSources.getValues(effectId)[0]), 
						target, 
						amount);
			}
			break;
		}

		case 26: {

			short amount = GameTables.entityTable[26][7];
			applyDamage(null, selectedUnit, amount);
			break;
		}

		case 27: {

			short amount = GameTables.entityTable[27][7];

			healUnit(selectedUnit, amount);

			// tileIds is indexed row first, [y][x]; off a type-4 tile the effect ends and command
			// 26 is queued for the unit.
			if (unitLayer.tileIds[selectedUnit.position[1]][selectedUnit.position[0]] != 4) {
				removeEntry(effectId);
				addEntry(26, 
						(short)-1, unitKeyBySprite.getValues(selectedUnit.getId())[0], null);
			}
			break;
		}
		}
	}
	
	private final void clearUnitEffects(Sprite unit) {

		int index = 0;
		short[] keys = effectTargets.keysWithValue(unitKeyBySprite.getValues(unit.getId())[0]);

		if (keys != null) {

			int length = keys.length;

			while(--length >= 0) {

				short key = keys[length];			

				// Stops when the unit's slot has left unitKeyBySprite, so keys of a unit removed during
				// this walk are not processed.
				if (unitKeyBySprite.getValues(unit.getId()) == null) return;

				// Count minus applied: 3 and 1 store 2 and apply once more; at 0 or below the
				// effect is reverted and dropped.
				int remaining = effectCharges.getValues(key)[0] - effectApplied.getValues(key)[0];

				if (remaining > 0) {

					// Removing then re-adding keeps a single value per key.
					effectCharges.removeKey(key);
					effectCharges.addShort(key, (short) remaining);

					applyEffect(key);					

					continue;
				}

				removeEffect(key);
				removeEntry(key);
			}
		}
	}
	
	private final void removeEffect(short effectId) {

		short amount;
		Sprite unit = null;
		short[] pair = null;

		switch (effectTypes.getValues(effectId)[0]) {

		case 1:

			unit = lookupUnit(effectTargets.getValues(effectId)[0]);
			unit.sourceData[26] -= GameTables.entityTable[1][7];
			unit.sourceData[5] -= GameTables.entityTable[1][7];
			break;
		
		case 11:

			unit = lookupUnit(effectTargets.getValues(effectId)[0]);			
			pair = effectParams.getValues(effectId);

			// Restores the originals that case 11 of applyEffect scaled from.
			unit.sourceData[8] = pair[0];
			unit.sourceData[7] = pair[1];

			break;
			
		case 13:			

			unit = lookupUnit(effectTargets.getValues(effectId)[0]);
			unit.sourceData[23] = effectParams.getValues(effectId)[0];
			restoreEnergy(unit, effectParams.getValues(effectId)[0]);
			break;

		case 18:			

			unit = lookupUnit(effectTargets.getValues(effectId)[0]);			

			if (effectParams.getValues(effectId) != null) {
				amount = effectParams.getValues(effectId)[0];
			} else amount = 0;

			unit.sourceData[26] -= amount;
			break;

		case 19:

			// Sets rather than subtracts, so any other change to sourceData[26] is overwritten.
			lookupUnit(effectTargets.getValues(effectId)[0]).sourceData[26] = GameTables.entityTable[19][7];
			break;

		case 21:

			lookupUnit(effectTargets.getValues(effectId)[0]).sourceData[26] -= GameTables.entityTable[21][7];
			break;

		case 25:

			unit = lookupUnit(effectTargets.getValues(effectId)[0]);

			if (effectParams.getValues(effectId) != null) {
				amount = effectParams.getValues(effectId)[0];
			} else amount = 0;

			unit.sourceData[26] -= amount;
			break;
		}
	}

	// Adds the four orthogonal neighbours of a node to the open set, updating costs
	private final void expandFrontier(short node) {
		byte[] coords = new byte[2];
		splitToBytes(node, coords);

		int dir = -1;
		// dir takes -1 and then 1, so this loop tries the cells on either side in the second
		// coordinate, and the next loop does the same in the first.
		while (dir <= 1) {
			byte column = (byte) (coords[1] + dir);
			byte row = coords[0];
			if (column >= 0 && column < this.blockedCells[0].length) {
				if (!this.blockedCells[row][column]) {
					short neighbour = packCoords(row, column);
					if (!this.closedSet.contains(new Short(neighbour))) {
						if (this.openSet.contains(new Short(neighbour))) {
							// Each orthogonal step costs 10. A node already in the open set is
							// re-parented only when reaching it through this node is strictly
							// cheaper.
							if (this.costSoFar.getValues(node)[0] + 10 < this
									.costSoFar.getValues(neighbour)[0]) {
								this.costSoFar.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(node)[0] + 10));
								this.cameFrom.addShort(neighbour, node);
								this.fScore.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(neighbour)[0] + this.heuristicCost
												.getValues(neighbour)[0]));
							}
						} else {
							this.openSet.addElement(new Short(neighbour));
							this.cameFrom.addShort(neighbour, node);
							this.costSoFar.addShort(neighbour,
									(short) (this.costSoFar.getValues(node)[0] + 10));
							this.fScore.addShort(neighbour,
									(short) (this.costSoFar
											.getValues(neighbour)[0] + this.heuristicCost
											.getValues(neighbour)[0]));
						}
					}
				}
			}
			dir += 2;
		}

		dir = -1;
		while (dir <= 1) {
			byte column = coords[1];
			byte row = (byte) (coords[0] + dir);
			if (row >= 0 && row < this.blockedCells.length) {
				if (!this.blockedCells[row][column]) {
					short neighbour = packCoords(row, column);
					if (!this.closedSet.contains(new Short(neighbour))) {
						if (this.openSet.contains(new Short(neighbour))) {
							if (this.costSoFar.getValues(node)[0] + 10 < this
									.costSoFar.getValues(neighbour)[0]) {
								this.costSoFar.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(node)[0] + 10));
								this.cameFrom.addShort(neighbour, node);
								this.fScore.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(neighbour)[0] + this.heuristicCost
												.getValues(neighbour)[0]));
							}
						} else {
							this.openSet.addElement(new Short(neighbour));
							this.cameFrom.addShort(neighbour, node);
							this.costSoFar.addShort(neighbour,
									(short) (this.costSoFar.getValues(node)[0] + 10));
							this.fScore.addShort(neighbour,
									(short) (this.costSoFar
											.getValues(neighbour)[0] + this.heuristicCost
											.getValues(neighbour)[0]));
						}
					}
				}
			}
			dir += 2;
		}
	}

	/**
	 * This is the inverse of the packing: the high byte is the first coordinate and the low byte
	 * the second, so 0x1C1A gives {28, 26}. Values above 127 come back negative.
	 */
	private static final void splitToBytes(short node, byte[] out) {
		out[0] = (byte) (node >> 8);
		out[1] = (byte) (node << 8 >> 8);
	}

	private static final short packCoords(byte row, byte column) {
		return GameObject.combineBytes(row, column);
	}

	// A* search from the start node to the goal node over the search grid
	private final short[] findPath() {
		this.openSet.addElement(new Short(this.startNode));
		this.fScore.addShort(this.startNode, (short) 0);

		this.costSoFar.addShort(this.startNode, (short) 0);
		short currentNode = this.startNode;

		boolean goalReached = false;
		boolean searchComplete = false;
		while (!searchComplete) {
			if (this.openSet.isEmpty()) {
				searchComplete = true;
				continue;
			}
			currentNode = pickCheapestNode();

			// The goal is still closed and expanded before the loop ends. If the open set runs dry
			// first, cameFrom never gets the goal.
			if (currentNode == this.goalNode) {
				goalReached = true;
			}
			this.closedSet.addElement(new Short(currentNode));
			this.openSet.removeElement(new Short(currentNode));
			expandFrontier(currentNode);
			if (!goalReached)
				continue;
			searchComplete = true;
		}
		return buildPathList();
	}

	private final short[][] computePath(Sprite actor, short[] target, int mode) {
		short[][] pathCoords = new short[0][0];
		byte[] scratchBytes = new byte[2];
		// The search containers are recreated on each call and dropped afterwards, so findPath and
		// expandFrontier only work while computePath runs.
		this.openSet = new Vector();
		this.closedSet = new Vector();
		this.cameFrom = new ShortKeyTable();
		this.fScore = new ShortKeyTable();
		this.costSoFar = new ShortKeyTable();
		this.heuristicCost = new ShortKeyTable(64, 16, true, false);
		initSearchGrid(actor, target, mode);
		short[] path = findPath();
		if (path.length > 0) {
			// Window coordinates are shifted back to map coordinates around selectedUnit, so the
			// actor passed in must be the selected unit for the offset to line up.
			int offset = 26;
			pathCoords = new short[path.length][2];
			int idx = path.length;
			while (--idx >= 0) {
				splitToBytes(path[idx], scratchBytes);
				pathCoords[idx][0] = (short) (scratchBytes[0]
						+ this.selectedUnit.position[0] - offset);

				pathCoords[idx][1] = (short) (scratchBytes[1]
						+ this.selectedUnit.position[1] - offset);
			}
		}
		this.openSet = null;
		this.closedSet = null;
		this.cameFrom = null;
		this.fScore = null;
		this.costSoFar = null;
		this.heuristicCost = null;
		// Restarting at 0 makes stepTowardTarget walk the new path from its first entry.
		this.selectedUnit.pathIndex = 0;
		return pathCoords;
	}

	private final short pickCheapestNode() {
		// This is a linear scan. The open set must be non-empty, as elementAt(0) throws otherwise.
		// Replacement needs a strictly lower score.
		short result = ((Short) this.openSet.elementAt(0)).shortValue();
		int size = this.openSet.size();
		while (--size >= 0) {
			short current = ((Short) this.openSet.elementAt(size)).shortValue();

			if (this.fScore.getValues(current)[0] < this.fScore
					.getValues(result)[0]) {
				result = current;
			}
		}
		return result;
	}

	/**
	 * Walks cameFrom back from the goal, collecting predecessors but not the start, puts the goal
	 * in front, then reverses. Start S, then A, B and goal G, gives [A, B, G]. The result is empty
	 * if the goal is the start or was never reached.
	 */
	private final short[] buildPathList() {
		Vector pathList = new Vector();
		short current = this.goalNode;

		if ((this.goalNode != this.startNode)
				&& (this.cameFrom.getValues(current) != null)) {

			while (this.cameFrom.getValues(current)[0] != this.startNode) {
				pathList.addElement(new Short(this.cameFrom.getValues(current)[0]));

				current = this.cameFrom.getValues(current)[0];
			}
			pathList.insertElementAt(new Short(this.goalNode), 0);
		}

		int size = pathList.size();
		short[] result = new short[size];
		int index = 0;
		for (int i = size - 1; i >= 0; i--) {
			result[index] = ((Short) pathList.elementAt(i)).shortValue();
			index++;
		}
		return result;
	}

	public final boolean isWithinRange(short[] target1, short[] target2) {
		// This is Manhattan distance, so (3,4) to (5,1) is 5. It is compared with sourceData[28] of the
		// selected unit.
		if (Math.abs(target1[0] - target2[0])
				+ Math.abs(target1[1] - target2[1]) <= this.selectedUnit.sourceData[28]) {
			return true;
		}
		return false;
	}

	public final boolean isNearby(short[] target1, short[] target2) {
		// The limit of 26 matches the search window radius, so a target that passes this check
		// fits in the pathfinding grid.
		if (Math.abs(target1[0] - target2[0])
				+ Math.abs(target1[1] - target2[1]) <= 26) {
			return true;
		}
		return false;
	}

	private final void drawDiamond(javax.microedition.lcdui.Graphics gc, short row,
			short col, short red, short green, short blue) {
		int xPos = this.groundLayer.getOffsetCoords(row, col,
				(short) this.groundLayer.originOffset[0],
				(short) this.groundLayer.originOffset[1])[0];

		int yPos = this.groundLayer.getOffsetCoords(row, col,
				(short) this.groundLayer.originOffset[0],
				(short) this.groundLayer.originOffset[1])[1];

		short halfWidth = this.groundLayer.halfTileWidth;
		short halfHeight = this.groundLayer.halfTileHeight;
		gc.setColor(red, green, blue);

		// Outlines the tile as a rhombus, starting at the top vertex and going clockwise.
		gc.drawLine(xPos, yPos - halfHeight, xPos + halfWidth, yPos);

		gc.drawLine(xPos + halfWidth, yPos, xPos, yPos + halfHeight);

		gc.drawLine(xPos, yPos + halfHeight, xPos - halfWidth, yPos);

		gc.drawLine(xPos - halfWidth, yPos, xPos, yPos - halfHeight);
	}

	private final short[] findTileIndex(TileMap map, short value) {
		int rowCount = map.tileIds.length;
		int colCount = map.tileIds[0].length;
		for (byte row = 0; row < rowCount; row = (byte) (row + 1)) {
			for (byte col = 0; col < colCount; col = (byte) (col + 1)) {
				if (map.tileIds[row][col] == value) {
					// Returns column first, then row, or null when no cell holds the value.
					return new short[] { col, row };
				}
			}
		}
		return null;
	}

	// Builds the blocked-cell grid around the unit and the heuristic costs toward the target
	private final void initSearchGrid(Sprite actor, short[] target, int mode) {
		int boundsDepth = 26;
		int xIndex = 0;
		int yIndex = 0;
		int x = 0;
		int y = 0;
		// The window spans 26 cells each way from the actor, so each side is 2*26+1 = 53 cells.
		// The actor sits at local (26,26), which is the start node.
		int dim = (boundsDepth << 1) + 1;
		this.blockedCells = new boolean[dim][dim];

		for (y = actor.position[1] - boundsDepth; y <= actor.position[1]
				+ boundsDepth; y++) {
			for (x = actor.position[0] - boundsDepth; x <= actor.position[0]
					+ boundsDepth; x++) {
				if (isInsideGrid(x, y)) {
					if (!isWalkable(x, y)
							|| (this.groundLayer.tileIds[y][x] == 1)) {
						// A true value means blocked: off the map, not walkable, or a tileIds
						// value of 1. The first index is the x offset, matching the high byte used
						// by packCoords throughout.
						this.blockedCells[xIndex][yIndex] = true;
					} else {
						this.blockedCells[xIndex][yIndex] = false;
					}
				} else {
					this.blockedCells[xIndex][yIndex] = true;
				}
				xIndex++;
			}
			yIndex++;
			xIndex = 0;
		}
		this.startNode = packCoords((byte) boundsDepth, (byte) boundsDepth);

		// The target is converted to window coordinates. For example, a unit at (10,5) with a
		// target at (12,5) gives (28,26). The target must lie within 26 cells on each axis, or the
		// byte packing and the blockedCells lookup go out of range.
		int targetX = target[0] - this.selectedUnit.position[0] + boundsDepth;

		int targetY = target[1] - this.selectedUnit.position[1] + boundsDepth;

		this.goalNode = packCoords((byte) targetX, (byte) targetY);

		this.heuristicCost.addShort(packCoords(
				(byte) boundsDepth,
				(byte) boundsDepth),
				(short) (Math.abs(targetY - boundsDepth) + Math.abs(targetX
						- boundsDepth) << 3));

		this.heuristicCost.addShort(packCoords((byte) targetX, (byte) targetY),
				(short) (Math.abs(targetY) + Math.abs(targetX) << 3));
		// In mode 2 the target cell is opened even if occupied, so the path can end on it.
		if (mode - 2 == 0) {
			this.blockedCells[targetX][targetY] = false;
		}
		this.heuristicCost = new ShortKeyTable(64, 16, true, false);

		x = 0;
		y = this.blockedCells[0].length;

		while (--y >= 0) {
			byte col = (byte) y;
			int yDist = Math.abs(targetY - col);
			x = this.blockedCells.length;
			while (--x >= 0) {
				byte row = (byte) x;
				if (!this.blockedCells[x][y]) {
					// The heuristic is Manhattan distance times 8, since the shift binds looser
					// than +. It stays below the step cost of 10, so it never overestimates. For
					// example, (26,26) toward (28,26) gives 2<<3 = 16. Only open cells get an
					// entry.
					this.heuristicCost.addShort(
							packCoords(row, col),
							(short) (yDist + Math.abs(targetX - row) << 3));
				}
			}
		}
	}

	private final boolean isTargetReady() {
		if (((this.committedUnitKey == -1) || (this.committedUnitKey == this.currentUnitKey))
				&& (this.friendlyQueue.contains(new Short(this.currentUnitKey))))
			return true;
		return false;
	}

	private final boolean canAffordAttack() {

		if ((this.selectedUnit.sourceData[ATTRIB_HP] > 0)

		&& (this.selectedUnit.sourceData[0] >= this.selectedUnit.sourceData[5])

		&& (this.selectedUnit.sourceData[21] >= this.selectedUnit.sourceData[6])) {
			return true;
		}
		return false;
	}

	private final void updateMovement(Sprite actor) {
		int wrapStep = 0;

		// The step ends when the next increment would reach half a tile width. The actor then
		// snaps to the endPixelPos set in startMovement, so rounded per-frame steps leave no drift.
		if ((actor.stepProgress[0] + actor.stepSize) >= this.groundLayer.halfTileWidth) {
			actor.tick = 0;
			switch (actor.direction) {
			case 2:
				actor.animation = 0;
				actor.facing = 0;
				break;
			case 4:
				actor.animation = 0;
				actor.facing = 1;
				break;
			case 6:
				actor.animation = 0;
				actor.facing = 2;
				break;
			case 8:
				actor.animation = 0;
				actor.facing = 3;
			}

			actor.pixelPos[0] = actor.endPixelPos[0];
			actor.pixelPos[1] = actor.endPixelPos[1];

			if (this.selectedUnit.sourceData[27] == 2) {
				shakeView(7, 2);
			}

			if (!applyTileTrigger(actor)) {
				// With returnState 18 the walk stops one cell before the end of the path. It also
				// stops when sourceData[0] can no longer cover the sourceData[26] that stepTowardTarget
				// deducts per cell.
				int endPoint = this.unitPath.length;
				if (this.returnState == 18) {
					endPoint--;
				}
				if ((this.selectedUnit.pathIndex >= endPoint)
						|| (this.selectedUnit.sourceData[0] < this.selectedUnit.sourceData[26])) {
					actor.tick = 0;

					actor.direction = 0;
					setMode(19, 3, false);
				} else {
					stepTowardTarget(false);
				}
			}
		} else {
			long now = System.currentTimeMillis();

			if (actor.stamp + actor.attributes.frameDurations[actor.animation][actor.facing] <= now) {
				actor.stamp = now;
				if (actor.tick < actor.attributes.frameCounts[actor.animation][actor.facing] - 1) {
					actor.tick = (short) (actor.tick + 1);
				} else {
					actor.tick = 0;
				}

				// When frameIndex wraps after count frames, wrapStep adds a one-pixel correction to x.
				if (actor.frameIndex == actor.count - 1) {
					wrapStep = 1;
					actor.frameIndex = 0;
				} else {
					actor.frameIndex = (short) (actor.frameIndex + 1);
				}
				actor.stepProgress[0] = (short) (actor.stepProgress[0] + actor.stepSize);
				// Halfway across, the actor's map cell moves to the next one. The position check
				// makes this happen only once per step.
				if ((actor.stepProgress[0] >= this.groundLayer.halfTileWidth >> 1)
						&& ((actor.position[0] != actor.nextCell[0])
								|| (actor.position[1] != actor.nextCell[1])))
				{
					short x = actor.position[0];
					short y = actor.position[1];
					switch (actor.direction) {
					case 2:
						x = (short) (x + 0);
						y = (short) (y - 1);
						break;
					case 4:
						x = (short) (x + 1);
						y = (short) (y + 0);
						break;
					case 6:
						x = (short) (x + 0);
						y = (short) (y + 1);
						break;
					case 8:
						x = (short) (x - 1);
						y = (short) (y + 0);
					}
					moveToTile(actor, new short[] { x, y });
				}

				int stepX = actor.stepSize;
				// The vertical offset comes from the stepTable table indexed by progress, so
				// stepProgress[0] must stay inside that table. Only the change since the last frame is
				// applied.
				int yStep = this.groundLayer.stepTable[actor.stepProgress[0]] - actor.stepProgress[1];

				switch (this.selectedUnit.direction) {
				case 2:
					yStep = -yStep;

					if (wrapStep != 0)
						stepX -= 1;
					break;
				case 4:
					if (wrapStep != 0)
						stepX += 1;
					break;
				case 6:
					stepX = -stepX;
					if (wrapStep != 0)
						stepX += 1;
					break;
				case 8:
					stepX = -stepX;
					yStep = -yStep;

					if (wrapStep != 0) {
						stepX -= 1;
					}
					break;
				default:
					break;
				}
				actor.pixelPos[0] += stepX;
				actor.pixelPos[1] += yStep;
				this.background.shift(stepX,
						yStep, (byte) 0, 0, 0,
						this.display.getViewWidth(), this.display.getViewHeight());

				actor.stepProgress[1] = this.groundLayer.stepTable[actor.stepProgress[0]];
			}
		}
	}

	private final void startMovement(Sprite actor) {
		actor.endPixelPos[0] = actor.pixelPos[0];
		actor.endPixelPos[1] = actor.pixelPos[1];
		// In direction codes, 2 is y-1, 4 is x+1, 6 is y+1 and 8 is x-1. On screen each one moves
		// half a tile sideways and half a tile up or down.
		switch (actor.direction) {
		case 2:
			actor.endPixelPos[0] = (short) (actor.endPixelPos[0] + this.groundLayer.halfTileWidth);

			actor.endPixelPos[1] = (short) (actor.endPixelPos[1] - this.groundLayer.halfTileHeight);

			actor.animation = 1;
			actor.facing = 0;
			break;
		case 4:
			actor.endPixelPos[0] = (short) (actor.endPixelPos[0] + this.groundLayer.halfTileWidth);

			actor.endPixelPos[1] = (short) (actor.endPixelPos[1] + this.groundLayer.halfTileHeight);

			actor.animation = 1;
			actor.facing = 1;
			break;
		case 6:
			actor.endPixelPos[0] = (short) (actor.endPixelPos[0] - this.groundLayer.halfTileWidth);

			actor.endPixelPos[1] = (short) (actor.endPixelPos[1] + this.groundLayer.halfTileHeight);

			actor.animation = 1;
			actor.facing = 2;
			break;
		case 8:
			actor.endPixelPos[0] = (short) (actor.endPixelPos[0] - this.groundLayer.halfTileWidth);

			actor.endPixelPos[1] = (short) (actor.endPixelPos[1] - this.groundLayer.halfTileHeight);

			actor.animation = 1;
			actor.facing = 3;
			break;
		default:
			break;
		}

		// step is pixels per frame. frameCounts must not exceed halfTileWidth, or step becomes 0
		// and the next division fails. For example, halfTileWidth 16 with 4 frames and length 8
		// gives step 4, frameCount 2 and count 2.
		actor.stepSize = ((short) (this.groundLayer.halfTileWidth / actor.attributes.frameCounts[actor.animation][actor.facing]));

		int frameCount = actor.attributes.levels[actor.animation][actor.facing] / actor.stepSize;

		if (frameCount != 0) {
			actor.count = ((short) (actor.attributes.frameCounts[actor.animation][actor.facing] / frameCount));
		} else {
			actor.count = 0;
		}
		// Starting on the last frame makes the first tick wrap to frame 0.
		actor.tick = ((short) (actor.attributes.frameCounts[actor.animation][actor.facing] - 1));

		actor.frameIndex = 0;
		actor.stepProgress[0] = 0;
		actor.stepProgress[1] = 0;
		actor.startCell[0] = actor.position[0];
		actor.startCell[1] = actor.position[1];
		actor.stamp = System.currentTimeMillis();
	}

	private static final short[] buildStepCosts(short[][] path, Sprite actor) {
		short[] waypoints = new short[0];
		if (path.length > 0) {
			waypoints = new short[path.length];
			short delta = actor.sourceData[26];

			waypoints[0] = delta;
			for (int i = 1; i < path.length; i++) {
				// This is the cumulative cost per waypoint: sourceData[26] of 3 over four cells gives
				// {3, 6, 9, 12}.
				waypoints[i] = (short) (waypoints[(i - 1)] + delta);
			}
		}
		return waypoints;
	}

	private final void setFocusActor(Sprite actor) {
		if (this.selectedUnit != null) {
			// The view animates from the previous unit before the selection changes.
			animateMove(this.selectedUnit.position, actor.position);
		}
		this.selectedUnit = actor;

		this.pathRgb[0] = (this.selectedUnit.sourceData[14]);
		this.pathRgb[1] = (this.selectedUnit.sourceData[13]);
		this.pathRgb[2] = (this.selectedUnit.sourceData[12]);
		selectSquare(this.selectedUnit.position);
		setCursorStyle(2);
		this.groundLayer.centerViewOn(this.selectedUnit.position[0],
				this.selectedUnit.position[1], 0, 0,
				this.display.getViewWidth(), this.display.getViewHeight());
	}

	// Shakes the view by scrolling back and forth by random offsets
	private final void shakeView(int range, int count) {
		int remaining = count;
		while (--remaining >= 0) {
			// Math.abs folds negative remainders into 0..range-1, and the shift centres them, so
			// range 7 gives -3..3. range must not be zero.
			this.boxPos[0] = (Math.abs(this.random.nextInt() % range));
			this.boxPos[1] = (Math.abs(this.random.nextInt() % range));

			this.boxPos[0] -= (range >> 1);
			this.boxPos[1] -= (range >> 1);
			this.background.shift(
					this.boxPos[0],
					this.boxPos[1], (byte) 0, 0, 0,
					this.display.getViewWidth(), this.display.getViewHeight());

			this.display.repaintAndWait();

			// Each scroll is undone at once, so the view ends where it started.
			this.background.shift(
					-this.boxPos[0],
					-this.boxPos[1], (byte) 0, 0, 0,
					this.display.getViewWidth(), this.display.getViewHeight());

			this.display.repaintAndWait();
		}
	}

	private final void stepTowardTarget(boolean finish) {
		this.groundLayer.centerViewOn(this.selectedUnit.position[0],
				this.selectedUnit.position[1], 0, 0,
				this.display.getViewWidth(), this.display.getViewHeight());

		// The cost is deducted before the step starts, which is why updateMovement checks sourceData[0]
		// against sourceData[26] before continuing.
		this.selectedUnit.sourceData[0] -= this.selectedUnit.sourceData[26];

		// Differences in x are resolved before y, so each call moves one cell along one axis.
		// Consecutive path entries must be orthogonal neighbours.
		if (this.unitPath[this.selectedUnit.pathIndex][0] > this.selectedUnit.position[0]) {
			this.selectedUnit.direction = 4;
			this.selectedUnit.nextCell[0] = (short) (this.selectedUnit.position[0] + 1);

			this.selectedUnit.nextCell[1] = (short) (this.selectedUnit.position[1] + 0);

		} else if (this.unitPath[this.selectedUnit.pathIndex][0] < this.selectedUnit.position[0]) {
			this.selectedUnit.direction = 8;
			this.selectedUnit.nextCell[0] = (short) (this.selectedUnit.position[0] - 1);

			this.selectedUnit.nextCell[1] = (short) (this.selectedUnit.position[1] + 0);

		} else if (this.unitPath[this.selectedUnit.pathIndex][1] > this.selectedUnit.position[1]) {
			this.selectedUnit.direction = 6;
			this.selectedUnit.nextCell[0] = (short) (this.selectedUnit.position[0] + 0);

			this.selectedUnit.nextCell[1] = (short) (this.selectedUnit.position[1] + 1);

		} else {
			this.selectedUnit.direction = 2;
			this.selectedUnit.nextCell[0] = (short) (this.selectedUnit.position[0] + 0);

			this.selectedUnit.nextCell[1] = (short) (this.selectedUnit.position[1] - 1);
		}

		this.selectedUnit.pathIndex += 1;

		startMovement(this.selectedUnit);

		if (finish) {
			// The previous screenState and screenPhase are saved before they are overwritten below.
			removeUnitToken(this.selectedUnit);
			this.returnState = this.screenState;
			this.returnPhase = this.screenPhase;
		}
		this.screenState = 19;
		this.screenPhase = 2;
	}

	private final void advanceAttackAnimation(Sprite actor, Sprite other) {
		long now = System.currentTimeMillis();

		if (actor.stamp + actor.attributes.frameDurations[actor.animation][actor.facing] <= now) {
			actor.stamp = now;
			if (actor.tick < actor.attributes.frameCounts[actor.animation][actor.facing] - 1) {
				actor.tick = (short) (actor.tick + 1);
			} else {
				actor.animation = 0;

				actor.tick = 0;
				actor.direction = 0;

				// After playing once, the actor returns to idle and control passes to state 18.
				this.screenState = 18;
				this.screenPhase = 1;
			}
		}
	}

	private final void waitForAnimation(Sprite actor) {
		long now = System.currentTimeMillis();

		if (this.attackTarget != null)
			faceTarget(actor, this.attackTarget.position);
		else {
			faceTarget(actor, this.cursor);
		}

		// This busy-waits on the calling thread until the facing animation reaches its last frame,
		// repainting the display on every frame change.
		while (actor.direction != 0) {
			if (actor.stamp + actor.attributes.frameDurations[actor.animation][actor.facing] <= now) {
				actor.stamp = now;
				if (actor.tick < actor.attributes.frameCounts[actor.animation][actor.facing] - 1) {
					actor.tick = (short) (actor.tick + 1);
				} else {
					actor.animation = 0;

					actor.tick = 0;
					actor.direction = 0;
				}
				this.display.repaintAndWait();
			}
			now = System.currentTimeMillis();
		}
	}

	private final void advanceAnimationFrame() {
		long now = System.currentTimeMillis();

		if (this.cursorMarker.stamp + this.cursorMarker.frameDurations[this.cursorMarker.layerIndex][this.cursorMarker.cellIndex] <= now) {
			this.cursorMarker.stamp = now;

			if (this.cursorMarker.frameIndex < this.cursorMarker.frameCounts[this.cursorMarker.layerIndex][this.cursorMarker.cellIndex] - 1) {
				this.cursorMarker.frameIndex = (short) (this.cursorMarker.frameIndex + 1);
			} else
				this.cursorMarker.frameIndex = 0;
		}
	}

	private final void moveToTile(Sprite actor, short[] tile) {
		this.unitLayer.setPosition((GameObject) actor, tile[0], tile[1]);
	}

	private static final void faceTarget(Sprite actor, short[] target) {
		// This uses the same axis priority as stepTowardTarget. Row 2 holds the facing animation.
		if (target[0] > actor.position[0]) {
			actor.direction = 4;
			actor.facing = 1;
		} else if (target[0] < actor.position[0]) {
			actor.direction = 8;
			actor.facing = 3;
		} else if (target[1] > actor.position[1]) {
			actor.direction = 6;
			actor.facing = 2;
		} else {
			actor.direction = 2;
			actor.facing = 0;
		}

		actor.animation = 2;
		actor.tick = 0;
		actor.stamp = System.currentTimeMillis();
	}

	// Periodically swaps pairs of tile values on the map grid
	private final void cycleTileSwaps() {
		int pair = this.tileSwaps.length;
		while (--pair >= 0) {
			// tileSwapTimes[pair] holds {interval, last swap time}, and tileSwaps[pair] holds the two
			// values to swap.
			if (System.currentTimeMillis() >= this.tileSwapTimes[pair][1]
					+ this.tileSwapTimes[pair][0]) {
				int row = this.groundLayer.grid.length;
				while (--row >= 0) {
					int col = this.groundLayer.grid[0].length;
					while (--col >= 0)
						if (this.groundLayer.grid[row][col] - this.tileSwaps[pair][0] == 0) {
							this.groundLayer.grid[row][col] = (byte) this.tileSwaps[pair][1];
						} else if (this.groundLayer.grid[row][col]
								- this.tileSwaps[pair][1] == 0) {
							this.groundLayer.grid[row][col] = (byte) this.tileSwaps[pair][0];
						}
				}
				this.tileSwapTimes[pair][1] = System.currentTimeMillis();
			}
		}
	}

    /**
     * Groups come from groupOf: 1 friendly, 2 enemy, 4 neutral. Kind 1 gathers units in range
     * from the unit's own group, kind 2 from the other two groups. Returns null, never an empty
     * array, when nothing matches or the unit is in no list.
     */
    private final short[] collectIdsInRange(Sprite unit, short kind) {
        short[] ids = null;
        short count = 0;
        short unitType = this.groupOf(this.unitKeyBySprite.getValues(unit.getId())[0]);
        // Sized for every unit in all three lists, so count can never run past the end.
        short[] results = new short[this.friendlyUnits.size + this.neutralUnits.size + this.enemyUnits.size];
        if (unitType == 1 && kind == 1 || unitType == 2 && kind == 2 || unitType == 4 && kind == 2) {
            if (this.friendlyUnits.size > 0) {
                Object[] objects = this.friendlyUnits.objects;

                for (int x = this.friendlyUnits.size; --x >= 0; ) {
                    Sprite other = (Sprite) objects[x];
                    // Only the friendly list also drops units for which isMatchingKind holds.
                    if (other != unit && this.isWithinRange(unit.position, other.position) && !this.isMatchingKind(other)) {
                        results[count++] = this.unitKeyBySprite.getValues(other.getId())[0];
                    }
                }
            }
        }

        if (unitType == 1 && kind == 2 || unitType == 2 && kind == 1 || unitType == 4 && kind == 2) {
            if (this.enemyUnits.size > 0) {
                Object[] objects = this.enemyUnits.objects;

                for (int x = this.enemyUnits.size; --x >= 0; ) {
                    GameObject other = (Sprite) objects[x];
                    if (other != unit && this.isWithinRange(unit.position, other.position)) {
                        results[count++] = this.unitKeyBySprite.getValues(other.getId())[0];
                    }
                }
            }
        }

        if (unitType == 1 && kind == 2 || unitType == 2 && kind == 2 || unitType == 4 && kind == 1) {
            if (this.neutralUnits.size > 0) {
                Object[] objects = this.neutralUnits.objects;

                for (int x = this.neutralUnits.size; --x >= 0; ) {
                    GameObject other = (Sprite) objects[x];
                    if (other != unit && this.isWithinRange(unit.position, other.position)) {
                        results[count++] = this.unitKeyBySprite.getValues(other.getId())[0];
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
    private static final short castResultMessageId(int key) {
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
     * sideUnits is left unchanged when the key is in no list; the friendly list wins if the key
     * is in more than one.
     */
    private final void selectListFor(short key) {
        if (this.friendlyUnits.getObject(key) != null) {
            this.sideUnits = this.friendlyUnits;
        } else if (this.enemyUnits.getObject(key) != null) {
            this.sideUnits = this.enemyUnits;
        } else if (this.neutralUnits.getObject(key) != null) {
            this.sideUnits = this.neutralUnits;
        }

    }

    /**
     * Returns 0 when the key is in none of the three lists.
     */
    private final short groupOf(short key) {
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

    public static final int attackCostResult(Sprite unit) {
        // Both comparisons must hold; the result is 1 or -3, not a boolean.
        return unit.sourceData[0] >= unit.sourceData[5] && unit.sourceData[21] >= unit.sourceData[6] ? 1 : -3;
    }

    /**
     * Only 29, 30 and 31 are recognised; any other level reports false.
     */
    public static final boolean hasSkillInSlot(Sprite unit, int level) {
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
    public final short gainExperience(Sprite unit, int gained, boolean restoring) {
        short kind = unit.sourceData[11];
        short skill = -1;
        short oldExp = unit.sourceData[33];
        int newExp = oldExp + gained;
        // Restoring replays every threshold from zero up to gained, so a unit's skills can be
        // rebuilt from an experience total alone; no commands are queued in this mode.
        if (restoring) {
            oldExp = 0;
            newExp = gained;
        }

        if (oldExp < 75 && newExp >= 75) {
            if (GameTables.classSkills[kind][0] > 0) {
                skill = GameTables.classSkills[kind][0];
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
            if (GameTables.classSkills[kind][1] > 0) {
                skill = GameTables.classSkills[kind][1];
                unit.sourceData[30] = skill;
                if (!restoring) {
                    this.enqueueCommand(8, unit, new Short(skill));
                }

                this.applySpecialBonus(unit, skill);
            }

            unit.sourceData[19] = 2;
        }

        // Thresholds are checked separately, so one large gain can cross several in a single call;
        // with oldExp 70 and gained 100, newExp is 170, so the 75 and 150 steps both fire and the
        // level slot ends at 2.
        if (oldExp < 300 && newExp >= 300) {
            if (GameTables.classSkills[kind][2] > 0) {
                skill = GameTables.classSkills[kind][2];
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
            target = this.pickByAverageDamage(target, this.neutralUnits, mode);
        } else if (group == 4) {
            target = this.pickByAverageDamage(target, this.enemyUnits, mode);
        }

        return this.pickByAverageDamage(target, this.friendlyUnits, mode);
    }

    /**
     * Picks by the midpoint of slots 7 and 8, not by distance: mode 0 keeps the lowest, any other
     * mode the highest. With slot 7 at 10 and slot 8 at 14 the midpoint is 12.
     */
    public final Sprite pickByAverageDamage(Sprite best, ShortKeyTable units, short mode) {
        int index = (short) units.size;

        while (--index >= 0) {
            Sprite candidate = (Sprite) units.objects[index];
            // Range is measured from selectedUnit, not from best; units with slot 16 at zero or
            // below are never chosen.
            if (this.isWithinRange(this.selectedUnit.position, candidate.position) && candidate.sourceData[ATTRIB_HP] > 0) {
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
            if (this.isWithinRange(this.selectedUnit.position, candidate.position) && candidate.sourceData[ATTRIB_MAX_HP] - candidate.sourceData[ATTRIB_HP] > 0) {
                if (weakest == null) {
                    weakest = candidate;
                    continue;
                }

                if (candidate.sourceData[ATTRIB_HP] < weakest.sourceData[ATTRIB_HP]) {
                    weakest = candidate;
                }
            }
        }

        return weakest;
    }

    public final boolean tryCastSkill(Sprite unit, Sprite target, short unitKind, short damageType) {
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

            if (hasSkillInSlot(unit, 29 + level) && GameTables.classSkills[unitKind][level] > 0 && GameTables.entityTable[GameTables.classSkills[unitKind][level]][11] == damageType && this.canCastSpell(unit, skill) == 1) {
                this.cursor[0] = target.position[0];
                this.cursor[1] = target.position[1];
                this.setMode(21, GameTables.classSkills[unitKind][level], true);
                return true;
            }
        }

        return false;
    }

    public final void startAttack(Sprite unit, Sprite target) {
        // The path is built before the square is selected and the AI is set to state 18, phase 3.
        this.unitPath = this.computePath(unit, target.position, 2);
        this.selectSquare(target.position);
        this.attackTarget = target;
        this.screenState = 18;
        this.screenPhase = 3;
    }

    /**
     * Returns null when findTargetUnit finds no threat.
     */
    public final short[] computeRetreatCell(Sprite unit) {
        short[] cell = null;
        int quadrant = 0;
        GameObject threat = this.findTargetUnit((short)2, (short)1);
        if (threat != null) {
            short[] position = unit.position;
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
        Sprite target = this.chooseTarget(unit);
        if (target != null) {
            // below 30% of the maximum, a skill is tried before a plain attack
            int threshold = unit.sourceData[ATTRIB_MAX_HP] * 30 / 100;
            // A skill is only tried while skillUses is positive; if none fits, a plain attack
            // follows.
            if (unit.sourceData[ATTRIB_HP] < threshold && skillUses > 0) {
                if (!this.tryCastSkill(unit, target, unitKind, (short)1)) {
                    this.startAttack(unit, target);
                }
            } else {
                this.startAttack(unit, target);
            }
        } else {
            // Phase 7 is set whenever the unit has nothing to do this turn.
            this.screenPhase = 7;
        }
    }

    public final void runAiTurn(Sprite unit, short behavior, short unitKind, short option) {
        boolean usedSelfSkill = false;
        boolean usedSupportSkill = false;
        short health = this.selectedUnit.sourceData[ATTRIB_HP];
        // health was just read from the same slot, so this branch is never taken
        if (behavior == 3 && this.selectedUnit.sourceData[ATTRIB_HP] < health) {
            short[] cell = new short[2];
            short[] threats = this.collectIdsInRange(this.selectedUnit, (short)2);
            if (threats != null && threats.length > 0) {
                short[] retreat = this.computeRetreatCell(this.selectedUnit);
                this.cursor[0] = retreat[0];
                this.cursor[1] = retreat[1];
                this.unitPath = this.computePath(this.selectedUnit, retreat, 1);
                this.setMode(19, 1, true);
            } else {
                short[] allies = this.collectIdsInRange(this.selectedUnit, (short)1);
                if (allies != null && allies.length > 0) {
                    GameObject ally = this.findUnitById(allies[0]);
                    cell[0] = ally.position[0];
                    cell[1] = ally.position[1];
                    this.cursor[0] = cell[0];
                    this.cursor[1] = cell[1];
                    if (this.isAdjacent(this.selectedUnit.position, ally.position)) {
                        this.screenPhase = 7;
                    } else {
                        short[] destination = this.findNearestFreeCell(cell);
                        this.unitPath = this.computePath(this.selectedUnit, destination, 1);
                        this.setMode(19, 1, true);
                    }
                } else {
                    this.screenPhase = 7;
                }
            }
        } else {
            // Integer division: a maximum of 45 gives a threshold of 13.
            int threshold = this.selectedUnit.sourceData[ATTRIB_MAX_HP] * 30 / 100;
            if (this.selectedUnit.sourceData[ATTRIB_HP] < threshold) {
                Sprite target = this.chooseTarget(unit);
                usedSelfSkill = target != null && this.tryCastSkill(this.selectedUnit, target, unitKind, (short)2);
            }

            // Priority is a self skill (type 2) when low, then a type 0 skill on the weakest
            // enemy-list unit, then a type 1 skill on the attack target, then a plain attack.
            if (!usedSelfSkill) {
                Sprite weakest = this.findWeakestUnit();
                if (weakest != null) {
                    usedSupportSkill = this.tryCastSkill(this.selectedUnit, weakest, unitKind, (short)0);
                }

                if (!usedSupportSkill) {
                    Sprite target = this.chooseTarget(unit);
                    if (target != null) {
                        if (!this.tryCastSkill(this.selectedUnit, target, unitKind, (short)1)) {
                            this.startAttack(this.selectedUnit, target);
                        }
                    } else {
                        this.screenPhase = 7;
                    }
                }
            }
        }
    }

    /**
     * A cell blocks on tile id 1, on any occupant in slot 1, or on an occupant in slot 0 that is
     * not passable.
     */
    private boolean isWalkable(int x, int y) {
        if (!this.isInsideGrid(x, y)) {
            return false;
        } else if (this.groundLayer.tileIds[y][x] == 1) {
            return false;
        } else {
            Object[] occupants = this.unitLayer.getCellOccupants((byte)x, (byte)y);
            if (occupants[1] != null) {
                return false;
            } else {
                return occupants[0] == null || ((ViewItem)occupants[0]).passable;
            }
        }
    }

    private boolean isInsideGrid(int x, int y) {
        // The row is checked first, so grid[0] is only read when the grid has at least one row;
        // the width of row 0 is used for every row.
        if (y >= 0 && y - this.unitLayer.grid.length < 0) {
            return x >= 0 && x - this.unitLayer.grid[0].length < 0;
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
                this.leftIconX = new ShortKeyTable();
                this.leftIconSpeed = new ShortKeyTable();
                this.leftIconState = new ShortKeyTable();
                // A unit killed by its own effects at the start of its turn has no entry left.
                short[] slot = this.unitKeyBySprite.getValues(this.selectedUnit.getId());
                cellKey = (slot == null) ? -1 : slot[0];
                break;
            case 2:
                this.rightIconX = new ShortKeyTable();
                this.rightIconSpeed = new ShortKeyTable();
                this.rightIconState = new ShortKeyTable();
                cellKey = this.getCellUnitId((byte)this.cursor[0], (byte)this.cursor[1]);
                break;
            default:
                break;
        }

        // A negative key from getCellUnitId leaves the column empty.
        if (cellKey >= 0) {
            short[] unitKeys = this.effectTargets.keysWithValue(cellKey);
            if (unitKeys != null) {
                for (int i = 0; i < unitKeys.length; ++i) {
                    this.addIconToColumn(this.effectTypes.getValues(unitKeys[i])[0], boardIndex);
                }
            }
        }

    }

    private void placeUnitToken(Sprite unit, short tileIndex) {
        // Tile index 3 never gets a token.
        if (tileIndex != 3) {
            short itemIndex = unit.getId();
            ViewItem item = null;
            // Any earlier token for this unit is detached and disposed first, so unitTokens holds
            // at most one token per unit id.
            if (this.unitTokens.getValues(itemIndex) != null) {
                item = (ViewItem)this.unitTokens.getObject(itemIndex);
                this.markerLayer.removeChild(item);
                this.unitTokens.removeKey(itemIndex);
                item.dispose();
            }

            item = new ViewItem(this.tokenImages[tileIndex], unit.position[0], unit.position[1], true);
            // The token stays registered even if adding it to the layer throws.
            this.unitTokens.addObject(itemIndex, item);

            try {
                this.markerLayer.addChild(item, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void moveUnitToken(Sprite unit) {
        short itemIndex = unit.getId();
        ViewItem item = null;
        if (this.unitTokens.getObject(itemIndex) != null) {
            item = (ViewItem)this.unitTokens.getObject(itemIndex);
            // The token is detached while its position changes and re-added at the new cell; units
            // without a token are ignored.
            this.markerLayer.removeChildById(item.getId());
            item.position[0] = unit.position[0];
            item.position[1] = unit.position[1];

            try {
                this.markerLayer.addChild(item, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void removeUnitToken(Sprite unit) {
        short itemIndex = unit.getId();
        ViewItem item = null;
        if (this.unitTokens.getObject(itemIndex) != null) {
            item = (ViewItem)this.unitTokens.getObject(itemIndex);
            // The token leaves the layer but stays in unitTokens, so a later move re-adds it and a
            // later placement disposes it.
            this.markerLayer.removeChildById(item.getId());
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
                this.centerRect(area, bounds, this.menuFont.charWidth * this.pages[this.currentPage][x].length(), totalHeight);
                this.menuFont.paint(this.graphics, this.pages[this.currentPage][x], this.boxPos[0], this.boxPos[1] + x * this.lineSpacing, this.menuFont.charWidth * this.pages[this.currentPage][x].length(), this.menuFont.charHeight, 0, this.pages[this.currentPage][x].length(), false, 0);
                if (selected == x) {
                    Bounds arrow = this.icons[1];
                    // Centres the icon on a line of height mode: with mode 16 and an 8-pixel icon
                    // the offset is 4.
                    int iconOffset = (this.menuFont.charHeight >> 1) - (this.icons[1].getHeight() >> 1);
                    // Arrows are drawn 8 pixels left of the text and 8 pixels right of its end.
                    arrow.draw(this.graphics, this.boxPos[0] - 8, this.boxPos[1] + x * this.lineSpacing + iconOffset, (byte)0);
                    arrow.draw(this.graphics, this.boxPos[0] + this.menuFont.charWidth * this.pages[this.currentPage][x].length() + 8, this.boxPos[1] + x * this.lineSpacing + iconOffset, (byte)0);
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
        int len = from.stats.length;
        to.sourceData = new short[len];

        for (int x = len; --x >= 0; ) {
            to.sourceData[x] = from.stats[x];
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
            val = String.valueOf(this.nextMapIndex);
            dataStream.writeUTF(val);
            Sprite unit = null;
            if (this.friendlyUnits != null && this.friendlyUnits.size > 0) {
                // Bounded by size rather than keys.length, since only the first size keys are
                // iterated.
                for (int x = 0; x < count; ++x) {
                    unit = (Sprite)this.friendlyUnits.getObject(keys[x]);
                    short unitKey = unit.sourceData[18];
                    short experience = unit.sourceData[33];
                    val = String.valueOf(unitKey);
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

	private final ShortKeyTable loadSavedLevel() {
		byte[] buf;
		RecordStore rs = null;
		DataInputStream dis;
		ByteArrayInputStream bais;
		StringBuffer storeName = null;
		this.savedProgress = new ShortKeyTable();
		// Only slots 1 and 2 name a record store.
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
			rs = RecordStore.openRecordStore(storeName.toString(), true);
			buf = rs.getRecord(1);
			bais = new ByteArrayInputStream(buf);
			dis = new DataInputStream(bais);

			short size = Short.parseShort(dis.readUTF());
			this.savedProgress.addShort((short) -1, Short
					.parseShort(dis.readUTF()));
			// The first string counts every string in the record, itself included. For example, 10
			// means one value stored under key -1 followed by four key/value pairs, so this loop
			// runs (size >> 1) - 1 times.
			int i = (size >> 1) - 1;
			i--;
			while (i >= 0) {
				this.savedProgress.addShort(Short.parseShort(dis.readUTF()),
						Short.parseShort(dis.readUTF()));
				i--;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return this.savedProgress;
	}

	private void initUnitIcons() {
		Bounds b;
		this.hudSprites = new Bounds[GameTables.entityTable.length];
		int length = GameTables.entityTable.length;
		length--;
		while (length > 0) {
			this.hudSprites[length] = null;
			length--;
		}
		// Slot 0 is filled at once from object 144. Other slots are loaded lazily by getUnitIcon.
		b = (Bounds) this.textLoader.loadObject((short) 144, false);
		b.link(null);
		b.size[0] = 2;
		b.position[0] -= b.getWidth();
		this.hudSprites[0] = b;
		this.leftIconX = new ShortKeyTable();
		this.leftIconState = new ShortKeyTable();
		this.leftIconSpeed = new ShortKeyTable();
		this.rightIconX = new ShortKeyTable();
		this.rightIconState = new ShortKeyTable();
		this.rightIconSpeed = new ShortKeyTable();
	}

	private void setupPanels(int originX, int originY, int distX, int distY) {
		this.hudRects = new int[4][];
		this.hudRects[0] = new int[2];
		this.hudRects[0][0] = originX;
		this.hudRects[0][1] = originY;
		this.panelSizes = new int[2][];
		this.panelSizes[0] = new int[2];
		this.panelSizes[0][0] = distX;
		this.panelSizes[0][1] = distY;
		// Row height is the font's mode value plus 5. For example, mode 10 gives 15, so a box 100
		// pixels high holds 100 / 15 - 1 = 5 rows.
		int lineHeight = this.menuFont.charHeight + MAX_POINTS + 1;
		int lineCount = this.panelSizes[0][1] / lineHeight - 1;
		Bounds pointer = this.icons[6];
		this.hudRects[1] = new int[2];
		this.hudRects[1][0] = lineCount;
		this.hudRects[1][1] = this.hudRects[0][1];
		this.hudRects[2] = new int[2];
		this.hudRects[2][0] = this.hudRects[0][0] + (pointer.getWidth());
		this.hudRects[2][1] = this.hudRects[0][1] + 1 + 1;
		this.hudRects[3] = new int[2];
		this.hudRects[3][0] = this.hudRects[0][0] + (pointer.getWidth());
		// The bottom bar sits one row height plus one pixel above the bottom of the box.
		this.hudRects[3][1] = this.hudRects[0][1] + this.panelSizes[0][1]
				- lineHeight - 1;
		this.panelSizes[1] = new int[2];
		this.panelSizes[1][0] = this.panelSizes[0][0]
				- (pointer.getWidth() << 1);
		this.panelSizes[1][1] = lineHeight;
		// Resets the scroll so drawScroll starts with every line below the box.
		scrolledLines = 0;
	}

	private void drawScroll(int nextState, int nextPhase) {
		// A frame is drawn only when more than 75 ms have passed since the last one.
		if (this.animStart + ANIM_DELAY + 25 < System.currentTimeMillis()) {
			this.fillScreen(6697830);
			this.drawDialog(this.hudRects[0],
					this.panelSizes[0], false, false, false,
					false);
			int rows = this.hudRects[1][0];
			int size = this.lines.length;
			// Lines enter from below the box. Line k sits on row topIdx + k, so each step of speed
			// moves the text up one row, and rows outside the text are drawn empty.
			int topIdx = rows - scrolledLines - 1;
			int lineHeight = this.menuFont.charHeight + MAX_POINTS + 1;
			int baseY = this.hudRects[1][1] + lineHeight;
			// Once speed passes the line count plus the row count, every line has scrolled out and
			// the screen switches mode.
			if (scrolledLines > (size + rows)) {
				this.setMode(nextState, nextPhase, false);
			}
			for (int i = 0; i < rows; i++) {
				StringBuffer lineSb;
				if (i < topIdx) {
					lineSb = new StringBuffer("");
				} else if ((i - topIdx) >= size) {
					lineSb = new StringBuffer("");
				} else {
					lineSb = this.lines[i - topIdx];
				}
				int trueY = baseY + lineHeight * i - this.scrollPixels;
				this.centerBox(this.menuFont.charWidth * lineSb.length(),
						this.menuFont.charHeight);
				this.menuFont.paint(this.graphics, lineSb, this.boxPos[0],
						trueY, this.menuFont.charWidth * lineSb.length(),
						this.menuFont.charHeight, 0, lineSb.length(), false, 0);
			}
			// These bars are filled after the text so they cover lines that are only partly inside
			// the top and bottom rows.
			this.graphics.setColor(16764006);
			this.graphics.fillRect(this.hudRects[2][0],
					this.hudRects[2][1],
					this.panelSizes[1][0],
					this.panelSizes[1][1]);
			this.graphics.fillRect(this.hudRects[3][0],
					this.hudRects[3][1],
					this.panelSizes[1][0],
					this.panelSizes[1][1]);
			// Pixel offset within the current row. Reaching the row height carries over into
			// speed, so the offset can go slightly negative: with a line height of 15, an offset
			// of 14 becomes -1.
			if (scrollPixels + 1 >= lineHeight) {
				scrollPixels -= lineHeight;
				scrolledLines++;
			} else {
				if (heldKey > 0) {
					scrollPixels += 1 << 1;
				}
				scrollPixels++;
			}
			this.animStart = System.currentTimeMillis();
		}
	}

	/**
	 * Only the store of slot 1 is looked for.
	 */
	private boolean hasSavedRecord() {
		String[] recordStores;
		boolean has = false;
		recordStores = RecordStore.listRecordStores();
		if (recordStores != null && recordStores.length > 0) {
			int length = recordStores.length;
			for (length--; length >= 0; length--) {
				if (recordStores[length].equals("rs1")) {
					has = true;
				}
			}
		}
		return has;
	}

	private void runQueuedCommand() {
		this.commandReturnState = this.screenState;
		this.commandReturnPhase = this.screenPhase;
		// The three queues are parallel and the head is read without a size check, so the command
		// queue must not be empty here. Commands 2 and 3 pop the head of all three queues
		// together. Command 8 and unknown commands stay at the head.
		switch (((Integer) this.commandQueue.firstElement()).intValue()) {
		case 2:
			this.dialogIndex = ((Short) this.argQueue.firstElement())
					.shortValue();
			this.setMode(26, 0, false);
			this.commandQueue.removeElementAt(0);
			this.argQueue.removeElementAt(0);
			this.extraQueue.removeElementAt(0);
			break;
		case 3:
			this.dialogIndex = ((Short) this.argQueue.firstElement())
					.shortValue();
			this.runScript();
			this.commandQueue.removeElementAt(0);
			this.argQueue.removeElementAt(0);
			this.extraQueue.removeElementAt(0);
			break;
		case 8:
			this.setMode(28, 0, false);
			break;
		}
	}

	/**
	 * All three queues grow together so the same index refers to one command, its argument and its
	 * extra value.
	 */
	private void enqueueCommand(int command, Object arg, Object extra) {
		this.commandQueue.addElement(new Integer(command));
		this.argQueue.addElement(arg);
		this.extraQueue.addElement(extra);
	}

	private Sprite chooseTarget(Sprite unit) {
		int i = 0;
		Sprite target = null;
		// A target stored earlier is reused, and no new path search is made for it.
		if (this.aiTargets.getObject(unit.getId()) != null) {
			target = (Sprite) this.aiTargets.getObject(unit.getId());
		} else {
			short[] foes;
			foes = this.collectIdsInRange(unit, (short) 2);
			Vector candidates = new Vector();
			if (foes != null) {
				i = foes.length;
				for (i--; i >= 0; i--) {
					candidates.addElement(this.findUnitById(foes[i]));
				}
			}
			while (candidates.size() > 0) {
				short[] candidateIds = new short[candidates.size()];
				i = candidates.size();
				for (i--; i >= 0; i--) {
					candidateIds[i] = (this.unitKeyBySprite.getValues(((Sprite) candidates
							.elementAt(i)).getId()))[0];
				}
				if (candidateIds != null && candidateIds.length != 0) {
					if (candidateIds.length == 1) {
						target = this.findUnitById(candidateIds[0]);
					} else {
						// prefer badly wounded units
						ShortKeyTable wounded = new ShortKeyTable();
						i = candidateIds.length;
						for (i--; i >= 0; i--) {
							target = this.findUnitById(candidateIds[i]);
							if ((target != null)
									&& target.sourceData[ATTRIB_HP] < ((target.sourceData[ATTRIB_MAX_HP] * 20) / 100)) {
								wounded.addObject(candidateIds[i], target);
							}
						}
						if (wounded.size > 0) {
							// Math.abs of the remainder gives an index from 0 to size - 1.
							target = (Sprite) wounded.objects[(short) Math
									.abs(random.nextInt()
											% wounded.size)];
						} else {
							if ((Math.abs(random.nextInt() % 100) < 50)) {
								target = this
										.findTargetUnit(
												(short) 4,
												(short) 0);
							} else {
								target = this
										.findUnitById(candidateIds[(short) Math
												.abs(random
														.nextInt()
														% candidateIds.length)]);
							}
						}
					}
				} else {
					candidates.removeAllElements();
				}
				if (target != null) {
					// This overwrites the board with the path to the candidate. An empty path
					// drops the candidate and the search repeats with the rest.
					this.unitPath = this.computePath(unit, target.position,
							FLAG_TILE);
					if (this.unitPath.length > 0) {
						this.aiTargets.addObject(unit.getId(), target);
						candidates.removeAllElements();
					} else {
						candidates.removeElement(target);
						target = null;
					}
				}
			}
		}
		return target;
	}

	private boolean applyTileTrigger(Sprite unit) {
		int i = 0;
		int z = 0;
		boolean applied = false;
		short[] rule;
		// Tile rows are indexed by y (position[1]) and columns by x (position[0]).
		byte tileValue = this.unitLayer.tileIds[unit.position[1]][unit.position[0]];
		if (this.tileTriggers != null) {
			rule = this.tileTriggers.getValues((short) tileValue);
			if (rule != null) {
				// rule[1] selects the action. rule[2], if present, overrides rule[0] as the
				// dialog or script index.
				switch (rule[1]) {
				case 2:
					if (rule.length > 2) {
						this.dialogIndex = rule[2];
					} else {
						this.dialogIndex = rule[0];
					}
					this.setMode(26, 0, false);
					applied = true;
					break;
				case 3:
					if (rule.length > 2) {
						this.dialogIndex = rule[2];
					} else {
						this.dialogIndex = rule[0];
					}
					applied = this.runScript();
					break;
				case CONDITION_MOVE:
					if (rule.length > 2) {
						this.dialogIndex = rule[2];
					} else {
						this.dialogIndex = rule[0];
					}
					applied = this.checkCondition(null, this.dialogIndex);
					break;
				default:
					break;
				}
				// only a rule that fired and has a zero first value clears its tiles
				if (!applied
						|| rule[0] != WALKABLE_TILE) {
					return applied;
				}
				// Every tile with this value is cleared, so the rule cannot fire again anywhere on
				// the map. Each row is assumed to be as long as row 0.
				i = this.unitLayer.tileIds.length;
				for (i--; i >= 0; i--) {
					z = this.unitLayer.tileIds[0].length;
					for (z--; z >= 0; z--) {
						if (this.unitLayer.tileIds[i][z] == tileValue) {
							this.unitLayer.tileIds[i][z] = WALKABLE_TILE;
						}
					}
				}
			}
		}
		return applied;
	}

	/**
	 * Reach is the smallest of attribute 26, attribute 5 and column 4 of each item in slots 29 to
	 * 31. A negative slot means no item. For example, 6, 4 and an item value of 3 give a reach of
	 * 3.
	 */
	private final void recomputeReach(Sprite unit) {
		short value = unit.sourceData[ATTRIB_COUNTER];
		int z = -1;
		value = (short) Math.min(value, unit.sourceData[5]);
		z = unit.sourceData[ATTRIB_EXPIRY];
		if (z >= 0) {
			value = (short) Math.min(value,
					GameTables.entityTable[z][4]);
		}
		z = unit.sourceData[30];
		if (z >= 0) {
			value = (short) Math.min(value,
					GameTables.entityTable[z][4]);
		}
		z = unit.sourceData[31];
		if (z >= 0) {
			value = (short) Math.min(value,
					GameTables.entityTable[z][4]);
		}
		unit.sourceData[ATTRIB_REACH] = value;
	}

	private final void startTimer() {
		timerStart = System.currentTimeMillis();
	}

	/**
	 * Prints the milliseconds elapsed since startTimer, for timing checks.
	 */
	private final void logTime(String info) {
		System.out.println("TIME " + info + ": "
				+ (System.currentTimeMillis() - timerStart));
	}

	/**
	 * Loads the HUD sprite for an entity type on first use and caches it. Column 10 of the entity
	 * table holds the object id. Each sprite is shifted left by its own width.
	 */
	private final Bounds getUnitIcon(int index) {
		Bounds b = null;

		if (this.hudSprites[index] != null) {
			return this.hudSprites[index];
		} else {
			b = (Bounds) this.textLoader.loadObject(
					GameTables.entityTable[index][10],
					false);

			b.link(null);
			b.size[0] = 2;
			b.position[0] -= b.getWidth();

			this.hudSprites[index] = b;
			return b;
		}
	}

	private final void resetLevelState() {
		this.effectParams = new ShortKeyTable();
		this.effectApplied = new ShortKeyTable();
		this.lastEffectId = 0;
		this.effectIds = new Vector();
		this.effectCharges = new ShortKeyTable();
		this.effectSources = new ShortKeyTable();
		this.effectTargets = new ShortKeyTable();
		this.effectTypes = new ShortKeyTable();
		this.effectStrengths = new ShortKeyTable();
		this.leftIconX = new ShortKeyTable();
		this.leftIconState = new ShortKeyTable();
		this.leftIconSpeed = new ShortKeyTable();
		this.rightIconX = new ShortKeyTable();
		this.rightIconState = new ShortKeyTable();
		this.rightIconSpeed = new ShortKeyTable();
		this.sideUnits = new ShortKeyTable();
		this.neutralUnits = new ShortKeyTable();
		this.corpseUnits = new ShortKeyTable();
		this.corpseMarkers = new ShortKeyTable();
		this.animatedProps = new ShortKeyTable();
		this.enemyUnits = new ShortKeyTable();
		this.friendlyUnits = new ShortKeyTable();
		this.unitKeyBySprite = new ShortKeyTable();
		this.unitTokens = new ShortKeyTable();
		this.aiTargets = new ShortKeyTable();
		this.activeQueue = new Vector();
		this.neutralQueue = new Vector();
		this.enemyQueue = new Vector();
		this.friendlyQueue = new Vector();
		this.spawnTable = null;
		this.tileTriggers = null;
		this.dialogRows = null;
		this.conditionRows = null;
		this.scriptRows = null;
		this.unitTriggers = null;
		this.unitTemplates = null;
		this.commandQueue = new Vector();
		this.argQueue = new Vector();
		this.extraQueue = new Vector();
		this.unitPath = null;
		this.groundLayer = null;
		this.markerLayer = null;
		this.unitLayer = null;
		this.background = null;
		this.returnState = 0;
		this.returnPhase = 0;
		this.doneState = 0;
		this.continueState = 0;
		// These two are reset to 0 here, not to the -1 they start with.
		this.committedUnitKey = 0;
		this.currentUnitKey = 0;
		this.selectedUnit = null;
		// The old behavior is disposed before its reference is dropped.
		if (this.portrait != null) {
			this.portrait.dispose();
		}
		this.portrait = null;
		this.itemIds = null;
		this.selectionSlots = null;
		this.textBuffer = new StringBuffer();
		this.lines = null;
		this.pages = null;
		this.barY = 0;
		this.bottomBound = 0;
		this.boxPos = new int[2];
		this.actionLabels = new Vector();
		this.actionIds = new Vector();
		System.gc();
	}

	private final boolean isMatchingKind(Sprite unit) {
		boolean matched = false;
		// Board cells with value 5 are matched against the unit's kind. The unit must have an
		// entry in unitKeyBySprite.
		short[] effectKeys = effectTypes.keysWithValue((short) 5);
		if (effectKeys != null) {

			if (unit != null) {
				int z = effectKeys.length;
				short unitId = unit.getId();
				short[] unitKeys = unitKeyBySprite.getValues(unitId);
				short unitKey = unitKeys[0];
				z--;
				while (z >= 0) {
					if (((effectTargets.getValues(effectKeys[z]))[0] == unitKey)) {
						matched = true;
						// The scan runs downwards, so the lowest matching index is the one left in
						// barY.
						this.barY = effectKeys[z];
					}
					z--;
				}
			}
		}

		return matched;
	}

	// ********** CONNECTION **********
	public final boolean downloadData(short dbId) {
		boolean res = false;
		HttpConnection conn = null;
		InputStream inStream = null;
		try {
			conn = (HttpConnection) Connector
					.open("http://test.downloads.example/14.bw");
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				inStream = conn.openInputStream();
				if (inStream != null) {
					// Data already held counts as success, and the stream is not read.
					if (!this.textLoader.hasData(dbId)) {
						this.textLoader.readHeader();
						this.textLoader.loadRecords(false);
						this.textLoader.verifyEntries();
						// All sections are read one after another from the same stream, so their
						// order must match the order of the download. Only the last section
						// decides the result.
						this.textLoader.importData((byte) 21,
								inStream, this);
						this.textLoader.importData((byte) 10,
								inStream, this);
						this.textLoader.importData((byte) 12,
								inStream, this);
						this.textLoader.importData((byte) 16,
								inStream, this);
						this.textLoader.importData((byte) 18,
								inStream, this);
						if (this.textLoader.importData((byte) 20,
								inStream, this) > -1) {
							res = true;
						}
					} else {
						res = true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
					inStream = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public final void loadSound(String filename, String type) {
		InputStream is = null;
		try {
			// The player is created only once. Later calls do not replace it.
			if (music == null) {
				is = this.getClass().getResourceAsStream(filename);
				music = Manager.createPlayer(is, type);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void playSoundLoop(int loopCount) {
		try {
			// A started player is stopped first because the loop count cannot be set while it is
			// playing.
			if (music.getState() == Player.STARTED) {
				music.stop();
			}
			music.realize();
			music.setLoopCount(loopCount);
			music.start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	// ***** SETTINGS *****
	public final void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] buf = null;
		RecordStore rs = null;
		try {
			dos.writeInt(this.musicOff);
			buf = baos.toByteArray();
			// The store is rebuilt so that the setting is always record 1. It is deleted again if
			// it is still listed.
			RecordStore.deleteRecordStore("storito");
			String[] recordStores = RecordStore.listRecordStores();
			// The list is null once no store is left.
			int length = (recordStores == null) ? 0 : recordStores.length;
			length--;
			while (length >= 0) {
				if (recordStores[length].equals("storito")) {
					try {
						RecordStore.deleteRecordStore("storito");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				length--;
			}
			rs = RecordStore.openRecordStore("storito", true);
			rs.addRecord(buf, 0, buf.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public final void loadSettings() {
		int i = 0;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		RecordStore rs = null;
		byte[] buf = null;
		try {
			rs = RecordStore.openRecordStore("storito", true);
			if (rs.getNumRecords() > 0) {
				buf = rs.getRecord(1);
				bais = new ByteArrayInputStream(buf);
				dis = new DataInputStream(bais);
				i = dis.readInt();
				// Any stored value other than 0 counts as music on, and so does an empty store.
				switch (i) {
				case 0:
					this.musicOff = 0;
					break;
				case 1:
					this.musicOff = 1;
					break;
				default:
					this.musicOff = 1;
					break;
				}
			} else {
				this.musicOff = 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
