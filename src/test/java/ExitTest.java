/*
 * Checks that confirming menu entry 4 ends the game. The emulator's current MIDlet stops being
 * GameMIDlet.midlet, and the canvas reports finished.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitEndsLoopAndDestroysMidlet() {
      FrogCanvas canvas = Phone.menu();
      assertSame(GameMIDlet.midlet, MIDletBridge.getCurrentMIDlet());
      Phone.moveTo(canvas, 4);
      canvas.keyPressed(Phone.KEY5);
      Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.midlet);
      assertTrue(canvas.finished);
   }
}
