/*
 * Plays pong on a double-buffered canvas, with the player on the right replaced by simple tracking
 * in practice mode. Each frame of a background thread reads key presses from BufferedCanvas, moves
 * the paddles and ball, checks paddle hits, goals and wall bounces, draws into the shared buffer
 * and asks for a repaint. After a goal a countdown freezes play, blinks the ball and shows the
 * scores, then serves from the scorer's side. The thread runs only while it is the current
 * gameThread, so pauseGame and resumeGame start and stop play by swapping that field and the
 * Pause/Resume command.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import mobile.myMIDlet;

/**
 * The classic game Pong. Two players play on the same device, sharing the
 * mobile keypad.
 * @see myMIDlet
 * @see BufferedCanvas
 */
public class PongCanvas extends BufferedCanvas implements Runnable, CommandListener {

    private myMIDlet midlet;
    private Thread gameThread = null;
    private Graphics graphics;
    private Random random;
    private Command backCommand;
    private Command pauseCommand;

    /**
     * Sizes derived once from the screen in the constructor; they are not recomputed if the canvas
     * size changes.
     */
    private int maxX, maxY, paddleHeight, paddleWidth, ballSize;
    /**
     * ballSpeedX starts at 0 and serveCountdown at -1, the pair hasGameInProgress reads as no game
     * yet; a serveCountdown of 0 or more counts the frames left in the pause after a goal, and
     * lastScorer is 1 for left and 2 for right.
     */
    private int ballTop, ballRight, ballBottom, ballLeft,
        leftPaddleY, rightPaddleY,
        ballX, ballY,
        ballSpeedX = 0, ballSpeedY,
        slowSpeed, mediumSpeed, fastSpeed,
        leftScore, rightScore,
        lastScorer, serveCountdown = -1,
        paddleStep;

    public boolean practiceMode = false;




    public PongCanvas(myMIDlet midlet) {
        this(false, midlet);
    }




    public PongCanvas(boolean suppressKeyEvents, myMIDlet midlet) {
        super(suppressKeyEvents);

        this.graphics = this.getBufferGraphics();
        this.random = new Random();
        // On a 176x208 canvas, maxX 175 and maxY 207 give paddle height 41, paddle width 7, ball
        // 10, speeds 10, 5 and 3, and a paddle step of 10.
        this.maxX = this.getWidth() - 1;
        this.maxY = this.getHeight() - 1;
        this.paddleHeight = this.maxY / 5;
        this.paddleWidth = this.maxX / 24;
        this.ballSize = Math.max(this.maxX, this.maxY) / 20;
        this.fastSpeed = this.maxX / 16;
        this.mediumSpeed = this.maxX / 32;
        this.slowSpeed = this.maxX / 50;
        this.paddleStep = this.paddleHeight / 4;
        this.midlet = midlet;

        this.backCommand = new Command("Back to menu", Command.BACK, 1);
        this.addCommand(this.backCommand);
        this.pauseCommand = new Command("Pause", Command.SCREEN, 2);
        this.addCommand(this.pauseCommand);
        this.setCommandListener(this);
    }




    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.pauseCommand) {
            // pauseGame and resumeGame swap in a new command labelled Resume or Pause, so the
            // label tells which action this press means.
            if (cmd.getLabel() == "Pause") {
                this.pauseGame();
            } else {
                this.resumeGame();
            }
        } else if (cmd == this.backCommand) {
            // The thread is stopped before the menu appears, so the game does not run while
            // hidden.
            this.pauseGame();
            this.midlet.showMenu();
        }
    }




    public void startGame(boolean practice) {
        this.leftScore = 0;
        this.rightScore = 0;
        this.ballX = this.maxX / 2;
        this.ballY = this.maxY / 2;
        this.leftPaddleY = (this.maxY / 2) - (this.paddleHeight / 2);
        this.rightPaddleY = (this.maxY / 2) - (this.paddleHeight / 2);
        this.serveCountdown = -1;
        this.lastScorer = 0;
        // Serve in a random direction
        if (this.random.nextInt() % 2 != 0) {
            this.ballSpeedX = this.mediumSpeed;
        } else {
            this.ballSpeedX = -this.mediumSpeed;
        }
        this.randomizeBallSpeedY();
        this.practiceMode = practice;
        this.resumeGame();
    }




    public boolean isRunning() {
        return this.gameThread != null;
    }




    public boolean hasGameInProgress() {
        // True only after a two-player game has started, because a fresh canvas still has
        // ballSpeedX 0 and serveCountdown -1.
        if ((this.ballSpeedX == 0 && this.serveCountdown <= -1) || this.practiceMode) {
            return false;
        }
        return true;
    }




    public void pauseGame() {
        this.removeCommand(this.pauseCommand);
        // The run loop checks after each frame that it is still the game thread, so the thread
        // ends once its current frame is done.
        this.gameThread = null;
        // The new command is labelled Resume, so the next press on it calls resumeGame.
        this.pauseCommand = new Command("Resume", Command.SCREEN, 2);
        this.addCommand(this.pauseCommand);
    }




    public void resumeGame() {
        this.removeCommand(this.pauseCommand);
        // A new thread is started on every resume; the old one ends when it next finds that
        // gameThread no longer refers to it.
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.pauseCommand = new Command("Pause", Command.SCREEN, 2);
        this.addCommand(this.pauseCommand);
    }




    public void run() {
        do {
            // Paddles and ball stay frozen while the goal countdown runs.
            if (this.serveCountdown < 0) {
                // Left paddle
                int flags = this.takePressedKeys();
                // If both up and down are held, up wins; keys are game-action bits set by
                // BufferedCanvas.
                if ((flags & (1 << Canvas.GAME_A)) != 0) {
                    this.leftPaddleY -= this.paddleStep;
                    if (this.leftPaddleY < 0) {
                        this.leftPaddleY = 0;
                    }
                } else if ((flags & (1 << Canvas.GAME_C)) != 0) {
                    this.leftPaddleY += this.paddleStep;
                    if (this.leftPaddleY > this.maxY - this.paddleHeight) {
                        this.leftPaddleY = this.maxY - this.paddleHeight;
                    }
                }

                // Right paddle
                if (this.practiceMode) {
                    // Auto targeting
                    if (this.rightPaddleY > this.ballTop) {
                        // ballTop and ballBottom are updated later in the loop, so this tracking
                        // follows the ball's position from the previous frame.
                        this.rightPaddleY -= this.paddleStep;
                        if (this.rightPaddleY < 0) {
                            this.rightPaddleY = 0;
                        }
                    } else if (this.rightPaddleY + this.paddleHeight < this.ballBottom) {
                        this.rightPaddleY += this.paddleStep;
                        if (this.rightPaddleY > this.maxY - this.paddleHeight) {
                            this.rightPaddleY = this.maxY - this.paddleHeight;
                        }
                    }
                } else {
                    // Control
                   if ((flags & (1 << Canvas.GAME_B)) != 0) {
                        this.rightPaddleY -= this.paddleStep;
                        if (this.rightPaddleY < 0) {
                            this.rightPaddleY = 0;
                        }
                    } else if ((flags & (1 << Canvas.GAME_D)) != 0) {
                        this.rightPaddleY += this.paddleStep;
                        if (this.rightPaddleY > this.maxY - this.paddleHeight) {
                            this.rightPaddleY = this.maxY - this.paddleHeight;
                        }
                    }
                }


                // The ball's top-left corner moves by its speed, and the four edges used by the
                // tests below are worked out from it.
                this.ballX += this.ballSpeedX;
                this.ballY += this.ballSpeedY;
                this.ballTop = this.ballY;
                this.ballRight = this.ballX + this.ballSize;
                this.ballBottom = this.ballY + this.ballSize;
                this.ballLeft = this.ballX;


                // Test for hits and goals
                if (this.ballLeft < this.paddleWidth) {
                    // The ball counts as hit when it overlaps the paddle vertically by at least
                    // one pixel; the edge tests are strict.
                    if (this.ballBottom > this.leftPaddleY && this.ballTop < (this.leftPaddleY + this.paddleHeight)) {
                        // chooseBallSpeed(1) always gives a positive speed, so the ball turns back
                        // to the right.
                        this.chooseBallSpeed(1);
                        this.adjustBallSpeedY();
                    } else {
                        ++this.rightScore;
                        this.lastScorer = 2;
                        // 20 frames of countdown, about 20 x 30 ms plus drawing time, before the
                        // next serve.
                        this.serveCountdown =20;
                    }
                } else if (this.ballRight > this.maxX - this.paddleWidth) {
                    if (this.ballBottom > this.rightPaddleY && this.ballTop < (this.rightPaddleY + this.paddleHeight)) {
                        this.chooseBallSpeed(2);
                        this.adjustBallSpeedY();
                    } else {
                        ++this.leftScore;
                        this.lastScorer = 1;
                        this.serveCountdown = 20;
                    }
                }

                // Test for top and bottom
                if (((this.ballTop < 1) && (this.ballSpeedY < 0))
                        || ((this.ballBottom > this.maxY) && (this.ballSpeedY > 0))) {
                    // Flips only when the ball moves toward the wall it has crossed, so a ball
                    // still past the edge next frame is not flipped back into it.
                    this.ballSpeedY = -1 * this.ballSpeedY;
                }
            } // end of if


            // Paint
            this.graphics.setColor(0xFFEEEEEE);
            // The + 1 covers the last column and row, since maxX and maxY are the highest
            // coordinates.
            this.graphics.fillRect(0, 0, this.maxX + 1, this.maxY + 1);
            this.graphics.setColor(0xFFFF0000);
            this.graphics.fillRect(0, this.leftPaddleY, this.paddleWidth, this.paddleHeight);
            this.graphics.setColor(0xFF0000FF);
            this.graphics.fillRect(this.maxX - this.paddleWidth, this.rightPaddleY, this.paddleWidth, this.paddleHeight);
            if (this.serveCountdown < 0) {
                this.graphics.setColor(0xFF000000);
                this.graphics.fillArc(this.ballX, this.ballY, this.ballSize, this.ballSize, 0, 360);
            } else if (this.serveCountdown % 2 == 0) {
                // Drawn only on even countdown values, so the ball blinks during the pause.
                this.graphics.setColor(0xFFFFCCCC);
                this.graphics.fillArc(this.ballX, this.ballY, this.ballSize, this.ballSize, 0, 360);
            }


            // Serve countdown
            if (this.serveCountdown > -1) {
                // On the last countdown frame the ball is placed beside the scorer's paddle and
                // aimed at the opponent, left scorer moving right and right scorer moving left.
                if (0 == this.serveCountdown) {
                    if (1 == this.lastScorer) {
                        this.chooseBallSpeed(1);
                        this.ballY = this.leftPaddleY + this.paddleHeight / 2;
                        this.ballX = this.paddleWidth + this.ballSize + 1;
                        this.randomizeBallSpeedY();
                    } else {
                        this.chooseBallSpeed(2);
                        this.ballY = this.rightPaddleY + this.paddleHeight / 2;
                        this.ballX = this.maxX - this.ballSize - this.paddleWidth - 1;
                        this.randomizeBallSpeedY();
                    }
                }
                // Going from 0 to -1 here lets play resume on the next frame.
                --this.serveCountdown;
                this.graphics.setColor(0xFFFF0000);
                // Scores are drawn beside each paddle only while the countdown runs.
                this.graphics.drawString(String.valueOf(this.leftScore), this.paddleWidth + 2, this.leftPaddleY + this.paddleHeight / 2, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(0xFF0000FF);
                this.graphics.drawString(String.valueOf(this.rightScore), this.maxX - (this.paddleWidth + 2), this.rightPaddleY + this.paddleHeight / 2, Graphics.TOP | Graphics.RIGHT);
            }

            this.repaint();

            // Wait before the next frame
            try {
                // About 30 ms between frames; an interruption only ends this wait early.
                Thread.sleep(30L);
            } catch (Exception e) {}
        } while (this.gameThread == Thread.currentThread());
    }




    private void adjustBallSpeedY() {
        int ammount;

        // The result is -1, 0 or 1: -1 moves ballSpeedY one step in the positive direction from a
        // negative value, or one step lower from a positive one, +1 moves it one step further from
        // zero, and 0 leaves it unchanged.
        ammount = this.random.nextInt() % 2;
        if (ammount < 0) {
            if (this.ballSpeedY > 0) {
                --this.ballSpeedY;
            } else {
                ++this.ballSpeedY;
            }
        } else if (ammount > 0) {
            if (this.ballSpeedY > 0) {
                ++this.ballSpeedY;
            } else {
                --this.ballSpeedY;
            }
        }

        // Prevent going too diagonal
        if (this.ballSpeedX > 0 && this.ballSpeedY > 0) {
            // Limits the vertical speed to half the horizontal one, for example X 5 and Y 3
            // becomes Y 2, since 5 / 2 is 2.
            if (this.ballSpeedY > this.ballSpeedX / 2) {
                this.ballSpeedY = this.ballSpeedX / 2;
            }
        } else if (this.ballSpeedX > 0 && this.ballSpeedY < 0) {
            if (-this.ballSpeedY > this.ballSpeedX / 2) {
                this.ballSpeedY = -this.ballSpeedX / 2;
            }
        } else if (this.ballSpeedX < 0 && this.ballSpeedY > 0) {
            if (this.ballSpeedY > -this.ballSpeedX / 2) {
                this.ballSpeedY = -this.ballSpeedX / 2;
            }
        } else {
            // Also reached when either speed is zero; with X 5 and Y 0 the test 0 < 2 sets Y to 2.
            if (this.ballSpeedY < this.ballSpeedX / 2) {
                this.ballSpeedY = this.ballSpeedX / 2;
            }
        }
    }




    /**
     * Picks the ball speed after a hit: the player who is behind hits
     * faster, the player who is ahead hits slower.
     */
    private void chooseBallSpeed(int player) {
        if (1 == player) {
            // The left player hits fast when behind by 4 or more and slow when ahead by 5 or more;
            // for the right player, slow starts at a lead of 6.
            if (this.rightScore - this.leftScore > 3) {
                this.ballSpeedX = this.fastSpeed;
            } else if (this.rightScore - this.leftScore < -4) {
                this.ballSpeedX = this.slowSpeed;
            } else {
                this.ballSpeedX = this.mediumSpeed;
            }
        } else {
            if (this.leftScore - this.rightScore > 3) {
                this.ballSpeedX = -this.fastSpeed;
            } else if (this.leftScore - this.rightScore < -5) {
                this.ballSpeedX = -this.slowSpeed;
            } else {
                this.ballSpeedX = -this.mediumSpeed;
            }
        }
    }




    /**
     * Picks a random vertical ball speed from the horizontal one.
     */
    private void randomizeBallSpeedY() {
        int chosen;

        // nextInt() % 4 lies in -3..3, so chosen is 1 to 4; with ballSpeedX 5 the results are 2,
        // 1, -2 and -1, because integer division rounds toward zero.
        chosen = Math.abs(this.random.nextInt() % 4) + 1;
        if (chosen > 3) {
            this.ballSpeedY = this.ballSpeedX / 2;
        } else if (chosen > 2) {
            this.ballSpeedY = this.ballSpeedX / 4;
        } else if (chosen > 1) {
            this.ballSpeedY = -this.ballSpeedX / 2;
        } else {
            this.ballSpeedY = -this.ballSpeedX / 4;
        }
    }
}
