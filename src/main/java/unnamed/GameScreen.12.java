package unnamed;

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

// Queued command handling, target search, effect application, sound playback,
// saved settings and the scrolling message box of the game screen.
public class GameScreen extends BaseCanvas implements Runnable, Callback {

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
	private SaveData textLoader = null;
	private Graphics graphics = null;
	private TextRendererBase font2 = null;
	private TextRendererBase titleFont = null;
	private Canvas2dLayer background = null;
	private TileMap board2 = null;
	private TileMap chaseManager = null;
	private TileMap effectLayer = null;
	private Sprite selectedUnit = null;
	public Bounds[] hudSprites = null;
	public Bounds[] icons = null;
	public ShortKeyTable idTable = null;
	private short[][] board = (short[][]) null;
	private int bottomBound = 0;
	private int barY = 0;
	private int count = 0;
	private int index = 0;
	private int[] cursorPos = new int[2];
	private Bounds cursorSprite = null;
	public short boxWidth = 0;
	private Bounds activeBehavior = null;
	private Bounds[] altTiles;
	private int frameCounter = 0;
	private int anchorX = 0;
	private int anchorY = 0;
	private int actionCount = 0;
	private int deadCount = 0;
	private int bonus = 0;
	private int combo = 0;
	private int bonusCount = 0;
	private long animStart = 0L;
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer[] lines = null;
	private StringBuffer[][] pages = (StringBuffer[][]) null;
	private Vector messages = null;
	private Vector effects = null;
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
	private ShortKeyTable deadUnits = null;
	private ShortKeyTable occupancy = null;
	private ShortKeyTable moveCache = new ShortKeyTable();
	private ShortKeyTable attackCache = null;
	private Vector blockedTiles = null;
	private Vector enemyQueue = null;
	private Vector neutralQueue = null;
	private Vector activeQueue = null;
	private short lastCol = -1;
	private short currentTile = -1;
	private Random random = new Random(System.currentTimeMillis());
	private Vector cellList = null;
	private ShortKeyTable boardLayer = null;
	private ShortKeyTable effectModes = null;
	private ShortKeyTable effectApplied = null;
	private ShortKeyTable bannerLayer = null;
	private ShortKeyTable cellIndex = null;
	private ShortKeyTable entrySpeed = null;
	private ShortKeyTable borderLayer = null;

	private ShortKeyTable cardLayer = null;
	private ShortKeyTable coverLayer = null;
	private ShortKeyTable blackCounts = null;
	private ShortKeyTable bgLayer = null;

	private ShortKeyTable fxLayer = null;
	private ShortKeyTable lowerList = null;
	private boolean[][] visited = (boolean[][]) null;
	public byte[] levelBytes = null;
	public short levelIndex = 0;
	private Overlay overlay = null;
	private short[] cellIds = null;
	private int[][] hudRects = (int[][]) null;
	private int[][] distances = (int[][]) null;
	private short[][] tileValues = (short[][]) null;
	private short[][] ruleGrid = (short[][]) null;
	private short[][] ruleTargets = (short[][]) null;
	private ShortKeyTable effectRules = null;
	private short[][] eventGrid = (short[][]) null;
	private short[][] eventTargets = (short[][]) null;
	private ShortKeyTable eventRules = null;
	private ShortKeyTable eventActions = null;
	private long[][] timers = (long[][]) null;
	private Vector commandQueue = null;
	private Vector argQueue = null;
	private Vector extraQueue = null;
	private int aiState = -1;
	private int aiPhase = -1;
	private short dialogIndex = 0;
	private short saveSlot = 0;

	private final ShortKeyTable loadSavedLevel() {
		byte[] buf;
		RecordStore rs = null;
		DataInputStream dis;
		ByteArrayInputStream bais;
		StringBuffer rsn = null;
		this.idTable = new ShortKeyTable();
		// Only slots 1 and 2 name a record store.
		switch (this.saveSlot) {
		case 1:
			rsn = new StringBuffer("rs1");
			break;
		case 2:
			rsn = new StringBuffer("rsx");
			break;
		default:
			break;
		}
		try {
			rs = RecordStore.openRecordStore(rsn.toString(), true);
			buf = rs.getRecord(1);
			bais = new ByteArrayInputStream(buf);
			dis = new DataInputStream(bais);

			short size = Short.parseShort(dis.readUTF());
			this.idTable.addShort((short) -1, Short
					.parseShort(dis.readUTF()));
			// The first string counts every string in the record, itself included. For example, 10
			// means one value stored under key -1 followed by four key/value pairs, so this loop
			// runs (size >> 1) - 1 times.
			int i = (size >> 1) - 1;
			i--;
			while (i >= 0) {
				this.idTable.addShort(Short.parseShort(dis.readUTF()),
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

		return this.idTable;
	}

	private void initUnits() {
		Bounds b;
		this.hudSprites = new Bounds[GameTables.entityTable.length];
		int length = GameTables.entityTable.length;
		length--;
		while (length > 0) {
			this.hudSprites[length] = null;
			length--;
		}
		// Slot 0 is filled at once from object 144. Other slots are loaded lazily by getUnitType.
		b = (Bounds) this.textLoader.loadObject((short) 144, false);
		b.setCallback((Callback) null);
		b.size[0] = 2;
		b.position[0] -= b.getWidth();
		this.hudSprites[0] = b;
		this.fxLayer = new ShortKeyTable();
		this.lowerList = new ShortKeyTable();
		this.bgLayer = new ShortKeyTable();
		this.coverLayer = new ShortKeyTable();
		this.blackCounts = new ShortKeyTable();
		this.cardLayer = new ShortKeyTable();
	}

	private void setupPanels(int originX, int originY, int distX, int distY) {
		this.hudRects = new int[4][];
		this.hudRects[0] = new int[2];
		this.hudRects[0][0] = originX;
		this.hudRects[0][1] = originY;
		this.distances = new int[2][];
		this.distances[0] = new int[2];
		this.distances[0][0] = distX;
		this.distances[0][1] = distY;
		// Row height is the font's mode value plus 5. For example, mode 10 gives 15, so a box 100
		// pixels high holds 100 / 15 - 1 = 5 rows.
		int lineHeight = this.font2.mode + MAX_POINTS + 1;
		int lineCount = this.distances[0][1] / lineHeight - 1;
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
		this.hudRects[3][1] = this.hudRects[0][1] + this.distances[0][1]
				- lineHeight - 1;
		this.distances[1] = new int[2];
		this.distances[1][0] = this.distances[0][0]
				- (pointer.getWidth() << 1);
		this.distances[1][1] = lineHeight;
		// Resets the scroll so drawScroll starts with every line below the box.
		speed = 0;
	}

	private void drawScroll(int dx, int dy) {
		// A frame is drawn only when more than 75 ms have passed since the last one.
		if (this.animStart + ANIM_DELAY + 25 < System.currentTimeMillis()) {
			this.fillScreen(6697830);
			this.drawDialog(this.hudRects[0],
					this.distances[0], false, false, false,
					false);
			int rows = this.hudRects[1][0];
			int size = this.lines.length;
			// Lines enter from below the box. Line k sits on row topIdx + k, so each step of speed
			// moves the text up one row, and rows outside the text are drawn empty.
			int topIdx = rows - speed - 1;
			int lineHeight = this.font2.mode + MAX_POINTS + 1;
			int baseY = this.hudRects[1][1] + lineHeight;
			// Once speed passes the line count plus the row count, every line has scrolled out and
			// the screen switches mode.
			if (speed > (size + rows)) {
				this.setMode(dx, dy, false);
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
				int trueY = baseY + lineHeight * i - this.animFrame2;
				this.centerBox(this.font2.alignment * lineSb.length(),
						this.font2.mode);
				this.font2.paint(this.graphics, lineSb, this.cursorPos[0],
						trueY, this.font2.alignment * lineSb.length(),
						this.font2.mode, 0, lineSb.length(), false, 0);
			}
			// These bars are filled after the text so they cover lines that are only partly inside
			// the top and bottom rows.
			this.graphics.setColor(16764006);
			this.graphics.fillRect(this.hudRects[2][0],
					this.hudRects[2][1],
					this.distances[1][0],
					this.distances[1][1]);
			this.graphics.fillRect(this.hudRects[3][0],
					this.hudRects[3][1],
					this.distances[1][0],
					this.distances[1][1]);
			// Pixel offset within the current row. Reaching the row height carries over into
			// speed, so the offset can go slightly negative: with a line height of 15, an offset
			// of 14 becomes -1.
			if (animFrame2 + 1 >= lineHeight) {
				animFrame2 -= lineHeight;
				speed++;
			} else {
				if (phase > 0) {
					animFrame2 += 1 << 1;
				}
				animFrame2++;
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
		this.aiState = this.anchorX;
		this.aiPhase = this.anchorY;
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
		if (this.occupancy.getObject(unit.getId()) != null) {
			target = (Sprite) this.occupancy.getObject(unit.getId());
		} else {
			short[] selected;
			selected = this.collectAdjacentIds(unit, (short) 2);
			Vector in = new Vector();
			if (selected != null) {
				i = selected.length;
				for (i--; i >= 0; i--) {
					in.addElement(this.findUnitById(selected[i]));
				}
			}
			while (in.size() > 0) {
				short[] tmp = new short[in.size()];
				i = in.size();
				for (i--; i >= 0; i--) {
					tmp[i] = (this.gameLayer.getValues(((Sprite) in
							.elementAt(i)).getId()))[0];
				}
				if (tmp != null && tmp.length != 0) {
					if (tmp.length == 1) {
						target = this.findUnitById(tmp[0]);
					} else {
						// prefer badly wounded units
						ShortKeyTable hps = new ShortKeyTable();
						i = tmp.length;
						for (i--; i >= 0; i--) {
							target = this.findUnitById(tmp[i]);
							if ((target != null)
									&& target.sourceData[ATTRIB_HP] < ((target.sourceData[ATTRIB_MAX_HP] * 20) / 100)) {
								hps.addObject(tmp[i], target);
							}
						}
						if (hps.size > 0) {
							// Math.abs of the remainder gives an index from 0 to size - 1.
							target = (Sprite) hps.objects[(short) Math
									.abs(random.nextInt()
											% hps.size)];
						} else {
							if ((Math.abs(random.nextInt() % 100) < 50)) {
								target = this
										.findTargetUnit(
												(short) 4,
												(short) 0);
							} else {
								target = this
										.findUnitById(tmp[(short) Math
												.abs(random
														.nextInt()
														% tmp.length)]);
							}
						}
					}
				} else {
					in.removeAllElements();
				}
				if (target != null) {
					// This overwrites the board with the path to the candidate. An empty path
					// drops the candidate and the search repeats with the rest.
					this.board = this.computePath(unit, target.position,
							FLAG_TILE);
					if (this.board.length > 0) {
						this.occupancy.addObject(unit.getId(), target);
						in.removeAllElements();
					} else {
						in.removeElement(target);
						target = null;
					}
				}
			}
		}
		return target;
	}

	private boolean applyEffect(Sprite unit) {
		int i = 0;
		int z = 0;
		boolean applied = false;
		short[] preset;
		// Tile rows are indexed by y (position[1]) and columns by x (position[0]).
		byte val = this.chaseManager.tileIds[unit.position[1]][unit.position[0]];
		if (this.effectRules != null) {
			preset = this.effectRules.getValues((short) val);
			if (preset != null) {
				// preset[1] selects the action. preset[2], if present, overrides preset[0] as the
				// dialog or script index.
				switch (preset[1]) {
				case 2:
					if (preset.length > 2) {
						this.dialogIndex = preset[2];
					} else {
						this.dialogIndex = preset[0];
					}
					this.setMode(26, 0, false);
					applied = true;
					break;
				case 3:
					if (preset.length > 2) {
						this.dialogIndex = preset[2];
					} else {
						this.dialogIndex = preset[0];
					}
					applied = this.runScript();
					break;
				case CONDITION_MOVE:
					if (preset.length > 2) {
						this.dialogIndex = preset[2];
					} else {
						this.dialogIndex = preset[0];
					}
					applied = this.checkCondition((Sprite) null, this.dialogIndex);
					break;
				default:
					break;
				}
				// only a rule that fired and has a zero first value clears its tiles
				if (!applied
						|| preset[0] != WALKABLE_TILE) {
					return false;
				}
				// Every tile with this value is cleared, so the rule cannot fire again anywhere on
				// the map. Each row is assumed to be as long as row 0.
				i = this.chaseManager.tileIds.length;
				for (i--; i >= 0; i--) {
					z = this.chaseManager.tileIds[0].length;
					for (z--; z >= 0; z--) {
						if (this.chaseManager.tileIds[i][z] == val) {
							this.chaseManager.tileIds[i][z] = WALKABLE_TILE;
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
		short value = (short) unit.sourceData[ATTRIB_COUNTER];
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

	private long lastSave = 0L;

	private final void startTimer() {
		lastSave = System.currentTimeMillis();
	}

	/**
	 * Prints the milliseconds elapsed since startTimer, for timing checks.
	 */
	private final void logTime(String info) {
		System.out.println("TIME " + info + ": "
				+ (System.currentTimeMillis() - lastSave));
	}

	/**
	 * Loads the HUD sprite for an entity type on first use and caches it. Column 10 of the entity
	 * table holds the object id. Each sprite is shifted left by its own width.
	 */
	private final Bounds getUnitType(int index) {
		Bounds b = null;

		if (this.hudSprites[index] != null) {
			return this.hudSprites[index];
		} else {
			b = (Bounds) this.textLoader.loadObject(
					GameTables.entityTable[index][10],
					false);

			b.setCallback((Callback) null);
			b.size[0] = 2;
			b.position[0] -= b.getWidth();

			this.hudSprites[index] = b;
			return b;
		}
	}

	private final void resetState2() {
		this.borderLayer = new ShortKeyTable();
		this.effectApplied = new ShortKeyTable();
		this.levelIndex = 0;
		this.cellList = new Vector();
		this.effectModes = new ShortKeyTable();
		this.bannerLayer = new ShortKeyTable();
		this.cellIndex = new ShortKeyTable();
		this.boardLayer = new ShortKeyTable();
		this.entrySpeed = new ShortKeyTable();
		this.fxLayer = new ShortKeyTable();
		this.lowerList = new ShortKeyTable();
		this.bgLayer = new ShortKeyTable();
		this.coverLayer = new ShortKeyTable();
		this.blackCounts = new ShortKeyTable();
		this.cardLayer = new ShortKeyTable();
		this.activeUnits2 = new ShortKeyTable();
		this.neutralUnits = new ShortKeyTable();
		this.moveCache = new ShortKeyTable();
		this.attackCache = new ShortKeyTable();
		this.activeUnits = new ShortKeyTable();
		this.enemyUnits = new ShortKeyTable();
		this.friendlyUnits = new ShortKeyTable();
		this.gameLayer = new ShortKeyTable();
		this.deadUnits = new ShortKeyTable();
		this.occupancy = new ShortKeyTable();
		this.activeQueue = new Vector();
		this.neutralQueue = new Vector();
		this.enemyQueue = new Vector();
		this.blockedTiles = new Vector();
		this.ruleGrid = (short[][]) null;
		this.effectRules = null;
		this.ruleTargets = (short[][]) null;
		this.eventGrid = (short[][]) null;
		this.eventTargets = (short[][]) null;
		this.eventRules = null;
		this.eventActions = null;
		this.commandQueue = new Vector();
		this.argQueue = new Vector();
		this.extraQueue = new Vector();
		this.board = (short[][]) null;
		this.board2 = null;
		this.effectLayer = null;
		this.chaseManager = null;
		this.background = null;
		this.actionCount = 0;
		this.deadCount = 0;
		this.bonus = 0;
		this.bonusCount = 0;
		// These two are reset to 0 here, not to the -1 they start with.
		this.lastCol = 0;
		this.currentTile = 0;
		this.selectedUnit = null;
		// The old behavior is disposed before its reference is dropped.
		if (this.activeBehavior != null) {
			this.activeBehavior.dispose();
		}
		this.activeBehavior = null;
		this.tileValues = (short[][]) null;
		this.cellIds = null;
		this.textBuffer = new StringBuffer();
		this.lines = null;
		this.pages = (StringBuffer[][]) null;
		this.barY = 0;
		this.bottomBound = 0;
		this.cursorPos = new int[2];
		this.messages = new Vector();
		this.effects = new Vector();
		System.gc();
	}

	private final boolean isMatchingKind(Sprite unit) {
		boolean matched = false;
		// Board cells with value 5 are matched against the unit's kind. The unit must have an
		// entry in gameLayer.
		short[] found = boardLayer.keysWithValue((short) 5);
		if (found != null) {

			if (unit != null) {
				int z = found.length;
				short wahaha = unit.getId();
				short[] lala = gameLayer.getValues(wahaha);
				short kind = lala[0];
				z--;
				while (z >= 0) {
					if (((cellIndex.getValues(found[z]))[0] == kind)) {
						matched = true;
						// The scan runs downwards, so the lowest matching index is the one left in
						// barY.
						this.barY = found[z];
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
				inStream = ((InputConnection) conn).openInputStream();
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

	// ********** MUSIC PLAYBACK **********
	public Player music = null;

	public final void loadSound(String filename, String type) {
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(filename);
			// The player is created only once. Later calls do not replace it.
			if (music == null) {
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
			dos.writeInt(this.musicOn);
			buf = baos.toByteArray();
			// The store is rebuilt so that the setting is always record 1. It is deleted again if
			// it is still listed.
			RecordStore.deleteRecordStore("storito");
			String[] recordStores = RecordStore.listRecordStores();
			int length = recordStores.length;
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
					this.musicOn = 0;
					break;
				case 1:
					this.musicOn = 1;
					break;
				default:
					this.musicOn = 1;
					break;
				}
			} else {
				this.musicOn = 1;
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
