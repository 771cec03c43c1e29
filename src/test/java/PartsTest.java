/*
 * Tests single game classes apart from play. Objects are built through the MIDlet class loader
 * with make, static classes are reached with Handset.type, and fields are forced and methods
 * called by reflection. startGame runs once before all tests so that the game class and its loader
 * exist. It also stops the game thread, so no frame runs between a test's set and its call. sheet
 * draws solid vertical stripes so that drawing tests can tell which tile or sprite covers a pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules inside the game's classes, on objects the test makes through the MIDlet class loader.
public class PartsTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Handset.toMenu();
		Handset.stopThread();
	}

	/**
	 * Matches on argument count alone and takes the first public constructor with that count.
	 * Unlike Handset.call, it leaves a constructor's exception wrapped in
	 * InvocationTargetException, which the TileMap test relies on.
	 */
	private static Object make(String type, Object... args) throws Exception {
		Constructor<?>[] constructors = Handset.type(type).getConstructors();
		for (int i = 0; i < constructors.length; i++) {
			if (constructors[i].getParameterTypes().length == args.length) {
				return constructors[i].newInstance(args);
			}
		}
		throw new IllegalArgumentException(type);
	}

	/**
	 * Each colour fills width / colours.length pixels: sheet(48, 24, red, blue) gives red at x 0
	 * to 23 and blue at 24 to 47, which are two 24-pixel frames.
	 */
	private static Image sheet(int width, int height, int... colours) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		for (int i = 0; i < colours.length; i++) {
			g.setColor(colours[i]);
			g.fillRect(i * width / colours.length, 0, width / colours.length, height);
		}
		return image;
	}

	private static boolean bool(Object result) {
		return ((Boolean) result).booleanValue();
	}

	private static int num(Object result) {
		return ((Number) result).intValue();
	}

	@Test
	public void parseMapReadsHeaderFieldsAndRowEnds() throws Exception {
		Class<?> map = Handset.type("MapLoader");
		// parseMap reads the map of the static levelNumber, so this picks the test map; tiles and
		// mapRows are static on MapLoader. A value is stored plus one, so 14 in the map becomes
		// 15, while an empty field stays 0.
		Handset.set(Handset.game, "levelNumber", Byte.valueOf((byte) 1));
		Handset.call(map, "parseMap");
		byte[][] tiles = (byte[][]) Handset.get(map, "tiles");
		assertEquals("first header number counts rows", 8, tiles.length);
		assertEquals(37, tiles[0].length);
		assertEquals("first field of the map", 11, tiles[0][0]);
		assertEquals("empty field", 0, tiles[1][1]);
		assertEquals("value 0 is tile 1", 1, tiles[6][7]);
		assertEquals("two digits, plus one", 15, tiles[5][26]);
		assertEquals("first field of a row", 11, tiles[5][0]);
		assertEquals("last field of a row", 11, tiles[5][36]);
		assertEquals("last field of the map", 11, tiles[7][36]);
		assertEquals(8, Handset.num(map, "mapRows"));

		// Map 9 puts empty fields at the start and end of rows and of the map; each still takes
		// its column and stores 0.
		Handset.set(Handset.game, "levelNumber", Byte.valueOf((byte) 9));
		Handset.call(map, "parseMap");
		tiles = (byte[][]) Handset.get(map, "tiles");
		assertEquals("empty first field of the map", 0, tiles[0][0]);
		assertEquals(2, tiles[0][1]);
		assertEquals("empty last field of a row", 0, tiles[0][2]);
		assertEquals("empty first field of a row", 0, tiles[1][0]);
		assertEquals(3, tiles[1][2]);
	}

	@Test
	public void playerFireCanGrabAndDeath() throws Exception {
		// 384 / 24 gives 16 frames a row; frames from 16 up form the second row, used when facing
		// left.
		Object player = make("Prince", Image.createImage(384, 48), 24, 24);
		// takeHit returns -1 once energy is below zero, 0 while a push already holds control, and
		// 1 for a hit, here taking energy from 10 to 5.
		Handset.set(player, "energy", Integer.valueOf(-1));
		assertEquals("energy spent", -1, num(Handset.call(player, "takeHit", true)));
		Handset.set(player, "energy", Integer.valueOf(10));
		Handset.set(player, "canControl", Boolean.FALSE);
		assertEquals("already pushed", 0, num(Handset.call(player, "takeHit", true)));
		Handset.set(player, "canControl", Boolean.TRUE);
		assertEquals(1, num(Handset.call(player, "takeHit", false)));
		assertEquals(5, Handset.num(player, "energy"));
		// The hit took control away, so updateGround with no input returns the push, -3.
		assertEquals("pushed left", -3, num(Handset.call(player, "updateGround", 0, 0)));
		assertFalse(bool(Handset.get(player, "canControl")));

		// actionState 4 at frame 5 punches 20 pixels but not 21; 16 + 4 is frame 4 of the
		// left-facing row, which does not punch.
		Handset.set(player, "actionState", Byte.valueOf((byte) 4));
		Handset.set(player, "currentFrame", Integer.valueOf(5));
		assertTrue("punch reaches", bool(Handset.call(player, "reaches", 20)));
		assertFalse("out of reach", bool(Handset.call(player, "reaches", 21)));
		Handset.set(player, "currentFrame", Integer.valueOf(16 + 4));
		assertFalse("not the punching frame", bool(Handset.call(player, "reaches", 5)));
		// actionState 5 at the left row's frame 7 is an air kick that reaches whichever way the
		// player faces, and canStrike is false during it.
		Handset.set(player, "actionState", Byte.valueOf((byte) 5));
		Handset.set(player, "currentFrame", Integer.valueOf(16 + 7));
		assertTrue("air kick, either facing", bool(Handset.call(player, "reaches", 5)));
		assertFalse(bool(Handset.call(player, "canStrike")));
		Handset.set(player, "actionState", Byte.valueOf((byte) 1));
		assertFalse(bool(Handset.call(player, "reaches", 5)));

		// From frameTimer 0, playDeath returns false 31 times and true on the 32nd call, ending on
		// frame 14.
		Handset.set(player, "frameTimer", Integer.valueOf(0));
		for (int i = 0; i < 31; i++) {
			assertFalse(bool(Handset.call(player, "playDeath")));
		}
		assertTrue(bool(Handset.call(player, "playDeath")));
		assertEquals(14, Handset.num(player, "currentFrame"));
	}

	@Test
	public void playerFramesFollowGroundAndAir() throws Exception {
		Object player = make("Prince", Image.createImage(384, 48), 24, 24);
		// updateGround returns the sideways move it was given: -2 turns left onto the second row,
		// 2 turns back onto the first, and a fall of 3 with no move shows frame 11.
		assertEquals(-2, num(Handset.call(player, "updateGround", -2, 0)));
		assertFalse("walks left", bool(Handset.get(player, "facingRight")));
		assertTrue("left half of the sheet", Handset.num(player, "currentFrame") >= 16);
		Handset.call(player, "updateGround", 2, 0);
		assertTrue(Handset.num(player, "currentFrame") < 16);
		Handset.call(player, "updateGround", 0, 3);
		assertEquals("falling frame", 11, Handset.num(player, "currentFrame"));
		Handset.set(player, "striking", Boolean.TRUE);
		Handset.call(player, "updateAir", 0, 2);
		assertEquals("air kick starts", 6, Handset.num(player, "currentFrame"));
		Handset.set(player, "striking", Boolean.FALSE);
		Handset.set(player, "climbing", Boolean.TRUE);
		Handset.call(player, "updateAir", 0, 2);
		assertEquals("on a ladder", 15, Handset.num(player, "currentFrame"));
	}

	@Test
	public void archerTakesHitsFromTheFrontAndStrikesInRange() throws Exception {
		Object archer = make("Enemy", Image.createImage(192, 24), 24, 24, 1, 15, 75, 4, 50);
		Handset.call(archer, "configure", 0, 2, 1, 2, 1, 2, 3, 1, 2, 2);
		// With targetRight set, tryHit(true, 1) is refused, the facing-away case. tryHit(false, 3)
		// lands and leaves health 1, and while the archer is hurt a hit still returns true without
		// costing health.
		Handset.set(archer, "targetRight", Boolean.TRUE);
		assertFalse("player to its right facing away", bool(Handset.call(archer, "tryHit", true, 1)));
		assertTrue(bool(Handset.call(archer, "tryHit", false, 3)));
		assertEquals(1, Handset.num(archer, "health"));
		Handset.set(archer, "hurt", Boolean.TRUE);
		assertTrue(bool(Handset.call(archer, "tryHit", false, 3)));
		assertEquals("no damage while hurt", 1, Handset.num(archer, "health"));

		// hitsTarget hits at once at distance 1. At 10, a target behind is missed, and one in
		// front only starts the attack until currentFrame reaches 4 + 2. At 15 the target is out
		// of range.
		Handset.set(archer, "targetDistance", Integer.valueOf(1));
		assertTrue("touching", bool(Handset.call(archer, "hitsTarget", true)));
		Handset.set(archer, "targetDistance", Integer.valueOf(10));
		Handset.set(archer, "targetBehind", Boolean.TRUE);
		assertFalse(bool(Handset.call(archer, "hitsTarget", true)));
		Handset.set(archer, "targetBehind", Boolean.FALSE);
		Handset.set(archer, "hurt", Boolean.FALSE);
		assertFalse("not yet the striking frame", bool(Handset.call(archer, "hitsTarget", true)));
		assertTrue(bool(Handset.get(archer, "attacking")));
		Handset.set(archer, "currentFrame", Integer.valueOf(4 + 2));
		assertTrue(bool(Handset.call(archer, "hitsTarget", true)));
		Handset.set(archer, "targetDistance", Integer.valueOf(15));
		assertFalse("out of range", bool(Handset.call(archer, "hitsTarget", true)));

		Handset.call(archer, "setType", 14);
		assertFalse("invulnerable kind", bool(Handset.call(archer, "tryHit", false, 1)));
	}

	@Test
	public void squarePatrolWalksItsRectangleBackToTheStart() throws Exception {
		Object enemy = make("Enemy", Image.createImage(192, 24), 24, 24, 1, 15, 75, 4, 50);
		Handset.call(enemy, "setType", 13);
		// Each walk call moves one pixel: 10 calls reach x 10, 34 calls reach y -10, and 4 * 24 =
		// 96 calls in all bring the enemy back to 0, 0 for one lap.
		for (int i = 0; i < 10; i++) {
			Handset.call(enemy, "walk", false, false, 0);
		}
		assertEquals("walks right", 10, Handset.num(enemy, "positionX"));
		for (int i = 0; i < 24; i++) {
			Handset.call(enemy, "walk", false, false, 0);
		}
		assertEquals("then up", -10, Handset.num(enemy, "positionY"));
		for (int i = 0; i < 4 * 24 - 34; i++) {
			Handset.call(enemy, "walk", false, false, 0);
		}
		assertEquals(0, Handset.num(enemy, "positionX"));
		assertEquals("round the rectangle", 0, Handset.num(enemy, "positionY"));
	}

	@Test
	public void platformCarriesOnlyWhatStandsOnIt() throws Exception {
		Object platform = make("Platform", Image.createImage(24, 24), 24, 24, 2);
		// carrySpeed returns the platform's speed, 2, for a sprite on it and 0 otherwise. y 26 is
		// 24 above the platform's 50; y 28 with a fall of 4 lands within that fall, y 20 is too
		// high even with it, and a rising sprite, fall -1, is not carried.
		Handset.call(platform, "place", 100, 50, 0, 0);
		assertEquals(2, num(Handset.call(platform, "carrySpeed", 112, 26, 0)));
		assertEquals("beside it", 0, num(Handset.call(platform, "carrySpeed", 112 + 19, 26, 0)));
		assertEquals("lands within the fall", 2, num(Handset.call(platform, "carrySpeed", 112, 28, 4)));
		assertEquals("above it", 0, num(Handset.call(platform, "carrySpeed", 112, 20, 4)));
		assertEquals("rising", 0, num(Handset.call(platform, "carrySpeed", 112, 26, -1)));
	}

	@Test
	public void knifeFliesFromThrowFrameAndHits() throws Exception {
		Object knife = make("Projectile", Image.createImage(26, 7), 13, 7, 0);
		// update returns true on throw frame 9 and not on 8; fly(false) then sets positionX to 10
		// + 24 + 7 = 41.
		Handset.call(knife, "launch", true, 10, 30, 0, 0);
		assertFalse(bool(Handset.call(knife, "update", 8)));
		assertTrue("leaves on frame 9", bool(Handset.call(knife, "update", 9)));
		assertFalse(bool(Handset.get(knife, "moving")));
		Handset.call(knife, "fly", false);
		assertEquals(10 + 24 + 7, Handset.num(knife, "positionX"));

		Object player = make("Prince", Image.createImage(384, 48), 24, 24);
		// A player at x 40, y 26 overlaps the knife; at y 60, or while ducking, it is missed.
		Handset.set(player, "positionX", Integer.valueOf(40));
		Handset.set(player, "positionY", Integer.valueOf(26));
		assertTrue(bool(Handset.call(knife, "collidesWith", player)));
		Handset.set(player, "positionY", Integer.valueOf(60));
		assertFalse("passes above", bool(Handset.call(knife, "collidesWith", player)));
		Handset.set(player, "positionY", Integer.valueOf(26));
		Handset.set(player, "ducking", Boolean.TRUE);
		assertFalse("ducked under it", bool(Handset.call(knife, "collidesWith", player)));

		Object archer = make("Enemy", Image.createImage(192, 24), 24, 24, 1, 15, 75, 4, 50);
		// An archer at x 50 is hit and one at x 60 is not; fly(true) is the case where a wall
		// stops the knife and hides it.
		Handset.set(archer, "positionX", Integer.valueOf(50));
		Handset.set(archer, "positionY", Integer.valueOf(20));
		assertTrue(bool(Handset.call(knife, "collidesWithSprite", archer)));
		Handset.set(archer, "positionX", Integer.valueOf(60));
		assertFalse(bool(Handset.call(knife, "collidesWithSprite", archer)));
		Handset.call(knife, "fly", true);
		assertFalse("stopped by a wall", bool(Handset.get(knife, "visible")));
	}

	@Test
	public void highscoresShiftDownAndPersist() throws Exception {
		// The default table has 3000 first, 2400 third, 2100 fourth and 1800 last. Inserting 3100
		// at index 0 shifts each entry down one and drops 1800, so 2400 ends fourth; inserting
		// 1900 at index 4 then replaces 2100. insertScore saves the store, as the reload shows.
		Object table = Handset.reload("Highscores", "t_his");
		assertEquals(2100, ((int[]) Handset.get(table, "scores"))[3]);
		Handset.call(table, "insertScore", "AAA", 3100, 0);
		Handset.call(table, "insertScore", "ZZZ", 1900, 4);
		Object saved = Handset.reload("Highscores", "t_his");
		int[] scores = (int[]) Handset.get(saved, "scores");
		String[] names = (String[]) Handset.get(saved, "names");
		assertEquals("AAA", names[0]);
		assertEquals(3100, scores[0]);
		assertEquals("shifted down", 3000, scores[1]);
		assertEquals(2400, scores[3]);
		assertEquals("last place replaced", "ZZZ", names[4]);
		assertEquals(1900, scores[4]);
	}

	@Test
	public void settingsStartWithDefaultRecordAndKeepUpdates() throws Exception {
		// No other test uses the t_cfg store, so its first load finds no record and takes the
		// defaults; updateSettings takes the seven values in the order of fields and saves them.
		Object settings = Handset.reload("Settings", "t_cfg");
		int[] defaults = { 1, 3, 3, 49, 0, 0, 1 };
		String[] fields = { "level", "lives", "knives", "energy", "score", "bestWorld", "sound" };
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], defaults[i], Handset.num(settings, fields[i]));
		}
		Handset.call(settings, "updateSettings", 2, 4, 5, 30, 700, 1, 0);
		Object saved = Handset.reload("Settings", "t_cfg");
		int[] updated = { 2, 4, 5, 30, 700, 1, 0 };
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], updated[i], Handset.num(saved, fields[i]));
		}
	}

	@Test
	public void textWrapsAtWidthAndCentres() throws Exception {
		Class<?> text = Handset.type("TextRenderer");
		// TextRenderer's width and small mode are static, so each call sees the last setting. A
		// line is 10 pixels high; at width 20 the second word of "aaa aaa" wraps, giving 20, and
		// drawText returns that height too. At 128, "Aa" is 9 + 5 = 14 wide, so centeredX is (128
		// - 14) / 2 = 57 and rightX is 113.
		Handset.call(text, "setMaxWidth", 20);
		assertEquals(10, num(Handset.call(text, "measureHeight", "aaa", 0, 0)));
		assertEquals("second word wraps", 20, num(Handset.call(text, "measureHeight", "aaa aaa", 0, 0)));
		Image image = Image.createImage(20, 30);
		assertEquals(20, num(Handset.call(text, "drawText", image.getGraphics(), "aaa aaa", 0, 0)));
		Handset.call(text, "setMaxWidth", 128);
		assertEquals("capital 9, small 5", (128 - 14) / 2, num(Handset.call(text, "centeredX", "Aa")));
		assertEquals(128 - 14 - 1, num(Handset.call(text, "rightX", "Aa")));
		Handset.call(text, "setSmallMode", true);
		assertEquals(18, num(Handset.call(text, "textWidth", "aa")));
		Handset.call(text, "setSmallMode", false);
	}

	@Test
	public void spriteGroupKeepsOrderAndTileMapItsBounds() throws Exception {
		Object group = make("SpriteGroup");
		Object front = make("TiledSprite", sheet(24, 24, 0xff0000));
		Object back = make("TiledSprite", sheet(24, 24, 0x0000ff));
		Object other = make("TiledSprite", sheet(24, 24, 0x00ff00));
		// insert at 0 puts front before back, and removing other leaves them at 0 and 1; six more
		// adds give 8 members.
		Handset.call(group, "add", back);
		Handset.call(group, "insert", front, 0);
		Handset.call(group, "add", other);
		Handset.call(group, "remove", other);
		assertSame(front, Handset.call(group, "get", 0));
		assertSame(back, Handset.call(group, "get", 1));
		for (int i = 0; i < 6; i++) {
			Handset.call(group, "add", other);
		}
		assertEquals("grows past five", 8, Handset.num(group, "count"));
		Image screen = Image.createImage(24, 24);
		// paint draws index 0 last, so the red front covers the blue back and the green others at
		// 5, 5.
		Handset.call(group, "paint", screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals("the first drawn last, on top", 0xff0000, rgb[0] & 0xffffff);
		try {
			Handset.call(group, "setViewport", 0, 0, -1, 10);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		Object map = make("TileMap", 2, 1, sheet(48, 24, 0xff0000, 0x0000ff), 24, 24);
		// setTile(column, row, tile) on a 2 by 1 map. Column 0 keeps tile 0, which is not drawn,
		// so the red from the sprites stays at 5, 5. Shifted 24 pixels left, column 1 shows tile
		// 2, the sheet's second, blue frame.
		Handset.call(map, "setTile", 1, 0, 2);
		Handset.call(map, "draw", screen.getGraphics());
		screen.getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals("tile 0 is not drawn", 0xff0000, rgb[0] & 0xffffff);
		Handset.call(map, "setPosition", -24, 0);
		Handset.call(map, "draw", screen.getGraphics());
		screen.getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals("tile 2 is the sheet's second", 0x0000ff, rgb[0] & 0xffffff);
		// Each wrong call is out of range in one argument: column 2, row 1, and tile 3 on a
		// two-frame sheet.
		Object[][] wrong = { { 2, 0, 1 }, { 0, 1, 1 }, { 0, 0, 3 } };
		for (int i = 0; i < wrong.length; i++) {
			try {
				Handset.call(map, "setTile", wrong[i]);
				fail();
			} catch (IndexOutOfBoundsException expected) {
			}
		}
		try {
			// The 25-pixel-wide sheet makes the constructor throw, and make leaves the
			// IllegalArgumentException wrapped as the cause.
			make("TileMap", 2, 1, Image.createImage(25, 24), 24, 24);
			fail();
		} catch (java.lang.reflect.InvocationTargetException expected) {
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
	}
}
