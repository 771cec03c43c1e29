/*
 * Runs a small fixed-size game on a MIDP Canvas, with one worker thread that draws every frame
 * into an off-screen image and a paint method that only copies that image to the display. The byte
 * field screenState selects what each frame does. In STATE_PLAYING the thread calls
 * updateGameFrame, which handles physics, tile effects, platforms and enemies, and then drawGame.
 * In every other state it calls drawScreen, which runs the logo, menus, text pages, loading steps,
 * end-of-level tally, death, initials entry and exit. Key events only set static boolean flags
 * that the frame code reads and clears, and command events go through commandAction to
 * handleCommand. Nearly all state is static and is shared between the worker thread and the event
 * callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /* Screen states */
    private static final byte STATE_PLAYING = 0;
    /**
     * run sends STATE_PLAYING (0) to the game update and draw; it sends every other value to
     * drawScreen. drawScreen never runs while the state is 0, so 0 can never equal a menu state,
     * and assigning it to drawnState forces a menu screen to be redrawn.
     */
    private static final byte STATE_MAIN_LOGO = 1;
    private static final byte STATE_MAIN_MENU = 2;
    private static final byte STATE_STORY = 3;
    private static final byte STATE_END_LEVEL = 4;
    private static final byte STATE_PLAYER_DEATH = 5;
    private static final byte STATE_LOADING = 6;
    private static final byte STATE_PAUSED = 7;
    private static final byte STATE_EXIT = 8;
    private static final byte STATE_STARTUP_LOADING = 9;
    private static final byte STATE_WORLD_MENU = 10;
    private static final byte STATE_CONTROLS = 11;
    private static final byte STATE_HELP = 12;
    private static final byte STATE_HIGHSCORES = 13;
    private static final byte STATE_STARTUP = 14;
    private static final byte STATE_ENTER_INITS = 15;
    private static final byte STATE_GAME_OVER = 16;
    private static final byte STATE_SPLASH = 17;
    private static final byte STATE_CREDITS = 18;

    /**
     * These two values are passed to setColor. The first fills the background of menu screens and
     * the second draws their text and lines.
     */
    private static final int COL_BG_LIGHT = 13544035;
    private static final int COL_TEXT_DARK = 5914913;

    /**
     * run pads each frame to at least this many milliseconds, which caps the loop at 20 frames per
     * second when a frame's work finishes early.
     */
    private static final long GAME_FRAME_MILLIS = 50L;

    /**
     * These record what updateCommands last offered. handleCommand reads them: outside play, Ok
     * counts as fire only when the left command is shown, and Back leaves a screen only when the
     * right command is shown.
     */
    private static boolean showLeftCommand = false;
    private static boolean showRightCommand = false;

    /**
     * The index into this array is menuSelection in the main menu. The fire handler maps it to
     * actions: 0 starts or resumes play, 1 resets progress and goes to the story, 2 toggles sound,
     * 3 help, 4 controls, 5 high scores, 6 credits, 7 exit.
     */
    private static final String[] menuLabels = {Strings.getText(1), Strings.getText(2), Strings.getText(10),
            Strings.getText(14), Strings.getText(13), Strings.getText(4), Strings.getText(20), Strings.getText(5)};
    /**
     * This array has two entries. It serves as the world-menu list, and it is also indexed by
     * world number minus one on the end-of-level screen.
     */
    private static final String[] worldLabels = {Strings.getText(6), Strings.getText(7)};

    /**
     * These are computed when a menu's static layout is drawn and reused every frame to clear and
     * redraw the selection bar between the rounded ends.
     */
    private static int menuLeftX = 0;
    private static int menuRightX = 0;
    private static int menuBaseY = 0;
    private static int menuSelection = 0;
    /**
     * Height of the HUD band at the top of the screen. The stage viewport starts below it, and the
     * HUD image file name is built from it, so the value is 16 and the file is "/br16.i".
     */
    private static int topOffset;

    /* General state machine and flags */
    private static byte screenState;
    /**
     * The state to enter when STATE_LOADING has finished all stepGame phases.
     */
    private static byte nextState;
    /**
     * The state whose static layout is currently on the back buffer. Setting it to 0 makes
     * drawScreen redraw the layout on the next frame, which is how page changes take effect.
     */
    private static byte drawnState;
    /**
     * Page flags for the multi-page text screens. Only the story screen reads thirdPage.
     */
    private static boolean secondPage;
    private static boolean thirdPage;
    /**
     * Set when the player quits from pause to the main menu. Menu entry 0 then returns straight to
     * play without reloading the level.
     */
    private static boolean continuePossible;
    /**
     * phase is the level-setup step: stepGame advances it from 1 to 6, one step per frame, and
     * sets it to 0 when done. loadPhase counts startup loading steps from 0 to 5.
     */
    private static int phase;
    private static int loadPhase;
    /**
     * Frame counter for the timed logo and splash screens.
     */
    private static int countdown;
    /**
     * Toggled on every frame of initials entry, so the letter being edited shows on alternate
     * frames.
     */
    private static boolean cursorBlink;

    /* Display metrics and back buffer */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Equal to screenHeight - 128, which is 0 at the fixed size. Layouts add a fraction of it to y
     * positions.
     */
    public static int verticalCenterOffset;
    /**
     * Set in the first startup loading step. canMoveHorizontally and canMoveVertically use them as
     * the screen-centre thresholds for scrolling.
     */
    private static int halfWidth;
    private static int halfHeight;

    /* Instance of the midlet */
    private static Midlet midlet;

    /**
     * Map scroll offset in pixels. A sprite's world position is its screen position plus this
     * offset, and every tile probe adds it.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Horizontal speed. It rises or falls by 1 per frame toward plus or minus player.maxSpeed
     * while a direction is held, and decays by 1 toward 0 otherwise.
     */
    private static int velocityX;
    /**
     * Per-frame movement. deltaY persists between frames as vertical speed: gravity adds 1 per
     * frame up to 4, a jump sets it to -11, and tile effects may override it.
     */
    private static int deltaX;
    private static int deltaY;
    /**
     * Largest scroll offsets allowed in each direction, computed in the last stepGame phase.
     */
    private static int levelMapWidth;
    private static int levelMapHeight;
    /**
     * stepGame copies currentWorld into previousWorld before recomputing it, so worldChanged
     * reports whether the newly loaded level lies in a different world.
     */
    public static byte currentWorld = 0;
    public static byte previousWorld = 0;
    public static byte levelNumber;
    /**
     * The HUD is redrawn only when this is set. drawGame clears it after drawing, and pickups,
     * hits and knife throws set it again.
     */
    private static boolean needsRedraw;

    /**
     * Either 0 or 1. It is loaded from settings.sound, flipped by menu entry 2, and written back
     * through updateSettings.
     */
    private static int soundEnabled = 0;
    /**
     * Sounds are registered in this order, and the index is what playSoundEffect receives. Index 0
     * plays on fire presses and hits, 1 on the bouncing tile, and 2 on pickups and extra lives.
     */
    private static final String[] soundNames = {"ph", "bg", "ky"};

    /**
     * Latch for direction keys on menu screens. A direction acts only when the latch is clear and
     * then sets it. drawScreen clears it once no direction is held, so each press moves a menu or
     * page exactly once.
     */
    private static boolean keyConsumed;
    /**
     * fireKey is set by a press. fireHeld latches after the press is consumed and is cleared on
     * release, so fireJustPressed returns true once per press. drawScreen also clears both at the
     * end of every non-play frame.
     */
    private static boolean fireHeld;
    private static boolean downHeld;
    private static boolean upHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireKey;
    private static boolean throwKey;
    private static boolean jumpLeft;
    private static boolean jumpRight;
    /**
     * Set when left or right is released. updateKeyRepeat uses them to turn a release followed
     * quickly by up into a diagonal jump.
     */
    private static boolean releasedRight;
    private static boolean releasedLeft;

    /**
     * Counts updateKeyRepeat calls since a left or right release. A diagonal jump is granted only
     * while it is below 10.
     */
    private static int diagonalFrames;
    /**
     * Floating score popup: its value, its screen position, and the number of frames it has left
     * to show.
     */
    private static int popupPoints;
    private static int popupX;
    private static int popupY;
    private static int popupLife;
    /**
     * Points banked during a level. The end-of-level screen moves them into score 5 at a time, and
     * on game over they are added in full.
     */
    private static int itemPoints;
    private static int killPoints;
    private static int score;
    /**
     * initialSlot is the letter position being edited (0 to 2, and 3 when finished). initialCursor
     * indexes the A–Z table. initials always holds three characters.
     */
    private static int initialSlot;
    private static int initialCursor;
    private static String initials;
    /**
     * Becomes true when the end-of-level tally has drained both banks. Fire leaves that screen
     * only after that.
     */
    private static boolean levelDone;

    private static Image scoreIcon;
    private static Image pointsImage;
    private static Image digitsImage;
    private static Image hudImage;
    private static Image titleImage;
    private static Image spriteSheet;
    private static Image splashImage;

    /**
     * run keeps looping only while this field still refers to the thread running the loop.
     * stopThread sets it to null, so the loop ends after the current frame.
     */
    private static volatile Thread gameThread = null;

    /**
     * Sprite group painted by drawGame. clearLevel sets it to null and stepGame phase 3 rebuilds
     * it for each level.
     */
    public static SpriteGroup stage;
    private static Settings settings;
    private static Highscores history;
    private static Prince player;
    private static Projectile knife;
    private static TiledSprite impact;
    /**
     * All drawing goes to this image from the game thread, and paint only copies it to the screen.
     */
    private static Image backBuffer;

    /**
     * commandAction identifies commands by comparing these labels. If two labels are equal, the
     * earlier check decides how that command is treated.
     */
    private static final String labelOk = Strings.getText(0);
    private static final String labelBack = Strings.getText(9);
    private static final String labelCancel = Strings.getText(35);
    private static final String labelQuit = Strings.getText(36);
    private static final String labelExit = Strings.getText(31);

    /* Command menus */
    private static Command cmdLeftEmpty;
    /**
     * The two pause commands use the labels " " and "  ". commandAction treats either as both
     * select and menu, and handleCommand handles that pair as a select.
     */
    private static Command cmdPauseLeft;
    private static Command cmdPauseRight;
    private static Command cmdOk;
    private static Command cmdBack;
    private static Command cmdCancel;
    private static Command cmdQuit;
    private static Command cmdExit;

    /**
     * Fixes the screen at 128x128, allocates the back buffer, creates every command, and starts in
     * STATE_STARTUP with level-setup phase 1, loading step 0 and a countdown of 80. The image
     * loaded from "/log.i" is thrown away, and any exception from that load is ignored.
     */
    public GameCanvas(Midlet midlet) {
        screenWidth = 128;
        screenHeight = 128;
        backBuffer = Image.createImage(screenWidth, screenHeight);

        this.midlet = midlet;

        this.verticalCenterOffset = screenHeight - 128;
        topOffset = 16;

        try {
            Image.createImage("/log.i");
        } catch (Exception ike) {}

        this.screenState = STATE_STARTUP;
        this.phase = 1;
        this.loadPhase = 0;
        this.countdown = 80;

        cmdOk = new Command(labelOk, Command.SCREEN, 1);
        cmdBack = new Command(labelBack, Command.SCREEN, 1);
        cmdCancel = new Command(labelCancel, Command.SCREEN, 1);
        cmdQuit = new Command(labelQuit, Command.SCREEN, 1);
        cmdExit = new Command(labelExit, Command.SCREEN, 1);
        cmdLeftEmpty = new Command("", Command.SCREEN, 1);
        cmdPauseLeft = new Command(" ", Command.SCREEN, 1);
        cmdPauseRight = new Command("  ", Command.SCREEN, 1);

        setCommandListener(this);
    }

    /**
     * Only copies the frame the game thread last finished into the back buffer.
     */
    public final void paint(Graphics gr) {
        gr.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * serviceRepaints blocks until paint has run, so each frame is on screen before the thread
     * starts drawing the next one.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Does one startup step per call. STATE_STARTUP_LOADING calls it once per frame until
     * loadPhase reaches 5. The order matters: step 2 loads the sprite sheet that step 4 passes to
     * the player sprite, and step 3 loads the settings and high scores read by later screens.
     */
    private void stepLoading() throws Exception {

        switch (this.loadPhase) {
            case 0:
                halfWidth = screenWidth >> 1;
                halfHeight = screenHeight >> 1;

                this.loadPhase++;
                return;

            case 1:

                splashImage = null;
                this.loadPhase++;
                return;

            case 2:
                spriteSheet = Image.createImage("/hs.i");
                hudImage = Image.createImage("/br" + topOffset + ".i");

                digitsImage = Image.createImage("/nb.i");
                scoreIcon = Image.createImage("/sc.i");

                pointsImage = Image.createImage("/pt.i");

                this.loadPhase++;
                return;

            case 3:
                TextRenderer.loadFonts();

                settings = new Settings("cfg_1");
                settings.loadSettings();

                history = new Highscores("his_1");
                history.loadHighscores();

                soundEnabled = settings.sound;

                // The sound manager is sized to the number of names, and each name is registered
                // with the same parameters, so a sound's index is its position in soundNames.
                SoundManager.init(soundNames.length);
                SoundManager.register(soundNames[0], (byte) 0, 1, 0, false);

                for (int i = 1; i < soundNames.length; i++) {
                    SoundManager.register(soundNames[i], (byte) 0, 1, 0, false);
                }

                this.loadPhase++;
                return;

            case 4:
                // The hit effect sprite stays hidden until a hit moves it and shows it, and every
                // game frame hides it again.
                impact = new TiledSprite(Image.createImage("/ip.i"));
                impact.visible = false;

                knife = new Projectile(Image.createImage("/sh.i"), 13, 7, 0);
                player = new Prince(spriteSheet, 24, 24);

                this.loadPhase++;
                break;
        }
    }

    /**
     * Tears down the current level: it releases map images, removes every enemy from the highest
     * index down, unloads enemy images, removes each stage member, and drops the stage so stepGame
     * phase 3 builds a fresh one.
     */
    private void clearLevel() {

        MapLoader.releaseImages();

        for (int i = EnemyManager.enemyCount - 1; i >= 0; i--) {
            EnemyManager.removeEnemy(i);
        }

        EnemyManager.unloadImages();

        if (stage != null) {

            for (int i = 0; i < stage.count; i++)
                stage.remove(stage.get(i));
        }

        stage = null;
    }

    /**
     * Builds a level over six frames, one phase per call, while STATE_LOADING shows progress.
     * Phase 6 sets phase to 0, and STATE_LOADING then resets phase to 1 and switches to nextState.
     */
    private void stepGame() throws Exception {
        switch (this.phase) {
            case 1:
                scrollX = 0;
                scrollY = 0;
                velocityX = 0;
                deltaX = 0;
                deltaY = 0;
                popupPoints = 0;
                popupX = 0;
                popupY = 0;
                popupLife = 0;
                itemPoints = 0;
                killPoints = 0;
                initialCursor = 0;
                initialSlot = 0;
                initials = "AAA";
                levelDone = false;
                needsRedraw = true;
                continuePossible = false;

                fireHeld = false;
                keyConsumed = false;

                // Lives, knives, energy, score and level always come from the saved settings.
                // Reloading after a death or after finishing a level therefore resumes with
                // whatever values were stored just before.
                this.player.lives = settings.lives;
                this.player.knives = settings.knives;
                this.player.energy = settings.energy;
                score = settings.score;
                levelNumber = (byte)settings.level;
                previousWorld = currentWorld;
                currentWorld = MapLoader.worldOf(levelNumber);

                // This runs after the settings are read, so the stage is null from here until
                // phase 3 creates the new one.
                clearLevel();
                this.phase++;
                return;

            case 2:
                player.reset();

                knife.visible = false;

                this.phase++;
                return;

            case 3:
                stage = new SpriteGroup();
                // The viewport starts below the HUD band, at y 16 with height 112 on the 128-pixel
                // screen.
                stage.setViewport(0, topOffset, screenWidth, screenHeight - topOffset);
                stage.add(impact);
                stage.add(player);
                stage.add(knife);
                this.phase++;
                return;

            case 4:
                EnemyManager.loadImages();
                this.phase++;
                return;

            case 5:
                MapLoader.startLevel();
                this.phase++;
                return;

            case 6:
                // levelMapWidth is the map's pixel width less the width of six columns, and it is
                // the largest scrollX. levelMapHeight is the map height less viewRows - 1 rows,
                // and it bounds scrollY.
                levelMapWidth = MapLoader.toPixel(MapLoader.mapColumns) - MapLoader.toPixel(6);
                levelMapHeight = MapLoader.toPixel(MapLoader.mapRows) - MapLoader.toPixel(MapLoader.viewRows - 1);
                stage.add(MapLoader.view);

                this.phase = 0;

                break;
        }
    }

    final public static boolean worldChanged() {
        if (GameCanvas.previousWorld != GameCanvas.currentWorld)
            return true;
        else
            return false;
    }

    /**
     * Sorts a command by its label. Quit and Back become a menu request, Cancel, Ok and Exit
     * become a select request, and the two blank pause commands become both. Any other label
     * requests neither, and handleCommand then ignores it.
     */
    final public void commandAction(Command command, Displayable displayable) {

        boolean left = false;
        boolean right = false;

        if (command.getLabel().compareTo(labelQuit) == 0 ||
            command.getLabel().compareTo(labelBack) == 0) {

            right = true;
        } else

        if (command.getLabel().compareTo(labelCancel) == 0 ||
            command.getLabel().compareTo(labelOk) == 0 ||
            command.getLabel().compareTo(labelExit) == 0) {

            left = true;
        } else

        if (command.getLabel().compareTo(" ") == 0 ||
            command.getLabel().compareTo("  ") == 0) {

            left = true;
            right = true;
        }
        handleCommand(left, right);
    }

    final public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    final public void stopThread() {
        gameThread = null;
    }

    /**
     * Pauses when the canvas is hidden during play. Other screens are left in their current state.
     */
    final public void hideNotify() {
        if (this.screenState == STATE_PLAYING) {
            this.screenState = STATE_PAUSED;
        }
    }

    /**
     * Frame loop. It runs either the game update and draw or the menu screen, shows the frame,
     * then waits for the rest of the 50 ms slot. For example, 20 ms of work leads to a 30 ms wait.
     * The wait releases the monitor, and the continue skips the yield. Any exception ends the loop
     * silently.
     */
    final public void run() {
        Graphics g = backBuffer.getGraphics();

        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == gameThread) {
                long frameStart = System.currentTimeMillis();

                if (this.screenState == STATE_PLAYING) {
                    updateGameFrame();
                    drawGame(g);
                } else {
                    drawScreen(g);
                }

                repaintNow();

                long timeout;

                if ((timeout = System.currentTimeMillis() - frameStart) < GAME_FRAME_MILLIS) {
                    synchronized (this) {
                        wait(GAME_FRAME_MILLIS - timeout);
                        continue;
                    }
                }
                Thread.yield();
            }
        } catch (Exception exception) {}
    }

    /**
     * Does nothing while sound is off. It stops the effect first so the sound restarts from the
     * beginning when it is already playing.
     */
    private static void playSoundEffect(byte effectIndex) {

        if (soundEnabled == 0) return;
        SoundManager.stop(effectIndex);
        SoundManager.play(effectIndex);
    }

    /**
     * Removes every command this class adds, so callers can rebuild the set from scratch.
     */
    private void clearCommands() {
        removeCommand(cmdOk);
        removeCommand(cmdBack);
        removeCommand(cmdCancel);
        removeCommand(cmdQuit);
        removeCommand(cmdExit);
        removeCommand(cmdLeftEmpty);
        removeCommand(cmdPauseLeft);
        removeCommand(cmdPauseRight);
    }

    /**
     * Replaces the command set with Ok on the left and/or Back on the right, and records that
     * choice for handleCommand. It also sets the text color on g as a side effect. When the Back
     * label's right-aligned x is greater than 1, the empty-label command is added before Back.
     */
    private void updateCommands(Graphics g, boolean showLeft, boolean showRight) {
        clearCommands();
        g.setColor(COL_TEXT_DARK);
        showLeftCommand = showLeft;
        showRightCommand = showRight;

        if (showLeft) {
            addCommand(cmdOk);
        }

        if (showRight) {
            if (TextRenderer.rightX(labelBack) > 1) {
                addCommand(cmdLeftEmpty);
            }
            addCommand(cmdBack);
        }
    }

    private void drawBackground(Graphics g) {

        g.setColor(COL_BG_LIGHT);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(COL_TEXT_DARK);
    }

    /**
     * Runs one frame of a non-game screen in two parts. The static layout is drawn only when
     * screenState differs from drawnState. Input handling and animation then run every frame. Any
     * state change made in the second part takes effect on the next frame.
     */
    private void drawScreen(Graphics g) throws Exception {

        int textX = 0;
        int textY = 0;
        int minY = 0;
        String menuText = "";

        if (this.drawnState != this.screenState) {

            // Paused keeps the last game frame underneath instead of clearing the screen.
            if (this.screenState != STATE_PAUSED) {
                drawBackground(g);
            }

            switch (this.screenState) {

                case STATE_MAIN_LOGO:

                    if (titleImage == null) {
                        titleImage = Image.createImage("/tt.i");
                    }

                    // Subtraction binds tighter than shift, so this is (screenWidth - width) >> 1,
                    // which centres the image. A 100-pixel-wide title, for example, lands at x 14.
                    textX = screenWidth - titleImage.getWidth() >> 1;
                    g.setColor(COL_BG_LIGHT);
                    textY = screenHeight - titleImage.getHeight() >> 1;

                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(titleImage, textX, textY, Graphics.TOP | Graphics.LEFT);
                    // The logo exit test runs on every later frame. Starting from 160, it first
                    // succeeds on the 162nd check, about 8 seconds at 50 ms per frame.
                    this.countdown = 160;
                    break;

                case STATE_MAIN_MENU:
                case STATE_WORLD_MENU:

                    if (this.screenState == STATE_MAIN_MENU) {
                        // The widths computed here are not stored.
                        for (int i = 0; i < menuLabels.length; i++) {
                            TextRenderer.textWidth(menuLabels[i]);
                        }
                    }

                    if (this.screenState == STATE_WORLD_MENU) {
                        for (int i = 0; i < worldLabels.length; i++) {
                            TextRenderer.textWidth(worldLabels[i]);
                        }
                    }

                    // (screenHeight - fontHeight) >> 1 places the one-line selection bar at the
                    // vertical centre.
                    menuBaseY = screenHeight - TextRenderer.fontSizeFor("MAX") >> 1;

                    g.setColor(COL_TEXT_DARK);

                    // Draws tapering vertical lines outward from both bar ends. Row r spans from y
                    // + r to y + cornerHeight - r. With cornerHeight 9 and half 4, for example,
                    // the innermost line covers 0..9 and the outermost covers 4..5.
                    int cornerHeight = TextRenderer.fontSizeFor("MAX") - 1;
                    int half = cornerHeight >> 1;
                    menuLeftX = half;
                    menuRightX = screenWidth - half;

                    textY = menuBaseY;
                    int rowY = 0;

                    // rounded ends of the selection bar
                    do {
                        if (rowY > half) break;

                        minY = cornerHeight - rowY;

                        g.drawLine(menuLeftX - rowY, textY + rowY, menuLeftX - rowY, textY + minY);
                        g.drawLine(menuRightX + rowY, textY + rowY, menuRightX + rowY, textY + minY);

                        rowY++;
                    } while (true);

                    if (this.screenState == STATE_MAIN_MENU) {
                        // The main menu offers only Ok. The world menu also offers Back, which
                        // handleCommand turns into a return to the main menu.
                        updateCommands(g, true, false);
                    }

                    if (this.screenState == STATE_WORLD_MENU) {
                        updateCommands(g, true, true);
                    }
                    break;

                // Splits one long text into three pages. The first break starts at a third of the
                // length and moves forward until the text before it ends with a space. The second
                // break starts at two thirds and moves forward the same way from the first break.
                // With 90 characters, for example, the searches start at 30 and 60.
                case STATE_STORY:

                    TextRenderer.setMaxWidth(screenWidth);
                    String helpText = Strings.getText(24);
                    int middleLength = (helpText.length() / 3) << 1;
                    int textLength = helpText.length();

                    // split the text into three pages at word boundaries
                    int count = helpText.length() / 3;
                    while (!helpText.substring(0, count).endsWith(" ") && count < textLength) {
                        count++;
                    }

                    if (!secondPage) {
                        menuText = helpText.substring(0, count);
                    } else {
                        while (!helpText.substring(count, middleLength).endsWith(" ") &&
                               middleLength < textLength) {

                            middleLength++;
                        }

                        if (!thirdPage)
                            menuText = helpText.substring(count, middleLength);
                        else
                            menuText = helpText.substring(middleLength, textLength);
                    }

                    // Measures the page height and draws it vertically centred. The return value
                    // of drawText is then used as the bottom y of the drawn text, for placing the
                    // arrow.
                    int blockHeight = TextRenderer.measureHeight(menuText, 0, 0);
                    blockHeight = TextRenderer.drawText(g, menuText, 0, screenHeight - blockHeight >> 1);

                    // The arrow is 6 pixels wide, centred at x 61. A wide-top triangle points down
                    // on page one. Later pages draw a wide-bottom triangle pointing up, plus a
                    // downward one 4 pixels lower unless this is the last page. The y is clamped
                    // so all three rows fit on the screen.
                    textX = screenWidth - 5 >> 1;

                    if ((textY = blockHeight + TextRenderer.fontSizeFor("MAX")) > screenHeight) {
                        textY = screenHeight - 3;
                    }

                    if (!secondPage) {

                        g.drawLine(textX, textY, textX + 5, textY);
                        g.drawLine(textX + 1, textY + 1, textX + 4, textY + 1);
                        g.drawLine(textX + 2, textY + 2, textX + 3, textY + 2);
                    } else {

                        g.drawLine(textX + 2, textY, textX + 3, textY);
                        g.drawLine(textX + 1, textY + 1, textX + 4, textY + 1);
                        g.drawLine(textX, textY + 2, textX + 5, textY + 2);

                        if (!thirdPage) {
                            textY += 4;
                            g.drawLine(textX, textY, textX + 5, textY);
                            g.drawLine(textX + 1, textY + 1, textX + 4, textY + 1);
                            g.drawLine(textX + 2, textY + 2, textX + 3, textY + 2);
                        }
                    }

                    TextRenderer.setMaxWidth(screenWidth);
                    updateCommands(g, true, false);
                    break;

                // Shows two pages of three sprite-sheet icons with key hints. The arrays hold cell
                // indices into the sheet, whose cells are 24 pixels square. Three icons with two
                // 12-pixel gaps make 96 pixels, so the block starts at (128 - 96) >> 1 = 16.
                case STATE_CONTROLS:
                    int[] bannerTypeA = {11, 0, 10};
                    int[] bannerTypeB = {4, 6, 8};

                    int[] payload;

                    if (!secondPage) {
                        payload = bannerTypeA;
                    } else {
                        payload = bannerTypeB;
                    }

                    int bodyHeight = payload.length * 24 + (payload.length - 1) * 12;
                    textY = (screenHeight - bodyHeight >> 1);

                    if (!secondPage) {
                        TextRenderer.drawText(g, Strings.getText(15) + " - 1, 2, 3",
                            36, textY + 12);

                        TextRenderer.drawText(g, Strings.getText(16) + " - 4, 6",
                            36, textY + 36 + 12);

                        TextRenderer.drawText(g, Strings.getText(17) + " - 8",
                            36, textY + 72 + 12);

                    } else {
                        TextRenderer.drawText(g, Strings.getText(18) + " - 5",
                            36, textY + 12);

                        TextRenderer.drawText(g, Strings.getText(19) + " - 5",
                            36, textY + 36 + 12);

                        TextRenderer.drawText(g, Strings.getText(21) + " - 7",
                            36, textY + 72 + 12);
                    }

                    for (int i = 0; i < payload.length; i++) {

                        // Clips to one 24x24 cell and shifts the whole sheet so that the wanted
                        // cell falls inside the clip. Column is index % cellsPerRow and row is
                        // index / cellsPerRow. On a sheet 96 pixels wide, for example, index 11 is
                        // column 3, row 2, so the sheet is drawn 72 pixels left and 48 pixels up.
                        // The full clip is restored afterward.
                        g.clipRect(0, textY + i * 24, 24, 24);
                        g.drawImage(spriteSheet,
                            0 - payload[i] % (spriteSheet.getWidth() / 24) * 24,
                            textY + i * 24 - payload[i] / (spriteSheet.getWidth() / 24) * 24,
                            Graphics.TOP | Graphics.LEFT);

                        g.setClip(0, 0, screenWidth, screenHeight);
                        // textY grows by 12 per icon on top of the i * 24 step, so icon i sits 36
                        // * i pixels below the start. That matches the 36-pixel spacing of the
                        // labels, which sit 12 pixels lower.
                        textY += 12;
                    }

                    textX = screenWidth - 5 >> 1;

                    // After the loop textY is start + 36, so adding 72 puts the arrow at start +
                    // 108, which is 124 when the block starts at 16.
                    if ((textY = (textY + payload.length * 24)) > screenHeight) {
                        textY = screenHeight - 3;
                    }

                    if (!secondPage) {
                        g.drawLine(textX, textY, textX + 5, textY);
                        g.drawLine(textX + 1, textY + 1, textX + 4, textY + 1);
                        g.drawLine(textX + 2, textY + 2, textX + 3, textY + 2);
                    } else {
                        g.drawLine(textX + 2, textY, textX + 3, textY);
                        g.drawLine(textX + 1, textY + 1, textX + 4, textY + 1);
                        g.drawLine(textX, textY + 2, textX + 5, textY + 2);
                    }

                    updateCommands(g, false, true);
                    break;

                case STATE_HELP:

                    TextRenderer.setMaxWidth(screenWidth);

                    int fontHeight = TextRenderer.fontSizeFor("MAX");

                    if (!secondPage) {
                        String text1= "- " + Strings.getText(28);
                        String text2= "- " + Strings.getText(29);
                        String text3= "- " + Strings.getText(32);

                        // The nested measurements compute the total height of the three items,
                        // with one font height between each pair. The block is then drawn from
                        // (screenHeight - total) >> 1, and each drawText result is the starting y
                        // for the next item.
                        blockHeight = TextRenderer.measureHeight(text3, 0, TextRenderer.measureHeight(text2, 0, TextRenderer.measureHeight(text1, 0, 0) + fontHeight) + fontHeight);
                        blockHeight = TextRenderer.drawText(g, text3, 0, TextRenderer.drawText(g, text2, 0, TextRenderer.drawText(g, text1, 0, screenHeight - blockHeight >> 1) + fontHeight) + fontHeight);

                        textX = screenWidth - 5 >> 1;

                        if ((textY = blockHeight + (TextRenderer.fontSizeFor("SMALL") + 3)) > screenHeight) {
                            textY = screenHeight - 3;
                        }

                        g.drawLine(textX, textY, textX + 5, textY);
                        g.drawLine(textX + 1, textY + 1, textX + 4, textY + 1);
                        g.drawLine(textX + 2, textY + 2, textX + 3, textY + 2);

                    } else {

                        String text1 = "- " + Strings.getText(30);
                        // The second item repeats the first item's text with " 1000 " and string
                        // 31 appended.
                        String text2 = text1 + " 1000 " + Strings.getText(31);
                        String text3 = "- " + Strings.getText(33);

                        blockHeight = TextRenderer.measureHeight(text3, 0, TextRenderer.measureHeight(text2, 0, 0) + fontHeight);
                        blockHeight = TextRenderer.drawText(g, text3, 0, TextRenderer.drawText(g, text2, 0, screenHeight - blockHeight >> 1) + fontHeight);

                        textX = screenWidth - 5 >> 1;

                        if ((textY = blockHeight + (TextRenderer.fontSizeFor("SMALL") + 3)) > screenHeight) {
                            textY = screenHeight - 3;
                        }
                        g.drawLine(textX + 2, textY, textX + 3, textY);
                        g.drawLine(textX + 1, textY + 1, textX + 4, textY + 1);
                        g.drawLine(textX, textY + 2, textX + 5, textY + 2);
                    }

                    TextRenderer.setMaxWidth(screenWidth);

                    updateCommands(g, false, true);
                    break;

                case STATE_HIGHSCORES:
                    // One row per stored score, spaced one large-font height plus 3 pixels apart
                    // and centred vertically. The start is clamped at 0 when the rows do not fit.
                    // Each row draws rank, name and score at left, centre and right.
                    int rowCount = history.names.length;
                    int rowSpacing = TextRenderer.fontSizeFor("BIG") + 3;
                    minY = (screenHeight - rowCount * rowSpacing) >> 1;

                    if (minY < 0) minY = 0;

                    for (int i = 0; i < rowCount; i++) {
                        TextRenderer.drawText(g, (i+1)  + ". ", 0, minY + rowSpacing*i);
                        TextRenderer.drawText(g, history.names[i], TextRenderer.centeredX(history.names[i]), minY + rowSpacing*i);
                        TextRenderer.drawText(g, String.valueOf(history.scores[i]), TextRenderer.rightX(String.valueOf(history.scores[i])), minY + rowSpacing*i);
                    }

                    TextRenderer.setSmallMode(false);
                    updateCommands(g, false, true);
                    break;

                // Three left-aligned lines, each placed one line height below the y that the
                // previous drawText returned.
                case STATE_CREDITS:
                    int lineHeight = TextRenderer.fontSizeFor("MAX") + 3;
                    int nextY = 2;
                    nextY = TextRenderer.drawText(g, "Kyro 1.00", 2, nextY);
                    nextY = TextRenderer.drawText(g, "Example Studio \u00a9 2005", 2, nextY + lineHeight);
                    TextRenderer.drawText(g, "wwww.studio.example", 2, nextY + lineHeight);
                    updateCommands(g, false, true);
                    break;
            }
        }
        // Marks the layout as drawn before handling input, so a page change below that sets
        // drawnState to 0 forces a redraw on the next frame.
        this.drawnState = this.screenState;
            // The menu direction latch is released only on a frame where no direction key is held.
            if (leftHeld || rightHeld || downHeld || upHeld) {
            } else {
                this.keyConsumed = false;
            }

            switch (this.screenState) {
                case STATE_MAIN_LOGO:

                    // Either fire or the countdown running out leads to the main menu. The cursor
                    // starts on entry 1 when the saved level is 1, and on entry 0 otherwise. The
                    // title image is then released.
                    if (fireJustPressed() || countdown-- < 0) {
                        this.screenState = STATE_MAIN_MENU;
                        if (settings.level == 1)
                            this.menuSelection = 1;
                        else
                            this.menuSelection = 0;

                        titleImage = null;
                    }
                    break;

                case STATE_MAIN_MENU:
                case STATE_WORLD_MENU:
                    // Clears the inside of the selection bar, between the rounded ends, before
                    // drawing this frame's label.
                    g.setColor(COL_BG_LIGHT);
                    g.fillRect(menuLeftX+1, menuBaseY,
                        menuRightX-menuLeftX-1, TextRenderer.fontSizeFor("MAX") + 1);
                    g.setColor(COL_TEXT_DARK);

                    String selectionText = "";
                    int direction = 0;
                    String secondLabel = "";

                    if (leftHeld && !this.keyConsumed) {
                        direction = -1;
                        this.keyConsumed = true;
                    } else if (rightHeld && !this.keyConsumed) {
                        direction = 1;
                        this.keyConsumed = true;
                    }

                    if (this.screenState == STATE_MAIN_MENU) {
                        // Java's % keeps the sign of the dividend. Stepping forward from the last
                        // entry wraps to 0 (7 + 1 gives 0), but stepping back from 0 gives -1,
                        // which the code below replaces with the last index.
                        this.menuSelection = (this.menuSelection + direction) % menuLabels.length;

                    }
                    if (this.screenState == STATE_WORLD_MENU) {
                        this.menuSelection = (this.menuSelection + direction) % worldLabels.length;

                    }

                    switch (this.screenState) {

                        case STATE_MAIN_MENU:

                            if (this.menuSelection < 0) {
                                this.menuSelection = menuLabels.length - 1;
                            } else {

                                // When the game can be continued, entry 0 shows the Cancel label's
                                // text. When it cannot and the saved level is 1, entry 0 is
                                // skipped in the direction of travel: backward to the last entry,
                                // and otherwise forward to 1.
                                switch (this.menuSelection) {
                                    case 0:
                                        if (continuePossible) {
                                            selectionText = labelCancel;
                                        } else {
                                            if (settings.level == 1) {
                                                if (direction < 0) {
                                                    this.menuSelection = menuLabels.length - 1;
                                                } else {
                                                    this.menuSelection++;
                                                }
                                            }
                                        }
                                        break;
                                }
                            }

                            // The sound entry shows its label followed by string 11 when sound is
                            // on, or string 12 when it is off.
                            if (this.menuSelection == 2) {
                                String toggleDone = Strings.getText(12);
                                if (soundEnabled == 1)
                                    toggleDone = Strings.getText(11);

                                selectionText = menuLabels[this.menuSelection] + " " + toggleDone;
                            }

                            if (selectionText.compareTo("") == 0) {
                                selectionText = menuLabels[this.menuSelection];
                            }
                            break;

                        case STATE_WORLD_MENU:

                            if (this.menuSelection < 0) {
                                this.menuSelection = worldLabels.length - 1;
                            }

                            // While bestWorld is 0, entry 1 shows string 41 in upper case instead
                            // of its label. The fire handler compares against that text and does
                            // nothing for that entry.
                            secondLabel = Strings.getText(41).toUpperCase();

                            switch (settings.bestWorld) {
                                case 0:
                                    if (this.menuSelection == 1) selectionText = secondLabel;
                                    break;
                            }

                            if (selectionText.compareTo("") == 0) {
                                selectionText = worldLabels[this.menuSelection];
                            }
                            break;
                    }

                    TextRenderer.drawText(g, selectionText, TextRenderer.centeredX(selectionText), menuBaseY + 1);
                    if (fireJustPressed()) {
                        switch (this.screenState) {

                            case STATE_MAIN_MENU:

                            switch(this.menuSelection) {

                                case 0:
                                    // Resuming only switches the state and forces a HUD redraw,
                                    // because the level is still in memory. Starting fresh loads
                                    // the level from the saved settings first.
                                    if (continuePossible) {
                                        // resume existing game directly
                                        this.screenState = STATE_PLAYING;
                                        needsRedraw = true;
                                    } else {
                                        // start a fresh game
                                        this.screenState = STATE_LOADING;
                                        this.nextState = STATE_PLAYING;
                                    }
                                    break;

                                case 1:
                                    // Resets level, lives, knives, energy and score to their
                                    // starting values while keeping bestWorld and the sound
                                    // choice. It then loads the level and shows the story, whose
                                    // fire action starts play.
                                    settings.updateSettings(Settings.startLevel, Settings.startLives, Settings.startKnives, Settings.fullEnergy, Settings.startScore, settings.bestWorld, soundEnabled);
                                    this.screenState = STATE_LOADING;
                                    this.nextState = STATE_STORY;
                                    break;

                                case 2:

                                    // Flips sound and saves the change right away, keeping all
                                    // other settings as they are.
                                    if (soundEnabled == 1)
                                        soundEnabled = 0;
                                    else
                                        soundEnabled = 1;

                                    settings.updateSettings(settings.level, settings.lives, settings.knives, settings.energy, settings.score, settings.bestWorld, soundEnabled);

                                    break;

                                case 3:
                                    this.screenState = STATE_HELP;
                                    secondPage = false;
                                    break;

                                case 4:
                                    this.screenState = STATE_CONTROLS;
                                    secondPage = false;
                                    break;

                                case 5:
                                    this.screenState = STATE_HIGHSCORES;
                                    break;

                                case 6:
                                    this.screenState = STATE_CREDITS;
                                    secondPage = false;
                                    break;

                                case 7:
                                    this.screenState = STATE_EXIT;
                                    break;
                            }
                            break;

                        case STATE_WORLD_MENU:
                            switch(this.menuSelection) {

                                case 0:
                                    this.screenState = STATE_LOADING;
                                    this.nextState = STATE_STORY;
                                    break;

                                case 1:
                                    if (selectionText.compareTo(secondLabel)!=0) {
                                        // Starts from level 0 with fresh starting values. It is
                                        // reached only when entry 1 is not showing the substitute
                                        // label.
                                        settings.updateSettings(0, Settings.startLives, Settings.startKnives, Settings.fullEnergy, Settings.startScore, settings.bestWorld, soundEnabled);
                                        this.screenState = STATE_LOADING;
                                        this.nextState = STATE_PLAYING;
                                    }
                                    break;
                            }
                            break;
                        }
                    }
                    break;
                case STATE_STORY:
                case STATE_CONTROLS:
                case STATE_HELP:
                    switch (this.screenState) {

                        case STATE_STORY:
                        case STATE_CONTROLS:
                        case STATE_HELP:
                            // Down moves to the next page (second, then third) and up moves back
                            // one page. Both clear drawnState so the static layout is redrawn, and
                            // both set the latch so a held key turns only one page.
                            if (downHeld && !this.keyConsumed) {
                                if (secondPage) {
                                    this.thirdPage = true;
                                }
                                secondPage = true;
                                this.drawnState = 0;
                                this.keyConsumed = true;
                            } else
                            if (upHeld && !this.keyConsumed)  {
                                if (this.thirdPage) {
                                    secondPage = true;
                                    this.thirdPage = false;
                                } else {
                                    secondPage = false;
                                }
                                this.drawnState = 0;
                                this.keyConsumed = true;
                            }
                            break;
                    }
                    // The story screen is reached only through loading with nextState set to the
                    // story, so the level is already built and fire goes straight into play.
                    // Controls and help return to the menu.
                    if (fireJustPressed()) {
                        if (this.screenState == STATE_STORY) {
                            this.screenState = STATE_PLAYING;
                        } else {
                            this.screenState = STATE_MAIN_MENU;
                        }
                        secondPage = false;
                        thirdPage = false;
                    }
                    break;

                case STATE_HIGHSCORES:
                case STATE_CREDITS:
                    if (downHeld && !this.keyConsumed) {
                        secondPage = true;
                        this.drawnState = 0;
                        this.keyConsumed = true;
                    } else if (upHeld && !this.keyConsumed)  {
                        secondPage = false;
                        this.drawnState = 0;
                        this.keyConsumed = true;
                    }
                    if (fireJustPressed()) {
                        this.screenState = STATE_MAIN_MENU;
                    }
                    break;

                case STATE_SPLASH:
                    // Centres the splash image on a filled background and leaves on fire, or when
                    // the countdown hits exactly 0. In that case the countdown is reset to 80 for
                    // the next timed screen.
                    textX = screenWidth - splashImage.getWidth() >> 1;
                    textY = screenHeight - splashImage.getHeight() >> 1;

                    if (fireJustPressed()) {
                        this.screenState = STATE_STARTUP;
                        break;
                    }

                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(splashImage, textX, textY, Graphics.TOP | Graphics.LEFT);

                    if (this.countdown-- == 0) {
                        this.countdown = 80;
                        this.screenState = STATE_STARTUP;
                    }
                    break;

                case STATE_END_LEVEL:
                    // worldOf returns a number starting at 1, so subtracting one gives the
                    // worldLabels index used for the heading and the saved best world.
                    int world = MapLoader.worldOf(levelNumber) - 1;

                    // Fire works only after the tally. Below level 6 it saves the next level with
                    // the current lives, knives, energy and score, raises bestWorld to at least
                    // this world, and reloads. Otherwise the game ends.
                    if (fireJustPressed() && levelDone) {
                        if (levelNumber < 6) {

                            if (world < settings.bestWorld) {
                                world = settings.bestWorld;
                            }
                            settings.updateSettings(levelNumber + 1, player.lives, player.knives, player.energy, score, world, soundEnabled);

                            this.screenState = STATE_LOADING;
                            this.nextState = STATE_PLAYING;
                            break;
                        }
                        this.screenState = STATE_GAME_OVER;
                        break;
                    }

                    drawBackground(g);

                    TextRenderer.drawText(g, worldLabels[world], TextRenderer.centeredX(worldLabels[world]), 8);
                    String hudText = Strings.getText(23) + " " + levelNumber;

                    TextRenderer.drawText(g, hudText, TextRenderer.centeredX(hudText), 20);
                    TextRenderer.setSmallMode(false);

                    // count the collected bonuses into the score
                    if (itemPoints > 0) {
                        itemPoints -= 5;
                        score += 5;
                    } else
                    if (killPoints > 0) {
                        killPoints -= 5;
                        score += 5;
                    } else {
                        levelDone = true;
                    }

                    // A life is gained whenever the tally brings score to a positive multiple of
                    // 1000, up to 9 lives. A score of 995 plus 5, for example, reaches 1000 and
                    // awards a life.
                    if (score > 0 && scoreHundreds() == 0 && !levelDone && player.lives < 9) {
                        player.lives++;
                        playSoundEffect((byte) 2);
                    }

                    TextRenderer.setSmallMode(true);
                    textY = 32 + (verticalCenterOffset >> 2);
                    g.drawImage(scoreIcon, 38, textY + 8, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "X " + itemPoints, 62, textY + 10);
                    TextRenderer.drawText(g, "X " + killPoints, 62, textY + 25);

                    TextRenderer.drawText(g, Strings.getText(39).toUpperCase() + " " + score, 28, textY + 45);

                    TextRenderer.drawText(g, "X " + player.lives, 62, textY + 66);

                    TextRenderer.setSmallMode(false);
                    if (levelDone)
                        updateCommands(g, true, false);
                    break;

                case STATE_PLAYER_DEATH:

                    // Keeps drawing the death frame until playDeath returns true. The game is then
                    // saved with full energy. With lives below 0 the banked points are added to
                    // score and initials entry starts; otherwise the level reloads.
                    if (player.playDeath()) {
                        settings.updateSettings(levelNumber, player.lives, player.knives, Settings.fullEnergy, score, settings.bestWorld, soundEnabled);

                        if (player.lives < 0) {
                            score += itemPoints + killPoints;
                            this.screenState = STATE_ENTER_INITS;
                            break;
                        }

                        this.screenState = STATE_LOADING;
                        this.nextState = STATE_PLAYING;
                        break;
                    }

                    impact.visible = false;
                    needsRedraw = true;
                    drawGame(g);
                    String centerText =  Strings.getText(34);
                    int fontHeight = TextRenderer.fontSizeFor("MIN");

                    g.setColor(COL_BG_LIGHT);
                    // The banner band is two font heights tall, centred on the text line: it
                    // starts half a font height above y = (128 - h) >> 1.
                    g.fillRect(0, (screenHeight - fontHeight >> 1) - (fontHeight >> 1), screenWidth, fontHeight << 1);
                    TextRenderer.drawText(g, centerText, TextRenderer.centeredX(centerText), screenHeight - fontHeight >> 1);

                    if (player.locked) {
                        player.locked = false;
                    }
                    break;

                case STATE_LOADING:
                    // Phase 2 runs just after phase 1 has released the previous level, so
                    // collecting garbage here can reclaim those images.
                    if (this.phase == 2) {
                        System.gc();
                        Thread.sleep(2500L);
                    }

                    // Phase 0 means setup is finished and is shown as step 6. The bar is step * 13
                    // pixels wide, up to 78, and the label reads step * 17 - 2 percent, from 15 at
                    // step 1 to 100 at step 6.
                    int step = this.phase;

                    if (step == 0) step = 6;

                    textY = 64 + (verticalCenterOffset >> 1);
                    g.setColor(COL_BG_LIGHT);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(COL_TEXT_DARK);
                    g.fillRect(10, textY, step * 13, 7);

                    String progressText = "" + (step*17-2) + "%";

                    TextRenderer.drawText(g, progressText, 12 + step * 13, textY);

                    if (this.phase == 0) {
                        this.phase = 1;
                        this.screenState = this.nextState;
                    } else {
                        stepGame();
                    }
                    break;

                case STATE_PAUSED:

                    g.setColor(COL_BG_LIGHT);

                    // Re-added on every paused frame. Cancel maps to select, which resumes play,
                    // and Quit maps to menu, which goes to the main menu with continuing allowed.
                    addCommand(cmdCancel);
                    addCommand(cmdQuit);

                    break;

                case STATE_EXIT:
                    // Clearing gameThread lets run leave its loop after this frame.
                    stopThread();
                    midlet.destroyApp(false);
                    break;

                case STATE_STARTUP_LOADING:
                    g.setColor(COL_BG_LIGHT);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(COL_TEXT_DARK);
                    g.drawRect(15, 58 + (verticalCenterOffset >> 1), 95, 16);
                    // The bar grows 18 pixels per finished step, up to 90 inside the 95-pixel
                    // outline. It is shown before the blocking load step so that progress stays
                    // visible.
                    g.fillRect(18, 60 + (verticalCenterOffset >> 1), this.loadPhase*18, 13);
                    repaintNow();

                    if (this.loadPhase < 5) {
                        stepLoading();
                    } else {
                        this.screenState = STATE_MAIN_LOGO;
                    }
                    break;

                case STATE_STARTUP:
                    this.screenState = STATE_STARTUP_LOADING;
                    break;

                case STATE_ENTER_INITS:
                    drawBackground(g);

                    int length = 0;

                    char[] initialData = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
                    boolean found = false;
                    int insertPos = 0;

                    // Scans the table from the top for the first stored score that this score
                    // beats. Its index becomes the insertion position. When no stored score is
                    // beaten, only the message is shown, and initialSlot jumps to 3 so that the
                    // next fire finishes.
                    while (found == false && length < history.scores.length) {
                        if (score > history.scores[length] ) {
                            found = true;
                            insertPos = length;
                        }
                        length++;
                    }

                    TextRenderer.setSmallMode(true);
                    String banner = Strings.getText(40).toUpperCase();
                    TextRenderer.drawText(g, banner, TextRenderer.centeredX(banner), 9 + (verticalCenterOffset >> 1));

                    String maxScore = Strings.getText(39).toUpperCase() + " " + score;
                    TextRenderer.drawText(g, maxScore, TextRenderer.centeredX(maxScore), 34 + (verticalCenterOffset >> 1));

                    TextRenderer.setSmallMode(false);

                    if (found == true) {

                        TextRenderer.drawText(g, Strings.getText(25), TextRenderer.centeredX(Strings.getText(25)), 78 + (verticalCenterOffset >> 1));

                        // The cursor moves one letter on every frame a direction is held, with no
                        // latch, and wraps from Z to A and from A to Z.
                        if (upHeld || rightHeld) {

                            initialCursor++;
                            if (initialCursor >= initialData.length) initialCursor = 0;
                        } else
                        if (downHeld || leftHeld) {

                            initialCursor--;
                            if (initialCursor < 0) initialCursor = initialData.length - 1;
                        }

                        int x = TextRenderer.centeredX(initials);
                        int y = 102 + (verticalCenterOffset >> 1);

                        // Letters are drawn 10 pixels apart. The slot being edited shows the
                        // cursor letter on alternate frames, and the other slots show the stored
                        // initials. Slot 3 shows all three once entry is finished.
                        switch (initialSlot) {
                            case 0:

                                if (cursorBlink) {
                                    TextRenderer.drawText(g, "" + initialData[initialCursor] + "", x, y);
                                }

                                TextRenderer.drawText(g, "" + initials.charAt(1) + "", x + 10, y);
                                TextRenderer.drawText(g, "" + initials.charAt(2) + "", x + 20, y);
                                break;

                            case 1:

                                TextRenderer.drawText(g, "" + initials.charAt(0) + "", x, y);
                                if (cursorBlink) {
                                    TextRenderer.drawText(g, "" + initialData[initialCursor] + "", x + 10, y);
                                }

                                TextRenderer.drawText(g, "" + initials.charAt(2) + "", x + 20, y);
                                break;

                            case 2:

                                TextRenderer.drawText(g, "" + initials.charAt(0) + "", x, y);
                                TextRenderer.drawText(g, "" + initials.charAt(1) + "", x + 10, y);

                                if (cursorBlink) {
                                    TextRenderer.drawText(g, "" + initialData[initialCursor] + "", x + 20, y);
                                }

                                break;
                            case 3:

                                TextRenderer.drawText(g, "" + initials.charAt(0) + "", x, y);
                                TextRenderer.drawText(g, "" + initials.charAt(1) + "", x + 10, y);
                                TextRenderer.drawText(g, "" + initials.charAt(2) + "", x + 20, y);
                                break;
                        }

                        cursorBlink = !cursorBlink;

                    } else {

                        TextRenderer.drawText(g, Strings.getText(26), TextRenderer.centeredX(Strings.getText(26)), 78 + (verticalCenterOffset >> 1));
                        initialSlot = 3;
                    }

                    if (fireJustPressed() == true) {

                        // Once all three letters are set, fire stores the entry (if it qualifies),
                        // resets progress to the starting values, and shows the high scores.
                        if (initialSlot > 2) {

                            if (found == true) {
                                history.insertScore(initials, score, insertPos);
                            }

                            settings.updateSettings(Settings.startLevel, Settings.startLives, Settings.startKnives, Settings.fullEnergy, Settings.startScore, settings.bestWorld, soundEnabled);
                            this.screenState = STATE_HIGHSCORES;

                        } else {

                            // Writes the cursor letter into the current slot, rebuilding the
                            // three-character string, and resets the cursor to A for the next
                            // slot.
                            switch (initialSlot) {
                                case 0:
                                    initials = String.valueOf(initialData[initialCursor]) + String.valueOf(initials.charAt(1)) + String.valueOf(initials.charAt(2));
                                    break;
                                case 1:
                                    initials = String.valueOf(initials.charAt(0)) + String.valueOf(initialData[initialCursor]) + String.valueOf(initials.charAt(2));
                                    break;
                                case 2:
                                    initials = String.valueOf(initials.charAt(0)) + String.valueOf(initials.charAt(1)) + String.valueOf(initialData[initialCursor]);
                                    break;

                            }
                            initialCursor = 0;
                        }
                        initialSlot++;
                    }
                    break;

                case STATE_GAME_OVER:
                    drawBackground(g);

                    textY = TextRenderer.fontSizeFor("MAX");

                    int firstLineY = TextRenderer.drawText(g, Strings.getText(27), TextRenderer.centeredX(Strings.getText(27)), textY);
                    TextRenderer.setSmallMode(false);

                    TextRenderer.drawText(g, Strings.getText(37), TextRenderer.centeredX(Strings.getText(37)), firstLineY + textY);
                    TextRenderer.drawText(g, Strings.getText(38), TextRenderer.centeredX(Strings.getText(38)), screenHeight - textY);

                    updateCommands(g, true, false);
                    if (fireJustPressed() == true)
                        this.screenState = STATE_ENTER_INITS;
                    break;
            }
            // A fire press not consumed by this frame's screen is dropped here, so it cannot
            // trigger the following screen.
            refreshCommands();

            fireHeld = false;
            fireKey = false;
    }

    /**
     * Returns score modulo 1000 by repeated subtraction. For example, 2350 gives 350. The tally
     * uses a result of 0 to detect a thousand boundary.
     */
    private int scoreHundreds() {
        int n = score;
        while (n >= 1000) { n -= 1000; }
        return n;
    }

    /**
     * Soft keys -6 and -7 are left to the command handlers. Keys whose game action is a direction
     * or FIRE set the matching flag and return, so only keys with no game action, or GAME_A to
     * GAME_D, reach the number-key switch below. An up press also re-checks for a diagonal jump
     * immediately.
     */
    final public void keyPressed(int keyCode) {
        boolean skipGameAction = false;

        switch (keyCode) {
            case -7: skipGameAction = true; break;
            case -6: skipGameAction = true; break;
        }

        if (skipGameAction) return;

        switch (this.getGameAction(keyCode)) {

            case Canvas.UP:
                upHeld = true;
                updateKeyRepeat();
                return;

            case Canvas.LEFT:
                leftHeld = true;
                return;

            case Canvas.RIGHT:
                rightHeld = true;
                return;

            case Canvas.DOWN:
                downHeld = true;
                return;

            case Canvas.FIRE:
                fireKey = true;
                return;

            case 0:
            case Canvas.GAME_A:
            case Canvas.GAME_B:
            case Canvas.GAME_C:
            case Canvas.GAME_D:
                break;

            default:
                return;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM1: jumpLeft = true; return;
            case Canvas.KEY_NUM2: upHeld = true;
                updateKeyRepeat();
                return;
            case Canvas.KEY_NUM3: jumpRight = true; return;
            case Canvas.KEY_NUM4: leftHeld = true; return;
            case Canvas.KEY_NUM5: fireKey = true; return;
            case Canvas.KEY_NUM6: rightHeld = true; return;
            case Canvas.KEY_NUM7: throwKey = true; return;
            case Canvas.KEY_NUM8: downHeld = true; return;
        }
    }

    /**
     * Mirrors keyPressed for releases. Releasing left or right also sets a released flag, which
     * starts the diagonal-jump window in updateKeyRepeat.
     */
    final public void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {

            case Canvas.UP:
                upHeld = false;
                return;

            case Canvas.LEFT:
                leftHeld = false;
                releasedLeft = true;
                return;

            case Canvas.RIGHT:
                rightHeld = false;
                releasedRight = true;
                return;

            case Canvas.DOWN:
                downHeld = false;
                return;

            case Canvas.FIRE:
                fireKey = false;
                fireHeld = false;
                return;

            case 0:
            case Canvas.GAME_A:
            case Canvas.GAME_B:
            case Canvas.GAME_C:
            case Canvas.GAME_D:
                break;

            default:
                return;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM1: jumpLeft = false; return;
            case Canvas.KEY_NUM2: upHeld = false; return;
            case Canvas.KEY_NUM3: jumpRight = false; return;
            case Canvas.KEY_NUM4: leftHeld = false; return;
            case Canvas.KEY_NUM5: fireKey = false; fireHeld = false; return;
            case Canvas.KEY_NUM6: rightHeld = false; return;
            case Canvas.KEY_NUM7: throwKey = false; return;
            case Canvas.KEY_NUM8: downHeld = false; return;
        }
    }

    /**
     * Ignored while a menu direction is latched. A select toggles between play and pause, and on
     * other screens acts as fire only when Ok is shown. A menu request quits from pause to the
     * main menu, pauses play, or goes back when Back is shown. The world menu returns with entry 1
     * selected.
     */
    private void handleCommand(boolean wantsSelect, boolean wantsMenu) {

        if (!wantsSelect && !wantsMenu) {
            return;
        }

        if (this.keyConsumed) {
            return;
        }

        fireKey = false;

        if (wantsSelect == true) {

            if (this.screenState == STATE_PAUSED) {
                needsRedraw = true;
                this.screenState = STATE_PLAYING;
            } else
            if (this.screenState == STATE_PLAYING) {
                this.screenState = STATE_PAUSED;
            } else {
                fireKey = showLeftCommand;
            }

        } else
        if (wantsMenu == true) {

            if (this.screenState == STATE_PAUSED) {
                this.screenState = STATE_MAIN_MENU;
                this.continuePossible = true;
                this.menuSelection = 0;
            } else
            if (this.screenState == STATE_PLAYING) {
                this.screenState = STATE_PAUSED;
            } else {
                if (showRightCommand) {

                    if (this.screenState == STATE_WORLD_MENU) {
                        this.menuSelection = 1;
                    }
                    this.screenState = STATE_MAIN_MENU;
                }
            }
        }

        // Pausing removes every command so that the paused screen can add only Cancel and Quit.
        if (this.screenState == STATE_PAUSED) {
            clearCommands();
        }

        refreshCommands();
    }

    /**
     * During play the only commands are the two blank pause commands.
     */
    private void refreshCommands() {
        if (this.screenState == STATE_PLAYING) {

            clearCommands();

            addCommand(cmdPauseLeft);
            addCommand(cmdPauseRight);
        }
    }

    /**
     * True once per physical press: it latches fireHeld until release and plays the fire click.
     */
    private boolean fireJustPressed() {
        if (!fireHeld && fireKey) {
            fireHeld = true;
            playSoundEffect((byte) 0);
            return true;
        }
        return false;
    }

    /**
     * Each call after a left or right release increments diagonalFrames. If up is held while the
     * count is below 10, the released direction becomes a diagonal jump. When up is not held, the
     * window and all jump flags are reset. Called from the up press and from each controllable
     * game frame.
     */
    private static void updateKeyRepeat() {

        if (releasedRight || releasedLeft) {
            diagonalFrames++;
        }

        if (diagonalFrames == 0) return;

        if (upHeld) {

            if (diagonalFrames < 10) {

                if (releasedRight) {
                    jumpRight = true;
                    return;
                }
                if (releasedLeft) {
                    jumpLeft = true;
                    return;
                }
            }
        } else {
            jumpRight = false;
            jumpLeft = false;
            releasedLeft = false;
            releasedRight = false;
            diagonalFrames = 0;
        }
    }

    /**
     * One game frame, in this order: ground check, vertical speed, ceiling, input to velocity,
     * vertical motion, horizontal motion with tile effects, knife, map view, platforms, then
     * enemies. Vertical motion comes first so that the horizontal probes use the updated position.
     */
    private static void updateGameFrame() {

        player.standing = isOnGround(player.positionY + deltaY);

        impact.visible = false;

        if (player.standing) {
            // Standing snaps the feet onto the row boundary. wrapY of the feet y (top plus 24) is
            // how far they sit below a boundary. Feet at world y 50, for example, give 2, so
            // deltaY drops by 2.
            deltaY += -wrapY(player.positionY + deltaY + 24);
        } else {
            deltaY++;

            if (deltaY > 4) {
                deltaY = 4;
            }
        }

        // A head moving up into a solid tile is stopped at the top of its row: deltaY becomes
        // minus the head's offset within the row. A head at world y 53, for example, moves up 5 to
        // 48.
        if (deltaY < 0 && hitsCeiling(player.positionY + deltaY)) {
            deltaY = -wrapY(player.positionY);
        }

        if (player.canControl) {

            updateKeyRepeat();

            // A new fire press attacks when the player allows it, and blocks steering for that
            // frame. Otherwise velocity ramps by 1 toward the held direction, or decays by 1
            // toward 0.
            if (!fireHeld && fireKey) {
                fireHeld = true;
                player.striking = player.canStrike();
            } else {
                player.striking = false;

                if (jumpLeft || leftHeld) {

                    if (velocityX > -player.maxSpeed) {
                        velocityX--;
                    }
                } else
                if (jumpRight || rightHeld) {

                    if (velocityX < player.maxSpeed) {
                        velocityX++;
                    }
                } else
                if (velocityX > 0) {
                    velocityX--;
                } else
                if (velocityX < 0) {
                    velocityX++;
                }
            }

            // Only one action is chosen per frame, in priority order: duck, jump, throw, or
            // clearing all three flags. A throw needs no knife in flight and a knife in stock.
            // Standing launches one, while in the air it turns into an attack.
            if (downHeld) {
                player.ducking = true;
            } else
            if (jumpLeft || jumpRight || upHeld) {
                player.jumping = true;
            } else
            if (throwKey)  {

                if (!knife.visible && player.knives != 0) {

                    if (player.standing) {
                        player.throwing = true;
                        knife.launch(player.facingRight,
                            player.positionX,
                            player.positionY + 7,
                            scrollX, scrollY);
                    } else {
                        player.striking = true;
                    }
                }
            } else {
                player.throwing = false;
                player.ducking = false;
                player.jumping = false;
            }
        } else {

            if (velocityX > 0) {
                velocityX--;
            } else
            if (velocityX < 0) {
                velocityX++;
            }
        }

        if (deltaY != 0) {

            // The map scrolls while the player is near the screen centre and the map has room.
            // Otherwise the player sprite moves on screen.
            if (canMoveVertically()) {
                scrollY += deltaY;
            } else {
                player.move(0, deltaY);
            }
        }

        if (player.standing) {
            // On the ground, the leading edge is probed 20 pixels in when moving right and 4
            // pixels in when moving left, at head height. touchTile applies pickups there and
            // blocks only on solid or locked tiles, which stop the movement.
            velocityX = player.updateGround(velocityX, deltaY);
            deltaX = velocityX + player.carrySpeed;
            int groundX = player.positionX + deltaX + scrollX;
            int groundY = player.positionY + deltaY + scrollY;

            if (deltaX > 0) {
                groundX += 20;
            } else
            if (deltaX < 0) {
                groundX += 4;
            }

            if (!touchTile(groundX, groundY)) {

                if (canMoveHorizontally() == true) {
                    scrollX += deltaX;
                } else {
                    player.move(deltaX, 0);
                }
            } else {
                velocityX = 0;
            }

            if (player.jumping) {
                // A jump starts only from the ground, with an upward speed of 11 that gravity then
                // reduces by 1 per frame.
                deltaY = -11;
            }
        } else {
            // In the air, the tile at the player's centre is touched only for its effects, such as
            // pickups and climbing, and its result is ignored. Movement then checks the leading
            // edge at both head and feet.
            touchTile(player.positionX + velocityX + 12 + scrollX, player.positionY + deltaY + 12 + scrollY);
            velocityX = player.updateAir(velocityX, deltaY);
            deltaX = velocityX + player.carrySpeed;
            int airX = player.positionX + deltaX + scrollX;
            int airY = player.positionY + deltaY + scrollY;

            if (deltaX > 0) {
                airX += 20;
            } else
            if (deltaX < 0) {
                airX += 4;
            }

            if (!isSolid(airX, airY) && !isSolid(airX, airY + 24)) {

                if (canMoveHorizontally() == true) {
                    scrollX += deltaX;
                } else {
                    player.move(deltaX, 0);
                }
            } else {
                velocityX = 0;
            }
        }

        // A flying knife moves with the scroll and is told whether its tip has hit a solid tile.
        // While it is not visible but still moving, an update that returns true uses up one knife
        // and refreshes the HUD.
        if (knife.visible) {
            knife.moveTo(scrollX, scrollY);
            knife.fly(isSolid(knife.right, knife.bottom));
        } else {

            if (knife.moving && knife.update(player.getFirstHalfFrame())) {
                player.knives--;
                needsRedraw = true;
            }
        }

        MapLoader.updateView(scrollX, scrollY);
        updateObjects();
        updateCreatures();
    }

    /**
     * Decides whether the map scrolls rather than the sprite. Moving right scrolls only once the
     * player's centre has reached halfWidth - deltaX and scrollX is below levelMapWidth - deltaX.
     * Moving left mirrors this. With halfWidth 64 and deltaX 2, for example, the player's centre
     * must be at least 62. No movement returns false.
     */
    private static boolean canMoveHorizontally() {

        if (deltaX > 0) {

            if (player.getCenterX() < halfWidth - deltaX || scrollX >= levelMapWidth - deltaX) {
                return false;
            }

            return true;
        }

        if (deltaX < 0) {

            if (player.getCenterX() > halfWidth - deltaX || scrollX <= -deltaX) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Vertical version of the same test, bounded by levelMapHeight at the bottom and 0 at the top.
     */
    private static boolean canMoveVertically() {

        if (deltaY > 0) {

            if (scrollY >= levelMapHeight - deltaY || player.getCenterY() < halfHeight - deltaY) {
                return false;
            }

            return true;
        }

        if (deltaY < 0) {

            if (scrollY <= -deltaY || player.getCenterY() > halfHeight - deltaY) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Riding a platform always counts as standing. Otherwise it probes the row just below the feet
     * at x + 4 and x + 20. passTile returns true only for solid tiles, but it also applies the
     * bounce effect of tile 1.
     */
    private static boolean isOnGround(int playerY) {

        if (player.carrySpeed != 0) return true;

        int playerAbsX = player.positionX + scrollX;
        int playerAbsY = playerY + 24 + scrollY;

        if (!passTile(playerAbsX + 4, playerAbsY) && !passTile(playerAbsX + 20, playerAbsY)) {
            return false;
        }

        return true;
    }

    /**
     * Probes one pixel above the head at the same two horizontal points as the ground check.
     */
    private static boolean hitsCeiling(int playerY) {
        int playerAbsX = player.positionX + scrollX;
        int testY = playerY - 1 + scrollY;

        if (!isSolid(playerAbsX + 4, testY)
            && !isSolid(playerAbsX + 20, testY)) {
                return false;
        }
        return true;
    }

    /**
     * Offset of a screen y within its 24-pixel map row. Java's % gives a negative result for a
     * negative world y.
     */
    private static int wrapY(int playerY) {
        return (playerY + scrollY) % 24;
    }

    /**
     * Tile codes of 10 and above are solid.
     */
    private static boolean isSolid(int worldX, int worldY) {
        return MapLoader.tiles[MapLoader.cellOf(worldY)][MapLoader.cellOf(worldX)] >= 10;
    }

    /**
     * Applies the effect of the tile at a world point and returns whether it blocks horizontal
     * movement. 0, 1 and 9 do nothing, and 10 and above block. Pickups 2 (three knives, capped at
     * 9), 3 (50 points), 4 (key) and 6 (full energy) are cleared after use. 5 ends the level, and
     * 7 opens only with the key. 8 sets climbing and vertical speed.
     */
    private static boolean touchTile(int worldX, int worldY) {
        byte mapIndex = MapLoader.tiles[MapLoader.cellOf(worldY)][MapLoader.cellOf(worldX)];

        if (mapIndex == 0) return false;
        if (mapIndex >= 10) return true;
        if (mapIndex >= 9) return false;
        if (mapIndex == 1) return false;

        int gridCol = MapLoader.cellOf(worldX);
        int viewX = (worldX - scrollX);
        int gridRow = MapLoader.cellOf(worldY);
        int viewY = (worldY - scrollY);

        byte replacement = mapIndex;
        boolean blocksMovement = false;
        boolean writeBack = true;

        switch (mapIndex) {
            case 2:
                player.knives += 3;
                if (player.knives > 9) player.knives = 9;
                needsRedraw = true;
                replacement = 0;
                playSoundEffect((byte) 2);
                break;

            case 3:
                addScore(50, true, viewX, viewY);
                replacement = 0;
                playSoundEffect((byte) 2);
                break;

            case 4:
                player.hasKey = true;
                needsRedraw = true;
                replacement = 0;
                playSoundEffect((byte) 2);
                break;

            case 5:
                player.hasKey = false;
                screenState = STATE_END_LEVEL;
                writeBack = false;
                break;

            case 6:
                player.energy = Settings.fullEnergy;
                needsRedraw = true;
                replacement = 0;
                playSoundEffect((byte) 2);
                break;

            case 7:
                if (player.hasKey) {
                    replacement = 0;
                    break;
                }
                blocksMovement = true;
                break;

            case 8:

                player.climbing = true;

                if (player.jumping) {
                    // On a climbable tile, jumping climbs at 4 pixels per frame. When not
                    // standing, ducking descends at 2 and otherwise the player climbs at 1, which
                    // overrides gravity for that frame.
                    deltaY = -4;
                } else
                if (!player.standing) {

                    if (player.ducking) {
                        deltaY = 2;
                    } else {
                        deltaY = -1;
                    }
                }

                blocksMovement = false;
                writeBack = false;
                break;

            default:
                break;
        }

        // Writes the new code to both the visible tile layer and the map array, so a collected
        // item disappears and cannot be collected again. The layer cell comes from the screen
        // position less the layer's own position.
        if (writeBack) {
            MapLoader.view.setTile(MapLoader.cellOf(viewX - MapLoader.view.positionX), MapLoader.cellOf(viewY - MapLoader.view.positionY), replacement);
            MapLoader.tiles[gridRow][gridCol] = replacement;
        }

        return blocksMovement;
    }

    /**
     * Ground probe. It returns true only for solid tiles. Tile 1 bounces a falling player whose
     * top has sunk more than 16 pixels into its row, by setting deltaY to -16 and playing sound 1.
     * Since the player is 24 tall, the top's offset in the row equals the feet's.
     */
    private static boolean passTile(int worldX, int worldY) {

        byte mapIndex = MapLoader.tiles[MapLoader.cellOf(worldY)][MapLoader.cellOf(worldX)];

        if (mapIndex == 0) {
            return false;
        }

        if (mapIndex >= 10) {
            return true;
        }

        if (mapIndex >= 9) {
            return false;
        }

        int gridCol = MapLoader.cellOf(worldX);
        int viewX = (worldX - scrollX);
        int gridRow = MapLoader.cellOf(worldY);
        int viewY = (worldY - scrollY);

        byte replacement = mapIndex;

        switch (mapIndex) {
            case 1:

                if (deltaY > 0) {
                    if (wrapY(player.positionY + deltaY) > 16) {
                        deltaY = -16;
                        playSoundEffect((byte) 1);
                    }
                }
                break;

        }

        MapLoader.view.setTile(MapLoader.cellOf(viewX - MapLoader.view.positionX), MapLoader.cellOf(viewY - MapLoader.view.positionY), replacement);
        MapLoader.tiles[gridRow][gridCol] = replacement;
        return false;
    }

    /**
     * takeHit's result -1 starts the death sequence: one life is lost, the player is locked and
     * its animation timer reset. Result 1 shows the hit effect on the player and refreshes the
     * HUD. Any other result does nothing.
     */
    private static void onPlayerHit(int result) {

        switch (result) {
            case -1:
                screenState = STATE_PLAYER_DEATH;
                player.lives--;
                player.locked = true;
                player.frameTimer = 0;
                return;

            case 1:
                impact.setPosition(player.positionX, player.positionY);
                impact.visible = true;
                needsRedraw = true;
                playSoundEffect((byte) 0);
                break;
        }
    }

    /**
     * Starts a popup that lasts 8 frames and credits the points to the item bank or the kill bank.
     */
    private static void addScore(int points, boolean fromItem, int viewX, int viewY) {
        popupPoints = points;
        popupX = viewX;
        popupY = viewY;
        popupLife = 8;

        if (fromItem) {
            itemPoints += points;
        } else {
            killPoints += points;
        }
    }

    /**
     * Carry speed is recomputed every frame from zero, and the first on-screen platform that
     * reports a nonzero carry decides it. Each platform probes for a wall just beyond its leading
     * edge, at half its height, so it can turn.
     */
    private static void updateObjects() {

        player.carrySpeed = 0;

        for (int i = MapLoader.platformCount - 1; i >= 0; i--) {

            Platform sprite = MapLoader.platforms[i];
            sprite.moveTo(scrollX, scrollY);

            if (sprite.onScreen) {
                int leadingEdge;

                if (sprite.speed > 0)
                    leadingEdge = sprite.width + sprite.speed;
                else
                    leadingEdge = sprite.speed;

                sprite.advance(isSolid(sprite.right + leadingEdge,
                    sprite.bottom+sprite.halfHeight));

                if (player.carrySpeed == 0)
                    player.carrySpeed = sprite.carrySpeed(player.getCenterX(), player.positionY, deltaY);

                sprite.updateVisible();
            }
        }
    }

    /**
     * Walks the enemies from the highest index down. Removing a dead enemy is deferred by one
     * find: when a second dead enemy appears, the recorded higher index is removed first, leaving
     * the lower, still-unvisited indices untouched. The last recorded one is removed after the
     * loop.
     */
    private static void updateCreatures() {
        int removedIndex = -1;
        Enemy sprite = null;
        int facingDir = 0;
        int edgeX = 0;
        int edgeY = 0;

        for (int i = EnemyManager.enemyCount - 1; i >= 0; i--) {

            sprite = EnemyManager.enemies[i];
            sprite.moveTo(scrollX, scrollY);

            if (sprite.nearScreen) {

                // Enemy and player interact only when they overlap vertically. Contact can hit the
                // player, otherwise the enemy may start shooting. A player attack in reach deals 1
                // damage, and the hit sound plays only on the first blow of a hurt spell.
                if (sprite.overlapsY(player.positionY, player.getBoundHeight())) {

                    sprite.trackTarget(player.getCenterX(),scrollX);

                    if (sprite.hitsTarget(player.standing)) {
                        onPlayerHit(player.takeHit(sprite.targetRight));
                    } else {
                        sprite.maybeStartShooting();
                    }

                    if (player.reaches(sprite.targetDistance) && sprite.tryHit(player.facingRight, 1)) {

                        if (!sprite.hurt) playSoundEffect((byte) 0);
                        sprite.hurt = true;
                        impact.setPosition(sprite.positionX, sprite.positionY);
                        impact.visible = true;
                    }
                }

                // The knife deals 3 damage and is removed on contact even when the hit does not
                // take effect.
                if (knife.collidesWithSprite(sprite)) {
                    if (sprite.tryHit(player.facingRight, 3)) {
                        sprite.hurt = true;
                        playSoundEffect((byte) 0);
                        impact.setPosition(sprite.positionX, sprite.positionY);
                        impact.visible = true;
                    }
                    knife.visible = false;
                }

                // A hurt enemy is pushed back: the probe point is hurtTimer pixels behind it, at
                // its feet, to check for a wall and for a gap below.
                if (sprite.hurt) {
                    int probeX;

                    edgeX = sprite.worldX;

                    if (sprite.facingRight)
                        probeX = edgeX - sprite.hurtTimer;
                    else
                        probeX = edgeX + (sprite.width + sprite.hurtTimer);

                    edgeY = sprite.worldY;
                    edgeY += sprite.height;

                    boolean gapAhead = !isSolid(probeX, edgeY+1);

                    sprite.recoil(isSolid(probeX, edgeY-1), gapAhead);

                } else if (sprite.health <= 0) {

                    if (removedIndex >= 0) EnemyManager.removeEnemy(removedIndex);
                    removedIndex = i;
                    addScore(sprite.scoreValue,false, sprite.centerX(), sprite.centerY());
                } else if (sprite.canMove()) {

                    edgeX = sprite.worldX;

                    if (sprite.facingRight) edgeX += sprite.width;

                    edgeY = sprite.worldY;
                    edgeY += sprite.height;

                    boolean gapAhead = !isSolid(edgeX,edgeY+1);

                    sprite.walk(isSolid(edgeX, edgeY-1), gapAhead, edgeX);
                }

                sprite.updateAnimation();
                sprite.updateVisible();
            }

            // An enemy's shot keeps flying even after its owner has left the screen area. Hitting
            // the player applies damage and ends the shot.
            if (sprite.shotInFlight()) {

                sprite.shot.moveTo(scrollX, scrollY);
                facingDir = 0;
                if (sprite.shot.speed > 0) facingDir = sprite.shot.width;

                sprite.shot.fly(isSolid(sprite.shot.right + facingDir, sprite.shot.bottom));

                if (sprite.shot.collidesWith(player)) {
                    onPlayerHit(player.takeHit(sprite.targetRight));
                    sprite.shot.hitTarget();
                }
            }
        }

        if (removedIndex >= 0) {
            EnemyManager.removeEnemy(removedIndex);
        }
    }

    /**
     * Fills only the play area below the HUD band, so the HUD drawn on earlier frames stays in the
     * back buffer. The HUD is repainted only when needsRedraw is set. The score popup is drawn
     * after the stage on every frame it is active.
     */
    private void drawGame(Graphics g) {

        g.setColor(6697728);
        g.fillRect(0, topOffset, screenWidth, screenHeight);
        stage.paint(g);

        if (needsRedraw) {
            int x = g.getClipX();
            int y = g.getClipY();
            int ch = g.getClipHeight();
            int cw = g.getClipWidth();

            g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(10027008);
            // The energy bar is as many pixels wide as the energy value.
            g.fillRect(5, 5, player.energy, 5);

            // The digit strip is drawn under an 8x8 clip and shifted left by value * 8, so only
            // the wanted digit shows; 3 knives, for example, shifts it by 24. The lives digit
            // never goes below 0. The clip is restored after each digit.
            g.clipRect(74, 5, 8, 8);
            g.drawImage(digitsImage, 74 - (player.knives << 3), 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, cw, ch);
            g.clipRect(103, 5, 8, 8);

            g.drawImage(digitsImage, 103 - ((player.lives >= 0?player.lives:0 ) << 3), 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, cw, ch);

            // Without the key, the key slot at the right of the HUD is covered with a fill.
            if (!player.hasKey)  {
                g.setColor(13081178);
                g.fillRect(114, 0, 14, 14);
            }
            needsRedraw = false;
        }

        if (popupPoints != 0) {
            int xShift = 0;

            // pick the frame of the score popup by its value
            if (popupPoints == 50) {
                xShift = 30;
            } else
            if (popupPoints == 30) {
                xShift = 15;
            }

            popupY -= 2;
            popupLife--;
            int x = g.getClipX();
            int y = g.getClipY();
            int ch = g.getClipHeight();
            int cw = g.getClipWidth();

            g.clipRect(popupX, popupY, 15, 11);
            g.drawImage(pointsImage, popupX - xShift, popupY, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, cw, ch);

            if (popupLife == 0) {
                popupPoints = 0;
            }
        }
    }

}
