package unnamed;

/**
 * An animated object, such as a unit: layers (animations) of rows (directions) of frames, read
 * by LayerReader kind 1. Its type is 1.
 */
public abstract class Attributes extends ContainerObject {
	/** the footprint size in pixels, and a depth that is read but not used */
	public int width = 0, height = 0, depth = 0;
	/** the pack entry of each layer's frame sheet */
	public short[] imageIds = null;
	/** the pack entry of each layer's overlay parts sheet */
	public short[] overlayImageIds = null;
	/** the frame size of each row of each layer */
	public short[][] frameWidths = null, frameHeights = null;
	/** the number of distinct frames of each row */
	public int[][] distinctFrameCounts = null;
	/** the ticks in one cycle of each row: the sum of the frames' repeat counts */
	public byte[][] frameCounts = null;
	public int[][] sheetOrigins = null;
	public byte[][] levels = null;
	/** the milliseconds of one tick of each row */
	public int[][] frameDurations = null;
	public int[][] extras = null;
	/** the drawRegion transform of each row */
	public byte[][] flipModes = null;
	/** the repeat count of each frame, or null for rows whose frames show once */
	public byte[][][] frameRepeats = null;
	/** the frame shown at each tick, or null where tick and frame are the same */
	public short[][][] frameIndexes = null;
	/** the overlay parts of each frame, 7 shorts a part, or null */
	public short[][][][] extraParts = null;
	/** the hot spot of each row, x in the high and y in the low 16 bits */
	public int[][] offsetTable = null;
	public int[] origin = new int[2];
	/** the pixel position, used when flags is not 0 */
	public int[] anchor = new int[2];
	/** the save data blob slot of the stats, or -1 */
	public byte blobIndex = -1;
	public short[] stats = null;
	public boolean hasFrameRepeats = false;
	public short[] sizes = null;
	/** the current layer, row and tick */
	public int layerIndex = 0, cellIndex = 0, frameIndex = 0;
	/** the time the current tick began */
	public long stamp = 0L;
	/** 0 draws relative to the cell centre, any other value at anchor */
	public byte flags = 0;
	/** the tile id of the cell the object stands on */
	public byte tileCode = 0;

	public Attributes() {
		super();
		type = 1;
	}

	/**
	 * Builds the tick to frame map of every row from the frames' repeat counts.
	 * @return true if any row has repeat counts.
	 */
	public boolean buildFrameIndexes() {
		boolean found = false;
		for (int l = 0; l < frameRepeats.length; l++) {
			for (int r = 0; r < frameRepeats[l].length; r++) {
				byte[] repeats = frameRepeats[l][r];
				found |= repeats != null;
				frameIndexes[l][r] = new short[frameCounts[l][r] & 0xff];
				int tick = 0;
				for (short f = 0; f < distinctFrameCounts[l][r]; f++) {
					for (int n = (repeats == null) ? 1 : repeats[f]; n > 0; n--) {
						frameIndexes[l][r][tick++] = f;
					}
				}
			}
		}
		return found;
	}

	/**
	 * @return the footprint size as a pair of shorts.
	 */
	public short[] computeSizes() {
		return new short[] { (short) width, (short) height };
	}

	/**
	 * Draws frame <i>tick</i> of row <i>row</i> of layer <i>layer</i> at x, y.
	 */
	public abstract void drawFrame(Object g, int layer, int row, int tick, int x, int y);

	/**
	 * Sets the container state.
	 */
	public void setState(int state) {
		this.state = (byte) state;
	}

	/**
	 * Finishes one layer once it is loaded.
	 */
	public boolean prepareLayer(Attributes[] all, int count, short layer, boolean srcEnd, boolean dstEnd, boolean length, Callback callback) {
		return ((LayerReader) behavior).prepareLayer(all, count, layer, srcEnd, dstEnd, length, callback);
	}
}
