/*
 * Maps view pixel positions to cells of a TileMap, then walks the visible cells to draw tiles and
 * record cell keys. Every result lives in arrays owned by the map (viewStartCell, originOffset,
 * resultCoords, coordBuffer and the static endCell), so each call overwrites the last. renderAt
 * builds the map's offset cache on first use.
 */
package unnamed;

public class MapRenderer {

	public TileMap map = null;
	public Polygon corners = null;
	
	public MapRenderer( TileMap map )
	{
		this.map = map;
		this.corners = new Polygon( 4 );
	}
	
	public void updateViewStart( byte unusedLayer, int viewX, int viewY, int viewWidth, int viewHeight )
	{
		// Pixel position plus scroll offset, divided by tile size, gives the cell: viewX 40,
		// offset 8 and tile width 16 give cell 3. The byte cast limits cells to -128..127.
		this.map.viewStartCell[ 0 ] = ( byte )( ( viewX + this.map.originOffset[0] ) / this.map.tileWidth );
		this.map.viewStartCell[ 1 ] = ( byte )( ( viewY + this.map.originOffset[1] ) / this.map.tileHeight );
		this.map.fillCellCorners( this.map.viewStartCell[ 0 ], this.map.viewStartCell[ 1 ], this.corners );
	}

	public void centerOn( int column, int row, int viewX, int viewY, int viewWidth, int viewHeight )
	{
		// A cell outside the grid leaves the view unchanged; the grid is indexed [row][column].
		if ( column < 0 || column >= this.map.grid[ 0 ].length || row < 0 || row >= this.map.grid.length )
		{
			return;
		}
		int[] target = this.computeOffset( column, row, viewX, viewY, viewWidth, viewHeight );
		this.map.viewStartCell[ 0 ] = target[ 0 ];
		this.map.viewStartCell[ 1 ] = target[ 1 ];
		this.map.fillCellCorners( this.map.viewStartCell[ 0 ], this.map.viewStartCell[ 1 ], this.corners );
		
		GameObject.splitInt( this.map.packedOffsets[ row ][ column ], this.map.tileBuffer, 0 );
		// Scrolls so the cell's centre sits at the view centre: a tile at x 160, view width 128
		// and half tile 8 give an offset of 160 - 64 + 8 = 104.
		this.map.originOffset[ 0 ] = ( this.map.tileBuffer[ 0 ] - ( viewWidth >> 1 ) ) + this.map.halfTileWidth;
		this.map.originOffset[ 1 ] = ( this.map.tileBuffer[ 1 ] - ( viewHeight >> 1 ) ) + this.map.halfTileHeight;
	}


	public void renderAt( int x, int y, int w, int h, int column, int row, ShortKeyTable cellKeys )
	{		
		if ( this.map.packedOffsets == null )
		{
			this.map.initRendererCache();
		}
		// A zero offset makes drawTiles start from x and y unscrolled; with drawGrid false and no
		// layers, the walk only records cell keys.
		this.map.zeroOffset[ 0 ] = 0;
		this.map.zeroOffset[ 1 ] = 0;
		this.map.resultCoords = computeOffset( column, row, x, y, w, h );

		drawTiles( x, y, w, h, this.map.resultCoords[ 0 ], this.map.resultCoords[ 1 ], this.map.zeroOffset, cellKeys, false, false, null );
	}
	
	public int[] computeOffset( int column, int row, int unusedX, int unusedY, int viewWidth, int viewHeight )
	{
		// Backs off by the number of whole tiles in half the view, never below 0: column 10, view
		// width 128 and tile width 16 give 10 - 4 = 6. The returned array is the map's shared
		// resultCoords.
		this.map.resultCoords[ 0 ] = column - ( viewWidth >> 1 ) / this.map.tileWidth;
		this.map.resultCoords[ 1 ] = row - ( viewHeight >> 1 ) / this.map.tileHeight;
		if ( this.map.resultCoords[ 0 ] < 0 )
		{
			this.map.resultCoords[ 0 ] = 0;
		}
		if ( this.map.resultCoords[ 1 ] < 0 )
		{
			this.map.resultCoords[ 1 ] = 0;
		}
		return this.map.resultCoords;
	}
	
	// Walks the visible cells, registering each cell key and drawing or collecting the cell contents.
	public void drawTiles( int x, int y, int w, int h, int unusedColumn, int unusedRow, int[] offsets, ShortKeyTable cellKeys, boolean drawGrid, boolean withOccupants, TileMap[] layers )
	{
		boolean hasLayers = false;

		int layerCount = 0;
		if ( layers != null )
		{
			hasLayers = true;
			layerCount = layers.length;
			for ( int i = 0; i < layerCount; i++ )
			{
				layers[ i ].originOffset[ 0 ] = offsets[ 0 ];
				layers[ i ].originOffset[ 1 ] = offsets[ 1 ];

				layers[ i ].selectedCells.clear();
			}
		}
		int startX = x + offsets[ 0 ];
		int startY = y + offsets[ 1 ];

		this.map.coordBuffer[ 0 ] = ( byte )( startX / this.map.tileWidth );
		this.map.coordBuffer[ 1 ] = ( byte )( startY / this.map.tileHeight );

		if ( this.map.coordBuffer[ 0 ] < 0 )
		{
			this.map.coordBuffer[ 0 ] = 0;
		}
		if ( this.map.coordBuffer[ 1 ] < 0 )
		{
			this.map.coordBuffer[ 1 ] = 0;
		}
		// The end cell is exclusive and one past the cell that holds the far edge, so a partly
		// visible last tile is included: startX 20, w 100 and tile width 16 walk columns 1 to 7.
		map.endCell[ 0 ] = ( byte )( ( startX + w ) / this.map.tileWidth + 1 );
		map.endCell[ 1 ] = ( byte )( ( startY + h ) / this.map.tileHeight + 1 );

		int totalRows = this.map.grid.length;
		int totalCols = this.map.grid[ 0 ].length;

		byte row = this.map.coordBuffer[ 1 ];
		byte col;
		int tileIndex;

		while ( row < totalRows && row < TileMap.endCell[ 1 ] )
		{
			col = this.map.coordBuffer[ 0 ];

			while ( col < totalCols && col < map.endCell[ 0 ] )
			{
				// cell key: row in the high byte, column in the low byte
				if ( cellKeys != null )
				{
					cellKeys.addShort( ( short )( ( ( row & 0xFF ) << 8 ) | ( col & 0xFF ) ), Short.MIN_VALUE );
				}
				if ( drawGrid )
				{
					// Grid value 0 marks an empty cell; any other value is a tile index plus one.
					tileIndex = this.map.grid[ row ][ col ] - 1;
					if ( tileIndex >= 0 )
					{
						if ( !withOccupants )
						{
							// packedOffsets holds the cell's pixel x in the high 16 bits and its y
							// in the low 16 bits, read as a signed short; both are shifted by the
							// scroll offset.
							this.map.renderIndexedTile( tileIndex, ( this.map.packedOffsets[ row ][ col ] >>> 16 ) - this.map.originOffset[ 0 ], ( short )this.map.packedOffsets[ row ][ col ] - this.map.originOffset[ 1 ] );
						}
						else
						{
							this.map.renderOverlay( col, row, ( this.map.packedOffsets[ row ][ col ] >>> 16 ) - this.map.originOffset[ 0 ], ( short )this.map.packedOffsets[ row ][ col ] - this.map.originOffset[ 1 ] );
						}
					}
				}
				if ( hasLayers )
				{
					short currentCoord;
					for ( int l = 0; l < layerCount; l++ )
					{
						// A non-zero layer cell adds its key; an active layer also adds the keys
						// of the objects stored for that cell, found at the row's start offset
						// plus the column.
						if ( layers[ l ].grid[ row ][ col ] != 0 )
						{
							currentCoord = ( short )( ( ( row & 0xFF ) << 8 ) | ( col & 0xFF ) );
							layers[ l ].selectedCells.addShort( currentCoord, Short.MIN_VALUE );
						}
						if ( layers[ l ].active )
						{
							int index = layers[ l ].rowOffsets[ row ] + col;
							layers[ l ].selectedCells.addKeys( layers[ l ].cellObjects[ index ] );
						}
					}
				}
				col += 1;
			}
			row += 1;
		}
	}

}
