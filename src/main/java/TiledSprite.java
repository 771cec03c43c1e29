import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// TiledSprite — sprite rendered from a grid on a sprite sheet
//
// Draws a single frame from a tiled sprite sheet at any
// position. Uses TOP|LEFT anchor so x,y is the top-left
// corner. Handles frame selection from the sheet grid.
// ============================================================
public class TiledSprite extends Entity {
	private int columns;        // number of columns in the sprite sheet
	private Image tileSheet;    // the source sprite sheet image
	private int tileWidth;      // single frame width in pixels
	private int tileHeight;     // single frame height in pixels
	public int currentFrame;    // index of the currently displayed frame
	private int[] frameIndices; // frame index mapping array
	private int[] frameMap;     // alternative frame mapping (never assigned)

	// Creates a tiled sprite using the full image as a single frame
	public TiledSprite(Image sheet) {
		// The whole image becomes one frame: one column and a frame count of 1.
		this(sheet, sheet.getWidth(), sheet.getHeight());
	}

	// Creates a tiled sprite from a sheet with specified frame dimensions
	public TiledSprite(Image sheet, int tileW, int tileH) {
		setTiles(sheet, tileW, tileH);
	}

	// Draws the current frame from the sprite sheet at the entity's position
	public final void draw(Graphics g) {
		// Save current clip rectangle
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// Translate to entity position and set clip to single frame
		g.translate(positionX, positionY);
		g.clipRect(0, 0, tileWidth, tileHeight);
		// Draw at offset: shift sheet left and up to show the current frame
		g.drawImage(tileSheet, -(currentFrame % columns) * tileWidth, -(currentFrame / columns) * tileHeight, Graphics.TOP | Graphics.LEFT);
		// Restore translation and clip
		g.translate(-positionX, -positionY);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// Sets up the sprite sheet and frame dimensions.
	public final synchronized void setTiles(Image sheet, int tileW, int tileH) {
		if (sheet == null) {
			throw new NullPointerException();
		}
		// A tile size of 0 throws ArithmeticException here.
		if (sheet.getHeight() % tileH != 0) {
			throw new IllegalArgumentException("image height must match multiple of tile height");
		}
		if (sheet.getWidth() % tileW != 0) {
			throw new IllegalArgumentException("image width must match multiple of tile width");
		}

		// Record previous frame count for validation
		int prevCount = 0;
		// On the first call there is no sheet yet, so prevCount stays 0.
		if (tileSheet != null) {
			prevCount = getFrameCount();
		}

		// Store sheet and update dimensions if changed
		tileSheet = sheet;
		// Tile sizes start at 0, so the first call always sets the bounds.
		if (tileWidth != tileW || tileHeight != tileH) {
			tileWidth = tileW;
			tileHeight = tileH;
			setBoundWidth(tileW);
			setBoundHeight(tileH);
		}

		// Reset frame mapping if frame count shrank
		if (prevCount <= getFrameCount()) {
			if (frameMap == null) {
				initFrames();
			}
		} else {
			frameMap = null;
			initFrames();
			currentFrame = 0;
		}

		// Calculate columns for frame-to-coordinate translation
		columns = tileSheet.getWidth() / tileWidth;
	}

	// Initializes the default frame mapping (identity: frame i = index i)
	private void initFrames() {
		int count = getFrameCount();
		frameIndices = new int[count];
		for (int i = 0; i < count; i++) {
			frameIndices[i] = i;
		}
	}

	// Returns the total number of frames available in the sprite sheet
	public final int getFrameCount() {
		// A 96x48 sheet with 24x24 tiles gives 4 * 2 = 8 frames.
		return tileSheet.getWidth() / tileWidth * (tileSheet.getHeight() / tileHeight);
	}
}
