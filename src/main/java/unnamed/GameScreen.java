package unnamed;

import com.welnenia.conqueracts.CAMidlet;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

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
	private TextRendererBase font2 = null;
	private TextRendererBase titleFont = null;
	private Panel panel = null;
	private Menu mainMenu = null;
	private Menu subMenu = null;
	private Menu popupMenu = null;
	private Unit currentUnit = null;
	private int unitCount = 0;
	private short[] selectionBuffer = new short[3];
	public short[] selection = new short[3];
	public Bounds[] sprites = null;
	public Bounds[] icons = null;
	public ShortKeyTable idTable = null;
	private short[][] mapData = (short[][]) null;
	private int mapCols = 0;
	private int mapRows = 0;
	private int viewX = 0;
	private int viewY = 0;
	private int viewMode = 0;
	private int[] cursorPos = new int[2];
	private Bounds cursorSprite = null;
	public short boxHeight = 0;
	public short boxWidth = 0;
	public short lineSpacing = 0;
	public short bottomMargin = 0;
	public Bounds[] statusIcons = new Bounds[3];
	private Bounds activeBehavior = null;
	private Bounds[] unitSprites;
	private Bounds[] effectSprites;
	private int turn = 0;
	private CAMidlet midlet = null;
	private Display2 camera = null;
	private int aiState = 0;
	private int aiPhase = 0;
	private int actionCount = 0;
	private int deadCount = 0;
	private int frameCounter = 0;
	private int combo = 0;
	private int bonus = 0;
	private int cursorY = 0;
	private boolean running = false;
	private long animStart = 0L;
	private long lastTick = 0L;
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer[] textLines = null;
	private StringBuffer[][] textPages = (StringBuffer[][]) null;
	private Vector messageQueue = null;
	private Vector eventQueue = null;
	private ShortKeyTable lookupTable = null;
	private int difficulty = 0;
	private int musicOn = 1;
	private int phase = 0;
	private int stateBits = 1;
	private int animFrame2 = 0;
	public int savePage = 1;
	private ShortKeyTable friendlyUnits = null;
	private ShortKeyTable enemyUnits = null;
	private ShortKeyTable neutralUnits = null;
	private ShortKeyTable activeUnits = null;
	private ShortKeyTable reserveUnits = null;
	private ShortKeyTable gameLayer = null;
	private ShortKeyTable pathTable = null;
	private ShortKeyTable rangeTable = null;
	private ShortKeyTable moveCache = new ShortKeyTable();
	private ShortKeyTable attackCache = null;
	private Vector blockedTiles = null;
	private Vector enemyQueue = null;
	private Vector neutralQueue = null;
	private Vector activeQueue = null;
	private short lastId = -1;
	private short targetId = -1;
	private Unit targetUnit = null;
	/**
	 * Seeded from the clock, so each run produces a different sequence.
	 */
	private Random random = new Random(System.currentTimeMillis());
	private Vector cellList = null;
	private ShortKeyTable buildingTable = null;
	private ShortKeyTable terrainTable = null;
	private ShortKeyTable resourceTable = null;
	private ShortKeyTable routeTable = null;
	private ShortKeyTable spawnTable = null;
	private ShortKeyTable scoreTable = null;
	private ShortKeyTable orderTable = null;
	private ShortKeyTable groupTable = null;
	private ShortKeyTable markTable = null;
	private ShortKeyTable costTable = null;
	private ShortKeyTable visitTable = null;
	private ShortKeyTable openTable = null;
	private ShortKeyTable closedTable = null;
	private boolean[][] visibility = (boolean[][]) null;
	private short markX = 0;
	private short markY = 0;
	private Vector pendingList = new Vector<>();
	private Vector doneList = new Vector<>();
	private ShortKeyTable visibleTable = new ShortKeyTable();
	private ShortKeyTable hiddenTable = new ShortKeyTable();
	private ShortKeyTable cacheTable = new ShortKeyTable(64, 16, true, false);
	private ShortKeyTable tempTable = new ShortKeyTable();
	public byte[] stateBytes = null;
	public byte[] backupBytes = null;
	public short volume = 128;
	public short offsetX = 0;
	public short offsetY = 0;
	private Animation animation = null;
	private int animFrame = 0;
	private long animTime = 0L;
	private short animIndex = 0;
	private int animCount = 0;
	private short[] animSequence = null;
	private int[][] pathCosts = (int[][]) null;
	private int[][] pathParents = (int[][]) null;
	private short[][] moveGrid = (short[][]) null;
	private short[][] attackGrid = (short[][]) null;
	private short[][] rangeGrid = (short[][]) null;
	private ShortKeyTable gridTable = null;
	private short[][] heightGrid = (short[][]) null;
	private short[][] costGrid = (short[][]) null;
	private ShortKeyTable openSet = null;
	private ShortKeyTable closedSet = null;
	private short[][] ownerGrid = (short[][]) null;
	private long[][] timerGrid = (long[][]) null;
	private Vector pathList = null;
	private Vector moveList = null;
	private Vector attackList = null;
	private int hoverX = -1;
	private int hoverY = -1;
	private short levelIndex = 0;
	private short stageIndex = 0;
	private short mapIndex = 0;
	private short menuIndex = 0;
	private short itemIndex = 0;
	private boolean paused = false;
	private short[][] pathGrid = (short[][]) null;
	private short startX = 0;
	private short startY = 0;
	private short[] startPath = null;
	private short[] endPath = null;
	private short messageIndex = 0;
	private long messageTime = 0L;
	public Player player = null;

	public GameScreen(CAMidlet aMidlet, Display2 aDisplay)
	{
		midlet = aMidlet;
		camera = aDisplay;
		aiState = 1;
		aiPhase = 1;
		cursorY = 0;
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
		font.setCallback(null);
		font.init();
		font2 = (TextRendererBase) textLoader.loadObject((short) 45, false);
		font2.setCallback(null);
		font2.init();
		titleFont = (TextRendererBase) textLoader.loadObject((short) 47, false);
		titleFont.setCallback(null);
		titleFont.init();

		// One and a half times font2.mode, with the half rounded down: mode 10 gives 10 + 5 = 15,
		// and mode 11 gives 11 + 5 = 16.
		this.lineSpacing = (short) (this.font2.mode + (this.font2.mode >> 1));
		// Three past font.mode, so mode 12 gives 15.
		this.bottomMargin = (short)(this.font.mode + 3);

		this.cursorSprite = (Bounds)textLoader.loadObject((short)187, false);
		this.cursorSprite.setCallback(null);

		// Seven eighths of the cursor sprite's width, truncated before multiplying: width 50 gives
		// (50 >> 3) * 7 = 6 * 7 = 42, not 43.
		this.boxHeight = (short)((this.cursorSprite.getWidth() >> 3) * 7);
		// Three quarters of the cursor sprite's height, truncated before multiplying: height 30
		// gives (30 >> 2) * 3 = 7 * 3 = 21.
		this.boxWidth = (short)((this.cursorSprite.getHeight() >> 2) * 3);

		this.activeBehavior = (Bounds)textLoader.loadObject((short)56, false);
		this.activeBehavior.setCallback(null);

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
        	this.icons[i].setCallback(null);

		this.friendlyUnits = new ShortKeyTable(false, true);
		this.enemyUnits = new ShortKeyTable(false, true);
		this.neutralUnits = new ShortKeyTable(false, true);
		this.activeUnits = new ShortKeyTable(false, true);
		this.gameLayer = new ShortKeyTable(true, false);
		this.mapIndex = 0;
		this.idTable = new ShortKeyTable();
		// the main loop waits until this moment before its first tick
		this.animStart = System.currentTimeMillis() + 1500L;

		// musicOn starts at 1, so the MIDI track below is loaded only if musicOn has been set to 0
		// before the check, for example by loadSettings. Keep this call ahead of the check.
		loadSettings();

		if (this.musicOn == 0)
			this.loadSound("/sound.mid", "audio/midi");
	}
}
