package unnamed;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas implements Runnable, GameListener {

    private TextRenderer displayFont = null;
    private Graphics renderGraphics = null;
    private Player2 textRendererSmallFont = null;
    private Player2 textRendererImformationFont = null;
    private Player2 textRendererAttentionFont = null;
    private BattleMenu battleMenu = null;
    private BattleMap animationLayer = null;
    private BattleMap sourceBoard = null;
    private BattleMap runtimeBoard = null;
    private SpriteDescription activeUnit = null;
    private short[] cursorColor = new short[3];
    public short[] screenMessage = new short[3];
    private short[][] pathCoordinates = null;
    private int barX = 0;
    private int barY = 0;
    private int bounceTimer = 0;
    private int pathDistance = 0;
    private int originPathX = 0;
    public short entityYInc = 0;
    private int activeEntityY = 0;
    private Camera usedCamera = null;
    private int rainPhase = 0;
    private StringBuffer drawBuffer = new StringBuffer();
    private int state = 0;
    private int rainSpeed = 1;
    private ObjectRegistry spriteDescMgrList = null;
    private ObjectRegistry rightSpeedList = null;
    private ObjectRegistry rightXPosList = null;
    private ObjectRegistry rightStateList = null;
    private ObjectRegistry leftSpeedList = null;
    private ObjectRegistry leftXPosList = null;
    private ObjectRegistry leftStateList = null;
    private BonusActor canvas = null;

    // advances the animation frame of every registered sprite whose frame time has elapsed
    private void updateState() {
        int nSize = spriteDescMgrList.size;
        while (--nSize >= 0) {
            SpriteDescription spriteDesc = (SpriteDescription) spriteDescMgrList.objects[nSize];

            long dwCurrentTime = System.currentTimeMillis();
            // A sprite advances when at least its frame duration has passed since lastFrameTime.
            // Example: lastFrameTime 1000 and duration 100 advance at 1100 or later. It moves only
            // one frame per call, because lastFrameTime is reset to the current time.
            if (spriteDesc.lastFrameTime + spriteDesc.spd.frameDurations[spriteDesc.iactionIndex][spriteDesc.iGroupIndex] <= dwCurrentTime) {
                spriteDesc.lastFrameTime = dwCurrentTime;
                // Frames run from 0 to frameCounts - 1 and then wrap to 0. A count of 4 cycles
                // through 0, 1, 2, 3.
                if (spriteDesc.iFrame < spriteDesc.spd.frameCounts[spriteDesc.iactionIndex][spriteDesc.iGroupIndex] - 1) {
                    spriteDesc.iFrame++;
                } else {
                    spriteDesc.iFrame = 0;
                }
            }
        }
    }

    private final void PaintStatusBar(Graphics graphics_) {
        PaintInfoString();
        // The name line sits 24 px plus one small-font line plus 1 px above the bottom, so the
        // three 5 px bars fit below it.
        barY = usedCamera.getHeight() - 24 - textRendererSmallFont.charHeight - 1;
        graphics_.setColor(3355494);
        graphics_.fillRect(barX, barY, usedCamera.getWidth(), usedCamera.getHeight());
        graphics_.setColor(16764006);
        graphics_.drawLine(barX, barY, usedCamera.getWidth(), barY);
        // The pre-increment draws a second separator line one pixel below the first, giving a
        // two-pixel border.
        graphics_.drawLine(barX, ++barY, usedCamera.getWidth(), barY);
        barY++;
        barX += 2;
        drawBuffer = new StringBuffer();
        displayFont.read(activeUnit.stats[27], true, drawBuffer);
        textRendererSmallFont.paint(graphics_, drawBuffer, barX, barY, textRendererSmallFont.step * (drawBuffer.length()), textRendererSmallFont.charHeight,
                0, drawBuffer.length(), false, 0);
        // The bottom bar is 5 px tall and sits 2 px above the screen edge.
        barY = usedCamera.getHeight() - 5 - 2;
        // This bar is skipped when its maximum stats[25] is zero or negative. The next bar still
        // steps up from this slot, so the gap stays.
        if (activeUnit.stats[25] > 0) {
            DrawBar(barX, barY, usedCamera.getWidth() - barX - 2, 5, activeUnit.stats[21], activeUnit.stats[25],
                    39372, false);
            drawBuffer = new StringBuffer(String.valueOf(activeUnit.stats[21]));
            graphics_.setColor(52224);
            // The value is right-aligned at width - 2 because the barX terms cancel. Example:
            // width 176, step 6 and "45" put the text at 162.
            textRendererSmallFont.paint(graphics_, drawBuffer, barX + usedCamera.getWidth() - barX - 2
                    - (textRendererSmallFont.step * (drawBuffer.length())), barY,
                    textRendererSmallFont.step * (drawBuffer.length()), textRendererSmallFont.charHeight, 0, drawBuffer.length(), false, 0);
        }
        // Each bar sits 7 px above the previous one: 5 px of height and a 2 px gap.
        barY = barY - 5 - 2;
        DrawBar(barX, barY, usedCamera.getWidth() - barX - 2, 5, activeUnit.stats[16], activeUnit.stats[24],
                13369344, false);
        drawBuffer = new StringBuffer(String.valueOf(activeUnit.stats[16]));
        graphics_.setColor(52224);
        textRendererSmallFont.paint(graphics_, drawBuffer, barX + usedCamera.getWidth() - barX - 2
                - (textRendererSmallFont.step * (drawBuffer.length())), barY,
                textRendererSmallFont.step * (drawBuffer.length()), textRendererSmallFont.charHeight, 0, drawBuffer.length(), false, 0);
        barY = barY - 5 - 2;
        // stats[0] is drawn against a fixed maximum of 24.
        DrawBar(barX, barY, usedCamera.getWidth() - barX - 2, 5, activeUnit.stats[0], 24,
                52224, true);
        drawBuffer = new StringBuffer(String.valueOf(activeUnit.stats[0]));
        graphics_.setColor(52224);
        textRendererSmallFont.paint(graphics_, drawBuffer, barX + usedCamera.getWidth() - barX - 2
                - (textRendererSmallFont.step * (drawBuffer.length())), barY,
                textRendererSmallFont.step * (drawBuffer.length()), textRendererSmallFont.charHeight, 0, drawBuffer.length(), false, 0);
    }

    // outlines each tile of the path as a diamond; tiles beyond the unit's reach are drawn at half brightness
    private final void ShowSelectedUnitOval() {
        if (pathCoordinates != null) {
            // The waypoint values are compared per row with the unit's stats[0] to decide whether
            // a tile is within reach.
            short[] destinationCoordinates = buildWaypoints(pathCoordinates, activeUnit);
            short nWidth = animationLayer.halfTileWidth;
            short nHeight = animationLayer.halfTileHeight;
            short viewX = (short) animationLayer.originOffset[0];
            short viewY = (short) animationLayer.originOffset[1];
            int[] PointOfTheTile = null;

            short maxmove = activeUnit.stats[0];
            int currentX = 0;
            int currentY = 0;
            short r = screenMessage[0];
            short g = screenMessage[1];
            short b = screenMessage[2];

            int nDestinationRow = pathCoordinates.length;
            // Rows are walked from the last one down to activeUnit.mode. Rows below mode are not
            // outlined.
            while (--nDestinationRow >= activeUnit.mode) {
                if (destinationCoordinates[nDestinationRow] <= maxmove) {
                    renderGraphics.setColor(r, g, b);
                } else {
                    // Out-of-reach tiles use each screenMessage channel shifted right by one, so
                    // 200 becomes 100.
                    DrawOval(renderGraphics, pathCoordinates[nDestinationRow][0], pathCoordinates[nDestinationRow][1], (short) (screenMessage[0] >> 1), (short) (screenMessage[1] >> 1),
                            (short) (screenMessage[2] >> 1));
                    renderGraphics.setColor(r >> 1, g >> 1, b >> 1);
                }
                PointOfTheTile = animationLayer.getOffsetCoords(pathCoordinates[nDestinationRow][0], pathCoordinates[nDestinationRow][1], viewX, viewY);
                currentX = PointOfTheTile[0];
                currentY = PointOfTheTile[1];

                // The four lines join the top, right, bottom and left points, which are half a
                // tile away from the tile centre.
                renderGraphics.drawLine(currentX, currentY - nHeight, currentX + nWidth, currentY);
                renderGraphics.drawLine(currentX + nWidth, currentY, currentX, currentY + nHeight);
                renderGraphics.drawLine(currentX, currentY + nHeight, currentX - nWidth, currentY);
                renderGraphics.drawLine(currentX - nWidth, currentY, currentX, currentY - nHeight);
            }
        }
    }

    private final void GetToFirstGame() {
        showMessage((short) 219, 1);
    }

    // slides the sprites of both side columns: state 1 moves in, state 2 moves out, state 3 has arrived
    private final void drawSubRain() {
        int margin = 2;
        // Columns start 4 px below entityYInc.
        int topY = entityYInc + 2 + margin;
        // Hidden positions use the width of sprite 1 for every key, so all sprites are assumed to
        // share that width.
        int hiddenLeftX = -getSprite(1).getWidth();
        int shownLeftX = margin;

        short[] keys = leftXPosList.keys;
        int sz = leftXPosList.size;
        while (--sz >= 0) {
            short key = keys[sz];
            GameSprite sprite = getSprite(key);
            barY = leftSpeedList.getValues(key)[0];
            short vrXPos = leftXPosList.getValues(key)[0];
            short speed = leftSpeedList.getValues(key)[0];
            short vrStop = leftStateList.getValues(key)[0];
            if (vrStop == 1) {
                if (vrXPos - shownLeftX < 0) {
                    vrXPos += speed;
                }
                // The position is clamped so a step cannot overshoot. At x = -1 with speed 4 and
                // shownLeftX 2, the next step gives 3, which snaps to 2 and sets state 3.
                if (vrXPos - shownLeftX >= 0) {
                    vrXPos = (short) shownLeftX;
                    vrStop = 3;
                }
            } else if (vrStop == 2) {
                if (vrXPos - hiddenLeftX > 0) {
                    vrXPos -= speed;
                }
                if (vrXPos - hiddenLeftX <= 0) {
                    vrXPos = (short) hiddenLeftX;
                    vrStop = 3;
                }
            }
            // Sprites stack downward by their index: index * (height + 2) + topY.
            getSprite(key).draw(renderGraphics, vrXPos, sz * (sprite.getHeight() + 2) + topY, (byte) 0);

            leftXPosList.removeKey(key);
            leftXPosList.addShort(key, vrXPos);
            leftStateList.removeKey(key);
            leftStateList.addShort(key, vrStop);
        }

        int shownRightX = usedCamera.getWidth() - getSprite(1).getWidth() - margin;
        // The hidden right position is a full sprite width past the screen edge.
        int hiddenRightX = usedCamera.getWidth() + getSprite(1).getWidth();

        short[] rightKeys = rightXPosList.keys;
        int rightSize = rightXPosList.size;
        while (--rightSize >= 0) {
            short key = rightKeys[rightSize];
            GameSprite sprite = getSprite(key);
            barY = -rightSpeedList.getValues(key)[0];
            short vrXPos = rightXPosList.getValues(key)[0];
            // The stored speed is negated, so a positive value moves right-side sprites leftward
            // when sliding in.
            short speed = (short) -rightSpeedList.getValues(key)[0];
            short vrStop = rightStateList.getValues(key)[0];
            if (vrStop == 1) {
                if (vrXPos - shownRightX > 0) {
                    vrXPos += speed;
                }
                if (vrXPos - shownRightX <= 0) {
                    vrXPos = (short) shownRightX;
                    vrStop = 3;
                }
            } else if (vrStop == 2) {
                if (vrXPos - hiddenRightX < 0) {
                    vrXPos -= speed;
                }
                if (vrXPos - hiddenRightX >= 0) {
                    vrXPos = (short) hiddenRightX;
                    vrStop = 3;
                }
            }
            getSprite(key).draw(renderGraphics, vrXPos, rightSize * (sprite.getHeight() + 2) + topY, (byte) 0);

            rightXPosList.removeKey(key);
            rightXPosList.addShort(key, vrXPos);
            rightStateList.removeKey(key);
            rightStateList.addShort(key, vrStop);
        }
    }

    public void setState(int state_) {
        state = state_;
    }

}
