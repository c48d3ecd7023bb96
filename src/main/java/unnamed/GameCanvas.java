package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The main canvas for the game.
 *
 * This Class is responsible for displaying
 * the <b>current screen</b> for the game.
 *
 */
public class GameCanvas
    extends Canvas
    implements GameView {

  private BaseCanvas screen = null; // The current active screen
  /**
   * Slots 0-9 hold the digits, 10 star, 11 pound and 12-15 GAME_A to GAME_D. Up, down, left, right
   * and fire share the digit slots 2, 8, 4, 6 and 5.
   */
  private boolean[] keyStates; // For the current state of the keys.
  private int clipX = 0;
  private int clipY = 0;
  private int clipWidth = 0;
  private int clipHeight = 0;
  private boolean clipDirty = false;


  public GameCanvas() {
    this.keyStates = new boolean[16];
  }


  /**
   * Used to draw/paint on the screen.
   * This must not be called by developers directly.
   *
   * @see Canvas#paint(Graphics) 
   * @param g Graphics to draw to the screen
   */
  public void paint(Graphics g) {
    // A clip set through setBounds is applied on the next paint only. Otherwise the clip the
    // system supplied is recorded so the getters report it.
    if (clipDirty) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      clipDirty = false;
    } else {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
    }

    if (this.screen != null) {
      this.screen.paint(g);
    }
  }


  public void setFullScreen(boolean fullScreen) {
    // true puts the canvas in full-screen mode and false leaves it.
    super.setFullScreenMode(fullScreen);
  }


  /** Sets the current scene which is wrapped in a BaseCanvas.
   * @param screen The BaseCanvas to set to the display
   */
  public void setScene(BaseCanvas screen) {
    this.screen = screen;
  }

  /** Gets the current key states.
   *  Gets the current key states.
   * @return The current key states
   */
  public boolean[] getKeyStates() {
    // The live array is returned, and it changes as keys are pressed and released.
    return this.keyStates;
  }


  /**  
   * Called when a key is pressed.
   *
   * This method checks the current screen for key input if it is not null. This
   * method must not be used by developers directly.
   *
   * @param keyCode The code for the key pressed
   * @see Canvas#keyPressed(int)   
   */
  public void keyPressed(int keyCode) {
    // With no screen, key states are not updated at all.
    if (this.screen != null) {

      // Stays -1 for keys with neither a game action nor a keypad number, and the screen is still
      // notified with -1.
      int key = -1;


      switch (super.getGameAction(keyCode)) {
        case Canvas.UP:
          this.keyStates[2] = true;
          key = 2;
          break;

        case Canvas.DOWN:
          this.keyStates[8] = true;
          key = 8;
          break;

        case Canvas.LEFT:
          this.keyStates[4] = true;
          key = 4;
          break;

        case Canvas.RIGHT:
          this.keyStates[6] = true;
          key = 6;
          break;

        case Canvas.FIRE:
          this.keyStates[5] = true;
          key = 5;
          break;

        case Canvas.GAME_A:
          this.keyStates[12] = true;
          key = 12;
          break;

        case Canvas.GAME_B:
          this.keyStates[13] = true;
          key = 13;
          break;

        case Canvas.GAME_C:
          this.keyStates[14] = true;
          key = 14;
          break;

        case Canvas.GAME_D:
          this.keyStates[15] = true;
          key = 15;
          break;
      }
      // The keypad number is checked after the game action, so it wins for key. When the two map
      // to different slots, both slots are set.
      switch (keyCode) {
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
        case Canvas.KEY_POUND:
        case Canvas.KEY_STAR:
          this.keyStates[getKeyNum(keyCode)] = true;
          key = getKeyNum(keyCode);
          break;
      }

      // notify screen of key press
      this.screen.onKeyPressed(key);
    }
  }


  public void keyReleased(int keyCode) {
    if (this.screen != null) {

      int key = -1;

      switch (super.getGameAction(keyCode)) {
        case Canvas.UP:
          this.keyStates[2] = false;
          key = 2;
          break;

        case Canvas.DOWN:
          this.keyStates[8] = false;
          key = 8;
          break;

        case Canvas.LEFT:
          this.keyStates[4] = false;
          key = 4;
          break;

        case Canvas.RIGHT:
          this.keyStates[6] = false;
          key = 6;
          break;

        case Canvas.FIRE:
          this.keyStates[5] = false;
          key = 5;
          break;

        case Canvas.GAME_A:
          this.keyStates[12] = false;
          key = 12;
          break;

        case Canvas.GAME_B:
          this.keyStates[13] = false;
          key = 13;
          break;

        case Canvas.GAME_C:
          this.keyStates[14] = false;
          key = 14;
          break;

        case Canvas.GAME_D:
          this.keyStates[15] = false;
          key = 15;
          break;
      }
      switch (keyCode) {
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
        case Canvas.KEY_POUND:
        case Canvas.KEY_STAR:
          this.keyStates[getKeyNum(keyCode)] = false;
          key = getKeyNum(keyCode);
          break;

      }

      // Mirrors keyPressed, so each slot set there is cleared here.
      screen.onKeyReleased(key);
    }
  }


  /** Returns the numeric constant for a specified key code.
   *
   * @param keyCode The key code to convert
   * @return The converted numeric constant for the key code
   */
  private int getKeyNum(int keyCode) {
    switch (keyCode) {
      case KEY_NUM0:
        return 0;

      case KEY_NUM1:
        return 1;

      case KEY_NUM2:
        return 2;

      case KEY_NUM3:
        return 3;

      case KEY_NUM4:
        return 4;

      case KEY_NUM5:
        return 5;

      case KEY_NUM6:
        return 6;

      case KEY_NUM7:
        return 7;

      case KEY_NUM8:
        return 8;

      case KEY_NUM9:
        return 9;

      case KEY_STAR:
        return 10;


      case KEY_POUND:
        return 11;


      default:
        return -1;

    }
  }


  public void setBounds(int x, int y, int width, int height) {
    this.clipX = x;
    this.clipY = y;
    this.clipWidth = width;
    this.clipHeight = height;

    // Applied and cleared on the next paint.
    this.clipDirty = true;
  }


  public int getViewWidth() {
    int width = this.clipWidth;
    // Falls back to the full canvas width while no clip width is known, for example before the
    // first paint.
    if (width == 0) {
      width = super.getWidth();
    }
    return width;
  }


  public int getViewHeight() {
    int height = this.clipHeight;
    if (height == 0) {
      height = super.getHeight();
    }
    return height;
  }


  /**
   * Forces a repaint of the screen and waits for
   * everything to be drawn on the screen.
   */
  public void repaintAndWait() {
    super.repaint();
    // serviceRepaints blocks until the pending paint has run, so the frame is drawn before this
    // returns.
    super.serviceRepaints();
  }
}
