/*
 * Draws a fixed grid of tiles cut from one sheet image. The constructor checks that the sheet
 * divides evenly into tiles, numbers them from 1 in row-major order and records each tile's source
 * corner. setTile fills grid cells with these indices after range checks, with 0 meaning empty,
 * and draw paints every non-empty cell from the map's position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Entity
{

	private int[][] grid;
	private int columns, rows;
	public Image tileSheet;
	private int tileCount;
	private int tileHeight;
	private int tileWidth;
	private int[] usedTiles;
	private int tileCapacity;
	public int[] tileSrcX;
	public int[] tileSrcY;
	
	public TileMap( int columns, int rows, Image image, int tileWidth, int tileHeight )
	{
		if ( image.getWidth( ) % tileWidth != 0 ||
			 image.getHeight( ) % tileHeight != 0 )
		{
			throw new IllegalArgumentException( );
		}
			 
		this.columns = columns;
		this.rows = rows;
		this.grid = new int[ rows ][ columns ];
		
		// Example: a 64 by 32 sheet with 16 by 16 tiles gives 4 times 2, or 8 tiles. One extra
		// slot is allocated because index 0 is reserved for an empty cell.
		int tileCount = image.getWidth( ) / tileWidth * ( image.getHeight( ) / tileHeight );
		
		initTiles( image, tileCount + 1, tileWidth, tileHeight, true );
	}
	
	
	public final void setTile( int column, int row, int tileIndex )
	{
		if ( column < 0 || column >= columns ||
			 row < 0 || row >= rows )
		{
			throw new IndexOutOfBoundsException( );
		}			
				
		// tileCount includes the reserved slot, so with 8 tiles the positive indices 1 to 8 pass.
		if ( tileIndex > 0 )
		{
			if ( tileIndex >= tileCount )
				throw new IndexOutOfBoundsException( );
		}
		else if ( tileIndex < 0 )
		{       
			if ( usedTiles == null || -tileIndex >= tileCapacity )
				throw new IndexOutOfBoundsException( );
		}
	
		grid[ row ][ column ] = tileIndex;
	}
	private void initTiles( Image image, int tileCount, int tileWidth, int tileHeight, boolean unpopulated )
	{
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		
		int imageWidth = image.getWidth( );
		int imageHeight = image.getHeight( );
		
		this.tileSheet = image;
		this.tileCount = tileCount;
		tileSrcX = new int[ this.tileCount ];
		tileSrcY = new int[ this.tileCount ];
		
		// When called from the constructor this is skipped, since a new grid already holds zeros.
		if ( !unpopulated )
		{
			for ( int i = 0; i < grid.length; ++i )
			{
				for ( int j = 0, size = grid[ i ].length; j < size; ++j )
					grid[ i ][ j ] = 0;
			}

			usedTiles = null;
		}
		
		int tileIndex = 1;
		
		for ( int y = 0; y < imageHeight; y += tileHeight )
		{
			for ( int x = 0; x < imageWidth; x += tileWidth )
			{
				// Continuing the example, index 2 starts at x 16, y 0, and index 5 at x 0, y 16.
				tileSrcX[ tileIndex ] = x;
				tileSrcY[ tileIndex ] = y;
				
				++tileIndex;
			}
		}

	}

	
	public final void draw( Graphics g )
	{
		
		int clipX = g.getClipX( );
		int clipY = g.getClipY( );
		int clipHeight = g.getClipHeight( );
		int clipWidth = g.getClipWidth( );
		

		for ( int y = positionY, row = 0; row < grid.length; y += tileHeight, ++row )
		{
		
			for ( int x = positionX, column = 0, size = grid[ row ].length; column < size; x += tileWidth, ++column )
			{
				int tileIndex = grid[ row ][ column ];
				
				if ( tileIndex == 0 )
					continue;
				
				int tileX = tileSrcX[ tileIndex ];
				int tileY = tileSrcY[ tileIndex ];
				
				// clipRect intersects with the current clip, so the clip is restored after each
				// tile. Without the restore, each later tile would be clipped to the earlier cells
				// and would not show.
				g.clipRect(x, y, tileWidth, tileHeight);
				// The whole sheet is drawn shifted so the chosen tile's corner lands on the cell,
				// and the clip hides the rest of the sheet.
				g.drawImage( tileSheet, x - tileX, y - tileY, Graphics.LEFT | Graphics.TOP );
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}
	
}
