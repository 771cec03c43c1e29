import javax.microedition.lcdui.Graphics;

// ============================================================
// Entity — base class for all game objects
//
// Provides position tracking, visibility, and bounding box
// dimensions. All game objects extend this to get common
// functionality like move(), setPosition(), and bound management.
// ============================================================
public abstract class Entity {
   /**
    * Entity coordinates are in pixels and start at 0,0 from the instance initializer.
    */
   public int positionX;    // current pixel X position
   public int positionY;    // current pixel Y position
   public boolean visible;  // true = draw this entity
   /**
    * Bounds stay 0 until a subclass calls setBoundWidth and setBoundHeight.
    */
   private int boundWidth;  // collision bounding box width
   private int boundHeight; // collision bounding box height

   // Gets the bounding box height for collision detection
   public final int getBoundHeight() {
      return boundHeight;
   }

   // Gets the bounding box width for collision detection
   public final int getBoundWidth() {
      return boundWidth;
   }

   // Moves the entity by a relative offset
   public final void move(int x, int y) {
      // Offsets add with no limit, so a position can leave the map or wrap on int overflow.
      positionX += x;
      positionY += y;
   }

   // Renders this entity to the graphics context
   public abstract void draw(Graphics g);

   {
      // This runs inside Entity's constructor, before any subclass constructor body, so subclasses
      // can reposition or hide the entity afterwards.
      positionX = 0;
      positionY = 0;
      visible = true;
   }

   // Sets absolute position in pixels
   public final void setPosition(int x, int y) {
      positionX = x;
      positionY = y;
   }

   // Sets the bounding box width for collision detection
   public final void setBoundWidth(int w) {
      boundWidth = w;
   }

   // Sets the bounding box height for collision detection
   public final void setBoundHeight(int h) {
      boundHeight = h;
   }
}
