/*
 * Checks the start sequence from a fresh launch. The game is in state 0 with logoAnim set, then
 * state 1 with it cleared. The title stays for 5 frames, and a key press opens the menu on entry
 * 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void logoPlaysThenTitleThenAnyKeyOpensMenu() {
      // Only works as the JVM's first launch; once another test has called Phone.start, the state
      // is past 0.
      FrogCanvas canvas = Phone.start();
      assertEquals(0, canvas.gameState);
      assertNotNull(canvas.logoAnim);
      Phone.waitFor("the title", () -> canvas.gameState == 1);
      assertNull(canvas.logoAnim);
      Phone.frames(5);
      assertEquals(1, canvas.gameState);
      canvas.keyPressed(Phone.RIGHT);
      Phone.waitFor("the menu", () -> canvas.gameState == 2);
      assertEquals(0, canvas.menuIndex);
   }
}
