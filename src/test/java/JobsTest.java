/*
 * Checks each job of the game end to end through Handset. Every test begins with a start that
 * wipes the record stores. It then either waits on screen states while the game's own thread runs,
 * or, through Handset.play, stops that thread and steps frames itself so that counts such as 30
 * frames of walking are exact. Game state is forced and read by reflection on static GameCanvas
 * fields and on the player object. Record stores are checked by reloading them with
 * Handset.reload, as the next start would read them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

// One test for each job of ../shared/JOBS.md, driven from the menu with keys and soft-key commands.
public class JobsTest {
	private static int level() {
		return Handset.num(Handset.game, "levelNumber");
	}

	private static int score() {
		return Handset.num(Handset.game, "score");
	}

	/**
	 * Arguments follow the order of the first five values given to updateSettings, so a record
	 * written with those values can be checked against the running game; level and score come from
	 * the game class, the rest from the player.
	 */
	private static void assertPlaying(int level, int lives, int knives, int energy, int score) {
		Object player = Handset.player();
		assertEquals(level, level());
		assertEquals(lives, Handset.num(player, "lives"));
		assertEquals(knives, Handset.num(player, "knives"));
		assertEquals(energy, Handset.num(player, "energy"));
		assertEquals(score, score());
	}

	@Test
	public void startShowsLoadingBarTitleAndMenu() throws Exception {
		Handset.start(true);
		Handset.waitFor(Handset.MAIN_LOGO);
		assertEquals("every loading step ran", 5, Handset.num(Handset.game, "loadPhase"));
		// Gives the game thread time to paint the title into backBuffer before a pixel of it is
		// read.
		Thread.sleep(200);
		assertEquals("title picture", 0x782828, Handset.pixel(64, 64));
		Handset.tap(Handset.FIRE);
		Handset.waitFor(Handset.MAIN_MENU);
	}

	@Test
	public void menuCyclesAndSkipsContinueWithoutSavedGame() throws Exception {
		Handset.toMenu();
		assertEquals(1, Handset.num(Handset.game, "menuSelection"));
		// A wiped start has no saved game, so item 0 is skipped both ways: left from 1 wraps to 7,
		// and right from 7 returns to 1.
		Handset.tap(Handset.LEFT);
		assertEquals("wraps past Pokracovat", 7, Handset.num(Handset.game, "menuSelection"));
		Handset.tap(Handset.RIGHT);
		assertEquals(1, Handset.num(Handset.game, "menuSelection"));
		Handset.tap(Handset.RIGHT);
		assertEquals(2, Handset.num(Handset.game, "menuSelection"));
	}

	@Test
	public void newGameResetsRecordTellsStoryAndPlaysLevelOne() throws Exception {
		Handset.toMenu();
		// Writes a game in progress (level 4, score 900) so that choosing item 1 must overwrite it
		// with the start values checked below.
		Handset.call(Handset.settings(), "updateSettings", 4, 1, 0, 10, 900, 2, 1);
		Handset.choose(3);
		Handset.waitFor(Handset.TECH_INFO);
		Handset.tap(Handset.DOWN);
		Handset.tap(Handset.DOWN);
		Handset.tap(Handset.FIRE);
		Handset.choose(1);
		Handset.waitFor(Handset.HELP_TEXT);
		Handset.tap(Handset.DOWN);
		assertEquals("second page after the help's", Boolean.FALSE, Handset.get(Handset.game, "thirdPage"));
		Handset.tap(Handset.DOWN);
		assertEquals("third page", Boolean.TRUE, Handset.get(Handset.game, "thirdPage"));
		Handset.tap(Handset.UP);
		assertEquals("back on the second page", Boolean.FALSE, Handset.get(Handset.game, "thirdPage"));
		Handset.tap(Handset.FIRE);
		Handset.waitFor(Handset.PLAYING);
		// Reloading cfg_1 reads the store itself, not the settings object in memory, so this
		// proves the new game was saved.
		Object saved = Handset.reload("Settings", "cfg_1");
		assertEquals(1, Handset.num(saved, "level"));
		assertEquals(0, Handset.num(saved, "score"));
		assertPlaying(1, 3, 3, 49, 0);
	}

	@Test
	public void walkingPicksUpKnivesTreasureAndPotion() throws Exception {
		Handset.play();
		Object player = Handset.player();
		// Energy is lowered so that the potion's refill to 49 shows; 30 stepped frames of right
		// carry the player over the pickups.
		Handset.set(player, "energy", Integer.valueOf(20));
		Handset.hold(Handset.RIGHT, 30);
		assertEquals("knives +3", 6, Handset.num(player, "knives"));
		assertEquals("treasure counts as bonus", 50, Handset.num(Handset.game, "itemPoints"));
		assertEquals("potion fills the energy", 49, Handset.num(player, "energy"));
	}

	@Test
	public void exitCountsBonusGivesLifeAndSavesNextLevel() throws Exception {
		Handset.play();
		Object player = Handset.player();
		// With the key, 900 points and 100 points of pending bonus, counting the bonus at the exit
		// ends on exactly 1000, the score that gives the extra life.
		Handset.set(player, "hasKey", Boolean.TRUE);
		Handset.set(Handset.game, "score", Integer.valueOf(900));
		Handset.set(Handset.game, "itemPoints", Integer.valueOf(50));
		Handset.set(Handset.game, "killPoints", Integer.valueOf(50));
		// placeAt(720) sets scrollX to 660 and positionX to 60; from there, holding right reaches
		// the exit within 60 frames.
		Handset.placeAt(30 * 24);
		Handset.press(Handset.RIGHT);
		Handset.framesUntil(Handset.END_LEVEL, 60);
		Handset.release(Handset.RIGHT);
		Handset.frames(25);
		assertEquals(1000, score());
		assertEquals("extra life at 1000", 4, Handset.num(player, "lives"));
		Handset.tap(Handset.FIRE);
		Handset.framesUntil(Handset.PLAYING, 20);
		assertEquals(2, level());
		Object saved = Handset.reload("Settings", "cfg_1");
		assertEquals(2, Handset.num(saved, "level"));
		assertEquals(1000, Handset.num(saved, "score"));
	}

	// Puts the player with no energy left in front of the level's archer and lets it shoot.
	static void dieByArrow() throws Exception {
		// With energy 0, any arrow kills; placeAt(672) sets scrollX to 612, and 200 frames leave
		// the archer time to shoot.
		Handset.set(Handset.player(), "energy", Integer.valueOf(0));
		Handset.placeAt(28 * 24);
		Handset.framesUntil(Handset.PLAYER_DEATH, 200);
	}

	@Test
	public void deathCostsLifeThenGameOverSavesInitials() throws Exception {
		Handset.play();
		// With one life left, the first death takes lives to 0 yet restarts the level; only the
		// second death leads to entering initials.
		Handset.set(Handset.player(), "lives", Integer.valueOf(1));
		dieByArrow();
		assertEquals(0, Handset.num(Handset.player(), "lives"));
		Handset.frame();
		assertEquals("Jste mrtev! banner", 0xceaa63, Handset.pixel(2, 62));
		Handset.framesUntil(Handset.PLAYING, 60);
		assertEquals("level restarts", 1, level());
		// The restarted level puts the player back at world x 24, and the record already holds
		// lives 0.
		assertEquals(24, Handset.worldX());
		assertEquals(0, Handset.num(Handset.reload("Settings", "cfg_1"), "lives"));
		Handset.frames(30);
		Handset.set(Handset.game, "score", Integer.valueOf(2500));
		dieByArrow();
		Handset.framesUntil(Handset.ENTER_INITS, 60);
		// One right on the first letter and four fires enter BAA and end on the HIGHSCORES screen,
		// as the reloaded his_1 confirms; 2500 ranks above the old third place of 2400.
		Handset.tap(Handset.RIGHT);
		for (int i = 0; i < 4; i++) {
			Handset.tap(Handset.FIRE);
		}
		assertEquals(Handset.HIGHSCORES, Handset.state());
		Object table = Handset.reload("Highscores", "his_1");
		assertEquals("BAA", ((String[]) Handset.get(table, "names"))[2]);
		assertEquals(2500, ((int[]) Handset.get(table, "scores"))[2]);
		assertEquals("the old third place moved down", 2400, ((int[]) Handset.get(table, "scores"))[3]);
	}

	@Test
	public void softKeysPauseResumeAndMenuContinues() throws Exception {
		Handset.toMenu();
		Handset.newGame();
		// The game thread runs freely here, so a sleep lets play get going before the first soft
		// key.
		Thread.sleep(1500);
		Handset.command("cmdPauseLeft");
		assertEquals(Handset.PAUSED, Handset.state());
		int x = Handset.worldX();
		// Right stays held through the pause and the resume, so the game can move right only once
		// cmdCancel returns to play.
		Handset.press(Handset.RIGHT);
		Thread.sleep(300);
		assertEquals("paused game stands still", x, Handset.worldX());
		Handset.command("cmdCancel");
		Thread.sleep(300);
		Handset.release(Handset.RIGHT);
		assertEquals(Handset.PLAYING, Handset.state());
		assertTrue("resumed game moves", Handset.worldX() > x);
		x = Handset.worldX();
		Handset.command("cmdPauseRight");
		// Quitting to the menu keeps the game: selection moves to item 0, and fire returns to
		// level 1 within 3 pixels of x instead of loading it again.
		Handset.command("cmdQuit");
		assertEquals(Handset.MAIN_MENU, Handset.state());
		assertEquals(0, Handset.num(Handset.game, "menuSelection"));
		Handset.tap(Handset.FIRE);
		assertEquals(Handset.PLAYING, Handset.state());
		assertEquals(1, level());
		assertEquals("same game, not reloaded", x, Handset.worldX(), 3);
	}

	@Test
	public void savedGameContinuesAfterRestart() throws Exception {
		Handset.toMenu();
		// Saves a game in progress, then starts again without wiping the stores, so the menu opens
		// on item 0 and continuing restores exactly those values.
		Handset.call(Handset.settings(), "updateSettings", 3, 2, 5, 30, 700, 0, 1);
		Handset.start(false);
		Handset.waitFor(Handset.MAIN_LOGO);
		Handset.tap(Handset.FIRE);
		Handset.waitFor(Handset.MAIN_MENU);
		assertEquals("Pokracovat", 0, Handset.num(Handset.game, "menuSelection"));
		Handset.tap(Handset.FIRE);
		Handset.waitFor(Handset.PLAYING);
		assertPlaying(3, 2, 5, 30, 700);
	}

	@Test
	public void soundToggleIsSavedAndEffectsPlayOnlyWhenOn() throws Exception {
		Handset.toMenu();
		// players[0] is the Player of effect 0, static on SoundManager, whose class comes from the
		// MIDlet class loader.
		Player effect = (Player) ((Object[]) Handset.get(Handset.type("SoundManager"), "players"))[0];
		Handset.choose(2);
		assertEquals("sound was on, now off", 0, Handset.num(Handset.game, "soundEnabled"));
		assertEquals(0, Handset.num(Handset.reload("Settings", "cfg_1"), "sound"));
		// Stopping the effect means a STARTED state can only come from a later press; the press
		// that turns sound back on is handled while sound is still off, so it must play nothing.
		effect.stop();
		Handset.tap(Handset.FIRE);
		assertFalse("no effect with sound off", effect.getState() == Player.STARTED);
		assertEquals(1, Handset.num(Handset.game, "soundEnabled"));
		assertEquals(1, Handset.num(Handset.reload("Settings", "cfg_1"), "sound"));
		Handset.tap(Handset.FIRE);
		assertEquals("the menu choice plays effect 0", Player.STARTED, effect.getState());
	}

	private static void secondPageThenMenu(boolean softKey) throws Exception {
		Handset.tap(Handset.DOWN);
		assertEquals("second page", Boolean.TRUE, Handset.get(Handset.game, "secondPage"));
		if (softKey) {
			Handset.command("cmdBack");
		} else {
			Handset.tap(Handset.FIRE);
		}
		Handset.waitFor(Handset.MAIN_MENU);
	}

	@Test
	public void helpHasTwoPages() throws Exception {
		Handset.toMenu();
		Handset.choose(3);
		Handset.waitFor(Handset.TECH_INFO);
		secondPageThenMenu(false);
	}

	@Test
	public void controlsShowThePlayersFrames() throws Exception {
		Handset.toMenu();
		Handset.choose(4);
		Handset.waitFor(Handset.END_BANNER);
		Thread.sleep(200);
		// The controls screen uses screen state END_BANNER; the sleep lets it be drawn before a
		// pixel of the player sheet is read.
		assertEquals("a frame of the player sheet", 0x285ac8, Handset.pixel(12, 28));
		secondPageThenMenu(true);
	}

	@Test
	public void highScoresShowTheSavedTable() throws Exception {
		Handset.toMenu();
		Handset.choose(5);
		Handset.waitFor(Handset.HIGHSCORES);
		// Even after a wiped start the table is full: history holds the default scores, 3000 first
		// and 1800 with FPX last.
		Object table = Handset.get(Handset.game, "history");
		int[] scores = (int[]) Handset.get(table, "scores");
		assertEquals(3000, scores[0]);
		assertEquals(1800, scores[4]);
		assertEquals("FPX", ((String[]) Handset.get(table, "names"))[4]);
		Handset.tap(Handset.FIRE);
		Handset.waitFor(Handset.MAIN_MENU);
	}

	@Test
	public void creditsReturnToMenu() throws Exception {
		Handset.toMenu();
		Handset.choose(6);
		Handset.waitFor(Handset.CREDITS);
		Handset.tap(Handset.FIRE);
		Handset.waitFor(Handset.MAIN_MENU);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Handset.toMenu();
		// Keeps the MIDlet and its thread from before the exit, then waits up to 40 times 50 ms
		// for MIDletBridge to report another MIDlet; the game must clear gameThread, and its old
		// thread must end within 8 seconds.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Thread thread = (Thread) Handset.get(Handset.game, "gameThread");
		Handset.choose(7);
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(50);
		}
		assertNotSame("the handset's launcher took over", midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(null, Handset.get(Handset.game, "gameThread"));
		thread.join(8000);
		assertFalse(thread.isAlive());
	}
}
