package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides a built-in second buffer to write upon. The contents of the
 * buffer are displayed into the Canvas when it receives a call to paint()
 * from the system.
 */
public abstract class BufferedCanvas extends Canvas {

    /**
     * Sized once from the canvas size at construction.
     */
    private Image buffer = Image.createImage(this.getWidth(), this.getHeight());
    private int keysPressed;
    private int keysReleased;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean clipDirty;




    /**
     * Graphics object to allow an application to modify the built-in buffer.
     *
     * @return an object that renders into the built-in buffer.
     */
    public Graphics getBufferGraphics() {
        return this.buffer.getGraphics();
    }




    /**
     * Gets a bitmap of the game actions pressed since the last call to
     * this method.
     *
     * Keys released since then are cleared, so keys still held down are
     * reported again on the next call.
     *
     * If a key was pressed and released between two calls to this method,
     * the key press will still be reported for one of the two calls.
     */
    public synchronized int takePressedKeys() {
        // Bits are indexed by game action code, as 1 << gameAction.
        int pressed = this.keysPressed;
        // A key pressed and released between two calls is reported once, then cleared here.
        this.keysPressed &= ~this.keysReleased;
        this.keysReleased = 0;

        return pressed;
    }




    public void paint(Graphics g) {
        // The clip applies only to the first paint after it is marked dirty.
        if (this.clipDirty) {
            g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            this.clipDirty = false;
        }
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }




    public synchronized void keyPressed(int keyCode) {
        // Keys that map to no game action (code 0) are ignored.
        int gameAction = this.getGameAction(keyCode);
        if (gameAction != 0) {
            int keyMask = 1 << gameAction;
            this.keysPressed |= keyMask;
            // A re-press cancels an earlier release, so the key stays reported as held.
            this.keysReleased &= ~keyMask;
        }
    }




    public synchronized void keyReleased(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (gameAction != 0) {
            this.keysReleased |= 1 << gameAction;
        }
    }




    /**
     * Creates a new buffered canvas. The parameter is ignored.
     *
     * @param suppressKeyEvent ignored
     */
    public BufferedCanvas(boolean suppressKeyEvent) {
    }
}
