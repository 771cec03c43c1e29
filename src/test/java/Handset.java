import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game the way the handset does: Midlet started by MicroEmulator's Headless emulator in this
// JVM, its classes defined by the MIDlet class loader, so the test reaches them by reflection only.
final class Handset {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/**
	 * These must equal the byte values the game stores in screenState.
	 */
	static final int PLAYING = 0, MAIN_LOGO = 1, MAIN_MENU = 2, HELP_TEXT = 3, END_LEVEL = 4, PLAYER_DEATH = 5, PAUSED = 7,
			END_BANNER = 11, TECH_INFO = 12, HIGHSCORES = 13, ENTER_INITS = 15,
			GAME_OVER = 16, CREDITS = 18;
	static Canvas canvas;
	static Class<?> game;
	private static Thread stepped;

	// Starts Midlet; wipe empties the record stores first, else the records of the last run are kept.
	static void start(boolean wipe) throws Exception {
		// Set once per JVM, so every start in a run shares one home. user.home points there too,
		// which is where .microemulator and its record stores are written.
		if (System.getProperty("kyro.home") == null) {
			File home = File.createTempFile("kyro", "home");
			// createTempFile makes a plain file, so it is deleted and made again as a directory
			// under the same unique name.
			home.delete();
			home.mkdirs();
			System.setProperty("kyro.home", home.getPath());
			System.setProperty("user.home", home.getPath());
		}
		if (canvas != null) {
			// The previous game's thread is stopped first so two games do not run at once.
			call(canvas, "stopThread");
		}
		if (wipe) {
			delete(new File(System.getProperty("kyro.home"), ".microemulator"));
		}
		// The wait below needs a canvas other than the last run's, or it could return the old game
		// at once.
		Canvas last = canvas;
		// the test maps (src/test/resources) load through the MIDlet class loader as the game's own do
		String testClasses = new File(Handset.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Headless.main(new String[] { "--quiet", "--rms", "file", "--appclasspath", testClasses, "Midlet" });
		// This waits up to 200 × 50 ms = 10 s. If no canvas appears, canvas stays null and the
		// next line throws.
		for (int i = 0; i < 200 && (canvas == last || canvas == null); i++) {
			Thread.sleep(50);
			Displayable current = display().getCurrent();
			canvas = current instanceof Canvas ? (Canvas) current : null;
		}
		game = canvas.getClass();
		stepped = null;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Starts the game and waits through the loading bar and the title to the main menu.
	static void toMenu() throws Exception {
		start(true);
		waitFor(MAIN_LOGO);
		tap(FIRE);
		waitFor(MAIN_MENU);
	}

	// From the main menu: "Spustit", the story, then fire into play on level 1.
	static void newGame() throws Exception {
		choose(1);
		waitFor(HELP_TEXT);
		tap(FIRE);
		waitFor(PLAYING);
	}

	// Walks the main menu with right until the item is selected, then fires.
	static void choose(int item) throws Exception {
		for (int i = 0; i < 10 && ((Integer) get(game, "menuSelection")).intValue() != item; i++) {
			tap(RIGHT);
		}
		tap(FIRE);
	}

	static void press(int key) throws Exception {
		display().keyPressed(key);
		settle();
	}

	static void release(int key) throws Exception {
		display().keyReleased(key);
		settle();
	}

	// Lets the handset deliver a key and, when the test runs the frames, runs one.
	private static void settle() throws Exception {
		// In a stepped game one frame is run after each key, so the game reads the key before the
		// next one arrives.
		Thread.sleep(stepped == null ? 200 : 30);
		if (stepped != null) {
			frame();
		}
	}

	static void tap(int key) throws Exception {
		press(key);
		release(key);
	}

	// Holds a key for that many frames of a stepped game.
	static void hold(int key, int n) throws Exception {
		press(key);
		frames(n);
		release(key);
	}

	// Chooses the soft-key command held in the GameCanvas field of that name, as the handset does.
	static void command(String name) throws Exception {
		display().commandAction((Command) get(game, name), canvas);
		Thread.sleep(100);
	}

	static int state() {
		// screenState is a byte field, so it comes back boxed as Byte.
		return ((Byte) get(game, "screenState")).intValue();
	}

	static void waitFor(int screenState) throws Exception {
		// This waits up to 400 × 50 ms = 20 s of the game's own thread.
		for (int i = 0; i < 400 && state() != screenState; i++) {
			Thread.sleep(50);
		}
		if (state() != screenState) {
			throw new AssertionError("screen state " + state() + ", waited for " + screenState);
		}
	}

	// Stops the game's thread, so that the test itself runs the frames of GameCanvas.run.
	static void stopThread() throws Exception {
		// The thread is fetched before stopThread so it can still be joined afterwards.
		Thread thread = (Thread) get(game, "gameThread");
		call(canvas, "stopThread");
		thread.join(5000);
		// A non-null stepped makes settle() run a frame after each key.
		stepped = thread;
	}

	// One turn of GameCanvas.run's loop.
	static void frame() throws Exception {
		// Drawing goes into backBuffer, which pixel() reads.
		Graphics g = backBuffer().getGraphics();
		// Game logic runs only while playing. Other screens are only drawn.
		if (state() == PLAYING) {
			call(game, "updateGameFrame");
			call(canvas, "drawGame", g);
		} else {
			call(canvas, "drawScreen", g);
		}
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	// Runs frames until the screen state is reached, at most max of them.
	static void framesUntil(int screenState, int max) throws Exception {
		for (int i = 0; i < max && state() != screenState; i++) {
			frame();
		}
		if (state() != screenState) {
			throw new AssertionError("screen state " + state() + ", played for " + screenState);
		}
	}

	// Stops the thread of a new game on level 1 once the player stands on the floor.
	static void play() throws Exception {
		toMenu();
		newGame();
		stopThread();
		// The 30 frames let the player fall onto the floor.
		frames(30);
	}

	// Moves the view so that the player stands at that pixel of the level, 60 pixels into the screen.
	static void placeAt(int worldX) throws Exception {
		set(game, "scrollX", Integer.valueOf(worldX - 60));
		set(player(), "positionX", Integer.valueOf(60));
		// placeAt(720) sets scrollX to 660 and positionX to 60. One frame then lets the game react
		// to the new place.
		frame();
	}

	static int worldX() {
		return num(player(), "positionX") + num(game, "scrollX");
	}

	static Object settings() {
		return get(game, "settings");
	}

	// A record store read afresh through the game's own class, as the next start would read it.
	static Object reload(String type, String store) throws Exception {
		Object records = type(type).getConstructor(String.class).newInstance(store);
		call(records, "Settings".equals(type) ? "loadSettings" : "loadHighscores");
		return records;
	}

	static Image backBuffer() {
		return (Image) get(game, "backBuffer");
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		backBuffer().getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is dropped, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	static Object player() {
		return get(game, "player");
	}

	static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, game.getClassLoader());
	}

	static Object get(Object target, String name) {
		try {
			// A Class target means a static field, read with a null receiver.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Object target, String name) {
		// Superclasses are searched so inherited fields, such as positionX on the player, are
		// found.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				// Methods are matched by name and argument count only, and the first match wins.
				// Overloads with the same count are not told apart.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					try {
						return methods[i].invoke(target instanceof Class ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// The game's own exception is rethrown so the test fails with it. A cause
						// that is not an Exception stays wrapped.
						throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
