import javax.microedition.lcdui.Image;

// ============================================================
// EnemyManager — manages enemies spawned from the map
//
// Static registry for all enemies spawned during the game.
// Handles enemy creation from tile codes and removal from
// the list and the stage. Uses two sprite sheets.
// ============================================================
public final class EnemyManager {
   private static Image enemySheetImage;  // enemy sprite sheet (/sw.i)
   private static Image arrowImage;      // overlay sprite sheet (/ic.i)
   public static Enemy[] enemies = new Enemy[7];         // max 7 simultaneous enemies
   public static int enemyCount;                         // current active list size

   // Releases the enemy sprite sheets
   public static final void unloadImages() {
      // With the same world the sheets are kept for the next level, so only a world change drops
      // them.
      if (!GameCanvas.worldChanged()) {
         return;
      }
      // Release all enemy graphic resources
      arrowImage = null;
      enemySheetImage = null;
   }

   // Loads the enemy sprite sheets
   public static final void loadImages() throws Exception {
      // Reset enemy list at start of level
      enemyCount = 0;
      // The count is cleared before this check, so every level starts with an empty list even when
      // the sheets are kept.
      if (!GameCanvas.worldChanged()) {
         return;
      }
      enemySheetImage = Image.createImage("/sw.i");
      arrowImage = Image.createImage("/ic.i");
   }

   // Create a new enemy of specified type at target position
   // Only type 15 is currently supported
   public static final byte spawnEnemy(byte enemyType, int screenX, int screenY, int levelX, int levelY) {
      Enemy sprite = null;
      int typeIndex = 0;
      // Create appropriate enemy sprite based on type code
      switch (enemyType) {
      case 15:
         sprite = new Enemy(enemySheetImage, 24, 24, 1, 0xF, 75, 4, 50);
         sprite.setShotImage(arrowImage, 10, 10, 2);  // overlay sprite
         sprite.configure(0, 2, 1, 2, 1, 2, 3, 1, 2, 2);
         break;
      }
      // Only add valid enemies to the rendering list
      if (sprite != null) {
         sprite.setType(enemyType);
         sprite.setScreenPos(screenX, screenY, levelX, levelY);
         // The array holds seven and is not grown, so callers must keep fewer than seven enemies
         // live before spawning.
         enemies[enemyCount++] = sprite;
         // Insert at layer 3
         GameCanvas.stage.insert(sprite, 3);
      }
      // Returns 0 whether or not an enemy was made.
      return 0;
   }

   // Remove an enemy from the list and from the stage
   public static final void removeEnemy(int index) {
      // The enemy's shot is taken off the stage first so it does not stay drawn after its owner is
      // gone.
      if (enemies[index].shot != null) {
         GameCanvas.stage.remove(enemies[index].shot);
      }
      GameCanvas.stage.remove(enemies[index]);
      // Shifting keeps the rest in order. With 3 enemies and index 0, the elements at 1 and 2 move
      // down and slot 2 is cleared.
      System.arraycopy(enemies, index + 1, enemies, index, enemyCount - index - 1);
      enemies[--enemyCount] = null;
   }
}
