package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/* Main game canvas: holds the screen state and draws each screen. */
public class GameScreen extends BaseCanvas implements Runnable, Callback {
    private SaveData textLoader = null;

    /* The graphics context used for rendering */
    private Graphics graphics = null;

    private Player2 font2 = null;
    private Player2 titleFont = null;
    private Canvas2dLayer background = null;
    private TileMap chaseManager = null;
    private TileMap effectLayer = null;
    private Sprite selectedUnit = null;
    private short[] cursor = new short[3];
    public Bounds[] icons = null;
    private int lowerTargetY = 0;
    private int upperTargetY = 0;
    private int progressValue = 0;
    private int progressMax = 0;
    private int cursorX = 0;
    /**
     * Drawing calls read this as the top-left left by the latest centerBox or centerInPanel call,
     * so each centring overwrites the previous result.
     */
    private int[] scrollOffset = new int[2];
    public short boxHeight = 0;
    public short boxWidth = 0;
    public short lineSpacing = 0;
    public short anchorY = 0;
    public Bounds[] buttons = new Bounds[3];
    private Bounds portrait = null;
    private Bounds[] sprites;
    private int listOffset = 0;
    private Camera camera = null;
    /**
     * screenState picks the screen in paint, and subState picks the step within it. In some
     * screens subState is also the highlighted row.
     */
    private int screenState = 0;
    private int subState = 0;
    private int previousState = 0;
    private int previousSubState = 0;
    private int nextSubState = 0;
    /**
     * animStart holds the time of the last slide step during the slide, and a future deadline
     * during the timed holds.
     */
    private long animStart = 0L;
    private long blinkUntil = 0L;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] lines = null;
    private StringBuffer[][] pages = null;
    private Vector effects = null;
    private ShortKeyTable keyTable = null;
    private int difficulty = 0;
    private int musicOn = 1;
    private int fastForward = 0;
    private int speed = 1;
    public int activePlayer = 1;
    private ShortKeyTable friendlyUnits = null;
    private Vector blockedTiles = null;
    private Catalog catalog = null;
    private int selectedIndex = 0;
    private short[] selectionSlots = null;
    private int[][] panelPos = null;
    private int[][] panelSize = null;
    private short[][] itemIds = null;
    private short[][] choices = null;
    private short panelStyle = 0;

    /* Draws the current screen state; subState selects the step within it. */
    public void paint(Object surface) {
        // The helper draw calls use this field, so it must be set before any of them run.
        graphics = (Graphics) surface;
        // An exception ends this frame's drawing at that point, and whatever was already drawn
        // stays on the surface.
        try {
            switch (screenState) {
                case 1:
                    // Intro: two title halves slide in from the top and bottom, then the captions follow
                    switch (subState) {
                        case 0:
                            // The slide is done only when both halves have reached or passed their
                            // targets. The comparisons are inclusive because a step of 2 or 4 px
                            // can jump past the exact target.
                            if (((PlacedImage) sprites[0]).position[1] >= upperTargetY
                                    && ((PlacedImage) sprites[1]).position[1] <= lowerTargetY) {
                                // After both halves settle there is a 1500 ms hold, counted from
                                // the last slide step's timestamp in animStart, before the
                                // captions are placed.
                                if (animStart + 1500L < System.currentTimeMillis()) {
                                    // The caption x is scrollOffset[0] as left by centerBox.
                                    // Caption 2 ends half its own height above the middle line,
                                    // where caption 3 starts. With half of camera.getY() at 160
                                    // and height 20, caption 2 spans 130 to 150 and caption 3
                                    // starts at 160.
                                    centerBox((int) sprites[2].getWidth(), (int) sprites[2].getHeight());
                                    ((PlacedImage) sprites[2]).position[0] = (short) scrollOffset[0];
                                    ((PlacedImage) sprites[2]).position[1] = (short) ((camera.getY() >> 1) - sprites[2].getHeight() - (sprites[2].getHeight() >> 1));
                                    centerBox((int) sprites[3].getWidth(), (int) sprites[3].getHeight());
                                    ((PlacedImage) sprites[3]).position[0] = (short) scrollOffset[0];
                                    ((PlacedImage) sprites[3]).position[1] = (short) (camera.getY() >> 1);
                                    // From here on, animStart holds a deadline instead of a past
                                    // timestamp. State 10 shows the captions until it passes,
                                    // which is 2500 ms.
                                    animStart = System.currentTimeMillis() + 2500L;
                                    subState = 10;
                                }
                                break;
                            }
                            // A slide step runs at most once every 20 ms after the previous one.
                            // fastForward skips that wait and also doubles each step below.
                            if (animStart + 20L >= System.currentTimeMillis() && fastForward <= 0) {
                                break;
                            }
                            fillBackground(16777215);
                            // The top half moves down 1 px per step, or 2 with fastForward.
                            if (((PlacedImage) sprites[0]).position[1] < upperTargetY) {
                                if (fastForward > 0) {
                                    ((PlacedImage) sprites[0]).position[1]++;
                                }
                                ((PlacedImage) sprites[0]).position[1]++;
                            }
                            // The bottom half moves up 2 px per step, or 4 with fastForward.
                            if (((PlacedImage) sprites[1]).position[1] > lowerTargetY) {
                                if (fastForward > 0) {
                                    ((PlacedImage) sprites[1]).position[1] -= 2;
                                }
                                ((PlacedImage) sprites[1]).position[1] -= 2;
                            }
                            sprites[0].draw(graphics, ((PlacedImage) sprites[0]).position[0], ((PlacedImage) sprites[0]).position[1], (byte) 0);
                            sprites[1].draw(graphics, ((PlacedImage) sprites[1]).position[0], ((PlacedImage) sprites[1]).position[1], (byte) 0);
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
                                sprites[0].setCallback((Callback) null);
                                // The top half starts fully above the screen (y = -height) and
                                // targets the centre minus half its height. With half of
                                // camera.getY() at 160 and height 40, it goes from -40 to 140.
                                centerBox((int) sprites[0].getWidth(), (int) sprites[0].getHeight());
                                ((PlacedImage) sprites[0]).position[0] = (short) scrollOffset[0];
                                ((PlacedImage) sprites[0]).position[1] = (short) -sprites[0].getHeight();
                                upperTargetY = (short) ((camera.getY() >> 1) - (sprites[0].getHeight() >> 1));
                                sprites[1] = (Bounds) textLoader.loadObject((short) 204, false);
                                sprites[1].setCallback((Callback) null);
                                centerBox((int) sprites[1].getWidth(), (int) sprites[1].getHeight());
                                // gap is how far the top half has to travel from its start just
                                // above the top edge to its target. With camera.getY() 320 and a
                                // 40 px top half, that is 160 - 20 - (-40) = 180.
                                short gap = (short) ((camera.getY() >> 1) - (sprites[0].getHeight() >> 1) - ((PlacedImage) sprites[0]).position[1]);
                                ((PlacedImage) sprites[1]).position[0] = (short) scrollOffset[0];
                                ((PlacedImage) sprites[1]).position[1] = (short) ((camera.getY() >> 1) + (gap << 1) + sprites[1].getHeight());
                                // The bottom half stops with its top edge at the centre plus half
                                // the top half's height, which is exactly where the top half's
                                // bottom edge ends, so the two halves meet without overlap. With
                                // the numbers above, the top half spans 140 to 180 and the bottom
                                // half starts at 180.
                                lowerTargetY = (short) ((camera.getY() >> 1) + (sprites[0].getHeight() >> 1));
                                sprites[2] = (Bounds) textLoader.loadObject((short) 202, false);
                                sprites[2].setCallback((Callback) null);
                                sprites[3] = (Bounds) textLoader.loadObject((short) 206, false);
                                sprites[3].setCallback((Callback) null);
                                sprites[4] = (Bounds) textLoader.loadObject((short) 203, false);
                                sprites[4].setCallback((Callback) null);
                                sprites[5] = (Bounds) textLoader.loadObject((short) 54, false);
                                sprites[5].setCallback((Callback) null);
                                // sprites[5] keeps the centred position from centerBox on both
                                // axes. It is shown alone in state 11.
                                centerBox((int) sprites[5].getWidth(), (int) sprites[5].getHeight());
                                ((PlacedImage) sprites[5]).position[0] = (short) scrollOffset[0];
                                ((PlacedImage) sprites[5]).position[1] = (short) scrollOffset[1];
                                // nextSubState is where the intro continues once loading is done.
                                subState = nextSubState;
                                break;
                            }
                        case 6:
                            {
                                fillBackground(6697830);
                                // drawDialog reads scrollOffset as its top-left, so centerBox has
                                // to run first.
                                centerBox((int) boxWidth, (int) boxHeight);
                                drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, false, false, false, true);
                                textLoader.readString((short) 33, true, textBuffer);
                                // The text is recentred horizontally. Its y is the box top plus
                                // boxHeight minus twice charWidth, so it sits near the bottom
                                // edge.
                                centerBox(font2.charWidth * textBuffer.length(), boxHeight);
                                font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1] + boxHeight - (font2.charWidth << 1), font2.charWidth * textBuffer.length(),
                                        font2.charHeight, 0, textBuffer.length(), false, 0);
                                graphics.setColor(6697830);
                                drawFrame();
                                drawSoftKey((short) 217, 2);
                                break;
                            }
                        case 10:
                            if (animStart > System.currentTimeMillis()) {
                                fillBackground(16777215);
                                sprites[2].draw(graphics, ((PlacedImage) sprites[2]).position[0], ((PlacedImage) sprites[2]).position[1], (byte) 0);
                                sprites[3].draw(graphics, ((PlacedImage) sprites[3]).position[0], ((PlacedImage) sprites[3]).position[1], (byte) 0);
                                break;
                            }
                            // Moving to state 6 draws nothing this frame. The next paint draws the
                            // text screen.
                            subState = 6;
                            break;
                        case 11:
                            // State 11 shows sprites[5] until animStart passes, then places
                            // captions 4 and 3 and starts a new 2500 ms hold in state 12.
                            if (animStart > System.currentTimeMillis()) {
                                fillBackground(16777215);
                                sprites[5].draw(graphics, ((PlacedImage) sprites[5]).position[0], ((PlacedImage) sprites[5]).position[1], (byte) 0);
                                break;
                            }
                            // Caption 4 ends exactly on the middle line and caption 3 starts half
                            // its own height below it. With middle 160 and heights 20, caption 4
                            // spans 140 to 160 and caption 3 starts at 170.
                            centerBox((int) sprites[4].getWidth(), (int) sprites[4].getHeight());
                            ((PlacedImage) sprites[4]).position[0] = (short) scrollOffset[0];
                            ((PlacedImage) sprites[4]).position[1] = (short) ((camera.getY() >> 1) - sprites[4].getHeight());
                            centerBox((int) sprites[3].getWidth(), (int) sprites[3].getHeight());
                            ((PlacedImage) sprites[3]).position[0] = (short) scrollOffset[0];
                            ((PlacedImage) sprites[3]).position[1] = (short) ((camera.getY() >> 1) + (sprites[3].getHeight() >> 1));
                            animStart = System.currentTimeMillis() + 2500L;
                            subState = 12;
                            break;
                        case 12:
                            if (animStart > System.currentTimeMillis()) {
                                fillBackground(16777215);
                                sprites[4].draw(graphics, ((PlacedImage) sprites[4]).position[0], ((PlacedImage) sprites[4]).position[1], (byte) 0);
                                sprites[3].draw(graphics, ((PlacedImage) sprites[3]).position[0], ((PlacedImage) sprites[3]).position[1], (byte) 0);
                                break;
                            }
                            subState = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // In states 2 to 4, subState is also the highlighted row passed to
                    // drawCounterAt.
                    fillBackground(6697830);
                    centerBox((int) boxWidth, (int) boxHeight);
                    drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, true, true, true, true);
                    drawCounterAt(subState, choices.length);
                    break;
                case 3:
                    fillBackground(6697830);
                    centerBox((int) boxWidth, (int) boxHeight);
                    drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, true, true, true, true);
                    drawCounterAt(subState, GameTables.anchorPoints.length);
                    break;
                case 4:
                    fillBackground(6697830);
                    centerBox((int) boxWidth, (int) boxHeight);
                    drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, false, true, true, true);
                    drawCounterAt(subState, GameTables.options.length);
                    // The caption is indexed by subState before the bound check below, so lines
                    // needs an entry for every subState value, including the one equal to
                    // options.length.
                    centerBox(font2.charWidth * lines[subState].length(), font2.charHeight);
                    font2.paint(graphics, lines[subState], scrollOffset[0], scrollOffset[1] - 10, font2.charWidth * lines[subState].length(), font2.charHeight, 0,
                            lines[subState].length(), false, 0);
                    // subState equal to options.length is a row with no values, so no values and
                    // no arrows are drawn for it.
                    if (subState < GameTables.options.length) {
                        Bounds arrow = icons[1];
                        int arrowLeftX = 0;
                        int arrowRightX = 0;
                        int arrowY = 0;
                        // Each option has two value lines, drawn at 5 and 15 px below the centred
                        // y.
                        int firstWidth = font2.charWidth * pages[subState][0].length();
                        centerBox(firstWidth, font2.charHeight);
                        font2.paint(graphics, pages[subState][0], scrollOffset[0], scrollOffset[1] + 5, font2.charWidth * pages[subState][0].length(), font2.charHeight, 0,
                                pages[subState][0].length(), false, 0);
                        // The arrows flank the first value only for option 0 with difficulty 0 or
                        // option 1 with musicOn 0. In every other case they go around the second
                        // value.
                        if (subState == 0 && difficulty == 0 || subState == 1 && musicOn == 0) {
                            arrowLeftX = scrollOffset[0];
                            // The right arrow's base is the last character's x, and both arrows
                            // are drawn 8 px outward. With x 40, charWidth 6 and a 4-char value,
                            // the arrows land at 32 and 66.
                            arrowRightX = arrowLeftX + firstWidth - font2.charWidth;
                            arrowY = scrollOffset[1] + 5;
                        }
                        int secondWidth = font2.charWidth * pages[subState][1].length();
                        centerBox(secondWidth, font2.charHeight);
                        font2.paint(graphics, pages[subState][1], scrollOffset[0], scrollOffset[1] + 15, font2.charWidth * pages[subState][1].length(), font2.charHeight, 0,
                                pages[subState][1].length(), false, 0);
                        // No arrows placed on the first line: mark the second one
                        if (arrowLeftX == 0 || arrowY == 0) {
                            // Zero doubles as the "not placed" marker for the arrow position.
                            arrowLeftX = scrollOffset[0];
                            arrowRightX = arrowLeftX + secondWidth - font2.charWidth;
                            arrowY = scrollOffset[1] + 15;
                        }
                        // The icon is centred vertically on the text row. With charHeight 8 and
                        // icon height 6, it sits 1 px below the row top.
                        int iconY = arrowY + ((font2.charHeight >> 1) - (icons[1].getHeight() >> 1));
                        arrow.draw(graphics, arrowLeftX - 8, iconY, (byte) 0);
                        arrow.draw(graphics, arrowRightX + 8, iconY, (byte) 0);
                    }
                    break;
                case 5:
                    switch (subState) {
                        case 1:
                            fillBackground(6697830);
                            // panelPos[0] supplies both the size to centre and the menu size. The
                            // origin goes to drawMenu as a new array, not scrollOffset itself.
                            centerBox(panelPos[0][0], panelPos[0][1]);
                            drawMenu(new int[]{scrollOffset[0], scrollOffset[1]}, panelPos[0], -1);
                            drawSoftKey((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    // The screen that was showing before is drawn again underneath the soft key.
                    drawMessageScreen(previousState, previousSubState);
                    drawSoftKey((short) 219, 2);
                    break;
                case 8:
                    switch (subState) {
                        case 1:
                            {
                                drawDialog(panelPos[0], panelSize[0], false, false, false, true);
                                font2.paint(graphics, lines[1], panelPos[2][0], panelPos[2][1], panelSize[2][0], panelSize[2][1], 0, lines[1].length(),
                                        false, 0);
                                font2.paint(graphics, lines[2], panelPos[3][0], panelPos[3][1], panelSize[3][0], panelSize[3][1], 0, lines[2].length(),
                                        false, 0);
                                font2.paint(graphics, lines[3], panelPos[4][0], panelPos[4][1], panelSize[4][0], panelSize[4][1], 0, lines[3].length(),
                                        false, 0);
                                Bounds arrow = icons[1];
                                // listOffset 0 puts the arrows around the panel-3 line; any other
                                // value puts them around the panel-4 line. panelSize[5][1] is
                                // their y offset.
                                if (listOffset == 0) {
                                    arrow.draw(graphics, panelPos[3][0] - 8, panelPos[3][1] + panelSize[5][1], (byte) 0);
                                    arrow.draw(graphics, panelPos[3][0] + panelSize[3][0] + 8, panelPos[3][1] + panelSize[5][1], (byte) 0);
                                    break;
                                }
                                arrow.draw(graphics, panelPos[4][0] - 8, panelPos[4][1] + panelSize[5][1], (byte) 0);
                                arrow.draw(graphics, panelPos[4][0] + panelSize[4][0] + 8, panelPos[4][1] + panelSize[5][1], (byte) 0);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (subState) {
                        case 2:
                            // Here panelStyle is the third argument, where other menus pass -1.
                            drawMenu(panelPos[0], panelSize[0], panelStyle);
                            drawSoftKey((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch (subState) {
                        case 1:
                            {
                                fillBackground(6697830);
                                centerBox((int) boxWidth, (int) boxHeight);
                                drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, false, false, false, true);
                                graphics.setColor(6697830);
                                drawFrame();
                                textLoader.readString((short) 33, true, textBuffer);
                                centerBox(font2.charWidth * textBuffer.length(), boxHeight);
                                font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1] + boxHeight - (font2.charWidth << 1), font2.charWidth * textBuffer.length(),
                                        font2.charHeight, 0, textBuffer.length(), false, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 15:
                    {
                        // Each subState only sets flags. The overlays are drawn afterwards in one
                        // fixed order over whatever background was rendered.
                        boolean drawDamage = false;
                        boolean drawUnit = false;
                        boolean drawPanel = false;
                        int softKeyText = 0;
                        switch (subState) {
                            case 1:
                                advanceAnimationFrame();
                                background.render(graphics);
                                drawDamage = true;
                                drawUnit = true;
                                drawPanel = true;
                                // Soft key 208 shows only when blockedTiles matches friendlyUnits
                                // in count and sourceData[0] equals sourceData[23], which state 22
                                // prints as current and maximum AP.
                                if (blockedTiles.size() == friendlyUnits.size && selectedUnit.sourceData[0] == selectedUnit.sourceData[23]) {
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
                                drawMoveRange();
                                drawAttackRange();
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
                                if (selectedUnit.state != 0) {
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
                                    short productFlags = selectedUnit.sourceData[10];
                                    if (productFlags == 1 || productFlags == 3) {
                                        drawMoveRange();
                                    }
                                    drawAttackRange();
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
                        // the subState.
                        cycleTileSwaps();
                        advanceAnimations();
                        if (drawDamage) {
                            drawDamageText();
                        }
                        if (drawUnit) {
                            drawUnitInfo(selectedUnit);
                        }
                        if (drawPanel) {
                            drawCursor();
                            drawStatusPanel(graphics);
                        }
                        // Key 216 switches to subState 5 before drawing. Case 5 sets 216 again, so
                        // the screen stays in subState 5 until something else changes it.
                        if (softKeyText > 0) {
                            if (softKeyText == 216) {
                                setState(15, 5, false);
                            }
                            drawSoftKey((short) softKeyText, 1);
                        }
                        break;
                    }
                case 16:
                    switch (subState) {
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
                    drawStatusPanel(graphics);
                    break;
                case 19:
                    background.render(graphics);
                    cycleTileSwaps();
                    drawCursor();
                    drawDamageText();
                    drawStatusPanel(graphics);
                    break;
                case 20:
                    switch (subState) {
                        case 2:
                            {
                                cycleTileSwaps();
                                background.render(graphics);
                                drawDamageText();
                                drawStatusPanel(graphics);
                                // drawDialog and drawCounterAt read subState as the highlighted
                                // row, so it is swapped for selectedIndex during those two calls
                                // and restored right after.
                                int savedSubState = subState;
                                subState = selectedIndex;
                                centerBox((int) boxWidth, (int) boxHeight);
                                drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, true, true, true, false);
                                drawCounterAt(subState, lines.length);
                                subState = savedSubState;
                                // effects holds one Integer per row. An id of 0 or more shows that
                                // unit type's icon, -1 shows type 0, and any other negative shows
                                // no icon. The icon sits 2 px left of camera.getX().
                                Integer itemId = (Integer) effects.elementAt(selectedIndex);
                                if (itemId.intValue() >= 0) {
                                    Bounds unitIcon = getUnitType(itemId.intValue());
                                    unitIcon.draw(graphics, camera.getX() - unitIcon.getWidth() - 2, anchorY + 2, (byte) 0);
                                } else if (itemId.intValue() == -1) {
                                    Bounds unitIcon = getUnitType(0);
                                    unitIcon.draw(graphics, camera.getX() - unitIcon.getWidth() - 2, anchorY + 2, (byte) 0);
                                }
                                if (itemId.intValue() >= 0) {
                                    short[] effectData = keyTable.getValues((short) itemId.intValue());
                                    // A positive first keyTable value is shown alone, followed by
                                    // icons[5].
                                    if (effectData[0] > 0) {
                                        textBuffer = new StringBuffer(new Short(effectData[0]).toString());
                                        centerBox(textBuffer.length() * font2.charWidth, font2.charHeight);
                                        // After centring, the amount row is moved one text row
                                        // plus 2 px below the centre.
                                        scrollOffset[1] += font2.charHeight + 2;
                                        font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1], 0, 0, 0, textBuffer.length(), false, 0);
                                        icons[5].draw(graphics, scrollOffset[0] + textBuffer.length() * font2.charWidth, scrollOffset[1], (byte) 0);
                                    } else {
                                        // With no keyTable amount, the two amounts come from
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
                                        centerBox(textBuffer.length() * font2.charWidth, font2.charHeight);
                                        scrollOffset[1] += font2.charHeight + 2;
                                        font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1], 0, 0, 0, textBuffer.length(), false, 0);
                                        if (firstAmount > 0) {
                                            icons[4].draw(graphics, scrollOffset[0] + firstText.length() * font2.charWidth, scrollOffset[1], (byte) 0);
                                        }
                                        if (secondAmount > 0) {
                                            icons[3].draw(graphics, scrollOffset[0] + textBuffer.length() * font2.charWidth, scrollOffset[1], (byte) 0);
                                        }
                                    }
                                }
                                // The soft key is drawn only when activePlayer is below 1, and its
                                // label comes from mapKeyToFrame.
                                if (activePlayer < 1) {
                                    drawSoftKey(mapKeyToFrame(activePlayer), 1);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 21:
                    if (selectedUnit.state != 0) {
                        background.render(graphics);
                    }
                    cycleTileSwaps();
                    drawDamageText();
                    drawStatusPanel(graphics);
                    break;
                case 22:
                    {
                        switch (subState) {
                            case 3:
                                {
                                    // The highlight is on only while more than 750 ms remain
                                    // before blinkUntil. If blinkUntil is set 1000 ms ahead, the
                                    // outlines show for the first 250 ms.
                                    boolean highlight = blinkUntil - 750L > System.currentTimeMillis();
                                    fillBackground(6697830);
                                    portrait.draw(graphics, 4, 4, (byte) 0);
                                    // selectionSlots[0] nonzero outlines the portrait.
                                    // selectionSlots[1] and [2] are 1-based slots in the button
                                    // row and the visible item row, where 0 means nothing is
                                    // selected there.
                                    if (highlight && selectionSlots[0] != 0) {
                                        graphics.setColor(10066380);
                                        graphics.drawRect(panelPos[0][0] - 1, panelPos[0][1] - 1, portrait.getWidth() + 1, portrait.getHeight() + 1);
                                    }
                                    drawDialog(panelPos[1], panelSize[1], false, false, false, false);
                                    // AP, HP and MP print current/maximum from the sourceData
                                    // pairs 0/23, 16/24 and 21/25.
                                    textBuffer = new StringBuffer(new StringBuffer().append("AP:").append(selectedUnit.sourceData[0])
                                            .append("/").append(selectedUnit.sourceData[23]).toString());
                                    font2.paint(graphics, textBuffer, panelPos[1][0] + 15, panelPos[1][1] + 10, font2.charWidth * textBuffer.length(), font2.charHeight, 0,
                                            textBuffer.length(), false, 0);
                                    textBuffer = new StringBuffer(new StringBuffer().append("HP:").append(selectedUnit.sourceData[16])
                                            .append("/").append(selectedUnit.sourceData[24]).toString());
                                    font2.paint(graphics, textBuffer, panelPos[1][0] + 15, panelPos[1][1] + 10 + font2.charHeight + 2,
                                            font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);
                                    textBuffer = new StringBuffer(new StringBuffer().append("MP:").append(selectedUnit.sourceData[21])
                                            .append("/").append(selectedUnit.sourceData[25]).toString());
                                    // The shift binds looser than the addition, so this is 2 *
                                    // (charHeight + 2). With charHeight 8, the three rows sit at
                                    // +10, +20 and +30.
                                    font2.paint(graphics, textBuffer, panelPos[1][0] + 15, panelPos[1][1] + 10 + (font2.charHeight + 2 << 1),
                                            font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);
                                    drawDialog(panelPos[2], panelSize[2], false, false, false, false);
                                    // The start x centres three buttons, each as wide as
                                    // getUnitType(0) and 5 px apart, on the panel's middle. With
                                    // panel x 10, width 100 and width 16 it gives 10 + 50 - 5 - 16
                                    // - 8 = 31, and the row spans 31 to 89 around centre 60.
                                    int buttonX = panelPos[2][0] + (panelSize[2][0] >> 1) - 5 - getUnitType(0).getWidth() - (getUnitType(0).getWidth() >> 1);
                                    int buttonY = panelPos[2][1] + 5;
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
                                        drawDialog(panelPos[3], panelSize[3], false, sprites.length > 3, selectionSlots[2] != 0, false);
                                        // Item icons are centred the same way as the buttons,
                                        // using the width of the first item.
                                        int itemX = panelPos[3][0] + (panelSize[3][0] >> 1) - 5 - sprites[0].getWidth() - (sprites[0].getWidth() >> 1);
                                        int itemY = panelPos[3][1] + 5;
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
                                        drawDialog(panelPos[3], panelSize[3], false, false, false, false);
                                    }
                                    drawSoftKey((short) 218, 2);
                                    break;
                                }
                            case 4:
                                {
                                    fillBackground(6697830);
                                    portrait.draw(graphics, panelPos[0][0], panelPos[0][1], (byte) 0);
                                    drawDialog(panelPos[1], panelSize[1], false, false, false, false);
                                    textBuffer = new StringBuffer();
                                    textLoader.readString(selectedUnit.sourceData[27], true, textBuffer);
                                    // The name row sits one charHeight above the panel centre, the
                                    // level on it, and XP one charHeight below.
                                    centerInPanel(panelPos[1], panelSize[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                                    font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1] - font2.charHeight, font2.charWidth * textBuffer.length(), font2.charHeight, 0,
                                            textBuffer.length(), false, 0);
                                    textBuffer = new StringBuffer(new Integer(selectedUnit.sourceData[19]).toString());
                                    textBuffer.insert(0, "LEVEL ");
                                    centerInPanel(panelPos[1], panelSize[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                                    font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1], font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(),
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
                                    centerInPanel(panelPos[1], panelSize[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                                    font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1] + font2.charHeight, font2.charWidth * textBuffer.length(), font2.charHeight, 0,
                                            textBuffer.length(), false, 0);
                                    drawMenu(panelPos[4], panelSize[4], -1);
                                    drawSoftKey((short) 218, 2);
                                    break;
                                }
                            case 5:
                                {
                                    fillBackground(6697830);
                                    portrait.draw(graphics, panelPos[0][0], panelPos[0][1], (byte) 0);
                                    drawDialog(panelPos[1], panelSize[1], false, false, false, false);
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
                                    centerInPanel(panelPos[1], panelSize[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                                    font2.paint(graphics, textBuffer, scrollOffset[0], scrollOffset[1], font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(),
                                            false, 0);
                                    drawMenu(panelPos[4], panelSize[4], -1);
                                    drawSoftKey((short) 218, 2);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                case 23:
                    switch (subState) {
                        case 3:
                            {
                                centerBox((int) boxWidth, (int) boxHeight);
                                // The same subState swap applies here for drawDialog and
                                // drawListItems. Both get origin, a copy of the centred top-left.
                                int savedSubState = subState;
                                int[] origin = new int[2];
                                origin[0] = scrollOffset[0];
                                origin[1] = scrollOffset[1];
                                subState = selectedIndex;
                                drawDialog(origin, new int[]{boxWidth, boxHeight}, true, true, true, true);
                                drawListItems(selectedIndex, lines.length, origin, new int[]{boxWidth, boxHeight});
                                subState = savedSubState;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 24:
                    switch (subState) {
                        case 1:
                            drawMessageScreen(24, 4);
                            drawSoftKey((short) 219, 2);
                            break;
                        case 4:
                            {
                                fillBackground(6697830);
                                centerBox((int) boxWidth, (int) boxHeight);
                                drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, false, false, false, true);
                                centerBox(80, 7);
                                if (lines != null) {
                                    for (int row = 0; row < lines.length; row++) {
                                        if (lines[row] != null) {
                                            centerBox(font2.charWidth * lines[row].length(), font2.charHeight);
                                            // Each row is recentred on its own width. Rows start
                                            // 15 px above the centred y and step by lineSpacing,
                                            // so with lineSpacing 10 they sit at -15, -5 and +5.
                                            font2.paint(graphics, lines[row], scrollOffset[0], scrollOffset[1] - 15 + row * lineSpacing,
                                                    font2.charWidth * lines[row].length(), font2.charHeight, 0, lines[row].length(), false, 0);
                                        }
                                    }
                                }
                                centerBox((int) boxWidth, (int) boxHeight);
                                // The bar is half as tall as icons[6] is wide and inset four bar
                                // heights from each side. With width 12 and boxWidth 120, the bar
                                // is 6 px tall and 72 px wide, and its bottom is 7 px above the
                                // box bottom.
                                int barHeight = icons[6].getWidth() >> 1;
                                int barInset = barHeight << 2;
                                drawProgressBar(graphics, scrollOffset[0] + barInset, scrollOffset[1] + boxHeight - 7 - barHeight, boxWidth - (barInset << 1), barHeight, progressValue, progressMax);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 26:
                    switch (subState) {
                        case 1:
                            fillBackground(6697830);
                            portrait.draw(graphics, panelPos[0][0], panelPos[0][1], (byte) 0);
                            drawMenu(panelPos[1], panelSize[1], -1);
                            drawSoftKey((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    switch (subState) {
                        case 1:
                            cycleTileSwaps();
                            background.render(graphics);
                            drawDialog(panelPos[0], panelSize[0], false, false, false, true);
                            font2.paint(graphics, lines[0], panelPos[1][0], panelPos[1][1], panelSize[1][0], panelSize[1][1], 0, lines[0].length(),
                                    false, 0);
                            drawSoftKey((short) 217, 2);
                            break;
                        case 2:
                            {
                                cycleTileSwaps();
                                background.render(graphics);
                                drawDialog(panelPos[0], panelSize[0], false, false, false, true);
                                font2.paint(graphics, lines[1], panelPos[2][0], panelPos[2][1], panelSize[2][0], panelSize[2][1], 0, lines[1].length(),
                                        false, 0);
                                font2.paint(graphics, lines[2], panelPos[3][0], panelPos[3][1], panelSize[3][0], panelSize[3][1], 0, lines[2].length(),
                                        false, 0);
                                font2.paint(graphics, lines[3], panelPos[4][0], panelPos[4][1], panelSize[4][0], panelSize[4][1], 0, lines[3].length(),
                                        false, 0);
                                Bounds cachedIcon = icons[1];
                                if (listOffset == 0) {
                                    cachedIcon.draw(graphics, panelPos[3][0] - 8, panelPos[3][1] + panelSize[5][1], (byte) 0);
                                    cachedIcon.draw(graphics, panelPos[3][0] + panelSize[3][0] + 8, panelPos[3][1] + panelSize[5][1], (byte) 0);
                                    break;
                                }
                                cachedIcon.draw(graphics, panelPos[4][0] - 8, panelPos[4][1] + panelSize[5][1], (byte) 0);
                                cachedIcon.draw(graphics, panelPos[4][0] + panelSize[4][0] + 8, panelPos[4][1] + panelSize[5][1], (byte) 0);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 28:
                    switch (subState) {
                        case 1:
                            centerBox((int) boxWidth, (int) boxHeight);
                            drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, false, false, false, true);
                            centerBox(80, 7);
                            if (lines != null) {
                                for (int row = 0; row < lines.length; row++) {
                                    if (lines[row] != null) {
                                        centerBox(font2.charWidth * lines[row].length(), font2.charHeight);
                                        font2.paint(graphics, lines[row], scrollOffset[0], scrollOffset[1] - 15 + row * lineSpacing,
                                                font2.charWidth * lines[row].length(), font2.charHeight, 0, lines[row].length(), false, 0);
                                    }
                                }
                            }
                            drawSoftKey((short) 219, 2);
                            break;
                        case 2:
                            centerBox((int) boxWidth, (int) boxHeight);
                            drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, false, false, false, true);
                            centerBox(80, 7);
                            if (lines != null) {
                                for (int row = 0; row < lines.length; row++) {
                                    if (lines[row] != null) {
                                        centerBox(font2.charWidth * lines[row].length(), font2.charHeight);
                                        font2.paint(graphics, lines[row], scrollOffset[0], scrollOffset[1] - 15 + row * lineSpacing,
                                                font2.charWidth * lines[row].length(), font2.charHeight, 0, lines[row].length(), false, 0);
                                    }
                                }
                            }
                            drawSoftKey((short) 219, 2);
                            break;
                        case 3:
                            centerBox((int) boxWidth, (int) boxHeight);
                            drawDialog(scrollOffset, new int[]{boxWidth, boxHeight}, false, false, false, true);
                            centerBox(80, 7);
                            if (lines != null) {
                                int row;
                                for (row = 0; row < lines.length; row++) {
                                    if (lines[row] != null) {
                                        centerBox(font2.charWidth * lines[row].length(), font2.charHeight);
                                        font2.paint(graphics, lines[row], scrollOffset[0], scrollOffset[1] - 15 + row * lineSpacing,
                                                font2.charWidth * lines[row].length(), font2.charHeight, 0, lines[row].length(), false, 0);
                                    }
                                }
                                // The icon goes on the row below the text
                                int iconY = scrollOffset[1] - 15 + row++ * lineSpacing;
                                // In this subState listOffset selects the unit type whose icon is
                                // shown.
                                Bounds unitIcon = getUnitType(listOffset);
                                centerBox((int) unitIcon.getWidth(), (int) unitIcon.getHeight());
                                scrollOffset[1] += unitIcon.getHeight() >> 1;
                                unitIcon.draw(graphics, scrollOffset[0], iconY, (byte) 0);
                            }
                            drawSoftKey((short) 219, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    switch (subState) {
                        case 1:
                            drawMessageScreen(29, 2);
                            drawSoftKey((short) 219, 2);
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
}
