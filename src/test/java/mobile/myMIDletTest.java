/*
 * Starts the MIDlet in MicroEmulator's headless host on its own thread. It then checks the MIDlet
 * end to end by sending key presses and commands through the emulator's display access, and reads
 * back either the painted pixels or private PongCanvas fields by reflection. The MIDlet and its
 * first screen are captured once in startMIDlet and shared by every test, so each numbered test
 * depends on the screen and game the one before left. The unnumbered tests sort after them, since
 * a digit sorts before a letter. Helpers poll with waitFor because the emulator switches screens
 * and paints on its own threads.
 */
package mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.BufferedCanvas;
import unnamed.PongCanvas;

/**
 * Runs the MIDlet once in MicroEmulator's headless host and drives it as the phone does; the
 * tests run in name order, each going on from the screen the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class myMIDletTest {

    /**
     * Colours as screen() returns them, with alpha removed; the left paddle is drawn red and the
     * right one blue.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF;
    private static MIDlet midlet;
    private static Displayable splash;




    @BeforeClass
    public static void startMIDlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The emulator runs on a separate thread so this method can go on to poll for the started
        // MIDlet.
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "mobile.myMIDlet"})).start();
        // The assignments inside the condition capture the MIDlet and the first screen shown,
        // which test1 takes to be the splash.
        waitFor(() -> (midlet = MIDletBridge.getCurrentMIDlet()) != null
                && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null
                && (splash = display().getCurrent()) != null);
    }




    @Test
    public void test1StartShowsSplashThenMenu() throws Exception {
        // The menu must appear more than a second after this moment, so the splash stays up at
        // least that long.
        long shownAt = System.currentTimeMillis();
        assertTrue(splash instanceof Canvas && !(splash instanceof PongCanvas));
        int[] rgb = screen();
        // Searches the first 30 rows only; at a width of 176 that is pixels 0 to 5279.
        assertTrue("red title", Arrays.stream(rgb, 0, 30 * splash.getWidth()).anyMatch(pixel -> pixel == RED));
        // Searches the last 15 rows for a white pixel.
        assertTrue("white copyright", Arrays.stream(rgb, rgb.length - 15 * splash.getWidth(), rgb.length).anyMatch(pixel -> pixel == 0xFFFFFF));

        List menu = menu();
        assertTrue(System.currentTimeMillis() - shownAt > 1000);
        assertEquals("Pong for two", menu.getTitle());
        String[] items = {"Start game", "Pratice solo", "Help", "About"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }
        assertEquals(0, menu.getSelectedIndex());
    }




    @Test
    public void test2TwoPlayerGameMovesScoresAndServes() throws Exception {
        PongCanvas game = choose(0);
        assertNotNull(command("Back to menu"));
        assertNotNull(command("Pause"));
        assertTrue(game.isRunning());
        int[] frame = screen();
        // A changed frame shows that the game loop is repainting on its own.
        waitFor(() -> !Arrays.equals(frame, screen()));

        // Column 0 holds the left paddle and width - 3 the right one, e.g. column 173 at a width
        // of 176.
        movesPaddle(Canvas.KEY_NUM1, 0, RED, -1);
        movesPaddle(Canvas.KEY_NUM7, 0, RED, 1);
        movesPaddle(Canvas.KEY_NUM3, game.getWidth() - 3, BLUE, -1);
        movesPaddle(Canvas.KEY_NUM9, game.getWidth() - 3, BLUE, 1);

        int left = field(game, "leftScore"), right = field(game, "rightScore");
        // Only blue follows the ball, so the ball gets past red and the right score goes up by
        // one; afterwards the ball must be on the left half with a serve countdown of zero or
        // more.
        playUntilScore(game, game.getWidth() - 3, BLUE, Canvas.KEY_NUM3, Canvas.KEY_NUM9);
        assertTrue(field(game, "ballX") < game.getWidth() / 2 && field(game, "serveCountdown") >= 0);
        assertEquals(left, field(game, "leftScore"));
        assertEquals(right + 1, field(game, "rightScore"));
        // The same again with only red playing, which must raise the left score.
        playUntilScore(game, 0, RED, Canvas.KEY_NUM1, Canvas.KEY_NUM7);
        assertTrue(field(game, "ballX") > game.getWidth() / 2 && field(game, "serveCountdown") >= 0);
        assertEquals(left + 1, field(game, "leftScore"));
    }




    @Test
    public void test3PracticeMovesTheRightPaddleToTheBall() throws Exception {
        // test2 left its game running on screen.
        display().commandAction(command("Back to menu"), display().getCurrent());
        menu();
        PongCanvas game = choose(1);
        Thread.sleep(500);
        for (int i = 0; i < 10; i++) {
            // Every 100 ms for about a second, the ball's top row must lie within 15 rows of the
            // right paddle's span.
            int ball = ballTop(), paddle[] = paddle(game.getWidth() - 3, BLUE);
            assertTrue(ball >= paddle[0] - 15 && ball <= paddle[1] + 15);
            Thread.sleep(100);
        }
        display().commandAction(command("Back to menu"), game);
        assertEquals("Start game", menu().getString(0));
    }




    @Test
    public void test4PauseStopsAndResumeRestartsTheGame() throws Exception {
        PongCanvas game = choose(0);
        display().commandAction(command("Pause"), game);
        waitFor(() -> command("Resume") != null);
        assertNull(command("Pause"));
        assertFalse(game.isRunning());
        // Both frames are taken after the pause has landed, and they must match 200 ms apart.
        Thread.sleep(100);
        int[] frame = screen();
        Thread.sleep(200);
        assertTrue(Arrays.equals(frame, screen()));

        display().commandAction(command("Resume"), game);
        waitFor(() -> command("Pause") != null && game.isRunning());
        waitFor(() -> !Arrays.equals(frame, screen()));
    }




    @Test
    public void test5BackToMenuKeepsTheGameToResume() throws Exception {
        // test4 left the game running on screen.
        PongCanvas game = (PongCanvas) display().getCurrent();
        display().commandAction(command("Back to menu"), game);
        List menu = menu();
        // While a two-player game is kept, the first menu item offers to resume it.
        assertEquals("Resume game", menu.getString(0));
        assertEquals(0, menu.getSelectedIndex());
        Thread.sleep(100);
        // Scores are read after leaving, so choosing the game again must bring back the same
        // object with the same scores, paused.
        int left = field(game, "leftScore"), right = field(game, "rightScore");

        assertSame(game, choose(0));
        assertNotNull(command("Resume"));
        assertEquals(left, field(game, "leftScore"));
        assertEquals(right, field(game, "rightScore"));
    }




    @Test
    public void test6HelpAndAboutGoBackToTheMenu() throws Exception {
        display().commandAction(command("Back to menu"), display().getCurrent());
        menu();
        // Menu items 2 and 3 open forms whose first item's label must contain this text.
        String[][] pages = {{"Help", "[1]up, [7]down"}, {"About", "Programmed by Sam Example"}};
        for (int i = 0; i < 2; i++) {
            Form form = choose(2 + i);
            assertEquals(pages[i][0], form.getTitle());
            assertTrue(((StringItem) form.get(0)).getLabel().contains(pages[i][1]));
            display().commandAction(command("Back"), form);
            // Back returns to the menu with the selection still on the item just chosen.
            assertEquals(2 + i, menu().getSelectedIndex());
        }
    }




    @Test
    public void test7HostPauseAndResumeShowTheMenu() throws Exception {
        PongCanvas game = choose(0);
        // test5 left the game paused, so it is resumed first.
        display().commandAction(command("Resume"), game);
        waitFor(() -> game.isRunning());
        // A pause from the host must stop the game and leave the Resume command.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertFalse(game.isRunning());
        assertNotNull(command("Resume"));

        // After the host restarts the MIDlet, the menu is shown instead of the game.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals("Resume game", menu().getString(0));
    }




    @Test
    public void testHasGameInProgressOnlyForATwoPlayerGame() {
        // This canvas is never shown; it is paused at the end so the game it starts does not keep
        // running.
        PongCanvas game = new PongCanvas((myMIDlet) midlet);
        assertFalse(game.hasGameInProgress());
        game.startGame(true);
        assertFalse(game.hasGameInProgress());
        game.startGame(false);
        assertTrue(game.hasGameInProgress());
        game.pauseGame();
    }




    @Test
    public void testPaddlesStopAtTheEdges() throws Exception {
        // Returns the game that test7 left paused, which offers Resume.
        PongCanvas game = choose(0);
        // Paddle height is a fifth of height - 1; at a height of 208 that is 41 rows.
        int right = game.getWidth() - 3, height = (game.getHeight() - 1) / 5;
        for (int edge = 0; edge < 2; edge++) {
            int[] keys = edge == 0 ? new int[] {Canvas.KEY_NUM1, Canvas.KEY_NUM3} : new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM9};
            // At the bottom edge the top row is 208 - 1 - 41 = 166, giving a span of 166 to 206.
            int top = edge == 0 ? 0 : game.getHeight() - 1 - height;
            int[] span = {top, top + height - 1};
            // Both keys are held, not tapped, so each paddle keeps moving until it reaches the
            // edge.
            display().keyPressed(keys[0]);
            display().keyPressed(keys[1]);
            display().commandAction(command("Resume"), game);
            waitFor(() -> Arrays.equals(span, paddle(0, RED)) && Arrays.equals(span, paddle(right, BLUE)));
            // Runs a further 300 ms with the keys held and then pauses, so the spans must still
            // sit exactly at the edge.
            Thread.sleep(300);
            display().commandAction(command("Pause"), game);
            Thread.sleep(100);
            assertTrue(Arrays.equals(span, paddle(0, RED)) && Arrays.equals(span, paddle(right, BLUE)));
            // Releases the keys before the next edge so the opposite key is not cancelled by a
            // held one.
            display().keyReleased(keys[0]);
            display().keyReleased(keys[1]);
        }
        display().commandAction(command("Back to menu"), game);
        menu();
    }




    @Test
    public void testTakePressedKeysReportsEachPressAndHeldKeys() {
        BufferedCanvas keys = new BufferedCanvas(false) {};
        keys.keyPressed(Canvas.KEY_NUM0);
        keys.keyPressed(Canvas.KEY_NUM1);
        keys.keyReleased(Canvas.KEY_NUM1);
        // KEY_NUM0 sets no bit, and a key pressed and released between two takes is still reported
        // once.
        assertEquals(1 << Canvas.GAME_A, keys.takePressedKeys());
        // A take clears the presses it reported.
        assertEquals(0, keys.takePressedKeys());

        keys.keyPressed(Canvas.KEY_NUM7);
        assertEquals(1 << Canvas.GAME_C, keys.takePressedKeys());
        keys.keyReleased(Canvas.KEY_NUM7);
        keys.keyPressed(Canvas.KEY_NUM7);
        // A key still held is reported on every take, not just the first.
        assertEquals(1 << Canvas.GAME_C, keys.takePressedKeys());
        assertEquals(1 << Canvas.GAME_C, keys.takePressedKeys());
    }




    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }




    /**
     * Polls every 5 ms and fails the test after 20 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }




    private static List menu() throws InterruptedException {
        waitFor(() -> display().getCurrent() instanceof List);
        return (List) display().getCurrent();
    }




    /**
     * Chooses a menu item as the phone's select key does and returns the screen it shows.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Displayable> T choose(int index) throws InterruptedException {
        List menu = menu();
        // Selecting an item and then sending SELECT_COMMAND is what the list's select key does.
        menu.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, menu);
        // Waits for the display to leave the menu, so the caller gets the new screen; the cast is
        // unchecked, so a wrong type fails at the caller's assignment.
        waitFor(() -> display().getCurrent() != menu);
        return (T) display().getCurrent();
    }




    private static Command command(String label) {
        // Matches commands of the current screen by label; null means the command is absent, which
        // the tests use to check that one was removed.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command cmd = ((CommandUI) ui).getCommand();
            if (cmd.getLabel().equals(label)) {
                return cmd;
            }
        }
        return null;
    }




    private static int field(Displayable game, String name) {
        try {
            Field field = PongCanvas.class.getDeclaredField(name);
            // The score and ball fields are read even though they are private; a lookup failure
            // becomes an AssertionError so the test fails.
            field.setAccessible(true);
            return field.getInt(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }




    /**
     * The current screen painted as the phone paints it, row by row, as 0xRRGGBB.
     */
    private static int[] screen() {
        int width = width(), height = display().getCurrent().getHeight();
        // The current screen is painted into an off-screen image of its own size instead of being
        // read from the host.
        Image image = Image.createImage(width, height);
        display().paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        // Alpha is masked off so the pixels compare with RED, BLUE and the other 0xRRGGBB
        // constants.
        return Arrays.stream(rgb).map(pixel -> pixel & 0xFFFFFF).toArray();
    }




    private static int width() {
        return display().getCurrent().getWidth();
    }




    /**
     * The top and bottom rows of the paddle drawn in colour at column x, or null when none is
     * drawn.
     */
    private static int[] paddle(int x, int colour) {
        int[] rgb = screen(), span = null;
        int width = width();
        // Keeps the first and last matching rows of column x; rows between them need not match, so
        // separate runs merge into one span.
        for (int y = 0; y < rgb.length / width; y++) {
            if (rgb[y * width + x] == colour) {
                span = span == null ? new int[] {y, y} : new int[] {span[0], y};
            }
        }
        return span;
    }




    /**
     * The top row of the ball, black or flashing, waiting for a frame that shows it.
     */
    private static int ballTop() throws InterruptedException {
        int[] top = new int[1];
        waitFor(() -> {
            int[] rgb = screen();
            // Scans pixels in row order for the first black or 0xFFCCCC pixel; with a width of
            // 176, index 1000 gives row 1000 / 176 = 5.
            for (top[0] = 0; top[0] < rgb.length && rgb[top[0]] != 0 && rgb[top[0]] != 0xFFCCCC; top[0]++) {
            }
            return top[0] < rgb.length;
        });
        return top[0] / width();
    }




    /**
     * Plays the paddle drawn in colour at column x with its keys, following the ball, until a
     * ball passes the other paddle.
     */
    private static void playUntilScore(PongCanvas game, int x, int colour, int up, int down) throws InterruptedException {
        // The loop ends as soon as either score changes.
        int scores = field(game, "leftScore") + field(game, "rightScore");
        long end = System.currentTimeMillis() + 20000;
        while (field(game, "leftScore") + field(game, "rightScore") == scores) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            int ball = ballTop(), paddle[] = paddle(x, colour);
            // Taps up when the ball's top is above the paddle, or down when the ball's top plus 10
            // is below the paddle's bottom; with a paddle at 40 to 80 and a ball at 75, 85 > 80
            // gives down.
            int key = paddle == null ? 0 : ball < paddle[0] ? up : ball + 10 > paddle[1] ? down : 0;
            if (key != 0) {
                display().keyPressed(key);
                display().keyReleased(key);
            }
            Thread.sleep(5);
        }
    }




    private static void movesPaddle(int key, int x, int colour, int direction) throws InterruptedException {
        // A one-element array lets the lambda store the starting span.
        int[][] before = new int[1][];
        waitFor(() -> (before[0] = paddle(x, colour)) != null);
        display().keyPressed(key);
        display().keyReleased(key);
        waitFor(() -> {
            int[] now = paddle(x, colour);
            // Multiplying by direction makes both cases positive: with -1 an upward move lowers
            // the top row, so the difference is negative.
            return now != null && (now[0] - before[0][0]) * direction > 0;
        });
    }
}
