import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// ============================================================
// MapLoader — parses a .l map file into the tile grid
//
// The map file (/m<level>.l) uses a tile-driven format:
// - [rows,cols] header defines grid dimensions
// - Each tile is separated by commas (,) or row boundaries (;)
// - An empty field stores 0, otherwise the file value plus one
// - Special codes (>=12) trigger item/character spawns
//
// Loads level images, renders the visible map window,
// handles scrolling, and spawns game objects from tile codes.
// ============================================================
public final class MapLoader {
	public static int viewRows = 6;           // visible rows on screen (varies by device)
	private static Image platformImage;        // platform sprite sheet (/pf<n>.i)
	private static Image backgroundImage;     // level tile sheet (/bc<n>.i)
	public static int mapRows;               // rows of the map (first header value)
	public static int mapColumns;              // columns of the map (second header value)
	public static TileMap view;               // rendering tilemap (7 cols x viewRows)
	private static int lastCol;               // last computed scroll column
	private static int lastRow;               // last computed scroll row
	public static byte[][] tiles;             // tile grid [row][col]
	public static int platformCount;            // number of spawned platforms
	public static Platform[] platforms = new Platform[3]; // spawned platforms (max 3)

	public static final void releaseImages() {
		// Release background and platform images
		if (GameCanvas.worldChanged()) {
			backgroundImage = null;
			platformImage = null;
		}
	}

	public static final void loadBackground() throws Exception {
		// Release old view and image
		view = null;
		backgroundImage = null;
		// Both references are dropped and the collector runs before the new sheet is created, so
		// the old and new images need not be held at the same time.
		System.gc();
		Thread.sleep(500L);
		// Load level tile sheet (e.g. bc0.i)
		backgroundImage = Image.createImage("/bc" + GameCanvas.currentWorld + ".i");
		// Create a tilemap view: 7 columns wide, viewRows rows, 24px tiles
		view = new TileMap(7, viewRows, backgroundImage, 24, 24);
	}

	public static final void startLevel() throws Exception {
		// Reset scroll position to force re-render
		lastRow = lastCol = -1;

		// Adjust view rows for larger screens
		if (GameCanvas.screenHeight > 170) viewRows = 8;
		else if (GameCanvas.screenHeight > 140) viewRows = 7;

		// Reset platform list
		platformCount = 0;

		// Load platform sprite sheet for this level
		if (GameCanvas.worldChanged()) {
			platformImage = Image.createImage("/pf" + GameCanvas.currentWorld + ".i");
		}

		// platformImage must be loaded before this, because updateView(0, 0) can already spawn
		// platforms.
		setupLevel();
	}

	// Full level setup pipeline: parse map → load background → render
	private static void setupLevel() throws Exception {
		// The tile grid must exist before updateView reads it.
		parseMap();
		if (GameCanvas.worldChanged()) {
			loadBackground();
		}
		updateView(0, 0);
	}

	// Parse the .l map file and populate the tile grid
	// File format: [rows,cols]tile values separated by , or ;
	private static void parseMap() throws Exception {
		int tileValue = 0;
		int ch = 0;
		int rowCount = 0;        // first header value
		int colCount = 0;        // second header value
		int bufPos = 0;
		int colAccumulator = 0;
		int rowAccumulator = 0;

		byte[] mapData = readResource("/m" + GameCanvas.levelNumber + ".l");

		// Phase 1: Parse [rows,cols] header to determine grid dimensions
		int searching = 1;
		while (searching != 0) {
			// Bytes before '[' are skipped. A file with no '[' runs past the end of the array and
			// throws.
			ch = mapData[bufPos];
			if (ch != 0x5B) { // not '['
				bufPos++;
			} else {
				// Read rows value up to ','
				rowAccumulator = 0;
				int readingRows = 1;
				while (readingRows != 0) {
					bufPos++;
					ch = mapData[bufPos];
					if (ch != 0x2C) { // not ','
						// Digits build a decimal number. For "[12,": '1' gives 1, and '2' gives 10
						// + 2 = 12. Any other byte is taken as its code minus 48.
						rowAccumulator += ch - 48; // ASCII to number
						rowCount = rowAccumulator;
					} else {
						readingRows = 0;
					}
					rowAccumulator = rowCount * 10;
				}
				// Read cols value up to ']'
				colAccumulator = 0;
				int readingCols = 1;
				while (readingCols != 0) {
					bufPos++;
					ch = mapData[bufPos];
					if (ch != 0x5D) { // not ']'
						colAccumulator += ch - 48;
						colCount = colAccumulator;
					} else {
						readingCols = 0;
					}
					colAccumulator = colCount * 10;
				}
				searching = 0;
			}
		}

		// Allocate the tile grid
		tiles = null;
		System.gc();
		Thread.sleep(200L);
		tiles = new byte[rowCount][colCount];
		mapRows = rowCount;
		mapColumns = colCount;

		// Phase 2: Parse tile values row by row
		int curCol = 0;
		int curRow = 0;
		rowAccumulator = 0;
		int parsing = 1;
		// Each case leaves bufPos on the separator that ended its field, so the next pass
		// dispatches on that separator. ')' is the only exit.
		while (parsing != 0) {
			ch = mapData[bufPos];
			switch (ch) {
			case 0x28: // '(' — first tile of the map
				rowAccumulator = 0;
				tileValue = 0;
				int readingStart = 1;
				while (readingStart != 0) {
					bufPos++;
					ch = mapData[bufPos];
					// An empty field stores -1 + 1 = 0, and "5" stores 6. Stored values above 127
					// wrap negative in the byte cast.
					if (ch == 0x2C && mapData[bufPos - 1] == 0x28) {
						// "(," → empty tile
						tileValue = -1;
						readingStart = 0;
					} else if (ch != 0x2C) {
						tileValue = ch - 48 + rowAccumulator;
						rowAccumulator = tileValue * 10;
					} else {
						readingStart = 0;
					}
				}
				tileValue++;
				tiles[curRow][curCol] = (byte) tileValue;
				break;

			case 0x29: // ')'
				parsing = 0;
				break;

			case 0x2C: // ',' — next tile in row
				curCol++;
				rowAccumulator = 0;
				tileValue = 0;
				int readingVal = 1;
				while (readingVal != 0) {
					bufPos++;
					ch = mapData[bufPos];
					// Check for "," separator or ";" or ")" row end
					if (mapData[bufPos - 1] == 0x2C && (ch == 0x2C || ch == 0x3B || ch == 0x29)) {
						// ",," ",;" ",)" → empty tile
						tileValue = -1;
						readingVal = 0;
					} else if (ch != 0x2C && ch != 0x3B && ch != 0x29) {
						// Still reading digits
						tileValue = ch - 48 + rowAccumulator;
						rowAccumulator = tileValue * 10;
					} else {
						readingVal = 0;
					}
				}
				tileValue++;
				tiles[curRow][curCol] = (byte) tileValue;
				break;

			case 0x3B: // ';' — new row
				// A ';' beyond the header's row count indexes past the grid and throws. The same
				// happens for commas beyond the column count.
				curRow++;
				curCol = 0;
				rowAccumulator = 0;
				tileValue = 0;
				int readingFirst = 1;
				while (readingFirst != 0) {
					bufPos++;
					ch = mapData[bufPos];
					if (ch == 0x2C && mapData[bufPos - 1] == 0x3B) {
						tileValue = -1;
						readingFirst = 0;
					} else if (ch != 0x2C) {
						tileValue = ch - 48 + rowAccumulator;
						rowAccumulator = tileValue * 10;
					} else {
						readingFirst = 0;
					}
				}
				tileValue++;
				tiles[curRow][0] = (byte) tileValue;
				break;

			default:
				bufPos++;
				break;
			}
		}
	}

	// Reads a resource file into a byte array
	private static byte[] readResource(String path) throws Exception {
		// getResourceAsStream returns null for a missing path, so read() then throws a
		// NullPointerException.
		InputStream is = new Object().getClass().getResourceAsStream(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		byte[] chunk = new byte[512];
		int bytesRead;
		while ((bytesRead = is.read(chunk)) > 0) {
			baos.write(chunk, 0, bytesRead);
		}
		is.close();
		return baos.toByteArray();
	}

	// Converts pixel position to tile column/row
	// Tiles are 24px
	public static final int cellOf(int pixel) {
		// For non-negative pixels this equals pixel / 24. For example, 50 gives 6, then 2.
		return (pixel >> 3) / 3;  // (pixel/8)/3
	}

	// Converts tile column/row to pixel position
	public static final int toPixel(int cell) {
		return (cell << 4) + (cell << 3);  // cell*16 + cell*8 = cell*24
	}

	// Update the visible tile window when the camera scrolls
	public static final void updateView(int worldX, int worldY) {
		int newCol = cellOf(worldX);
		int newRow = cellOf(worldY);

		// Only re-render if the view window moved to a new tile
		if (lastCol != newCol || lastRow != newRow) {
			lastCol = newCol;
			lastRow = newRow;

			// Paint visible tiles into the TileMap
			for (int r = 0; r < viewRows; r++) {
				for (int c = 0; c < 7; c++) {
					// The camera must keep lastRow + viewRows <= mapRows and lastCol + 7 <=
					// mapColumns, or this throws.
					byte cellValue = tiles[lastRow + r][lastCol + c];
					// Spawn codes are consumed. The cell is overwritten with tileCode (0 for
					// platforms, otherwise whatever spawnEnemy returns), so scrolling back does
					// not spawn again.
					if (cellValue >= 0xc) {
						// Tile has a spawnable code (>= 12)
						byte tileCode = 0;
						// Items: code >= 13
						if (cellValue >= 0xd) {
							tileCode = EnemyManager.spawnEnemy(cellValue, toPixel(c), toPixel(r), toPixel(lastCol), toPixel(lastRow));
						} else {
							// Platforms: code 12 only
							spawnPlatform(cellValue, toPixel(c), toPixel(r), toPixel(lastCol), toPixel(lastRow));
						}
						tiles[lastRow + r][lastCol + c] = tileCode;
						view.setTile(c, r, tileCode);
					} else {
						view.setTile(c, r, cellValue);
					}
				}
			}
		}

		// Apply sub-tile offset for smooth scrolling
		view.setPosition(-(worldX % 24), -(worldY % 24));
	}

	// Spawns a platform from a tile byte code
	// Currently only handles code 12 (Platform)
	private static void spawnPlatform(byte cellValue, int screenX, int screenY, int levelX, int levelY) {
		Platform sprite = null;
		switch (cellValue) {
		case 0xc: // Platform spawn
			sprite = new Platform(platformImage, 24, 24, 2);
			break;
		}
		if (sprite != null) {
			sprite.place(screenX, screenY, levelX, levelY);
			// The array holds three platforms, and platformCount is reset only in startLevel, so a
			// fourth spawn in one level throws.
			platforms[platformCount++] = sprite;
			GameCanvas.stage.insert(sprite, 2);  // layer 2
		}
	}

	// Returns the world a level belongs to; currently always 1
	public static final byte worldOf(byte level) {
		return 1;
	}
}
