/*
 * Entry point for the phone. startApp runs on the first start and again on every resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp builds the game canvas, shows it full screen and
 * plays the logo; a later startApp, after a pause, keeps the running game.
 */
public final class GameMIDlet extends MIDlet {
   static GameMIDlet midlet;

   protected final void startApp() {
      // midlet is set before the canvas is built, so a startApp after pauseApp returns at once and
      // keeps the existing canvas. The tests compare it with the emulator's current MIDlet.
      if(midlet == null) {
         midlet = this;
         FrogCanvas canvas = new FrogCanvas();
         canvas.setFullScreenMode(true);
         Display.getDisplay(this).setCurrent(canvas);
         canvas.init(0);
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }
}
