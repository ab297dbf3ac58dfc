/*
 * Drives the menu that opens when the last life goes, first with SmsSender.paid unset and then
 * set. The paid flag, the send counters and the smscount record carry over between steps, so later
 * checks depend on the earlier sends.
 */
import static org.junit.Assert.*;

import com.game5u.util.GameUtil;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game session, in order: unpaid first, then paid through the billing stand-in's test flag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
   @Test
   public void step1UnpaidSendFailsAndRightSoftGivesGameOver() {
      FrogCanvas canvas = Phone.menu();
      Phone.newGame(canvas);
      Phone.loseLastLife(canvas);
      assertEquals(4, canvas.menuCount);
      // The cursor starts on the last of four entries.
      assertEquals(3, canvas.selectedItem);
      Phone.tap(canvas, Phone.KEY2);
      assertEquals(2, canvas.selectedItem);
      Phone.tap(canvas, Phone.KEY8);
      Phone.tap(canvas, Phone.KEY8);
      assertEquals(0, canvas.selectedItem);
      // From 3, KEY2 gives 2. Two KEY8 presses give 3, then wrap to 0, and KEY2 at 0 wraps back to
      // 3.
      Phone.tap(canvas, Phone.KEY2);
      assertEquals(3, canvas.selectedItem);
      Phone.tap(canvas, Phone.KEY5);
      // Without payment the send fails: sendState becomes 2 and sentCount stays 0.
      Phone.waitFor("the failure screen", () -> canvas.sendState == 2);
      assertEquals(0, canvas.sentCount);
      Phone.tap(canvas, Phone.LEFT_SOFT);
      assertEquals(0, canvas.sendState);
      assertTrue(canvas.paused);
      Phone.tap(canvas, Phone.RIGHT_SOFT);
      assertEquals(8, canvas.gameState);
      Phone.tap(canvas, Phone.KEY5);
      assertEquals(2, canvas.gameState);
   }

   @Test
   public void step2PaidRetryLivesLevelSaveAndFullGame() {
      // The flag is static, so it stays set for every later step.
      SmsSender.paid = true;
      FrogCanvas canvas = Phone.menu();
      Phone.newGame(canvas);
      Phone.loseLastLife(canvas);
      // From the last entry, one KEY8 wraps to entry 0, which restarts the level with its intro
      // and full lives.
      Phone.tap(canvas, Phone.KEY8);
      Phone.tap(canvas, Phone.KEY5);
      Phone.waitFor("the level again", () -> !canvas.paused && canvas.levelIntro);
      assertEquals(3, FrogCanvas.hud.lives);
      Phone.waitFor("the camera pan", () -> !canvas.levelIntro);

      Phone.loseLastLife(canvas);
      // Entry 1 resumes play at once, with no intro.
      Phone.tap(canvas, Phone.KEY8);
      Phone.tap(canvas, Phone.KEY8);
      Phone.tap(canvas, Phone.KEY5);
      Phone.waitFor("play to go on", () -> !canvas.paused);
      assertEquals(3, FrogCanvas.hud.lives);
      assertEquals(3, canvas.gameState);
      assertFalse(canvas.levelIntro);

      Phone.loseLastLife(canvas);
      // Entry 2 returns to the main menu.
      Phone.tap(canvas, Phone.KEY2);
      Phone.tap(canvas, Phone.KEY5);
      Phone.waitFor("the menu", () -> canvas.gameState == 2);
      assertEquals(3, canvas.sentCountB);
      assertEquals(0, canvas.sentCount);

      Phone.waitFor("the menu animation", () -> !canvas.animPlaying);
      Phone.newGame(canvas);
      Phone.loseLastLife(canvas);
      // After these sends the menu shows three entries, and confirming the default one ends at the
      // main menu.
      assertEquals(3, canvas.menuCount);
      Phone.tap(canvas, Phone.KEY5);
      Phone.waitFor("the menu", () -> canvas.gameState == 2);
      // The saved smscount record is compared byte for byte.
      assertArrayEquals(new byte[]{4, 3, 1}, GameUtil.record(true, null, "smscount"));
   }

   @Test
   public void step3LevelSelectMovesWithinLevelsReachedAndStartsOne() {
      FrogCanvas canvas = Phone.menu();
      Phone.newGame(canvas);
      Phone.eatAll(canvas);
      Phone.waitFor("the win screen", () -> canvas.gameState == 9);
      Phone.tap(canvas, Phone.KEY5);
      // Each KEY5 turns a dialog page until it closes.
      while(canvas.dialogActive) {
         Phone.tap(canvas, Phone.KEY5);
      }
      Phone.waitFor("the camera pan", () -> !canvas.levelIntro);
      Phone.loseLastLife(canvas);
      // The game goes straight to state 8 this time, without the purchase menu.
      assertEquals(8, canvas.gameState);
      Phone.tap(canvas, Phone.KEY5);
      assertArrayEquals(new byte[]{4, 3, 2}, GameUtil.record(true, null, "smscount"));

      Phone.waitFor("the menu animation", () -> !canvas.animPlaying);
      Phone.choose(canvas, 1);
      assertEquals(12, canvas.gameState);
      // UP at the first level stays at 0. DOWN stops at 1, the last level reached.
      Phone.tap(canvas, Phone.UP);
      assertEquals(0, canvas.selectedLevel);
      Phone.tap(canvas, Phone.DOWN);
      Phone.tap(canvas, Phone.DOWN);
      assertEquals(1, canvas.selectedLevel);
      Phone.tap(canvas, Phone.RIGHT_SOFT);
      assertEquals(2, canvas.gameState);
      Phone.waitFor("the menu animation", () -> !canvas.animPlaying);
      Phone.choose(canvas, 1);
      assertEquals(12, canvas.gameState);
      // Confirming starts level 2 with full lives.
      Phone.tap(canvas, Phone.KEY5);
      assertEquals(3, canvas.gameState);
      assertEquals(2, canvas.level);
      assertEquals(3, FrogCanvas.hud.lives);
   }
}
