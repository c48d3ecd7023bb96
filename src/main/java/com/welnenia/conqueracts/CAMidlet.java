package com.welnenia.conqueracts;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameView;
import unnamed.GameObject;
import unnamed.GameScreen;

/**
 * A midlet lifecycle manager that initializes a game loop.
 */
public class CAMidlet extends MIDlet {

    private Display       display;
    private GameView      canvas;
    private GameScreen    gameLoop;
    private Thread        thread;

    /**
     * Start the execution of the MIDlet.
     * @exception javax.microedition.midlet.MIDletStateChangeException If the MIDlet is in an invalid state for the given state change.
     */
    public void startApp() throws MIDletStateChangeException {
        // Creates and sets up the game components only once.
        if (gameLoop == null) {
            // Initializes the display.
            display = Display.getDisplay(this);

            // Creates the canvas where the game area is drawn.
            canvas = (GameView) GameObject.createInstance(new Byte((byte) 21));

            // Creates the main screen.
            gameLoop = new GameScreen(this, canvas);

            // Plugs the screen into the canvas.
            canvas.setFullScreen(true);
            canvas.setScene(gameLoop);
            canvas.setBounds(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
            canvas.repaintAndWait();

            // Launches the thread where the game loop runs.
            thread = new Thread(gameLoop);
            // The loop thread starts before the canvas is made current.
            thread.start();

            // Sets the canvas to be displayed.
            display.setCurrent((Canvas) canvas);
        }
    }

    /**
     * Dispose all the resources used by the MIDlet.
     * @param unconditional If the MIDlet is forced to be destroyed.
     * @exception javax.microedition.midlet.MIDletStateChangeException If the MIDlet is in an invalid state for the given state change.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Pause the execution of the MIDlet.
     */
    public void pauseApp() {
    }

    /**
     * Terminate the execution of the MIDlet.
     */
    public void quit() {
        try {
            // notifyDestroyed does not make the platform call destroyApp, so it is called here
            // first.
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
        	e.printStackTrace();
        }
        // This runs even when destroyApp throws, because the exception is only printed.
        notifyDestroyed();
    }
}
