package unnamed;

import com.welnenia.conqueracts.CAMidlet;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The screen runs its whole game flow as a state machine on its own thread. aiState chooses the
 * screen or activity and aiPhase the step within it. Each pass handles one step, resets the camera
 * and sleeps 10 ms. Once running goes false, the loop ends and the midlet quits.
 */
public class GameScreen extends BaseCanvas
    implements Runnable, Callback
{
    private SaveData textLoader = null;
    private javax.microedition.lcdui.Graphics graphics = null;
    private Player2 font = null;
    private Player2 font2 = null;
    private Player2 titleFont = null;
    private Canvas2dLayer background = null;
    private TileMap board2 = null;
    private TileMap chaseManager = null;
    private TileMap effectLayer = null;
    private Sprite selectedUnit = null;
    private int lastTileIndex = 0;
    private short cursor[] = new short[3];
    public short backgroundRgb[] = new short[3];
    public Bounds hudSprites[] = null;
    public Bounds icons[] = null;
    public ShortKeyTable idTable = null;
    private short board[][] = (short[][])(null);
    private int barY = 0;
    private int animFrame = 0;
    private int cellSize = 0;
    private int pageIndex = 0;
    private int cursorPos[] = new int[2];
    private Bounds cursorSprite = null;
    public short boxHeight = 0;
    public short boxWidth = 0;
    public short lineSpacing = 0;
    public short bottomMargin = 0;
    public Bounds buttons[] = new Bounds[3];
    private Bounds activeBehavior = null;
    private Bounds sprites[];
    private Bounds altTiles[];
    private int frameCounter = 0;
    private CAMidlet midlet = null;
    private Display2 camera = null;
    /**
     * The current state of the flow in run, with aiPhase as the step within it.
     */
    private int aiState = 0;
    private int aiPhase = 0;
    /**
     * With deadCount below, this holds the state and phase that sub-screens return to when they
     * close.
     */
    private int actionCount = 0;
    private int deadCount = 0;
    /**
     * With combo below, this holds the state and phase a unit returns to once its action or points
     * are spent.
     */
    private int bonus = 0;
    private int combo = 0;
    /**
     * With cursorY below, this holds the state and phase used when a unit still has points after
     * moving.
     */
    private int bonusCount = 0;
    private int cursorY = 0;
    private boolean running = false;
    private long animStart = 0L;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer lines[] = null;
    private StringBuffer pages[][] = (StringBuffer[][])(null);
    private int difficulty = 0;
    /**
     * 0 is the value under which music plays and is stopped again.
     */
    private int musicOn = 1;
    private int phase = 0;
    private int speed = 1;
    private int animFrame2 = 0;
    private ShortKeyTable friendlyUnits = null;
    private ShortKeyTable enemyUnits = null;
    private ShortKeyTable neutralUnits = null;
    private ShortKeyTable activeUnits = null;
    private ShortKeyTable activeUnits2 = null;
    private ShortKeyTable gameLayer = null;
    private ShortKeyTable occupancy = null;
    private Vector blockedTiles = null;
    private Vector enemyQueue = null;
    private Vector neutralQueue = null;
    private Vector activeQueue = null;
    private short lastCol = -1;
    private short currentTile = -1;
    private Sprite activeCell = null;
    /**
     * Seeded from the clock, so every session rolls differently.
     */
    private Random random = new Random(System.currentTimeMillis());
    private Vector cellList = null;
    private ShortKeyTable boardLayer = null;
    private ShortKeyTable effectModes = null;
    private ShortKeyTable effectApplied = null;
    private ShortKeyTable bannerLayer = null;
    private ShortKeyTable cellIndex = null;
    private ShortKeyTable entrySpeed = null;
    private ShortKeyTable borderLayer = null;
    public short activeId = 0;
    private Attributes renderer = null;
    private int currentPage = 0;
    private short cursorIndexes[] = null;
    private int hudRects[][] = (int[][])(null);
    private int distances[][] = (int[][])(null);
    private short cellTypes[][] = (short[][])(null);
    private short spawnTable[][] = (short[][])(null);
    private short cellLevels[][] = (short[][])(null);
    private short cellAges[][] = (short[][])(null);
    private short cellOwners[][] = (short[][])(null);
    private ShortKeyTable effectMap = null;
    private ShortKeyTable effectTable = null;
    private short cellStates[][] = (short[][])(null);
    /**
     * These three queues are parallel, and state 28 removes their heads together.
     */
    private Vector commandQueue = null;
    private Vector argQueue = null;
    private Vector extraQueue = null;
    /**
     * With anchorY below, this holds the state and phase that the popup in state 28 returns to.
     */
    private int anchorX = -1;
    private int anchorY = -1;
    private short leftBound = 0;
    private short endTextId = 0;
    private short mapIndex = 0;
    private short bottomBound2 = 0;
    private short dialogIndex = 0;
    private boolean actionPending = false;
    private short currentLevel = 0;
    private short choiceIndex = 0;
    private short dice[] = null;
    private short colBuffer[] = null;
    /**
     * 1 follows the saved, persisted path; 2 is the randomized run set up in state 9.
     */
    private short saveSlot = 0;
    public Player music = null;

    public void run()
    {
        while (running) 
        {
            int i = 0;
            int j = 0;
            actionPending = false;
            
            switch (aiState)
            {
                case 29: // '\035'
                    switch (aiPhase)
                    {
                        case 0: // '\0'
                        	switch( saveSlot )
                        	{
                        		case 1:
                        			textBuffer = new StringBuffer();
                                    textLoader.readString(bottomBound2, false, textBuffer);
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
                            setTextBox(4, 4, camera.getX() - 8, camera.getY() - 8 - font.lineHeight - 3);
                            setMode(29, 1, false);
                            break;

                        case 1: // '\001'
                            // musicOn of 0 is the setting under which music plays here. The loop
                            // restarts only if the player is not already started.
                            if(musicOn == 0)
                            	if(music.getState() != Player.STARTED)
                            		playSoundLoop(1);
                            	
                            if( animStart > System.currentTimeMillis() )
                            	setMode(29, 2, false);
                            break;
                        case 2: // '\002'
                        	// On saveSlot 1, maps 2 and 5 save the next stage value and reload
                        	// through state 24 phase 3. Any other map clears state and returns to
                        	// state 2.
                        	if( saveSlot == 1 )
                        	{
	                        	switch( mapIndex )
	                            {
	                                case 2:
	                                	bottomBound2 = 3;
	                                	saveRecords();
	            	                    setMode(24, 3, false);
	                                    break;
	                                    
	                                case 5:
	                                	bottomBound2 = 6;
	                                	saveRecords();
	                                	setMode(24, 3, false);
	                                    break;
	                                    
	                                default:
	                                	resetState2();
	                                	setState(2);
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
                            	setState(2);
                        	}
                            break;
                        }
                        break;

                case 5: // '\005'
                    switch (aiPhase)
                    {
                        case 0: // '\0'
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
                            hudRects[1][1] = lines.length / hudRects[1][0];
                            // One line of the box is held back, so a page carries one line fewer
                            // than the box fits. cols must come out non-zero, which means the box
                            // must fit at least two lines, because lines.length % cols is taken
                            // next.
                            int cols = hudRects[1][0] - 1;
                            int rows = hudRects[1][1];
                            // A partial last page, or a text shorter than one box, adds a row.
                            // Example: 10 lines with 5 per box give cols 4 and rows 10 / 5 = 2.
                            // Since 10 % 4 = 2, rows becomes 3, and the 10 lines fill pages 4 + 4
                            // + 2.
                            if(rows == 0 || lines.length % cols != 0)
                                rows++;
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
                            setMode(aiState, 1, false);
                            break;

                        case 2: // '\002'
                            setMode(actionCount, deadCount, false);
                            break;

                    }
                    break;
                    
                case 8: // '\b'
                	switch( aiPhase )
                    {
                        case 0: // '\0'
                        	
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
                        		// textWidth holds the font's line height and textHeight its
                        		// character width. Each label is sized as its length times
                        		// textHeight by textWidth.
                        		short textWidth = (short)font2.lineHeight;
                        		short textHeight = (short)font2.charWidth;
                        		int length = -1;
                        		hudRects = new int[5][];
                        		distances = new int[6][];
                                length = hudRects.length;
                                while(--length >= 0)
                                    hudRects[length] = new int[2];

                                length = distances.length;
                                while(--length >= 0)
                                    distances[length] = new int[2];

                                // centerRect leaves its result in cursorPos. Each hudRects entry
                                // must be copied right after its own call, before the next call
                                // overwrites cursorPos.
                                centerRect(new int[] {
                                    0, 0
                                }, new int[] {
                                    camera.getX(), camera.getY()
                                }, (int)boxWidth, (int)boxHeight);
                                hudRects[0][0] = cursorPos[0];
                                hudRects[0][1] = cursorPos[1];
                                distances[0][0] = boxWidth;
                                distances[0][1] = boxHeight;
                                // barY is one eighth of the box height. The third and fourth
                                // labels are centered in quarter-height strips that start 5 and 6
                                // eighths down. Example: a height of 160 gives barY 20 and strips
                                // at +100 and +120, each 40 tall.
                                barY = boxHeight >> 3;
                                distances[1][0] = lines[0].length() * textHeight;
                                distances[1][1] = textWidth;
                                centerRect(hudRects[0], distances[0], distances[1][0], distances[1][1]);
                                hudRects[1][0] = cursorPos[0];
                                hudRects[1][1] = cursorPos[1];
                                distances[2][0] = lines[1].length() * textHeight;
                                distances[2][1] = textWidth;
                                // The second label is centered in the top half of the box.
                                centerRect(hudRects[0], new int[] {
                                    distances[0][0], distances[0][1] >> 1
                                }, distances[2][0], distances[2][1]);
                                hudRects[2][0] = cursorPos[0];
                                hudRects[2][1] = cursorPos[1];
                                distances[3][0] = lines[2].length() * textHeight;
                                distances[3][1] = textWidth;
                                centerRect(new int[] {
                                    hudRects[0][0], hudRects[0][1] + barY * 5
                                }, new int[] {
                                    distances[0][0], distances[0][1] >> 2
                                }, distances[3][0], distances[3][1]);
                                hudRects[3][0] = cursorPos[0];
                                hudRects[3][1] = cursorPos[1];
                                distances[4][0] = lines[3].length() * textHeight;
                                distances[4][1] = textWidth;
                                centerRect(new int[] {
                                    hudRects[0][0], hudRects[0][1] + barY * 6
                                }, new int[] {
                                    distances[0][0], distances[0][1] >> 2
                                }, distances[4][0], distances[4][1]);
                                hudRects[4][0] = cursorPos[0];
                                hudRects[4][1] = cursorPos[1];
                                // This is the vertical offset that centers an icon on a text line.
                                // Example: 14-pixel lines and an 8-pixel icon give 7 - 4 = 3.
                                distances[5][1] = (textWidth >> 1) - (icons[1].getHeight() >> 1);
                                frameCounter = 0;
                                animStart = System.currentTimeMillis();
                                setMode(aiState, 1, false);
                        	}
                        	else
                        		setMode( aiState, 2, false );
                        	
                            break;

                        case 2: // '\002'
                        	// A new game uses saveSlot 1, clears bottomBound2 and saves before
                        	// loading the level.
                        	saveSlot = 1;
                        	
                        	if( musicOn == 0 )
                            {
                            	playSoundLoop(1);
                            }
                        	
                        	initUnits();
                        	bottomBound2 = 0;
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
                            initUnits();
                        saveSlot = 1;
                        setMode(24, 3, false);
                        break;
                    }
                    setState(2);
                    break;

                case 12:
                    switch (aiPhase)
                    {
                        case 0:
                            activeBehavior = (Bounds)textLoader.loadObject((short)56, false);
                            activeBehavior.setListener(null);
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
                    switch (aiPhase)
                    {
                        case 0:
                            prepareTurn();
                            updateTurn();
                            break;

                        case 1:
                            // Friendly units wait in blockedTiles. While any remain, the state
                            // goes to 15. bonus and combo (14, 9) and bonusCount and cursorY (15,
                            // 1) are the state and phase that later steps return to.
                            if(blockedTiles.size() > 0)
                            {
                                activeQueue = blockedTiles;
                                activeUnits2 = friendlyUnits;
                                bonus = 15;
                                combo = 9;
                                bonusCount = 15;
                                cursorY = 1;
                                aiState = 15;
                                aiPhase = 0;
                                break;
                            }
                            aiState = 14;
                            aiPhase = 2;
                            break;

                        case 2:
                            // Enemies, then neutrals, are run through state 16 with the same
                            // return state and phase, 14 and 16. combo sends each side back to the
                            // sequencer phase that checks the next side.
                            if(!enemyQueue.isEmpty())
                            {
                                activeQueue = enemyQueue;
                                activeUnits2 = enemyUnits;
                                bonus = 14;
                                combo = 3;
                                bonusCount = 16;
                                cursorY = 3;
                                aiState = 16;
                                aiPhase = 1;
                                break;
                            }
                            aiState = 14;
                            aiPhase = 3;
                            break;

                        case 3:
                            if(!neutralQueue.isEmpty())
                            {
                                activeQueue = neutralQueue;
                                activeUnits2 = neutralUnits;
                                bonus = 14;
                                combo = 4;
                                bonusCount = 16;
                                cursorY = 3;
                                aiState = 16;
                                aiPhase = 1;
                                break;
                            }
                            aiState = 14;
                            aiPhase = 4;
                            break;

                        case 4:
                            // Once the turn is not over, phase 1 runs again if friendly units are
                            // still waiting. Otherwise the sequencer goes back to the enemy phase.
                            if(isTurnOver())
                            {
                                endTurn();
                                break;
                            }
                            if(!blockedTiles.isEmpty())
                            {
                                aiPhase = 1;
                                break;
                            }
                            aiState = 14;
                            aiPhase = 2;
                            break;
                    }
                    break;

                case 15:
                    // Queued messages are shown one per pass before any phase logic, so a unit's
                    // step waits until the queue is empty.
                    if(!commandQueue.isEmpty())
                    {
                        showNextMessage();
                        break;
                    }
                    switch (aiPhase)
                    {
                        case 0:
                            lastCol = -1;
                            // The friendly unit is always taken from the head of blockedTiles.
                            // Phase 9 removes that head after the unit finishes.
                            currentTile = ((Short)blockedTiles.elementAt(0)).shortValue();
                            selectUnit((Sprite)friendlyUnits.getObject(currentTile));
                            focusUnit(selectedUnit);
                            setTurnMode((short)1);
                            // If setTurnMode raised actionPending, the state stays at phase 0. The
                            // flag is cleared at the top of every pass.
                            if(!actionPending)
                                aiPhase = 1;
                            break;

                        case 1:
                            // The unit is finished once sourceData[20] exceeds sourceData[0].
                            if(selectedUnit.sourceData[20] > selectedUnit.sourceData[0])
                                setMode(15, 9, false);
                            break;

                        case 3:
                            aiState = 19;
                            aiPhase = 1;
                            break;

                        case 7:
                            aiState = 18;
                            aiPhase = 3;
                            break;

                        case 9:
                            actionPending = false;
                            finishUnit(selectedUnit);
                            updateTurn();
                            // activeQueue is blockedTiles here, because state 14 phase 1 set it.
                            // The check guards the removal from an empty queue.
                            if(!activeQueue.isEmpty())
                                blockedTiles.removeElementAt(0);
                            setMode(14, 2, false);
                            break;

                        case 10:
                            activeBehavior = (Bounds)textLoader.loadObject((short)GameTables.frameIds[selectedUnit.sourceData[11]], false);
                            activeBehavior.setListener(null);
                            setMode(15, 1, false);
                            break;
                    }
                    break;

                case 16:
                    switch (aiPhase)
                    {
                        case 1:
                        {
                            actionPending = false;
                            short unitKey = ((Short)activeQueue.elementAt(0)).shortValue();
                            // The previous unit's id is kept in lastTileIndex before the selection
                            // changes.
                            if(selectedUnit != null)
                                lastTileIndex = selectedUnit.getId();
                            selectedUnit = (Sprite)activeUnits2.getObject(unitKey);
                            focusUnit(selectedUnit);
                            setTurnMode((short)1);
                            if(occupancy.getObject(selectedUnit.getId()) != null)
                                occupancy.remove(selectedUnit.getId());
                            // If setTurnMode raised actionPending, the return point is set to
                            // state 16, phase 3. Otherwise that phase is entered directly.
                            if(!actionPending)
                            {
                                aiPhase = 3;
                                break;
                            }
                            actionCount = 16;
                            deadCount = 3;
                            break;
                        }

                        case 3:
                            // Only units with sourceData[16] above 0 act. A group value of 1 runs
                            // a single action, and any other value runs a group action with that
                            // group value.
                            if(selectedUnit.sourceData[16] > 0)
                            {
                                if(canAct())
                                {
                                    short type = selectedUnit.sourceData[11];
                                    short group = selectedUnit.sourceData[1];
                                    short target = selectedUnit.sourceData[19];
                                    if(group == 1)
                                        runSingleAction(selectedUnit, type, target);
                                    else
                                        runGroupAction(selectedUnit, group, type, target);
                                }
                                else
                                {
                                    aiPhase = 7;
                                }
                                // When the action has moved the state to 16 phase 7, the selection
                                // is cleared so the next queued unit starts fresh.
                                if(aiState == 16 && aiPhase == 7)
                                {
                                    lastTileIndex = selectedUnit.getId();
                                    selectedUnit = null;
                                    break;
                                }
                                selectUnit(selectedUnit);
                                break;
                            }
                            aiPhase = 7;
                            break;

                        case 5:
                            aiPhase = 7;
                            break;

                        case 7:
                            actionPending = false;
                            if(!activeQueue.isEmpty())
                                activeQueue.removeElementAt(0);
                            // The head of the queue is removed before returning, so the sequencer
                            // sees the remaining units. bonus and combo were set by state 14 for
                            // this side.
                            setMode(bonus, combo, false);
                            break;
                    }
                    break;

                case 20: // '\024'
                    switch (aiPhase)
                    {
                        case 1: // '\001'
                            currentPage = 0;
                            setMode(aiState, 2, false);
                            break;

                        case 3: // '\003'
                            setMode(actionCount, deadCount, false);
                            break;
                        
                    }
                    break;

                case 21:
                    // prepareSkill runs on every pass of this state, before the phase decides
                    // which skill resolves.
                    prepareSkill(selectedUnit);
                    switch (aiPhase)
                    {
                        case 1:
                            // cursor coordinates are cast to byte before tileKey, so they must
                            // stay within -128..127 to map to the intended tile.
                            queueSkill(1, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[1][4];
                            refreshView();
                            break;

                        case 2:
                            queueSkill(2, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[2][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[2][5]);
                            refreshView();
                            break;

                        case 3:
                        {
                            short pos[] = new short[2];
                            pos[0] = ((GameObject)selectedUnit).position[0];
                            pos[1] = ((GameObject)selectedUnit).position[1];
                            GameObject summon = (Attributes)textLoader.loadObject(spawnTable[0][0], false);
                            short freePos[] = findFreeTile(pos);
                            summon.position[0] = freePos[0];
                            summon.position[1] = freePos[1];
                            queueSkill(3, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)freePos[0], (byte)freePos[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[3][4];
                            refreshView();
                            break;
                        }

                        case 5:
                            queueSkill(5, gameLayer.getValues(selectedUnit.getId())[0], gameLayer.getValues(selectedUnit.getId())[0], null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[5][4];
                            refreshView();
                            break;

                        case 6:
                            System.out.println("<<RUN--> EXECUTION ACTIVATED>>");
                            queueSkill(6, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[6][4];
                            // The skill charges its own cost, then restores energy by
                            // sourceData[6] and adds sourceData[5] back to sourceData[0]. Those
                            // are exactly the amounts state 18 phase 3 checks and deducts for an
                            // attack, so the attack that follows can always be paid for.
                            restoreEnergy(selectedUnit, (int)selectedUnit.sourceData[6]);
                            selectedUnit.sourceData[0] += selectedUnit.sourceData[5];
                            setMode(18, 3, false);
                            break;

                        case 7:
                            queueSkill(7, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            refreshView();
                            break;

                        case 8:
                        {
                            short owner = gameLayer.getValues(selectedUnit.getId())[0];
                            Sprite target = unitAt(tileKey((byte)cursor[0], (byte)cursor[1]));
                            dealDamage(selectedUnit, target, GameTables.entityTable[8][7]);
                            queueSkill(8, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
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
                            // Example of the clamp below: with sourceData[16] at 30 and a roll of
                            // 45, amount becomes 45 + (30 - 45) - 1 = 29, which leaves the caster
                            // at 1. With sourceData[16] at 1, amount drops to 0.
                            int amount = Math.abs(random.nextInt() % (max - min)) + min;
                            // never drain the caster below one point of health
                            if(selectedUnit.sourceData[16] - amount <= 0)
                                amount = amount + (selectedUnit.sourceData[16] - amount) - 1;
                            selectedUnit.sourceData[0] -= GameTables.entityTable[9][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[9][5]);
                            loseHealth(selectedUnit, amount);
                            heal(unitAt(tileKey((byte)cursor[0], (byte)cursor[1])), amount);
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
                            // The caster is the unit standing on the tile that gameLayer records
                            // for the selected unit. It can differ from selectedUnit itself.
                            Sprite caster = unitAt(gameLayer.getValues(selectedUnit.getId())[0]);
                            Sprite target = unitAt(tileKey((byte)cursor[0], (byte)cursor[1]));
                            dealDamage(selectedUnit, target, amount);
                            heal(caster, amount);
                            reduceEnergy(target, share);
                            restoreEnergy(caster, share);
                            queueSkill(10, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[10][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[10][5]);
                            refreshView();
                            break;
                        }

                        case 11:
                        {
                            short owner = gameLayer.getValues(selectedUnit.getId())[0];
                            short effect = queueSkill(11, owner, owner, null);
                            short stats[] = new short[2];
                            stats[0] = selectedUnit.sourceData[8];
                            stats[1] = selectedUnit.sourceData[7];
                            borderLayer.addShorts(activeId, stats);
                            playEffect(effect);
                            // neighbors returns one entry per adjacent slot. Only entries above 0
                            // name a unit, and each of those gets the same effect and its stats
                            // recorded under activeId.
                            short near[] = neighbors(selectedUnit, (short)1);
                            if(near != null)
                            {
                                int length = near.length;
                                while(--length >= 0)
                                {
                                    if(near[length] > 0)
                                    {
                                        short allyEffect = queueSkill(11, owner, near[length], null);
                                        Sprite ally = unitAt(near[length]);
                                        short allyStats[] = new short[2];
                                        allyStats[0] = ally.sourceData[8];
                                        allyStats[1] = ally.sourceData[7];
                                        borderLayer.addShorts(activeId, allyStats);
                                        playEffect(allyEffect);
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
                                    short cells[] = cellIndex.keysWithValue(key);
                                    if(cells != null)
                                    {
                                        int length = cells.length;
                                        while(--length >= 0)
                                        {
                                            type = boardLayer.getValues(cells[length])[0];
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
                                    short cells[] = cellIndex.keysWithValue(key);
                                    if(cells != null)
                                    {
                                        int length = cells.length;
                                        while(--length >= 0)
                                        {
                                            type = boardLayer.getValues(cells[length])[0];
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
                                    short cells[] = cellIndex.keysWithValue(key);
                                    if(cells != null)
                                    {
                                        int length = cells.length;
                                        while(--length >= 0)
                                        {
                                            type = boardLayer.getValues(cells[length])[0];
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
                            Sprite target = unitAt(tileKey((byte)cursor[0], (byte)cursor[1]));
                            queueSkill(13, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]),
                                    new Short(target.sourceData[23]));
                            // queueSkill receives the value from before the halving. The shift
                            // then halves it, rounding toward negative infinity. Example: 50
                            // becomes 25 and -5 becomes -3.
                            target.sourceData[23] = (short)(target.sourceData[23] >> 1);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[13][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[13][5]);
                            refreshView();
                            break;
                        }

                        case 14:
                            heal(unitAt(tileKey((byte)cursor[0], (byte)cursor[1])), (int)GameTables.entityTable[14][7]);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[14][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[14][5]);
                            refreshView();
                            break;

                        case 15:
                        {
                            int amount = 0;
                            queueSkill(15, gameLayer.getValues(selectedUnit.getId())[0], gameLayer.getValues(selectedUnit.getId())[0], null);
                            short near[] = neighbors(selectedUnit, (short)1);
                            if(near != null)
                            {
                                int length = near.length;
                                while(--length >= 0)
                                {
                                    if(near[length] > 0)
                                    {
                                        Sprite ally = unitAt(near[length]);
                                        // Each ally heals by a percentage of its own
                                        // sourceData[24]. Example: 120 at 25 percent gives 30.
                                        amount = ally.sourceData[24] * GameTables.entityTable[15][7] / 100;
                                        heal(ally, amount);
                                    }
                                }
                            }
                            short far[] = neighbors(selectedUnit, (short)2);
                            if(far != null)
                            {
                                int length = far.length;
                                while(--length >= 0)
                                {
                                    if(far[length] > 0)
                                    {
                                        Sprite ally = unitAt(far[length]);
                                        amount = ally.sourceData[24] * GameTables.entityTable[15][7] / 100;
                                        heal(ally, amount);
                                    }
                                }
                            }
                            // amount still holds the value computed for the last ally visited, or
                            // 0 if none was found.
                            heal(selectedUnit, amount);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[15][4];
                            reduceEnergy(selectedUnit, GameTables.entityTable[15][5]);
                            refreshView();
                            break;
                        }

                        case 17:
                            queueSkill(17, gameLayer.getValues(selectedUnit.getId())[0], gameLayer.getValues(selectedUnit.getId())[0], null);
                            refreshView();
                            break;

                        case 18:
                        {
                            queueSkill(18, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[18][4];
                            Sprite leader = unitAt(cellIndex.getValues(activeId)[0]);
                            // The bonus is added to the unit on the cell linked to activeId and is
                            // also recorded in borderLayer under the same key.
                            short bonusValue = GameTables.entityTable[25][7];
                            leader.sourceData[26] += bonusValue;
                            borderLayer.addShort(activeId, bonusValue);
                            refreshView();
                            break;
                        }

                        case 19:
                            selectedUnit.sourceData[0] -= GameTables.entityTable[19][4];
                            queueSkill(19, gameLayer.getValues(selectedUnit.getId())[0], gameLayer.getValues(selectedUnit.getId())[0], null);
                            // This writes into the shared static table, so every later use of
                            // entityTable[19][7] sees this unit's stored sourceData[26] until
                            // something writes it again. The unit's own total is then cleared.
                            GameTables.entityTable[19][7] = selectedUnit.sourceData[26];
                            selectedUnit.sourceData[26] = 0;
                            refreshView();
                            break;

                        case 21:
                            selectedUnit.sourceData[0] -= GameTables.entityTable[21][4];
                            queueSkill(21, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            refreshView();
                            break;

                        case 23:
                            queueSkill(23, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[23][4];
                            // Same pattern as skill 6: the skill pays its cost and pre-credits the
                            // attack that state 18 phase 3 charges next.
                            restoreEnergy(selectedUnit, (int)selectedUnit.sourceData[6]);
                            selectedUnit.sourceData[0] += selectedUnit.sourceData[5];
                            setMode(18, 3, false);
                            break;

                        case 25:
                        {
                            queueSkill(25, gameLayer.getValues(selectedUnit.getId())[0], tileKey((byte)cursor[0], (byte)cursor[1]), null);
                            selectedUnit.sourceData[0] -= GameTables.entityTable[25][4];
                            Sprite leader = unitAt(cellIndex.getValues(activeId)[0]);
                            short bonusValue = GameTables.entityTable[25][7];
                            leader.sourceData[26] += bonusValue;
                            borderLayer.addShort(activeId, bonusValue);
                            refreshView();
                            break;
                        }
                    }
                    break;

                case 24:
                    switch (aiPhase)
                    {
                        case 1:
                            if(animStart > System.currentTimeMillis())
                            {
                                lines = null;
                                setMode(24, 4, false);
                            }
                            break;

                        case 2:
                            resetState2();
                            setState(2);
                            break;

                        case 3:
                            resetState2();
                            cellSize = 0;
                            resetBoard();
                            // The map index is stored in idTable under key -1.
                            mapIndex = idTable.getValues((short)-1)[0];
                            // All per-level tables are created fresh, so nothing from the previous
                            // map carries over.
                            cellList = new Vector();
                            boardLayer = new ShortKeyTable();
                            effectModes = new ShortKeyTable();
                            effectApplied = new ShortKeyTable();
                            bannerLayer = new ShortKeyTable();
                            cellIndex = new ShortKeyTable();
                            entrySpeed = new ShortKeyTable();
                            borderLayer = new ShortKeyTable();
                            loadMap(GameTables.mapIds[mapIndex]);
                            // saveSlot 1 shows the level's intro text first. saveSlot 2 goes
                            // straight to building the board.
                            switch (saveSlot)
                            {
                                case 1:
                                    textLoader.readString(leftBound, false, textBuffer);
                                    splitLines(textBuffer.toString());
                                    textLoader.readString((short)219, false, textBuffer);
                                    setTextBox(4, 4, camera.getX() - 8, camera.getY() - 8 - font.lineHeight - 3);
                                    setMode(24, 1, false);
                                    break;

                                case 2:
                                    setMode(24, 4, false);
                                    break;
                            }
                            break;

                        case 4:
                        {
                            if(musicOn == 0)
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
                            hudRects = (int[][])(null);
                            distances = (int[][])(null);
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
                                textLoader.readString(endTextId, false, textBuffer);
                            }
                            splitLines(textBuffer.toString());
                            board2 = (TileMap)background.mainLayer;
                            chaseManager = (TileMap)background.layers[1];
                            effectLayer = (TileMap)background.layers[0];
                            background.load();
                            background.input.setKeyHandler(this);
                            background.input.setPointerHandler(this);
                            background.activate();
                            altTiles = new Bounds[3];
                            altTiles[0] = (Bounds)textLoader.loadObject((short)49, false);
                            altTiles[0].setListener(null);
                            altTiles[1] = (Bounds)textLoader.loadObject((short)49, false);
                            altTiles[1].setListener(null);
                            altTiles[2] = (Bounds)textLoader.loadObject((short)52, false);
                            altTiles[2].setListener(null);
                            ShortKeyTable placed = chaseManager.objects;
                            if(timeAttack)
                            {
                                effectMap = new ShortKeyTable(true, false);
                                int count = placed.size;
                                while(--count >= 0)
                                {
                                    Sprite unit = (Sprite)placed.values[count];
                                    chaseManager.detach(unit);
                                }
                                // Both picks index their tables by abs(nextInt() % length). The
                                // spawn and enemy tables must therefore be non-empty.
                                short spawn = GameTables.spawnPoints[(short)Math.abs(random.nextInt() % GameTables.spawnPoints.length)];
                                // One friendly unit is created per entry of colBuffer, which state
                                // 9 fills. Its slot index becomes both stats[18] and its key in
                                // effectMap. stats[33] comes from idTable, or 300 when the slot
                                // has no entry.
                                short slot = (short)colBuffer.length;
                                while(true)
                                {
                                    slot--;
                                    if(slot < 0)
                                        break;
                                    Attributes attrs = (Attributes)textLoader.loadObject(colBuffer[slot], false);
                                    attrs.setListener(null);
                                    ((GameObject)attrs).position = tilePosition(effectLayer, spawn);
                                    ((GameObject)attrs).position = findFreeTile(((GameObject)attrs).position);
                                    attrs.stats[18] = slot;
                                    if(idTable.getValues(slot) != null)
                                        attrs.stats[33] = idTable.getValues(slot)[0];
                                    else
                                        attrs.stats[33] = 300;
                                    Sprite unit = new Sprite(attrs);
                                    bindSprite(attrs, unit);
                                    addUnit(unit, friendlyUnits, (byte)1, (short)0, false);
                                    effectMap.addShorts(slot, new short[] { -1, -1, 1, -1 });
                                }
                                short enemyType = (short)Math.abs(random.nextInt() % GameTables.enemyIds.length);
                                Attributes enemy = (Attributes)textLoader.loadObject(GameTables.enemyIds[enemyType], false);
                                enemy.setListener(null);
                                for(short wave = 0; wave < 5; wave++)
                                {
                                    short spot = GameTables.enemySpawnPoints[(short)Math.abs(random.nextInt() % GameTables.enemySpawnPoints.length)];
                                    ((GameObject)enemy).position = tilePosition(effectLayer, spot);
                                    ((GameObject)enemy).position = findFreeTile(((GameObject)enemy).position);
                                    // The wave keys are 10, 20, 30, 40 and 50, which keeps them
                                    // apart from the friendly slot keys 0 and 1.
                                    short key = (short)((wave + 1) * 10);
                                    enemy.stats[18] = key;
                                    enemy.stats[33] = 75;
                                    Sprite unit = new Sprite(enemy);
                                    bindSprite(enemy, unit);
                                    addUnit(unit, neutralUnits, (byte)4, (short)1, false);
                                    effectMap.addShorts(key, new short[] { 7, 0, 2, -1 });
                                }
                                // This mode uses a single fixed row for cellAges and for
                                // cellOwners instead of rows loaded with the map.
                                cellAges = new short[1][];
                                cellAges[0] = new short[4];
                                cellAges[0][0] = 3;
                                cellAges[0][1] = 0;
                                cellAges[0][2] = 2;
                                cellAges[0][3] = -1;
                                cellOwners = new short[1][];
                                cellOwners[0] = new short[5];
                                cellOwners[0][0] = -1;
                                cellOwners[0][1] = -1;
                                cellOwners[0][2] = 4;
                                cellOwners[0][3] = -1;
                                cellOwners[0][4] = -1;
                            }
                            else
                            {
                                int count = placed.size;
                                while(--count >= 0)
                                {
                                    Sprite unit = (Sprite)placed.values[count];
                                    if(unit != null && unit.sourceData != null)
                                    {
                                        // Placed units whose key already exists in effectTable
                                        // replace that entry and are detached from the layer.
                                        // Everything still placed afterwards is handled by the
                                        // next loop.
                                        short key = unit.sourceData[18];
                                        if(effectTable.getObject(key) != null)
                                        {
                                            effectTable.remove(key);
                                            effectTable.put(key, unit);
                                            chaseManager.detach(unit);
                                        }
                                    }
                                }
                                int remaining = placed.size;
                                while(--remaining >= 0)
                                {
                                    Sprite unit = (Sprite)placed.values[remaining];
                                    unit.attributes.setState(3);
                                    if(unit.sourceData != null)
                                    {
                                        // The new key is built from the neutral table's current
                                        // size and the side value 4. So it must be computed before
                                        // the put below grows the table. Otherwise two units would
                                        // get keys one apart from what the table holds.
                                        short key = GameObject.toKey(new byte[] { (byte)neutralUnits.size, 4 }, 0);
                                        neutralUnits.put(key, unit);
                                        gameLayer.addShort(unit.getId(), key);
                                        setUnitState(unit, (short)2);
                                        // Current health starts at sourceData[24] and
                                        // sourceData[21] starts at sourceData[25]. So every
                                        // neutral placed from the map begins each level fully
                                        // restored.
                                        unit.sourceData[16] = unit.sourceData[24];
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
                                        unit.sourceData[29] = GameTables.skillSets[type][0];
                                        unit.sourceData[30] = GameTables.skillSets[type][1];
                                        unit.sourceData[31] = GameTables.skillSets[type][2];
                                        unit.sourceData[19] = 3;
                                    }
                                    else
                                    {
                                        // Placed objects without sourceData are kept in
                                        // activeUnits rather than joining a side.
                                        activeUnits.put(unit.getId(), unit);
                                    }
                                    unit.lastUpdate = System.currentTimeMillis();
                                }
                                for(int spawnIndex = 0; spawnIndex < spawnTable.length; spawnIndex++)
                                {
                                    // A spawnTable row with a key of -1 is skipped. Otherwise the
                                    // unit stored under that key is placed at the tile given in
                                    // column 1.
                                    if(spawnTable[spawnIndex][0] > -1)
                                    {
                                        Sprite unit = (Sprite)effectTable.getObject(spawnTable[spawnIndex][0]);
                                        Attributes attrs = unit.attributes;
                                        ((GameObject)attrs).position = tilePosition(board2, spawnTable[spawnIndex][1]);
                                        attrs.stats[18] = spawnTable[spawnIndex][0];
                                        if(idTable.getValues(spawnTable[spawnIndex][0]) != null)
                                            unit.sourceData[33] = idTable.getValues(spawnTable[spawnIndex][0])[0];
                                        addUnit(unit, friendlyUnits, (byte)1, (short)0, false);
                                    }
                                }
                            }
                            // Each cellStates row starts as two tile coordinates (x1, y1, x2, y2).
                            // board2.tiles is indexed [y][x]. The row is replaced in place by the
                            // two tile values found there. This conversion must run exactly once
                            // per load, because a second pass would read the converted values as
                            // coordinates.
                            if(cellStates != null)
                            {
                                int length = cellStates.length;
                                while(--length >= 0)
                                {
                                    short from = (short)board2.tiles[cellStates[length][1]][cellStates[length][0]];
                                    short to = (short)board2.tiles[cellStates[length][3]][cellStates[length][2]];
                                    cellStates[length] = new short[2];
                                    cellStates[length][0] = from;
                                    cellStates[length][1] = to;
                                }
                            }
                            if(activeBehavior != null)
                                activeBehavior.dispose();
                            // The previous frame object is disposed first so its resources are
                            // released before the replacement is loaded.
                            activeBehavior = (Bounds)textLoader.loadObject((short)224, false);
                            activeBehavior.setListener(null);
                            lastTileIndex = -1;
                            // The renderer is placed at tile 26 of board2. Its key and pointer
                            // handlers are cleared so it never takes input. It is reset to frame 0
                            // with a fresh frame time so its animation starts from the beginning.
                            renderer = (Attributes)textLoader.loadObject((short)198, false);
                            ((GameObject)renderer).position = tilePosition(board2, (short)26);
                            renderer.load();
                            renderer.input.setKeyHandler((Callback)null);
                            renderer.input.setPointerHandler((Callback)null);
                            renderer.activate();
                            // A collection is requested after the level's objects are loaded and
                            // before the renderer joins the effect layer. If adding it fails, the
                            // exception is printed and the move below still runs.
                            System.gc();
                            try
                            {
                                effectLayer.addChild(renderer, true);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            effectLayer.moveObject((GameObject)renderer, ((GameObject)renderer).position[0], ((GameObject)renderer).position[1]);
                            renderer.setState(3);
                            renderer.frame = 0;
                            renderer.frameTick = 0;
                            renderer.frameTime = System.currentTimeMillis();
                            // These are assigned directly, not through setMode, so the turn
                            // sequencer starts on the next pass.
                            aiState = 14;
                            aiPhase = 0;
                            break;
                        }
                    }
                    break;

                case 27:
                    switch (aiPhase)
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
                            short textWidth = (short)font2.lineHeight;
                            short textHeight = (short)font2.charWidth;
                            int length = -1;
                            hudRects = new int[5][];
                            distances = new int[6][];
                            length = hudRects.length;
                            while(--length >= 0)
                                hudRects[length] = new int[2];

                            length = distances.length;
                            while(--length >= 0)
                                distances[length] = new int[2];

                            centerRect(new int[] {
                                0, 0
                            }, new int[] {
                                camera.getX(), camera.getY()
                            }, (int)boxWidth, (int)boxHeight);
                            hudRects[0][0] = cursorPos[0];
                            hudRects[0][1] = cursorPos[1];
                            distances[0][0] = boxWidth;
                            distances[0][1] = boxHeight;
                            barY = boxHeight >> 3;
                            distances[1][0] = lines[0].length() * textHeight;
                            distances[1][1] = textWidth;
                            centerRect(hudRects[0], distances[0], distances[1][0], distances[1][1]);
                            hudRects[1][0] = cursorPos[0];
                            hudRects[1][1] = cursorPos[1];
                            distances[2][0] = lines[1].length() * textHeight;
                            distances[2][1] = textWidth;
                            centerRect(hudRects[0], new int[] {
                                distances[0][0], distances[0][1] >> 1
                            }, distances[2][0], distances[2][1]);
                            hudRects[2][0] = cursorPos[0];
                            hudRects[2][1] = cursorPos[1];
                            distances[3][0] = lines[2].length() * textHeight;
                            distances[3][1] = textWidth;
                            centerRect(new int[] {
                                hudRects[0][0], hudRects[0][1] + barY * 5
                            }, new int[] {
                                distances[0][0], distances[0][1] >> 2
                            }, distances[3][0], distances[3][1]);
                            hudRects[3][0] = cursorPos[0];
                            hudRects[3][1] = cursorPos[1];
                            distances[4][0] = lines[3].length() * textHeight;
                            distances[4][1] = textWidth;
                            centerRect(new int[] {
                                hudRects[0][0], hudRects[0][1] + barY * 6
                            }, new int[] {
                                distances[0][0], distances[0][1] >> 2
                            }, distances[4][0], distances[4][1]);
                            hudRects[4][0] = cursorPos[0];
                            hudRects[4][1] = cursorPos[1];
                            distances[5][1] = (textWidth >> 1) - (icons[1].getHeight() >> 1);
                            frameCounter = 0;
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
                                        setState(2);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    break;

                case 28: // '\034'
                    switch (aiPhase)
                    {
                        case 0: // '\0'
                        {
                        	Sprite unit = (Sprite)argQueue.firstElement();
                            short level = ((Short)extraQueue.firstElement()).shortValue();
                            StringBuffer line = new StringBuffer();
                            // frameCounter holds the level shown by this popup.
                            frameCounter = level;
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
                            StringBuffer auxTxt = new StringBuffer();
                            textLoader.readString(GameTables.entityTable[level][1], false, auxTxt);
                            textBuffer.append(auxTxt.toString());
                            splitLines(textBuffer.toString());
                            length = lines.length;
                            pages[1] = new StringBuffer[length];
                            
                            for( int idx = length; --idx >= 0; )
                            	pages[1][idx] = new StringBuffer(lines[idx].toString());
                            
                            textLoader.readString(GameTables.entityTable[level][3], false, textBuffer);
                            splitLines(textBuffer.toString());
                            length = lines.length;
                            pages[2] = new StringBuffer[length];
                            
                            for( int idx = length; --idx >= 0; )
                            	pages[2][idx] = new StringBuffer(lines[idx].toString());
                            
                            lines = pages[0];
                            // Each of the three pages stays up for 2500 ms, and phase 3 waits one
                            // more period before the popup closes.
                            animStart = System.currentTimeMillis() + 2500L;
                            setMode(aiState, 1, false);
                            break;
                        }

                        case 1: // '\001'
                            if(System.currentTimeMillis() - animStart > 0L)
                            {
                            	lines = pages[1];
                            	animStart = System.currentTimeMillis() + 2500L;
                                setMode(aiState, 2, false);
                            }
                            break;

                        case 2: // '\002'
                        	if( System.currentTimeMillis() - animStart > 0L )
                            {
                            	lines = pages[2];
                            	animStart = System.currentTimeMillis() + 2500L;
                                setMode(aiState, 3, false);
                            }
                            break;
                            
                        case 3: // '\003'
                        	if( System.currentTimeMillis() - animStart > 0L )
                            {
                        		animStart = System.currentTimeMillis() + 2500L;
                                setMode(aiState, 4, false);
                            }
                            break;
                            
                        case 4: // '\004'
                        	// The three queues are parallel. Their heads must be removed together
                        	// to stay aligned. The popup then returns to the state and phase held
                        	// in anchorX and anchorY.
                        	commandQueue.removeElementAt(0);
                        	argQueue.removeElementAt(0);
                        	extraQueue.removeElementAt(0);
                        	
                            lines = (StringBuffer[])(null);
                            pages = (StringBuffer[][])(null);
                            setMode(anchorX, anchorY, false);
                            break;
                        
                    }
                    break;
                
                case 9: // '\t'
                    switch (aiPhase)
                    {
                        case 0: // '\0'
                        	currentLevel = 0;
                            
                            pages = new StringBuffer[1][];
                            pages[0] = new StringBuffer[3];
                            pages[0][0] = new StringBuffer();
                            textLoader.readString((short)38, false, pages[0][0]);
                            pages[0][1] = new StringBuffer();
                            textLoader.readString((short)36, false, pages[0][1]);
                            pages[0][2] = new StringBuffer();
                            textLoader.readString((short)37, false, pages[0][2]);
                            currentPage = 0;
                            centerBox((int)boxWidth, (int)boxHeight);
                            
                            hudRects = new int[1][];
                            hudRects[0] = new int[2];
                            hudRects[0][0] = cursorPos[0];
                            hudRects[0][1] = cursorPos[1];
                            distances = new int[1][];
                            distances[0] = new int[2];
                            distances[0][0] = boxWidth;
                            distances[0][1] = boxHeight;
                            setMode(aiState, 2, false);
                            break;

                        case 1: // '\001'
                        {
                        	startTimer();
                        	// The die count comes from modeIds for the current level, and each die
                        	// is 0..5.
                        	short numDice = GameTables.modeIds[currentLevel];
                        	dice = new short[numDice];
                            
                            for( int die = numDice; --die >= 0; )
                            	dice[die] = (short)Math.abs(random.nextInt() % 6);
                            
                            choiceIndex = (short)0;
                            
                            colBuffer = new short[2];
                            effectMap = new ShortKeyTable(true, false);
                            Vector pool = new Vector();
                            Short g = null;
                            int length = GameTables.soundIds.length;
                            
                            while(--length >= 0)
                                pool.addElement(new Short(GameTables.soundIds[length]));
                            
                            // Two distinct ids are drawn from soundIds. Each pick is removed from
                            // the pool so the second cannot repeat the first. soundIds must hold
                            // at least two entries, or the modulo by pool.size() divides by zero.
                            numDice = 2;
                            
                            while(--numDice >= 0)
                            {
                            	g = (Short)pool.elementAt(Math.abs(random.nextInt() % pool.size()));
                            	colBuffer[numDice] = g.shortValue();
                            	pool.removeElement(g);
                            	// The effectMap keys 0 and 1 match the slot keys given to the two
                            	// friendly units in state 24 phase 4.
                            	effectMap.addShorts((short)numDice, new short[] { -1, -1, 1, -1 } );
                            }
                            
                            g = null;
                            pool.removeAllElements();
                            pool = null;
                            // saveSlot 2 selects the randomized run that state 24 builds from
                            // colBuffer. It is the path whose record store is deleted when it
                            // ends.
                            saveSlot = 2;
                            initUnits();
                            // choiceIndex was just set to 0, so the first die chooses the value
                            // stored before saving.
                            bottomBound2 = dice[choiceIndex];
                            saveRecords();
                            setMode(24, 3, false);
                            break;
                        }
                        
                    }
                    break;    

                case 18: // '\022'
                    switch (aiPhase)
                    {
                        case 1: // '\001'
                    		// A state of 0 means the attack is ready to resolve. Any other state
                    		// keeps advancing the unit's timer until it reaches 0.
                    		if( selectedUnit.state == 0 )
                        	{
                    			calculateAttack(selectedUnit, (Sprite)activeCell);
                                refreshView();
                        	}
                        	else
                        		advanceTimer(selectedUnit, (Sprite)activeCell);
                    		break;

                        case 3: // '\003'
                        {
                            short power = selectedUnit.sourceData[10];
                            boolean actionDone = false;
                            // Units with sourceData[10] of 3 or 1 first try to step toward the
                            // target. They do so only while sourceData[0] covers sourceData[26].
                            // At 0 points they return to the state and phase held in bonus and
                            // combo.
                            if(power == 3 || power == 1)
                            {
                                if((selectedUnit.mode < board.length - 1) && (selectedUnit.sourceData[0] >= selectedUnit.sourceData[26]))
                                {
                                    actionDone = true;
                                    stepTowardTarget(true);
                                } else
                                {
                                    actionDone = false;
                                    if(selectedUnit.sourceData[0] == 0)
                                        setMode(bonus, combo, false);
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
                                    faceTarget( selectedUnit, ( (GameObject) activeCell).position);
                                    board2.setPosition(((GameObject) selectedUnit).position[0], ((GameObject) selectedUnit).position[1], 0, 0, camera.getX(), camera.getY());
                                    aiState = 18;
                                    aiPhase = 1;
                                } else
                                {
                                    refreshView();
                                }
                            break;
                        }
                    }

                    break;

                case 19: // '\023'
                    switch (aiPhase)
                    {
                        case 1: // '\001'
                            // While sourceData[26] is positive the unit moves step by step.
                            // Otherwise it jumps to the cursor tile, and the board is positioned
                            // on the unit first so the move is in view.
                            if(selectedUnit.sourceData[26] > 0)
                            {
                                if(selectedUnit.mode < board.length && selectedUnit.sourceData[0] >= selectedUnit.sourceData[26])
                                {
                                    stepTowardTarget(true);
                                    break;
                                }
                                if(selectedUnit.sourceData[0] == 0)
                                {
                                    setMode(bonus, combo, false);
                                    break;
                                }
                                setMode(bonusCount, cursorY, false);
                                break;
                            }
                            board2.setPosition(cursor[0], cursor[1], 0, 0, camera.getX(), camera.getY());
                            chaseManager.moveObject((GameObject)selectedUnit, cursor[0], cursor[1]);
                            // actionCount and deadCount hold the state and phase to return to once
                            // a sub-screen finishes.
                            actionCount = aiState;
                            deadCount = aiPhase;
                            aiState = 19;
                            aiPhase = 2;
                            if(selectedUnit.sourceData[0] == 0)
                            {
                                setMode(bonus, combo, false);
                                break;
                            }
                            setMode(bonusCount, cursorY, false);
                            break;

                        case 2:
                            if(selectedUnit.state != 0)
                                advanceUnit(selectedUnit);
                            break;

                        case 3:
                            // The move finishes and the cursor is released before control returns
                            // to the saved state and phase.
                            finishMove(selectedUnit);
                            releaseCursor(cursor);
                            setMode(actionCount, deadCount, false);
                            break;
                    }
                    break;

                case 22: // '\026'
                    switch (aiPhase)
                    {
                        case 1: // '\001'
                        {
                            Sprite unit = selectedUnit;
                            cursorIndexes = new short[3];
                            cursorIndexes[0] = 1;
                            cellTypes = new short[2][];
                            // The portrait frame is chosen by the unit type, sourceData[11].
                            int len = GameTables.frameIds[unit.sourceData[11]];
                            activeBehavior = (Bounds)textLoader.loadObject((short)len, false);
                            activeBehavior.setListener(null);
                            // Only skill slots that are not -1 get a button and an entry in
                            // cellTypes[0]. With no skills, buttons has length 0 and cellTypes[0]
                            // stays null.
                            int count = 0;
                            if(unit.sourceData[29] != -1)
                                count++;
                            if(unit.sourceData[30] != -1)
                                count++;
                            if(unit.sourceData[31] != -1)
                                count++;
                            if(count > 0)
                                cellTypes[0] = new short[count];
                            buttons = new Bounds[count];
                            count = 0;
                            if(unit.sourceData[29] != -1)
                            {
                                buttons[count] = (Bounds)textLoader.loadObject(GameTables.entityTable[unit.sourceData[29]][10], false);
                                buttons[count].setListener(null);
                                cellTypes[0][count] = unit.sourceData[29];
                                count++;
                            }
                            if(unit.sourceData[30] != -1)
                            {
                                buttons[count] = (Bounds)textLoader.loadObject(GameTables.entityTable[unit.sourceData[30]][10], false);
                                buttons[count].setListener(null);
                                cellTypes[0][count] = unit.sourceData[30];
                                count++;
                            }
                            if(unit.sourceData[31] != -1)
                            {
                                buttons[count] = (Bounds)textLoader.loadObject(GameTables.entityTable[unit.sourceData[31]][10], false);
                                buttons[count].setListener(null);
                                cellTypes[0][count] = unit.sourceData[31];
                            }
                            // These are the cells linked to the unit's key in cellIndex. Each gets
                            // a sprite and its type in cellTypes[1].
                            short keys[] = cellIndex.keysWithValue(gameLayer.getValues(unit.getId())[0]);
                            if(keys != null)
                            {
                                int length = -1;
                                cellTypes[1] = new short[keys.length];
                                sprites = new Bounds[keys.length];
                                length = sprites.length;
                                while(--length >= 0)
                                {
                                    short type = GameTables.entityTable[boardLayer.getValues(keys[length])[0]][10];
                                    sprites[length] = (Bounds)textLoader.loadObject(type, false);
                                    sprites[length].setListener(null);
                                    cellTypes[1][length] = boardLayer.getValues(keys[length])[0];
                                }
                            }
                            frameCounter = 0;
                            hudRects = new int[5][2];
                            distances = new int[5][2];
                            hudRects[0][0] = 4;
                            hudRects[0][1] = 4;
                            distances[0][0] = activeBehavior.getWidth();
                            distances[0][1] = activeBehavior.getHeight();
                            hudRects[1][0] = activeBehavior.getWidth() + 8;
                            hudRects[1][1] = 4;
                            // The side panel fills the screen width minus the portrait and 12
                            // pixels of margin. Example: 240 - 12 - 48 = 180.
                            distances[1][0] = (camera.getX() - 8 - 4) - activeBehavior.getWidth();
                            distances[1][1] = activeBehavior.getHeight();
                            hudRects[2][0] = 4;
                            // The rows are stacked below the portrait with a gap of one eighth of
                            // the portrait height. hudRects[4] starts at the same y as
                            // hudRects[2].
                            hudRects[2][1] = hudRects[0][1] + activeBehavior.getHeight() + (activeBehavior.getHeight() >> 3);
                            distances[2][0] = camera.getX() - 8;
                            distances[2][1] = getUnitType(0).getHeight() + 10;
                            hudRects[3][0] = 4;
                            hudRects[3][1] = hudRects[2][1] + distances[2][1] + (activeBehavior.getHeight() >> 3);
                            distances[3][0] = distances[2][0];
                            distances[3][1] = distances[2][1];
                            hudRects[4][0] = 4;
                            hudRects[4][1] = hudRects[0][1] + activeBehavior.getHeight() + (activeBehavior.getHeight() >> 3);
                            distances[4][0] = distances[2][0];
                            // The last area runs to the bottom of the screen, less bottomMargin
                            // and 4 pixels.
                            distances[4][1] = camera.getY() - hudRects[4][1] - bottomMargin - 4;
                            setMode(aiState, 3, false);
                            break;
                        }

                        case 2: // '\002'
                            cursorIndexes = null;
                            hudRects = (int[][])(null);
                            distances = (int[][])(null);
                            if(activeBehavior != null)
                                activeBehavior.dispose();
                            activeBehavior = (Bounds)textLoader.loadObject((short)GameTables.frameIds[selectedUnit.sourceData[11]], false);
                            activeBehavior.setListener(null);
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
                            setMode(actionCount, deadCount, false);
                            break;

                        case 8: // '\b'
                        {
                            textBuffer = new StringBuffer();
                            textLoader.readString(selectedUnit.sourceData[15], false, textBuffer);
                            splitLines(textBuffer.toString());
                            // Pages hold 6 lines, and the count is rounded up. Example: 13 lines
                            // give 3 pages, and the last page has 1 line and 5 null slots.
                            pageIndex = lines.length / 6;
                            if(lines.length % 6 != 0)
                                pageIndex++;
                            pages = new StringBuffer[pageIndex][6];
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
                            setMode(aiState, 4, false);
                            break;
                        }

                        case 9: // '\t'
                            for(int p = 0; p < pages.length; p++)
                                pages[p] = null;

                            pages = (StringBuffer[][])(null);
                            currentPage = 0;
                            setMode(aiState, 3, false);
                            break;

                        case 10: // '\n'
                        {
                            short text = 0;
                            // A non-zero cursorIndexes[1] picks a skill, counting from 1.
                            // Otherwise the effect list is indexed by the scroll offset
                            // frameCounter plus cursorIndexes[2] - 1.
                            if(cursorIndexes[1] != 0)
                                text = cellTypes[0][cursorIndexes[1] - 1];
                            else
                                text = cellTypes[1][frameCounter + cursorIndexes[2] - 1];
                            short stringId = 0;
                            stringId = GameTables.entityTable[text][2];
                            textLoader.readString(stringId, false, textBuffer);
                            splitLines(textBuffer.toString().trim());
                            pageIndex = lines.length / 6;
                            if(lines.length % 6 != 0)
                                pageIndex++;
                            pages = new StringBuffer[pageIndex][6];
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
                            setMode(aiState, 5, false);
                            break;
                        }

                        case 11: // '\013'
                            for(int p = 0; p < pages.length; p++)
                                pages[p] = null;

                            pages = (StringBuffer[][])(null);
                            currentPage = 0;
                            setMode(aiState, 3, false);
                            break;
                    }
                    break;

                case 23: // '\027'
                    switch (aiPhase)
                    {
                        case 1: // '\001'
                            lines = new StringBuffer[GameTables.powerupIds.length];
                            int length;
                            for(length = GameTables.powerupIds.length; --length >= 0;)
                            {
                                textBuffer = new StringBuffer();
                                textLoader.readString(GameTables.powerupIds[length], false, textBuffer);
                                // Each entry keeps its own buffer. textBuffer is left null, so
                                // anything reading into textBuffer afterwards must allocate it
                                // first.
                                lines[length] = textBuffer;
                                textBuffer = null;
                            }

                            currentPage = 0;
                            setMode(aiState, 3, false);
                            break;

                        case 2: // '\002'
                            for(length = lines.length; --length >= 0;)
                                lines[length] = null;

                            lines = (StringBuffer[])(null);
                            setMode(actionCount, deadCount, false);
                            break;
                    }
                    break;

                case 26: // '\032'
                    switch (aiPhase)
                    {
                        case 0: // '\0'
                        {
                        	currentPage = 0;
                            // Column 3 of the dialog row is the portrait object id, and only a
                            // positive id loads one. Column 2 is the text id, column 4 the time
                            // per page in ms, and columns 0 and 1 are passed to dispatchEvent.
                            if(cellLevels[dialogIndex][3] > 0)
                            {
                                activeBehavior = (Bounds)textLoader.loadObject(cellLevels[dialogIndex][3], false);
                                activeBehavior.setListener(null);
                            } else
                            {
                                activeBehavior = null;
                            }
                            hudRects = new int[2][2];
                            distances = new int[2][2];
                            hudRects[0][0] = 4;
                            hudRects[0][1] = 4;
                            distances[0][0] = activeBehavior.getWidth();
                            distances[0][1] = activeBehavior.getHeight();
                            distances[1][0] = camera.getX() - 8;
                            // The text area fills the height under the portrait, less the margins
                            // and one line. Example: 320 - 48 - 8 - 4 - 12 - 3 = 245.
                            distances[1][1] = (camera.getY() - distances[0][1]) - 8 - 4 - font.lineHeight - 3;
                            hudRects[1][0] = 4;
                            hudRects[1][1] = distances[0][1] + 8;
                            textBuffer = new StringBuffer();
                            textLoader.readString(cellLevels[dialogIndex][2], false, textBuffer);
                            splitLines(textBuffer.toString().trim());
                            pageIndex = lines.length / 6;
                            if(lines.length % 6 != 0)
                                pageIndex++;
                            pages = new StringBuffer[pageIndex][6];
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
                            setMode(aiState, 1, false);
                            break;
                        }

                        case 1: // '\001'
                            // The page advances each time the row's time per page has passed.
                            // After the last page, phase 2 dispatches the row's event.
                            if(animStart + (long)((int)cellLevels[dialogIndex][4]) < System.currentTimeMillis())
                                if(currentPage < pages.length - 1)
                                {
                                    currentPage++;
                                    animStart = System.currentTimeMillis();
                                } else
                                {
                                    setMode(aiState, 2, false);
                                }
                            break;

                        case 2: // '\002'
                            activeBehavior = null;
                            textBuffer = null;
                            currentPage = 0;
                            actionPending = false;
                            dispatchEvent(cellLevels[dialogIndex][0], cellLevels[dialogIndex][1]);
                            break;
                    }
                    break;
            }
            
            // The camera is reset after every pass, whichever state ran.
            camera.reset();
            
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

}
