package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class LayerReader extends Node{
	public static final String invalidFormatMessage = "Invalid file format";
	public LayerReader( byte kind, Node layer, GameObject namespace )
	{
		super( layer );
		this.kind = kind;
		this.target = namespace;
	}
	
	public boolean apply( Callback x )
	{
		boolean ok = true;
		if ( super.parent != null )
		{
			ok = super.parent.apply( x );
		}
		if ( ok )
		{
			switch ( this.kind )
			{
			case 2:
				this.resolveSource( x );
				break;
			case 4:
				this.resolveRef( x );
				break;
			default:
				break;
			}
		}
		return ok;
	}
	
	public boolean applyAll( Callback x )
	{
		boolean ok = true;
		if ( ok = super.applyAll( x ) )
		{
			switch ( this.kind )
			{
			case 8:
				ok = this.applyOptional( x, true );
				break;
			case 3:
				ok = this.loadImage();
				break;
			case 1:
				int total = ( ( Attributes )this.target ).frameCounts.length;
				int index = 0;
				while( index < total && ok )
				{
					ok = this.prepareLayer( null, 0, ( short )index, false, false, true, x );
					index += 1;
				}
				break;
			default:
				break;
			}
		}
		return ok;
	}

	public void readFrom( DataInputStream namespace ) throws IOException
	{
		if ( super.parent != null )
		{
			super.parent.readFrom( namespace );
		}
		this.readPayload( namespace );
	}

	public void readPayload( DataInputStream namespace ) throws IOException
	{
		switch ( this.kind )
		{
		case 2:
			this.readSprite( namespace );
			break;
		case 7:
			this.readInfo(namespace);
			break;
		case 9:
			this.target.setId( namespace.readShort() );
			break;
		case 10:
			this.readPairs( namespace );
			break;
		case 3:
			this.readGeometry( namespace );
			break;
		case 1:
			this.readLayers( namespace );
			break;
		case 8:
			this.readSettings( namespace );
			break;
		case 4:
			this.readViewItem( namespace );
			break;
		}
	}
	
	private final void readInfo( DataInputStream namespace ) throws IOException
	{
		SaveData target = (SaveData)this.target;
		byte major = namespace.readByte();
		byte minor = namespace.readByte();
		byte reserved = namespace.readByte();
		// only format version 1.2.0 is accepted
		if ( !( major == 1 && minor == 2 && reserved == 0 ) )
		{
			throw new IOException( LayerReader.invalidFormatMessage );
		}
		target.name = namespace.readUTF();
		target.rawData = new byte[16];
		namespace.readFully( target.rawData );
		target.version = namespace.readShort();
		target.label = namespace.readUTF();
		SaveData.DEFAULT_WIDTH = namespace.readShort();
		SaveData.DEFAULT_HEIGHT = namespace.readShort();
		byte length = namespace.readByte();
		if ( length > 0 )
		{
			target.blobs = new byte[ length ][];
			for ( int e = 0; e < length; e++ )
			{
				byte current = namespace.readByte();
				if ( current >= 0 )
				{
					target.blobs[ e ] = new byte[ current ];
					for ( int i = 0; i < current; i++ )
					{
						target.blobs[ e ][ i ] = namespace.readByte();
					}
				}
			}
		}
		else
		{
			target.blobs = null;
		}
	}

	private final void readSettings( DataInputStream namespace ) throws IOException
	{
		TextRendererBase target = (TextRendererBase)this.target;
		target.imageId = namespace.readShort();
		target.offsetX = namespace.readShort();
		target.offsetY = namespace.readShort();
		target.charWidth = namespace.readByte();
		target.charHeight = namespace.readByte();
		target.visible = namespace.readBoolean();
		byte total = namespace.readByte();
		if ( total < 0 )
		{
			throw new IOException( LayerReader.invalidFormatMessage );
		}
		target.charset = new char[ total ];
		for ( int i = 0; i < total; i++ )
		{
			target.charset[ i ] = namespace.readChar();
		}
	}

	public boolean applyOptional( Callback x, boolean result )
	{
		return false;
	}
	
	private final void readViewItem( DataInputStream namespace ) throws IOException
	{
		ViewItem target = (ViewItem)this.target;
		target.position[ 0 ] = ( short )namespace.readInt();
		target.position[ 1 ] = ( short )namespace.readInt();
		target.visible = namespace.readBoolean();
		target.passable = namespace.readBoolean();
		target.transform = namespace.readByte();
		target.parentId = namespace.readShort();
		target.slot = namespace.readByte();
		if ( target.slot != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.slot ].length;
			if ( n > 0 )
			{
				target.bounds = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.bounds[ i ] = namespace.readShort();
				}
			}
		}
	}
	public boolean resolveRef( Callback x )
	{
		boolean ok = true;
		ViewItem target = (ViewItem)this.target;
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

	private final void readGeometry( DataInputStream namespace ) throws IOException
	{
		Bounds target = (Bounds)this.target;
		target.imageId = namespace.readShort();
		int total = LayerReader.readCount( namespace );
		target.allocateBounds( total );
		for ( int i = 0; i < total; i++ )
		{
			target.leftBounds[ i ] = namespace.readShort();
			target.rightBounds[ i ] = namespace.readShort();
			target.topBounds[ i ] = namespace.readShort();
			target.bottomBounds[ i ] = namespace.readShort();
		}
		total = LayerReader.readCount( namespace );
		target.allocateEdges( total );
		for ( int i = 0; i < total; i++ )
		{
			target.rightEdges[ i ] = namespace.readShort();
			target.topEdges[ i ] = namespace.readShort();
			target.bottomEdges[ i ] = namespace.readByte();
			target.leftEdges[ i ] = namespace.readByte();
		}
		target.position[ 0 ] = ( short )namespace.readInt();
		target.position[ 1 ] = ( short )namespace.readInt();
		target.size[ 0 ] = namespace.readShort();
		target.size[ 1 ] = namespace.readShort();
		target.dimensions[ 0 ] = namespace.readInt();
		target.dimensions[ 1 ] = namespace.readInt();
		target.blobIndex = namespace.readByte();
		if ( target.blobIndex != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.blobIndex ].length;
			if ( n > 0 )
			{
				target.indices = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.indices[ i ] = namespace.readShort();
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
			target.image = Image.createImage( SaveData.getInstance().openStream( target.imageId, false ) );
		}
		catch ( IOException e )
		{
			return false;
		}
		return true;
	}

	private final void readLayers( DataInputStream namespace ) throws IOException
	{
		Attributes target = (Attributes)this.target;
		target.width = namespace.readInt();
		target.height = namespace.readInt();
		target.depth = namespace.readInt();
		int total = namespace.readByte();
		if ( total > 0 )
		{
			target.imageIds = new short[ total ];
			for ( int i = 0; i < total; i++ )
			{
				target.imageIds[ i ] = namespace.readShort();
			}
		}
		else
		{
			target.imageIds = null;
		}

		total = namespace.readByte();
		if ( total > 0 )
		{
			target.overlayImageIds = new short[ total ];
			for ( int i = 0; i < total; i++ )
			{
				target.overlayImageIds[ i ] = namespace.readShort();
			}
		}
		else
		{
			target.overlayImageIds = null;
		}
		total = LayerReader.readCount( namespace );
		target.frameWidths = new short[ total ][];
		target.frameHeights = new short[ total ][];
		target.durations = new int[ total ][];
		target.frameCounts = new byte[ total ][];
		target.packedKeys = new int[ total ][];
		target.levels = new byte[ total ][];
		target.frameDurations = new int[ total ][];
		target.extras = new int[ total ][];
		target.flipModes = new byte[ total ][];
		target.flagsGrid = new byte[ total ][][];
		target.frameIndexes = new short[ total ][][];
		target.extraParts = new short[ total ][][][];
		target.offsetTable = new int[ total ][];
		for ( int i = 0; i < total; i++ )
		{
			int x = LayerReader.readCount( namespace );
			target.frameWidths[ i ] = new short[ x ];
			target.frameHeights[ i ] = new short[ x ];
			target.durations[ i ] = new int[ x ];
			target.frameCounts[ i ] = new byte[ x ];
			target.packedKeys[ i ] = new int[ x ];
			target.levels[ i ] = new byte[ x ];
			target.frameDurations[ i ] = new int[ x ];
			target.extras[ i ] = new int[ x ];
			target.flipModes[ i ] = new byte[ x ];
			target.flagsGrid[ i ] = new byte[ x ][];
			target.frameIndexes[ i ] = new short[ x ][];
			target.extraParts[ i ] = new short[ x ][][];
			target.offsetTable[ i ] = new int[ x ];
			for ( int j = 0; j < x; j++ )
			{				
				target.frameWidths[ i ][ j ] = namespace.readShort();
				target.frameHeights[ i ][ j ] = namespace.readShort();
				target.durations[ i ][ j ] = LayerReader.readCount( namespace );
				int h = namespace.readInt();		
				int k = namespace.readInt();		
				int t = GameObject.combineShorts( ( short )h, ( short )k );
				target.packedKeys[ i ][ j ] = t;
				target.levels[ i ][ j ] = namespace.readByte();
				target.frameDurations[ i ][ j ] =namespace.readInt();
				target.flipModes[ i ][ j ] =namespace.readByte();
				h = namespace.readShort();
				k = namespace.readShort();
				t = GameObject.combineShorts( ( short )h, ( short )k );
				target.offsetTable[ i ][ j ] = t;
				byte n = 0;
				h = target.durations[ i ][ j ];
				boolean hm = false;
				if ( hm = namespace.readBoolean() )
				{
					target.flagsGrid[ i ][ j ] = new byte[ h ];					
				}
				else
				{
					target.flagsGrid[ i ][ j ] = null;
				}
				target.extraParts[ i ][ j ] = new short[ h ][];
				for ( int k1 = 0; k1 < h; k1++ )
				{
					// skipped bytes
					byte skip = namespace.readByte();
					if ( skip > 0 )
					{
						for ( int i1 = 0; i1 < skip; i1++ )
						{
							namespace.readByte();
						}
					}
					byte len = namespace.readByte();
					if ( len > 0 )
					{
						target.extraParts[ i ][ j ][ k1 ] = new short[ len ];
						for ( int t1 =0; t1 < len; t1++ )
						{
							target.extraParts[ i ][ j ][ k1 ][ t1 ] = namespace.readShort();
						}
					}
					n += ( ( hm ? target.flagsGrid[ i ][ j ][ k1 ] = ( byte )namespace.readByte() : ( byte )1 ) );
				}
				target.frameCounts[ i ][ j ] = n;
			}
		}
		total = namespace.readByte();
		for ( int i = 0; i < total; i++ )
		{
			byte x = namespace.readByte();
			Polygon t = ( Polygon )GameObject.createObjectOfType( new Byte( x ) );
			t.readState( namespace );
		}
		target.origin[ 0 ] = namespace.readInt();
		target.origin[ 1 ] = namespace.readInt();
		target.blobIndex = namespace.readByte();

		if ( target.blobIndex != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.blobIndex ].length;
			if ( n > 0 )
			{
				target.stats = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.stats[ i ] = namespace.readShort();
				}
			}
		}

		target.ready = target.buildFrameIndexes();
  		target.sizes = target.computeSizes();
	}

	private final void readSprite( DataInputStream namespace ) throws IOException
	{
		Sprite target = (Sprite)this.target;
		target.attributesId = namespace.readShort();
		target.animation = namespace.readInt();
		target.facing = namespace.readInt();
		target.tick = namespace.readInt();
		this.target.position[ 0 ] = ( short )namespace.readInt();
		this.target.position[ 1 ] = ( short )namespace.readInt();
		target.slot = namespace.readByte();
		if ( target.slot != -1 )
		{
			int n = SaveData.getInstance().blobs[ target.slot ].length;
			if ( n > 0 )
			{
				target.sourceData = new short[ n ];
				for ( int i = 0; i < n; i++ )
				{
					target.sourceData[ i ] = namespace.readShort();
				}
			}
		}
		target.visible = namespace.readBoolean();
	}

	public boolean resolveSource( Callback callbackHandler )
	{
		boolean ok = true;
		Sprite target = (Sprite)this.target;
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

	public boolean prepareLayer( Attributes[] source, int srcStart, short dstStart, boolean srcEnd, boolean dstEnd, boolean length, Callback callbackHandler )
	{
		SpriteRenderer2 target = ( SpriteRenderer2 ) this.target;
		int layers = target.frameCounts.length;
		if ( target.images == null )
		{
			target.images = new Image[ layers ];
			target.altImages = new Image[ layers ];
			target.overlayImages = new Image[ layers ];
			target.frameOffsets = new short[ layers ][][][];
			target.resourceLoader = SaveData.getInstance();
		}
		// The frames of a row stand side by side in the layer's sheet, from the row's packed origin.
		int rows = target.frameWidths[ dstStart ].length;
		short[] origin = new short[ 2 ];
		target.frameOffsets[ dstStart ] = new short[ rows ][][];
		for ( int r = 0; r < rows; r++ )
		{
			GameObject.splitInt( target.packedKeys[ dstStart ][ r ], origin, 0 );
			target.frameOffsets[ dstStart ][ r ] = new short[ target.durations[ dstStart ][ r ] ][ 2 ];
			for ( int f = 0; f < target.durations[ dstStart ][ r ]; f++ )
			{
				target.frameOffsets[ dstStart ][ r ][ f ][ 0 ] = ( short )( origin[ 0 ] + f * target.frameWidths[ dstStart ][ r ] );
				target.frameOffsets[ dstStart ][ r ][ f ][ 1 ] = origin[ 1 ];
			}
		}
		target.frameIndexes = null;
		target.flagsGrid = null;
		return true;
	}

	private final void readPairs( DataInputStream namespace ) throws IOException
	{
		Polygon target = (Polygon)this.target;
		int total = LayerReader.readCount( namespace );
		target.allocate( total );
		for ( int i = 0; i < total; i++ )
		{
			target.ys[ i ] = ( short )namespace.readInt();
		}
		for ( int i = 0; i < total; i++ )
		{
			target.xs[ i ] = ( short)namespace.readInt();
		}

	}
	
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
	public GameObject target;
	
}
