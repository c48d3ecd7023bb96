/*
 * Reads one kind of game object from a binary stream, and later links it to or loads what it
 * refers to. The kind byte selects both the target's type and which reader or resolver runs.
 * readFrom first lets the parent chain read its part of the same stream, so parent fields come
 * before this node's payload. Several records read as many shorts as a SaveData blob is long, so
 * the info record that fills those blobs must be read before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class LayerReader extends Node{
	public static final String invalidFormatMessage = "Invalid file format";
	public LayerReader( byte kind, Node parent, GameObject target )
	{
		super( parent );
		this.kind = kind;
		this.target = target;
	}
	
	/**
	 * The parent chain is applied first, and this node's step runs only if that succeeded; kind 2
	 * links a sprite to its attributes, kind 4 a view item to its bounds.
	 */
	public boolean apply( Callback callback )
	{
		boolean ok = true;
		if ( super.parent != null )
		{
			ok = super.parent.apply( callback );
		}
		if ( ok )
		{
			switch ( this.kind )
			{
			case 2:
				this.resolveSource( callback );
				break;
			case 4:
				this.resolveRef( callback );
				break;
			default:
				break;
			}
		}
		return ok;
	}
	
	public boolean applyAll( Callback callback )
	{
		boolean ok = true;
		// The parent's applyAll runs first, and a failure there skips this node's step.
		if ( ok = super.applyAll( callback ) )
		{
			switch ( this.kind )
			{
			case 8:
				ok = this.applyOptional( callback, true );
				break;
			case 3:
				ok = this.loadImage();
				break;
			case 1:
				// A kind 1 target is cast to Attributes here for the layer count and to
				// SpriteRenderer2 in prepareLayer, so it must be both. Layers are prepared in
				// order, and the loop stops at the first false.
				int total = ( ( Attributes )this.target ).frameCounts.length;
				int index = 0;
				while( index < total && ok )
				{
					ok = this.prepareLayer( null, 0, ( short )index, false, false, true, callback );
					index += 1;
				}
				break;
			default:
				break;
			}
		}
		return ok;
	}

	public void readFrom( DataInputStream input ) throws IOException
	{
		if ( super.parent != null )
		{
			// The recursion reaches the root first, so payloads are read from the root down.
			super.parent.readFrom( input );
		}
		this.readPayload( input );
	}

	public void readPayload( DataInputStream input ) throws IOException
	{
		// A kind with no case here reads nothing from the stream.
		switch ( this.kind )
		{
		case 2:
			this.readSprite( input );
			break;
		case 7:
			this.readInfo(input);
			break;
		case 9:
			this.target.setId( input.readShort() );
			break;
		case 10:
			this.readPairs( input );
			break;
		case 3:
			this.readGeometry( input );
			break;
		case 1:
			this.readLayers( input );
			break;
		case 8:
			this.readSettings( input );
			break;
		case 4:
			this.readViewItem( input );
			break;
		}
	}
	
	private final void readInfo( DataInputStream input ) throws IOException
	{
		SaveData target = (SaveData)this.target;
		byte major = input.readByte();
		byte minor = input.readByte();
		byte reserved = input.readByte();
		// only format version 1.2.0 is accepted
		if ( !( major == 1 && minor == 2 && reserved == 0 ) )
		{
			throw new IOException( LayerReader.invalidFormatMessage );
		}
		target.name = input.readUTF();
		target.rawData = new byte[16];
		input.readFully( target.rawData );
		target.version = input.readShort();
		target.label = input.readUTF();
		// These fields are static, so reading an info record changes the defaults for every
		// SaveData.
		SaveData.DEFAULT_WIDTH = input.readShort();
		SaveData.DEFAULT_HEIGHT = input.readShort();
		// The blob count is a signed byte, and zero or less leaves blobs null; a negative length
		// for one blob leaves that entry null.
		byte length = input.readByte();
		if ( length > 0 )
		{
			target.blobs = new byte[ length ][];
			for ( int e = 0; e < length; e++ )
			{
				byte current = input.readByte();
				if ( current >= 0 )
				{
					target.blobs[ e ] = new byte[ current ];
					for ( int i = 0; i < current; i++ )
					{
						target.blobs[ e ][ i ] = input.readByte();
					}
				}
			}
		}
		else
		{
			target.blobs = null;
		}
	}

	private final void readSettings( DataInputStream input ) throws IOException
	{
		TextRendererBase target = (TextRendererBase)this.target;
		target.imageId = input.readShort();
		target.offsetX = input.readShort();
		target.offsetY = input.readShort();
		target.charWidth = input.readByte();
		target.charHeight = input.readByte();
		target.visible = input.readBoolean();
		// A negative count is rejected; the characters follow as two-byte chars.
		byte total = input.readByte();
		if ( total < 0 )
		{
			throw new IOException( LayerReader.invalidFormatMessage );
		}
		target.charset = new char[ total ];
		for ( int i = 0; i < total; i++ )
		{
			target.charset[ i ] = input.readChar();
		}
	}

	public boolean applyOptional( Callback callback, boolean result )
	{
		return false;
	}
	
	private final void readViewItem( DataInputStream input ) throws IOException
	{
		ViewItem target = (ViewItem)this.target;
		// Positions are stored as ints but kept as shorts, so only the low 16 bits survive.
		target.position[ 0 ] = ( short )input.readInt();
		target.position[ 1 ] = ( short )input.readInt();
		target.visible = input.readBoolean();
		target.passable = input.readBoolean();
		target.transform = input.readByte();
		target.parentId = input.readShort();
		// Slot -1 means no extra data; otherwise one short follows for each byte of the blob at
		// that slot, so a 5-byte blob means 5 shorts. An empty blob reads nothing and leaves
		// bounds as it was.
		target.slot = input.readByte();
		if ( target.slot != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.slot ].length;
			if ( n > 0 )
			{
				target.bounds = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.bounds[ i ] = input.readShort();
				}
			}
		}
	}
	public boolean resolveRef( Callback callback )
	{
		boolean ok = true;
		ViewItem target = (ViewItem)this.target;
		// Id 0 means no parent. The parent is loaded once; if the lookup yields null, the id is
		// cleared so later calls skip it, and false is returned.
		if ( target.parentId != 0 )
		{
			if ( target.parent == null )
			{
				target.parent = ( Bounds )SaveData.getInstance().loadObject( target.parentId, false );
				if ( target.parent == null )
				{
					target.parentId = 0;
					ok = false;
				}
			}
		}
		return ok;
	}

	private final void readGeometry( DataInputStream input ) throws IOException
	{
		Bounds target = (Bounds)this.target;
		target.imageId = input.readShort();
		// readCount rejects a negative count before allocateBounds sizes the arrays.
		int total = LayerReader.readCount( input );
		target.allocateBounds( total );
		for ( int i = 0; i < total; i++ )
		{
			target.leftBounds[ i ] = input.readShort();
			target.rightBounds[ i ] = input.readShort();
			target.topBounds[ i ] = input.readShort();
			target.bottomBounds[ i ] = input.readShort();
		}
		total = LayerReader.readCount( input );
		target.allocateEdges( total );
		// Each edge record is two shorts followed by two bytes, stored as right, top, bottom,
		// left.
		for ( int i = 0; i < total; i++ )
		{
			target.rightEdges[ i ] = input.readShort();
			target.topEdges[ i ] = input.readShort();
			target.bottomEdges[ i ] = input.readByte();
			target.leftEdges[ i ] = input.readByte();
		}
		target.position[ 0 ] = ( short )input.readInt();
		target.position[ 1 ] = ( short )input.readInt();
		target.size[ 0 ] = input.readShort();
		target.size[ 1 ] = input.readShort();
		target.dimensions[ 0 ] = input.readInt();
		target.dimensions[ 1 ] = input.readInt();
		// Same slot rule as for view items: -1 means no indices, otherwise the blob length gives
		// the number of shorts.
		target.blobIndex = input.readByte();
		if ( target.blobIndex != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.blobIndex ].length;
			if ( n > 0 )
			{
				target.indices = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.indices[ i ] = input.readShort();
				}
			}
		}
	}

	/**
	 * Loads the image of an image object from the pack entry its group names.
	 */
	private final boolean loadImage()
	{
		ImageSprite target = (ImageSprite)this.target;
		try
		{
			// The image id names the stream that SaveData opens; only an IOException while opening
			// or decoding it yields false.
			target.image = Image.createImage( SaveData.getInstance().openStream( target.imageId, false ) );
		}
		catch ( IOException e )
		{
			return false;
		}
		return true;
	}

	private final void readLayers( DataInputStream input ) throws IOException
	{
		Attributes target = (Attributes)this.target;
		target.width = input.readInt();
		target.height = input.readInt();
		target.depth = input.readInt();
		// Image id lists use a signed byte count, and a count of zero or less stores null instead
		// of an empty array.
		int total = input.readByte();
		if ( total > 0 )
		{
			target.imageIds = new short[ total ];
			for ( int i = 0; i < total; i++ )
			{
				target.imageIds[ i ] = input.readShort();
			}
		}
		else
		{
			target.imageIds = null;
		}

		total = input.readByte();
		if ( total > 0 )
		{
			target.overlayImageIds = new short[ total ];
			for ( int i = 0; i < total; i++ )
			{
				target.overlayImageIds[ i ] = input.readShort();
			}
		}
		else
		{
			target.overlayImageIds = null;
		}
		// The layer count sizes every per-layer table and each layer's row count sizes its rows,
		// so all tables share the same [layer][row] shape.
		total = LayerReader.readCount( input );
		target.frameWidths = new short[ total ][];
		target.frameHeights = new short[ total ][];
		target.distinctFrameCounts = new int[ total ][];
		target.frameCounts = new byte[ total ][];
		target.sheetOrigins = new int[ total ][];
		target.levels = new byte[ total ][];
		target.frameDurations = new int[ total ][];
		target.extras = new int[ total ][];
		target.flipModes = new byte[ total ][];
		target.frameRepeats = new byte[ total ][][];
		target.frameIndexes = new short[ total ][][];
		target.extraParts = new short[ total ][][][];
		target.offsetTable = new int[ total ][];
		for ( int i = 0; i < total; i++ )
		{
			int rows = LayerReader.readCount( input );
			target.frameWidths[ i ] = new short[ rows ];
			target.frameHeights[ i ] = new short[ rows ];
			target.distinctFrameCounts[ i ] = new int[ rows ];
			target.frameCounts[ i ] = new byte[ rows ];
			target.sheetOrigins[ i ] = new int[ rows ];
			target.levels[ i ] = new byte[ rows ];
			target.frameDurations[ i ] = new int[ rows ];
			target.extras[ i ] = new int[ rows ];
			target.flipModes[ i ] = new byte[ rows ];
			target.frameRepeats[ i ] = new byte[ rows ][];
			target.frameIndexes[ i ] = new short[ rows ][];
			target.extraParts[ i ] = new short[ rows ][][];
			target.offsetTable[ i ] = new int[ rows ];
			for ( int j = 0; j < rows; j++ )
			{				
				target.frameWidths[ i ][ j ] = input.readShort();
				target.frameHeights[ i ][ j ] = input.readShort();
				target.distinctFrameCounts[ i ][ j ] = LayerReader.readCount( input );
				int h = input.readInt();		
				int k = input.readInt();		
				// Both ints are cut to shorts and packed into one int; prepareLayer unpacks it
				// again with splitInt.
				int t = GameObject.combineShorts( ( short )h, ( short )k );
				target.sheetOrigins[ i ][ j ] = t;
				target.levels[ i ][ j ] = input.readByte();
				target.frameDurations[ i ][ j ] =input.readInt();
				target.flipModes[ i ][ j ] =input.readByte();
				h = input.readShort();
				k = input.readShort();
				t = GameObject.combineShorts( ( short )h, ( short )k );
				target.offsetTable[ i ][ j ] = t;
				byte ticks = 0;
				h = target.distinctFrameCounts[ i ][ j ];
				boolean hasRepeats = false;
				// Without repeats, frameRepeats stays null for the row and each frame counts as
				// one tick.
				if ( hasRepeats = input.readBoolean() )
				{
					target.frameRepeats[ i ][ j ] = new byte[ h ];					
				}
				else
				{
					target.frameRepeats[ i ][ j ] = null;
				}
				target.extraParts[ i ][ j ] = new short[ h ][];
				for ( int k1 = 0; k1 < h; k1++ )
				{
					// skipped bytes
					byte skip = input.readByte();
					if ( skip > 0 )
					{
						for ( int i1 = 0; i1 < skip; i1++ )
						{
							input.readByte();
						}
					}
					byte len = input.readByte();
					// A part list is stored only when its length is positive; otherwise the entry
					// stays null.
					if ( len > 0 )
					{
						target.extraParts[ i ][ j ][ k1 ] = new short[ len ];
						for ( int t1 =0; t1 < len; t1++ )
						{
							target.extraParts[ i ][ j ][ k1 ][ t1 ] = input.readShort();
						}
					}
					// ticks sums the frame repeats, so repeats 2, 1 and 4 give 7, and three frames
					// without repeats give 3. The sum is held in a byte, so totals above 127 wrap.
					ticks += ( ( hasRepeats ? target.frameRepeats[ i ][ j ][ k1 ] = input.readByte() : ( byte )1 ) );
				}
				target.frameCounts[ i ][ j ] = ticks;
			}
		}
		total = input.readByte();
		for ( int i = 0; i < total; i++ )
		{
			// Each polygon record starts with its type id, and the created polygon reads its own
			// fields from the stream.
			byte typeId = input.readByte();
			Polygon polygon = ( Polygon )GameObject.createObjectOfType( new Byte( typeId ) );
			polygon.readState( input );
		}
		target.origin[ 0 ] = input.readInt();
		target.origin[ 1 ] = input.readInt();
		target.blobIndex = input.readByte();

		if ( target.blobIndex != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.blobIndex ].length;
			if ( n > 0 )
			{
				target.stats = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.stats[ i ] = input.readShort();
				}
			}
		}

		// These run last because they are derived from the frame tables read above.
		target.hasFrameRepeats = target.buildFrameIndexes();
  		target.sizes = target.computeSizes();
	}

	private final void readSprite( DataInputStream input ) throws IOException
	{
		Sprite target = (Sprite)this.target;
		target.attributesId = input.readShort();
		target.animation = input.readInt();
		target.facing = input.readInt();
		target.tick = input.readInt();
		this.target.position[ 0 ] = ( short )input.readInt();
		this.target.position[ 1 ] = ( short )input.readInt();
		target.slot = input.readByte();
		if ( target.slot != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.slot ].length;
			if ( n > 0 )
			{
				target.sourceData = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.sourceData[ i ] = input.readShort();
				}
			}
		}
		// The visible flag follows any slot data in the stream.
		target.visible = input.readBoolean();
	}

	public boolean resolveSource( Callback callbackHandler )
	{
		boolean ok = true;
		Sprite target = (Sprite)this.target;
		// Same lazy lookup as resolveRef: id 0 means none, and a failed load clears the id and
		// returns false.
		if ( target.attributesId != 0 )
		{
			if ( target.attributes == null )
			{
				target.attributes = ( Attributes )SaveData.getInstance().loadObject( target.attributesId, false );
				if ( target.attributes == null )
				{
					target.attributesId = 0;
					ok = false;
				}
			}
		}
		return ok;
	}

	public boolean prepareLayer( Attributes[] source, int srcStart, short layer, boolean srcEnd, boolean dstEnd, boolean length, Callback callbackHandler )
	{
		SpriteRenderer2 target = ( SpriteRenderer2 ) this.target;
		int layers = target.frameCounts.length;
		// The per-layer tables are created only on the first call, sized by the layer count; each
		// call then fills one layer's offsets.
		if ( target.images == null )
		{
			target.images = new Image[ layers ];
			target.altImages = new Image[ layers ];
			target.overlayImages = new Image[ layers ];
			target.frameOffsets = new short[ layers ][][][];
			target.resourceLoader = SaveData.getInstance();
		}
		// The frames of a row stand side by side in the layer's sheet, from the row's packed origin.
		int rows = target.frameWidths[ layer ].length;
		short[] origin = new short[ 2 ];
		target.frameOffsets[ layer ] = new short[ rows ][][];
		for ( int r = 0; r < rows; r++ )
		{
			GameObject.splitInt( target.sheetOrigins[ layer ][ r ], origin, 0 );
			target.frameOffsets[ layer ][ r ] = new short[ target.distinctFrameCounts[ layer ][ r ] ][ 2 ];
			for ( int f = 0; f < target.distinctFrameCounts[ layer ][ r ]; f++ )
			{
				// For example, origin (32, 16) and frame width 8 put frame 2 at (48, 16).
				target.frameOffsets[ layer ][ r ][ f ][ 0 ] = ( short )( origin[ 0 ] + f * target.frameWidths[ layer ][ r ] );
				target.frameOffsets[ layer ][ r ][ f ][ 1 ] = origin[ 1 ];
			}
		}
		target.frameIndexes = null;
		target.frameRepeats = null;
		return true;
	}

	private final void readPairs( DataInputStream input ) throws IOException
	{
		Polygon target = (Polygon)this.target;
		// All y values come first, then all x values, each stored as an int and cut to a short.
		int total = LayerReader.readCount( input );
		target.allocate( total );
		for ( int i = 0; i < total; i++ )
		{
			target.ys[ i ] = ( short )input.readInt();
		}
		for ( int i = 0; i < total; i++ )
		{
			target.xs[ i ] = ( short)input.readInt();
		}

	}
	
	/**
	 * Shared guard for counts read as ints: a negative value ends reading with the invalid-format
	 * IOException.
	 */
	private static int readCount( DataInputStream in ) throws IOException
	{
		int n = in.readInt();
		if ( n < 0 )
		{
			throw new IOException( LayerReader.invalidFormatMessage );
		}
		return n;
	}

	public byte kind;
	/**
	 * Filled by the read and resolve steps; its runtime type must match kind, because each step
	 * casts it.
	 */
	public GameObject target;
	
}
