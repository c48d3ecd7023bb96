package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;

/**
 * Game canvas whose key input drives a mode machine. aiState selects the screen and, in most
 * screens, aiPhase selects the step within it.
 */
public class GameScreen extends BaseCanvas implements Runnable, Callback {
   private SaveData textLoader = null;
   private TextRendererBase font2 = null;
   private TileMap board2 = null;
   private TileMap chaseManager = null;
   private TileMap effectLayer = null;
   private Sprite selectedUnit = null;
   private short[] cursor = new short[3];
   public short[] backgroundRgb = new short[3];
   private short[][] board = (short[][])null;
   private int barY = 0;
   private int animFrame = 0;
   private int cellSize = 0;
   private int pageIndex = 0;
   private Bounds[] sprites;
   private int frameCounter = 0;
   private Display2 camera = null;
   private int aiState = 0;
   private int aiPhase = 0;
   private int actionCount = 0;
   private int deadCount = 0;
   private int bonus = 0;
   private int combo = 0;
   private int bonusCount = 0;
   private int cursorY = 0;
   private long animStart = 0L;
   private StringBuffer[] lines = null;
   private StringBuffer[][] pages = (StringBuffer[][])null;
   private Vector messages = null;
   private Vector effects = null;
   private ShortKeyTable hud = null;
   private int difficulty = 0;
   private int musicOn = 1;
   private int phase = 0;
   public int activePlayer = 1;
   private short currentTile = -1;
   private Sprite activeCell = null;
   private Random random = new Random(System.currentTimeMillis());
   private int currentPage = 0;
   private short[] cursorIndexes = null;
   private int[][] hudRects = (int[][])null;
   private short[][] cellTypes = (short[][])null;
   private long[][] cellTimes = (long[][])null;
   private short[][] choices = (short[][])null;
   private short currentLevel = 0;
   private short saveSlot = 0;
   public Player music = null;

   /**
    * Clears phase on every key, then dispatches on aiState and, for several modes, on aiPhase.
    * Keys a mode does not list are ignored unless that mode has a default branch.
    */
   public void handleKey(int key) {
      this.phase = 0;
      switch(this.aiState) {
      case 1:
         switch(key) {
         default:
            // Only in phase 6 does a key leave this mode. Each non-null sprite is disposed, from
            // the last index down, and the array is dropped before menu 2 is built. sprites must
            // be non-null here.
            if (this.aiPhase == 6) {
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
         // musicOn 0 is the setting under which the loop is loaded and played (see mode 4, key 5).
         // Player state 400 is STARTED, so the loop restarts when it has stopped. This relies on
         // music being non-null whenever musicOn is 0.
         if (this.musicOn == 0 && this.music.getState() != 400) {
            this.playSoundLoop(10);
         }

         switch(key) {
         case 4:
            // Keys 4 and 6 step through choices with wraparound. With 4 choices, stepping back
            // from 0 gives 3.
            if (this.aiPhase > 0) {
               --this.aiPhase;
            } else {
               this.aiPhase = this.choices.length - 1;
            }
            break;
         case 5:
            // Column 1 of the selected choices row is the menu id passed to buildMenu.
            short choice = this.choices[this.aiPhase][1];
            switch(choice) {
            default:
               this.buildMenu((int) choice);
            }
            break;
         case 6:
            if (this.aiPhase < this.choices.length - 1) {
               ++this.aiPhase;
            } else {
               this.aiPhase = 0;
            }
         }
         break;
      case 3:
         switch(key) {
         case 4:
            if (this.aiPhase > 0) {
               --this.aiPhase;
            } else {
               this.aiPhase = this.lines.length - 1;
            }
            break;
         case 5:
            switch(this.aiPhase) {
            default:
               // The selection range comes from lines.length but the target comes from
               // anchorPoints. anchorPoints needs at least as many rows as lines.
               this.buildMenu((int) GameTables.anchorPoints[this.aiPhase][1]);
            }
            break;
         case 6:
            if (this.aiPhase < this.lines.length - 1) {
               ++this.aiPhase;
            } else {
               this.aiPhase = 0;
            }
         }
         break;
      case 4:
         switch(key) {
         // Keys 2 and 8 both flip the option under the selection. Row 0 toggles difficulty and row
         // 1 toggles musicOn; other rows do nothing.
         case 2:
            switch(this.aiPhase) {
            case 0:
               if (this.difficulty == 0) {
                  this.difficulty = 1;
               } else {
                  this.difficulty = 0;
               }
               break;
            case 1:
               if (this.musicOn == 0) {
                  this.musicOn = 1;
               } else {
                  this.musicOn = 0;
               }
            }
            break;
         case 4:
            if (this.aiPhase > 0) {
               --this.aiPhase;
            } else {
               this.aiPhase = GameTables.offsetPairs.length - 1;
            }
            break;
         case 5:
            // The menu is built first, then music is started or stopped to match musicOn, then the
            // settings are saved.
            this.buildMenu((int) GameTables.offsetPairs[this.aiPhase][1]);
            if (this.musicOn == 0) {
               this.loadSound("/sound.mid", "audio/midi");
            } else if (this.music != null && this.music.getState() == 400) {
               try {
                  this.music.stop();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            this.saveSettings();
            break;
         case 6:
            if (this.aiPhase < GameTables.offsetPairs.length - 1) {
               ++this.aiPhase;
            } else {
               this.aiPhase = 0;
            }
            break;
         case 8:
            switch(this.aiPhase) {
            case 0:
               if (this.difficulty == 0) {
                  this.difficulty = 1;
               } else {
                  this.difficulty = 0;
               }
               break;
            case 1:
               if (this.musicOn == 0) {
                  this.musicOn = 1;
               } else {
                  this.musicOn = 0;
               }
            }
            break;
         }
         break;
      case 5:
         switch(this.aiPhase) {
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
         switch(this.aiPhase) {
         case 1:
            switch(key) {
            case 2:
               // frameCounter acts as a two-way choice of 0 or 1: key 2 picks 0, key 8 picks 1. On
               // confirm, 0 calls setMode and 1 returns to menu 2. Mode 27 phase 2 uses the same
               // scheme.
               if (this.frameCounter == 1) {
                  this.frameCounter = 0;
               }
               break;
            case 5:
               if (this.frameCounter == 0) {
                  this.setMode(8, 2, false);
               } else {
                  this.buildMenu(2);
               }
               break;
            case 8:
               if (this.frameCounter == 0) {
                  this.frameCounter = 1;
               }
            }
         }
         break;
      case 9:
         switch(this.aiPhase) {
         case 2:
            switch(key) {
            case 2:
               if (this.currentLevel > 0) {
                  --this.currentLevel;
               } else {
                  // currentLevel wraps over the rows of lines. It is a short, hence the cast.
                  this.currentLevel = (short)(this.lines.length - 1);
               }
               break;
            case 5:
               this.setMode(9, 1, false);
               break;
            case 8:
               if (this.currentLevel < this.lines.length - 1) {
                  ++this.currentLevel;
               } else {
                  this.currentLevel = 0;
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
         switch(this.aiPhase) {
         default:
         }
         break;
      case 15:
         switch(this.aiPhase) {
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
               this.activePlayer = 1;
               if (this.isTargetReady()) {
                  // Confirm acts on the cursor cell only when it is within range and its board2
                  // tile is not 1. tileIds is indexed [y][x]. No arrow case ran, so target still
                  // equals the cursor here.
                  if (this.isWithinRange(((GameObject)this.selectedUnit).position, this.cursor) && this.board2.tileIds[this.cursor[1]][this.cursor[0]] != 1) {
                     // Each confirm starts fresh lists. messages and effects are parallel:
                     // effects[i] is the action run when message i is picked in mode 20, so every
                     // insert must go into both at the same index.
                     this.messages = new Vector();
                     this.effects = new Vector();
                     this.hud = new ShortKeyTable();
                     byte flags;
                     // Flag 1 opens the option list only if some entries were collected. Flags 2
                     // and 4 act directly when nothing was collected, and otherwise open the list.
                     // Flag 3 and any unknown value fall through to the move branch.
                     switch(flags = this.getCellFlags((byte)target[0], (byte)target[1])) {
                     case 1:
                        this.collectMoves(target, 29, flags);
                        this.collectMoves(target, 30, flags);
                        this.collectMoves(target, 31, flags);
                        if (!this.messages.isEmpty()) {
                           this.buildMessageList();
                           this.setMode(20, 1, true);
                        }
                        break;
                     case 2:
                        this.collectMoves(target, 29, flags);
                        this.collectMoves(target, 30, flags);
                        this.collectMoves(target, 31, flags);
                        if (this.messages.isEmpty()) {
                           // Only units whose sourceData[10] is 3 or 1 get a kind-2 path.
                           // Otherwise board keeps its previous value in this branch, while flag 4
                           // clears it to null.
                           if (this.selectedUnit.sourceData[10] == 3 || this.selectedUnit.sourceData[10] == 1) {
                              this.board = this.computePath(this.selectedUnit, this.cursor, 2);
                           }

                           this.activeCell = (Sprite)this.chaseManager.getCellOccupants((byte)this.cursor[0], (byte)this.cursor[1])[1];
                           this.aiPhase = 6;
                        } else {
                           StringBuffer buffer = new StringBuffer();
                           this.textLoader.readString((short)5, false, buffer);
                           // Text 5 goes in at index 0 with action -1, the same action that
                           // running it directly would take, so both vectors stay aligned.
                           this.messages.insertElementAt(buffer, 0);
                           this.effects.insertElementAt(new Integer(-1), 0);
                           this.buildMessageList();
                           this.setMode(20, 1, true);
                        }
                        break;
                     case 3:
                     default:
                        // When sourceData[0] is below sourceData[26] the unit goes to phase 5
                        // instead of moving.
                        if (this.selectedUnit.sourceData[0] < this.selectedUnit.sourceData[26]) {
                           this.aiPhase = 5;
                        } else if (this.isWalkable(this.cursor[0], this.cursor[1])) {
                           this.board = this.computePath(this.selectedUnit, this.cursor, 1);
                           this.aiPhase = 2;
                        }
                        break;
                     case 4:
                        this.collectMoves(target, 29, flags);
                        this.collectMoves(target, 30, flags);
                        this.collectMoves(target, 31, flags);
                        this.activeCell = (Sprite)this.chaseManager.getCellOccupants((byte)this.cursor[0], (byte)this.cursor[1])[1];
                        if (this.messages.isEmpty()) {
                           if (this.selectedUnit.sourceData[10] != 3 && this.selectedUnit.sourceData[10] != 1) {
                              this.board = (short[][])null;
                           } else {
                              this.board = this.computePath(this.selectedUnit, this.cursor, 2);
                           }

                           this.aiPhase = 6;
                        } else {
                           StringBuffer buffer = new StringBuffer();
                           this.textLoader.readString((short)5, false, buffer);
                           this.messages.insertElementAt(buffer, 0);
                           this.effects.insertElementAt(new Integer(-1), 0);
                           this.buildMessageList();
                           this.setMode(20, 1, true);
                        }
                     }
                  } else if (this.isNearby(((GameObject)this.selectedUnit).position, this.cursor) && this.isWalkable(this.cursor[0], this.cursor[1])) {
                     this.board = this.computePath(this.selectedUnit, this.cursor, 1);
                     this.aiPhase = 2;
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
                  this.setMode(this.aiState, 9, false);
               }
            }

            // This runs only if the key left the phase at 1, so confirms that changed phase skip
            // it. The candidate must lie inside the grid: grid.length bounds x and grid[0].length
            // bounds y. An arrow step off the edge is therefore dropped and nothing is redrawn.
            if (this.aiPhase == 1 && target[0] >= 0 && target[0] < this.board2.grid.length && target[1] >= 0 && target[1] < this.board2.grid[0].length) {
               // A cell counts as a target if it is walkable or has an occupant in slot 1.
               if (this.isWalkable(target[0], target[1]) || this.chaseManager.getCellOccupants((byte)target[0], (byte)target[1])[1] != null) {
                  if (this.isWithinRange(((GameObject)this.selectedUnit).position, target)) {
                     this.cursor[2] = 2;
                     this.backgroundRgb[0] = this.selectedUnit.sourceData[14];
                     this.backgroundRgb[1] = this.selectedUnit.sourceData[13];
                     this.backgroundRgb[2] = this.selectedUnit.sourceData[12];
                     this.setSearchMode(2);
                  } else if (this.isNearby(((GameObject)this.selectedUnit).position, target)) {
                     this.cursor[2] = 3;
                     this.backgroundRgb[0] = this.selectedUnit.sourceData[14];
                     this.backgroundRgb[1] = this.selectedUnit.sourceData[13];
                     this.backgroundRgb[2] = this.selectedUnit.sourceData[12];
                     this.setSearchMode(3);
                  } else {
                     this.cursor[2] = 1;
                     // Out-of-reach cells use the unit's colour at half intensity. Each channel is
                     // shifted right by one, e.g. 200 becomes 100. sourceData[14], [13] and [12]
                     // fill backgroundRgb 0, 1 and 2 in that order.
                     this.backgroundRgb[0] = (short)(this.selectedUnit.sourceData[14] >> 1);
                     this.backgroundRgb[1] = (short)(this.selectedUnit.sourceData[13] >> 1);
                     this.backgroundRgb[2] = (short)(this.selectedUnit.sourceData[12] >> 1);
                     this.setSearchMode(1);
                  }
               } else {
                  this.cursor[2] = 1;
                  this.backgroundRgb[0] = (short)(this.selectedUnit.sourceData[14] >> 1);
                  this.backgroundRgb[1] = (short)(this.selectedUnit.sourceData[13] >> 1);
                  this.backgroundRgb[2] = (short)(this.selectedUnit.sourceData[12] >> 1);
                  this.setSearchMode(1);
               }

               // The redraw comes before selectSquare, so the cell is drawn at the new target
               // first.
               this.board2.renderCellArea(target[0], target[1], 0, 0, this.camera.getX(), this.camera.getY());
               this.selectSquare(target);
            }
            break;
         case 2:
            switch(key) {
            case 5:
               // Phase 2 confirm: when sourceData[0] reaches sourceData[26], setSide runs with the
               // current tile and the phase moves to 3. Any other key returns to phase 1.
               if (this.selectedUnit.sourceData[0] >= this.selectedUnit.sourceData[26]) {
                  this.setSide(this.currentTile);
                  this.aiPhase = 3;
               } else {
                  this.aiPhase = 1;
               }
               break;
            default:
               this.aiPhase = 1;
            }
            break;
         case 5:
            switch(key) {
            case 9:
               this.setMode(this.aiState, 9, false);
               break;
            default:
               this.aiPhase = 1;
            }
            break;
         case 6:
            switch(key) {
            case 5:
               // Like phase 2, but the check uses sourceData[5] and aiState also switches to 18.
               if (this.selectedUnit.sourceData[0] >= this.selectedUnit.sourceData[5]) {
                  this.setSide(this.currentTile);
                  this.aiState = 18;
                  this.aiPhase = 3;
               } else {
                  this.aiPhase = 1;
               }
               break;
            default:
               this.aiPhase = 1;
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
               this.currentPage = this.messages.size() - 1;
            }
            break;
         case 4:
            if (this.currentPage > 0) {
               --this.currentPage;
            } else {
               this.currentPage = this.messages.size() - 1;
            }
            break;
         case 5:
            // effects[currentPage] picks the action. It relies on effects being exactly as long as
            // messages. Switching on the Integer unboxes it, so a null entry would throw.
            Integer action = (Integer) this.effects.elementAt(this.currentPage);
            // These four fields are set on every confirm in this mode, before the action and
            // whatever its outcome.
            this.bonus = 15;
            this.combo = 9;
            this.bonusCount = 15;
            this.cursorY = 1;
            switch(action) {
            case -3:
               this.setMode(this.aiState, 3, false);
               break;
            default:
               break;
            case -1:
               if (this.selectedUnit.sourceData[10] == 3 || this.selectedUnit.sourceData[10] == 1) {
                  this.board = this.computePath(this.selectedUnit, this.cursor, 2);
               }
               this.setMode(15, 6, true);
               break;
            case 1:
               // canCastSpell's result is stored in activePlayer, and mode 21 is entered only when
               // it is 1. The action id becomes the phase. Actions 1, 5, 7, 8, 11, 14, 17 and 21
               // check slot 29; 2, 6, 9, 12, 13, 15, 18 and 23 check slot 30; 3, 10, 16 and 19
               // check slot 31.
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 1, true);
               }
               break;
            case 2:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 2, true);
               }
               break;
            case 3:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 3, true);
               }
               break;
            case 5:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 5, true);
               }
               break;
            case 6:
               // The path is rebuilt before the check, so board changes even when the check fails.
               this.board = this.computePath(this.selectedUnit, this.cursor, 2);
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 6, true);
               }
               break;
            case 7:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 7, true);
               }
               break;
            case 8:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 8, true);
               }
               break;
            case 9:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 9, true);
               }
               break;
            case 10:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 10, true);
               }
               break;
            case 11:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 11, true);
               }
               break;
            case 12:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               this.setMode(21, 12, true);
               break;
            case 13:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 13, true);
               }
               break;
            case 14:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 14, true);
               }
               break;
            case 15:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 15, true);
               }
               break;
            case 16:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 16, true);
               }
               break;
            case 17:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 17, true);
               }
               break;
            case 18:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 18, true);
               }
               break;
            case 19:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[31]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 19, true);
               }
               break;
            case 21:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[29]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 21, true);
               }
               break;
            case 23:
               this.activePlayer = this.canCastSpell(this.selectedUnit, this.selectedUnit.sourceData[30]);
               if (this.activePlayer == 1) {
                  this.setMode(21, 23, true);
               }
            }
            break;
         case 6:
            if (this.currentPage < this.messages.size() - 1) {
               ++this.currentPage;
            } else {
               this.currentPage = 0;
            }
            break;
         case 8:
            if (this.currentPage < this.messages.size() - 1) {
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
         switch(this.aiPhase) {
         case 3:
            // the three entries of cursorIndexes mark which row is focused and the column within it
            switch(key) {
            case 0:
               this.setMode(22, 2, false);
               break;
            case 2:
               // At most one cursorIndexes entry is non-zero at a time; every move clears one
               // entry and sets another. Row 1 is reachable only when cellTypes[0] is non-null,
               // and row 2 only when cellTypes[1] is non-null. Null rows are skipped in both
               // directions.
               if (this.cursorIndexes[0] != 0) {
                  if (this.cellTypes[1] != null) {
                     this.cursorIndexes[0] = 0;
                     this.cursorIndexes[2] = 1;
                  } else if (this.cellTypes[0] != null) {
                     this.cursorIndexes[0] = 0;
                     this.cursorIndexes[1] = 1;
                  }
               } else if (this.cursorIndexes[1] != 0) {
                  this.cursorIndexes[1] = 0;
                  this.cursorIndexes[0] = 1;
               } else if (this.cursorIndexes[2] != 0) {
                  if (this.cellTypes[0] != null) {
                     this.cursorIndexes[2] = 0;
                     this.cursorIndexes[1] = 1;
                  } else {
                     this.cursorIndexes[2] = 0;
                     this.cursorIndexes[0] = 1;
                  }
               }
               break;
            case 4:
               if (this.cursorIndexes[1] != 0) {
                  // Row 1 columns wrap within 1..3, so stepping back from 1 gives 3.
                  --this.cursorIndexes[1];
                  if (this.cursorIndexes[1] < 1) {
                     this.cursorIndexes[1] = 3;
                  }
               } else if (this.cursorIndexes[2] != 0) {
                  // Row 2 scrolls past its edges. At column 1 it lowers frameCounter, and at
                  // column 3 it raises it up to sprites.length - 3. This keeps a three-wide window
                  // over sprites: with 7 sprites, frameCounter runs 0..4.
                  if (this.cursorIndexes[2] > 1) {
                     --this.cursorIndexes[2];
                  } else if (this.frameCounter > 0) {
                     --this.frameCounter;
                  }
               }
               break;
            case 5:
               if (this.cursorIndexes[0] != 0) {
                  this.setMode(this.aiState, 8, false);
               } else if (this.cursorIndexes[1] != 0) {
                  this.setMode(this.aiState, 10, false);
               } else if (this.cursorIndexes[2] != 0) {
                  this.setMode(this.aiState, 10, false);
               }
               break;
            case 6:
               if (this.cursorIndexes[1] != 0) {
                  ++this.cursorIndexes[1];
                  if (this.cursorIndexes[1] > 3) {
                     this.cursorIndexes[1] = 1;
                  }
               } else if (this.cursorIndexes[2] != 0) {
                  if (this.cursorIndexes[2] < 3) {
                     ++this.cursorIndexes[2];
                  } else if (this.frameCounter < this.sprites.length - 3) {
                     ++this.frameCounter;
                  }
               }
               break;
            case 8:
               if (this.cursorIndexes[0] != 0) {
                  if (this.cellTypes[0] != null) {
                     this.cursorIndexes[0] = 0;
                     this.cursorIndexes[1] = 1;
                  } else if (this.cellTypes[1] != null) {
                     this.cursorIndexes[0] = 0;
                     this.cursorIndexes[2] = 1;
                  }
               } else if (this.cursorIndexes[1] != 0) {
                  if (this.cellTypes[1] != null) {
                     this.cursorIndexes[1] = 0;
                     this.cursorIndexes[2] = 1;
                  } else {
                     this.cursorIndexes[1] = 0;
                     this.cursorIndexes[0] = 1;
                  }
               } else if (this.cursorIndexes[2] != 0) {
                  this.cursorIndexes[2] = 0;
                  this.cursorIndexes[0] = 1;
               }
               break;
            default:
               break;
            }
            break;
         case 4:
            switch(key) {
            case 0:
               this.setMode(this.aiState, 3, false);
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
               this.setMode(this.aiState, 3, false);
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
         switch(this.aiPhase) {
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
                  this.setMode(this.aiState, 2, false);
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
               // Any other key restores the mode and phase held in actionCount and deadCount.
               this.setMode(this.actionCount, this.deadCount, false);
            }
         }
         break;
      case 24:
         switch(this.aiPhase) {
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
         switch(this.aiPhase) {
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
         switch(this.aiPhase) {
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
               if (this.frameCounter == 1) {
                  this.frameCounter = 0;
               }
               break;
            case 5:
               if (this.frameCounter == 0) {
                  this.setMode(24, 3, false);
               } else {
                  this.buildMenu(2);
               }
               break;
            case 8:
               if (this.frameCounter == 0) {
                  this.frameCounter = 1;
               }
            }
         }
         break;
      case 28:
         switch(this.aiPhase) {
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
         switch(this.aiPhase) {
         case 1:
            switch(key) {
            case 5:
               // Music is stopped only when musicOn is 0 and the player is STARTED. Unlike the
               // mode-4 stop, this does not check music for null.
               if (this.musicOn == 0 && this.music.getState() == 400) {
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

}
