import javax.microedition.lcdui.Image;

// ============================================================
// EnemyManager — manages items spawned from the map
//
// Static registry for all items spawned during the game.
// Handles item creation from tile codes and removal from
// the list and the stage. Uses two sprite sheets.
// ============================================================
public final class EnemyManager {
   private static Image itemSheetImage;  // main item sprite sheet (/sw.i)
   private static Image arrowImage;      // overlay sprite sheet (/ic.i)
   public static Enemy[] items = new Enemy[7];         // max 7 simultaneous items
   public static int itemCount;                         // current active list size

   // Releases the item sprite sheets
   public static final void unloadImages() {
      if (!GameCanvas.hasPendingRedraw()) {
         return;
      }
      // Release all item graphic resources
      arrowImage = null;
      itemSheetImage = null;
   }

   // Loads the item sprite sheets
   public static final void loadImages() throws Exception {
      // Reset item list at start of level
      itemCount = 0;
      if (!GameCanvas.hasPendingRedraw()) {
         return;
      }
      itemSheetImage = Image.createImage("/sw.i");
      arrowImage = Image.createImage("/ic.i");
   }

   // Create a new item of specified type at target position
   // Only type 15 is currently supported
   public static final byte spawnItem(byte itemType, int screenX, int screenY, int levelX, int levelY) {
      Enemy sprite = null;
      int typeIndex = 0;
      // Create appropriate item sprite based on type code
      switch (itemType) {
      case 15:
         sprite = new Enemy(itemSheetImage, 24, 24, 1, 0xF, 75, 4, 50);
         sprite.setSpriteImage(arrowImage, 10, 10, 2);  // overlay sprite
         sprite.configure(0, 2, 1, 2, 1, 2, 3, 1, 2, 2);
         break;
      }
      // Only add valid items to the rendering list
      if (sprite != null) {
         sprite.setState(itemType);
         sprite.setScreenPos(screenX, screenY, levelX, levelY);
         items[itemCount++] = sprite;
         // Insert at layer 3
         GameCanvas.stage.insert(sprite, 3);
      }
      return 0;
   }

   // Remove an item from the list and from the stage
   public static final void removeItem(int index) {
      if (items[index].sprite != null) {
         GameCanvas.stage.remove(items[index].sprite);
      }
      GameCanvas.stage.remove(items[index]);
      System.arraycopy(items, index + 1, items, index, itemCount - index - 1);
      items[--itemCount] = null;
   }
}
