/*
 * Runs the two-player pong application. On start it shows a splash canvas for about two seconds,
 * then either shows the game again if its thread is still set or builds the main menu. Menu
 * selections and the Back command of the info screens both arrive in commandAction, which picks
 * the two-player game, the practice game, or a help or about form by list position. One PongCanvas
 * instance is shared by every screen, and its state decides what the first menu entry says. The
 * pause and destroy lifecycle callbacks both stop that canvas's game thread.
 */
package mobile;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PongCanvas;

public class myMIDlet extends MIDlet implements CommandListener {

    /**
     * Built once together with the MIDlet, so scores and paddle positions survive trips to the
     * menu and back.
     */
    private final PongCanvas game = new PongCanvas(this);
    private List menu;
    private StringItem helpText;
    private Form infoForm;
    private Command backCommand;
    /**
     * Last chosen menu position; showMenu restores the highlight from it, so it starts on the
     * first entry.
     */
    private int menuIndex = 0;




    /**
     * startApp is extending a MIDlet class. When the application starts
     * it shows a Splash screen for 2 seconds.
     *
     * Then the menu, or the game, is shown.
     */
    public void startApp() throws MIDletStateChangeException {
        Canvas splash = null;

        try {
            // Paints a black background, the image centered if it loads, the title in the top
            // right corner and a credit line in the bottom left.
            splash = new Canvas() {
                public void paint(Graphics g) {
                    Image splash = null;

                    try {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, getWidth(), getHeight());

                        try {
                            // A missing or unreadable image only throws here and is ignored, so
                            // the splash then shows just the text.
                            splash = Image.createImage("/splash.png");
                        } catch (IOException e) {
                        }

                        if (splash != null) {
                            g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }

                        g.setColor(0xff, 0, 0);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        g.drawString("Pong for two", getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
                        g.setColor(0xff, 0xff, 0xff);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.drawString("(c)2006 Sam Example", 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
                    } finally {
                        splash = null;
                    }
                }
            };

            Display.getDisplay(this).setCurrent(splash);
        } finally {
            splash = null;
        }

        long startAt, splashDuration;
        startAt = System.currentTimeMillis();
        splashDuration = 2000;
        // Spins without sleeping until more than 2000 ms have passed since the splash was made
        // current, so startApp does not return before then.
        do {
        } while (System.currentTimeMillis() - startAt <= splashDuration);

        // isRunning only checks that a game thread object is set; pauseApp clears it, so after an
        // interruption the menu is shown instead of the game.
        if (game.isRunning()) {
            Display.getDisplay(this).setCurrent(game);
        } else {
            showMenu();
        }
    }




    /**
     * Shows the main menu. Items will vary according to state of game
     * (e.g. game in progress). The last selected item is highlighted.
     */
    public void showMenu() {
        // Rebuilt on every call so the first entry can read resume or start; either way the
        // entries sit at positions 0 to 3, which the switch in commandAction depends on.
        menu = new List("Pong for two", List.IMPLICIT);

        if (game.hasGameInProgress()) {
            menu.append("Resume game", null);
        } else {
            menu.append("Start game", null);
        }

        menu.append("Pratice solo", null);
        menu.append("Help", null);
        menu.append("About", null);
        menu.setSelectedIndex(menuIndex, true);
        menu.setCommandListener(this);
        Display.getDisplay(this).setCurrent(menu);
    }




    /**
     * Shows the two player game, starting a new one if none is in progress.
     */
    private void showTwoPlayerGame() {
        // A game in progress here was paused by the Back command, so it is only shown again and
        // stays paused until its Resume command is used.
        if (!game.hasGameInProgress()) {
            game.startGame(false);
        }
        Display.getDisplay(this).setCurrent(game);
    }




    /**
     * Resets pratice game.
     */
    private void showPracticeGame() {
        // Always restarts, so practice scores never carry over; hasGameInProgress also reports
        // false in practice mode, so the menu then offers Start game.
        game.startGame(true);
        Display.getDisplay(this).setCurrent(game);
    }




    /**
     * Shows panning field with help text or about.
     */
    private void showInfo(String title) {
        // Form, text item and Back command are made anew on each call, and commandAction compares
        // against the newest backCommand.
        infoForm = new Form(title);
        helpText = new StringItem("", "");
        backCommand = new Command("Back", Command.BACK, 1);
        infoForm.append(helpText);
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);

        // Any title other than Help gets the about text.
        if (title == "Help") {
            helpText.setLabel(
                "Left player keys: [1]up, [7]down.\n" +
                "Right player keys: [3]up, [9]down.\n" +
                "\n" +
                "Win points by making goals on your oponent side.\n" +
                "The better player will hit the ball slower over time while the player with less points will hit them faster.\n" +
                "\n" +
                "On pratice mode, you control the Left piece, the phone controls the right one.\n" +
                "\n" +
                "KNOWN ISSUES:\n" +
                "On sone phones (e.g Nokia6820) the keys may change (e.g. [9]and[#] instead of [3]and[9]).\n" +
                "\n" +
                "Some models have a problem that they cannot process more then one key at a time. One players should be polite and release the key when not defending.\n" +
                "Some models (e.g. 6820) have work-arounds, for example, it doesn't accepet two keys being pressed while closed, but if the flip is open, up to four keys can be pressed at the same time. Try out your model."
            );
        } else {
            helpText.setLabel(
                "Programmed by Sam Example\n\nhttp://pong.example/pong2/\n\n"
            );
        }
        Display.getDisplay(this).setCurrent(infoForm);
    }




    public void pauseApp() {
        // Stops the game loop so no frames run while the application is paused.
        game.pauseGame();
    }




    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        game.pauseGame();
    }




    /**
     * Manages menu options.
     */
    public void commandAction(Command cmd, Displayable screen) {
        if (cmd == backCommand) {
            showMenu();
        } else {
            // Any command other than Back comes from selecting an entry in the implicit list; the
            // index is stored first so the menu highlights it next time.
            menuIndex = menu.getSelectedIndex();
            switch (menuIndex) {
                case 0: showTwoPlayerGame(); break;
                case 1: showPracticeGame(); break;
                case 2: showInfo("Help"); break;
                case 3: showInfo("About"); break;
            }
        }
    }
}
