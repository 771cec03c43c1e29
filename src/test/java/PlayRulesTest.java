/*
 * Checks level 1's play rules by driving the game through the Handset helper. Most tests start
 * play, place the player at a world x, then step frames or hold keys. They then read fields of the
 * game, the player, the map or the enemies by name and assert on them. Tiles are 24 pixels square,
 * so the helpers turn a row and column into pixel coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules of play on level 1, frame by frame: tiles, ladder, spring, door, platform, archer.
public class PlayRulesTest {
	/**
	 * Reads one byte of the map's tiles array, indexed row first and then column.
	 */
	private static byte tile(int row, int col) throws Exception {
		return ((byte[][]) Handset.get(Handset.type("MapLoader"), "tiles"))[row][col];
	}

	private static boolean touch(int row, int col) throws Exception {
		// The player's placement is clamped to column 30 while the touch point stays at the tile's
		// centre. For row 5, column 32 the player goes to x 720 and touchTile gets (780, 132). The
		// tests treat a true result as blocking.
		Handset.placeAt(Math.min(col, 30) * 24);
		return ((Boolean) Handset.call(Handset.game, "touchTile", col * 24 + 12, row * 24 + 12)).booleanValue();
	}

	private static int worldY() {
		// World y is the player's screen y plus the vertical scroll.
		return Handset.num(Handset.player(), "positionY") + Handset.num(Handset.game, "scrollY");
	}

	private static Object archer() throws Exception {
		// Takes the first slot of the enemy array, which the kill loop below expects to read null
		// once the archer is removed.
		return ((Object[]) Handset.get(Handset.type("EnemyManager"), "enemies"))[0];
	}

	@Test
	public void eachTileKindDoesWhatTouchingItSays() throws Exception {
		Handset.play();
		Object player = Handset.player();
		// Starting from 8, the pickup must leave exactly 9.
		Handset.set(player, "knives", Integer.valueOf(8));
		assertFalse(touch(5, 3));
		assertEquals("knives stop at 9", 9, Handset.num(player, "knives"));
		assertEquals("picked up", 0, tile(5, 3));
		touch(5, 4);
		assertEquals(50, Handset.num(Handset.game, "itemPoints"));
		assertEquals("popup of the treasure's 50", 50, Handset.num(Handset.game, "popupPoints"));
		// Energy is dropped to 10 so the tile at (5,5) shows that it refills energy to 49.
		Handset.set(player, "energy", Integer.valueOf(10));
		touch(5, 5);
		assertEquals(49, Handset.num(player, "energy"));
		assertFalse("scenery passes", touch(5, 9));
		assertEquals(9, tile(5, 9));
		assertTrue("solid blocks", touch(6, 3));
		assertFalse("air passes", touch(4, 3));
		assertTrue("locked door blocks", touch(5, 32));
		assertEquals(7, tile(5, 32));
		// Column 29 is below the clamp, so the player stands on the key's own column.
		touch(5, 29);
		assertEquals("key held", Boolean.TRUE, Handset.get(player, "hasKey"));
		assertFalse("door opens with the key", touch(5, 32));
		assertEquals(0, tile(5, 32));
		assertFalse(touch(5, 34));
		assertEquals(Handset.END_LEVEL, Handset.state());
	}

	@Test
	public void walkingIntoLockedDoorStops() throws Exception {
		Handset.play();
		// The bound 32 * 24 - 20 = 748 sits 20 pixels short of the door's left edge at 768.
		Handset.placeAt(30 * 24);
		Handset.hold(Handset.RIGHT, 30);
		assertTrue(Handset.worldX() <= 32 * 24 - 20);
		assertEquals(Handset.PLAYING, Handset.state());
	}

	@Test
	public void springInFloorBouncesPlayerUp() throws Exception {
		Handset.play();
		Handset.placeAt(7 * 24);
		int bounce = 0;
		// bounce keeps the most negative deltaY seen, so the loop stops on the first frame that
		// moves the player upward.
		for (int i = 0; i < 20 && bounce == 0; i++) {
			Handset.frame();
			bounce = Math.min(bounce, Handset.num(Handset.game, "deltaY"));
		}
		assertEquals("-16 from the spring, less one of gravity", -15, bounce);
		Handset.frames(4);
		assertTrue("in the air above the floor", worldY() < 100);
	}

	@Test
	public void ladderClimbsUpToLedge() throws Exception {
		Handset.play();
		Handset.placeAt(14 * 24);
		Handset.hold(Handset.UP, 40);
		assertTrue("climbed above the ledge", worldY() < 48);
		Handset.frames(10);
		assertTrue("holds on the ladder", worldY() < 48);
		Handset.hold(Handset.RIGHT, 12);
		Handset.frames(15);
		assertEquals("stands on the ledge", 48, worldY());
		assertEquals(Boolean.TRUE, Handset.get(Handset.player(), "standing"));
	}

	@Test
	public void movingPlatformCarriesPlayerAcrossGap() throws Exception {
		Handset.play();
		Handset.placeAt(19 * 24);
		Object platform = ((Object[]) Handset.get(Handset.type("MapLoader"), "platforms"))[0];
		// Waits up to 200 frames until the platform is moving left with its right edge at x 500 or
		// less, so a step right lands on it.
		for (int i = 0; i < 200 && !(Handset.num(platform, "speed") < 0 && Handset.num(platform, "right") <= 500); i++) {
			Handset.frame();
		}
		Handset.press(Handset.RIGHT);
		// Walks right for at most 20 frames, until world x reaches 470.
		for (int i = 0; i < 20 && Handset.worldX() < 470; i++) {
			Handset.frame();
		}
		Handset.release(Handset.RIGHT);
		Handset.frames(20);
		assertEquals("stands on the platform", Handset.num(platform, "speed"), Handset.num(Handset.player(), "carrySpeed"));
		int x = Handset.worldX();
		Handset.frames(10);
		// The speed is negative at this point, so 10 frames move the player 10 * speed pixels to
		// the left.
		assertEquals("carried by it", x + 10 * Handset.num(platform, "speed"), Handset.worldX());
		assertEquals(120, worldY());
	}

	@Test
	public void knifeAndPunchesKillArcherForItsPoints() throws Exception {
		Handset.play();
		Object player = Handset.player();
		// 26 * 24 + 70 = 694. One frame of LEFT turns the player toward the archer before the
		// knife key '7' is held.
		Handset.placeAt(26 * 24 + 70);
		Handset.hold(Handset.LEFT, 1);
		Object archer = archer();
		Handset.press('7');
		Handset.frames(3);
		Handset.release('7');
		Handset.frames(8);
		assertEquals("a knife left the hand", 2, Handset.num(player, "knives"));
		assertEquals("the knife hits for 3", 1, Handset.num(archer, "health"));
		// Stands 20 pixels right of the archer and keeps energy at 49 before each punch, for at
		// most 10 rounds.
		Handset.placeAt(Handset.num(archer, "worldX") + 20);
		for (int i = 0; i < 10 && archer() != null; i++) {
			Handset.set(player, "energy", Integer.valueOf(49));
			Handset.tap(Handset.FIRE);
			Handset.frames(4);
		}
		assertEquals("dead archer removed", 0, Handset.num(Handset.type("EnemyManager"), "enemyCount"));
		assertEquals("its points go to the bonus", 50, Handset.num(Handset.game, "killPoints"));
	}

	@Test
	public void archersDyingInOneFrameScoreOnceEach() throws Exception {
		Handset.play();
		Handset.placeAt(26 * 24);
		Object first = archer();
		// spawnEnemy takes screen coordinates plus the scroll, so the first archer's world
		// position has the scroll subtracted.
		int x = Handset.num(first, "worldX") - Handset.num(Handset.game, "scrollX");
		int y = Handset.num(first, "worldY") - Handset.num(Handset.game, "scrollY");
		Handset.call(Handset.type("EnemyManager"), "spawnEnemy", Byte.valueOf((byte) 15), x, y,
				Handset.num(Handset.game, "scrollX"), Handset.num(Handset.game, "scrollY"));
		// Both healths reach zero before the same frame runs, and 100 is two kills of 50 each.
		Handset.set(first, "health", Integer.valueOf(0));
		Handset.set(((Object[]) Handset.get(Handset.type("EnemyManager"), "enemies"))[1], "health", Integer.valueOf(0));
		Handset.frames(3);
		assertEquals("both removed", 0, Handset.num(Handset.type("EnemyManager"), "enemyCount"));
		assertEquals(100, Handset.num(Handset.game, "killPoints"));
	}

	@Test
	public void arrowCostsEnergyAndPushesPlayer() throws Exception {
		Handset.play();
		Object player = Handset.player();
		Handset.placeAt(28 * 24);
		// Waits until energy first leaves 49, and the arrow's hit leaves 44.
		for (int i = 0; i < 100 && Handset.num(player, "energy") == 49; i++) {
			Handset.frame();
		}
		assertEquals(44, Handset.num(player, "energy"));
		int x = Handset.worldX();
		Handset.frames(3);
		assertTrue("pushed away from the archer", Handset.worldX() > x);
	}

	@Test
	public void lastLevelEndsWithCongratulationsThenInitials() throws Exception {
		Handset.toMenu();
		Handset.call(Handset.settings(), "updateSettings", 6, 3, 3, 49, 1900, 0, 1);
		Handset.choose(0);
		Handset.waitFor(Handset.PLAYING);
		Handset.stopThread();
		Handset.frames(20);
		Handset.press(Handset.RIGHT);
		// Holds right until the level ends, within 60 frames. The two FIRE taps then step from
		// END_LEVEL to GAME_OVER and on to ENTER_INITS.
		Handset.framesUntil(Handset.END_LEVEL, 60);
		Handset.release(Handset.RIGHT);
		Handset.frames(3);
		Handset.tap(Handset.FIRE);
		assertEquals(Handset.GAME_OVER, Handset.state());
		Handset.tap(Handset.FIRE);
		assertEquals(Handset.ENTER_INITS, Handset.state());
	}

	@Test
	public void hiddenScreenPausesPlay() throws Exception {
		Handset.play();
		// Calls hideNotify on the canvas directly, with no frame stepped in between.
		Handset.call(Handset.canvas, "hideNotify");
		assertEquals(Handset.PAUSED, Handset.state());
	}
}
