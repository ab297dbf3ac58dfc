/*
 * Walks one session through FrogCanvas fields: a new game and its intro pan, a jump, clearing
 * level 1, and the level 2 dialog. It continues with the pause menu and continuing from the main
 * menu, the win after level ten, and running out of steps. Methods run in name order, so a new
 * step needs a stepN prefix that sorts into place.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game session, in order: each test goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   @Test
   public void step1NewGameScrollsTextThenStartsLevelOneAfterPan() {
      FrogCanvas canvas = Phone.menu();
      Phone.choose(canvas, 0);
      Phone.waitFor("the text", () -> canvas.gameState == 10);
      // Waits until scrollY is below 180, so the text is seen moving before it is skipped.
      Phone.waitFor("the text to scroll", () -> canvas.scrollY < 180);
      Phone.tap(canvas, Phone.LEFT_SOFT);
      assertEquals(3, canvas.gameState);
      assertEquals(1, canvas.level);
      assertEquals(3, FrogCanvas.hud.lives);
      assertEquals(20, FrogCanvas.hud.steps);
      assertEquals(120, FrogCanvas.hud.time);
      // 176 is the stage's right end, 352 - 176.
      Phone.waitFor("the pan to the right", () -> FrogCanvas.stage.scrollX == 176);
      Phone.waitFor("the pan back", () -> !canvas.levelIntro);
      assertEquals(0, FrogCanvas.stage.scrollX);
      // The intro does not tick the clock, because Hud.update returns while levelIntro is set.
      assertEquals(120, FrogCanvas.hud.time);
   }

   @Test
   public void step2PlayAimChargeJumpEatAllThenNextLevel() {
      FrogCanvas canvas = FrogCanvas.instance;
      Hud hud = FrogCanvas.hud;
      Phone.aim(canvas, 2, -1);
      Phone.jump(canvas, 3);
      assertEquals(19, hud.steps);
      // Aim (2, -1) with charge 3 moves the frog by (+12, -6) from (20, 104). The check is that x
      // moved right twice as far as y moved up.
      assertTrue(hud.x > 20 && hud.y < 104 && hud.x - 20 == -2 * (hud.y - 104));
      Phone.eatAll(canvas);
      Phone.waitFor("the win screen", () -> canvas.gameState == 9);
      Phone.tap(canvas, Phone.KEY5);
      assertEquals(3, canvas.gameState);
      assertEquals(2, canvas.level);
      assertEquals(15, hud.steps);
   }

   @Test
   public void step3DialogPagesAndPlayWaitsUntilItCloses() {
      FrogCanvas canvas = FrogCanvas.instance;
      assertTrue(canvas.dialogActive);
      assertNotNull(canvas.scene);
      // Two lines show per page, rounded up: 5 lines give 3 pages. dialogPage holds the index of
      // the first line shown.
      int pages = (canvas.dialogLines.length + 1) / 2;
      Phone.frames(10);
      // The camera stays at 0 while the dialog is open.
      assertEquals(0, FrogCanvas.stage.scrollX);
      for(int page = 0; page < pages; ++page) {
         assertTrue(canvas.dialogActive);
         assertEquals(2 * page, canvas.dialogPage);
         Phone.tap(canvas, Phone.DOWN);
      }
      assertFalse(canvas.dialogActive);
      Phone.waitFor("the pan", () -> FrogCanvas.stage.scrollX > 0);
      Phone.waitFor("the pan back", () -> !canvas.levelIntro);
   }

   @Test
   public void step4PauseResumesOrReturnsToMenuThatContinues() {
      FrogCanvas canvas = FrogCanvas.instance;
      int points = FrogCanvas.sprites.size();
      Phone.tap(canvas, Phone.RIGHT_SOFT);
      assertTrue(canvas.pauseMenuOpen);
      int time = FrogCanvas.hud.time;
      // 40 frames is more than the 30 per clock tick, so an unchanged time shows the clock held
      // while paused.
      Phone.frames(40);
      assertEquals(time, FrogCanvas.hud.time);
      Phone.tap(canvas, Phone.RIGHT_SOFT);
      assertFalse(canvas.pauseMenuOpen);
      Phone.tap(canvas, Phone.LEFT_SOFT);
      assertTrue(canvas.pauseMenuOpen);
      Phone.tap(canvas, Phone.LEFT_SOFT);
      assertEquals(2, canvas.gameState);
      assertFalse(canvas.pauseMenuOpen);
      Phone.waitFor("the menu animation", () -> !canvas.animPlaying);
      assertEquals(1, canvas.menuIndex);
      Phone.tap(canvas, Phone.KEY5);
      assertEquals(3, canvas.gameState);
      assertEquals(2, canvas.level);
      // An unchanged point count shows that continuing kept the level instead of rebuilding it.
      assertEquals(points, FrogCanvas.sprites.size());
   }

   @Test
   public void step5WinningLevelTenReturnsToMenuWithResume() {
      FrogCanvas canvas = FrogCanvas.instance;
      Phone.eatAll(canvas);
      Phone.waitFor("the win screen", () -> canvas.gameState == 9);
      // Setting level 10 before confirming makes this win the final one.
      canvas.level = 10;
      Phone.tap(canvas, Phone.KEY5);
      assertEquals(2, canvas.gameState);
      assertTrue(canvas.resumeEnabled);
      assertEquals(1, canvas.menuIndex);
   }

   @Test
   public void step6LosingStepsCostsLifeAndLastLifeOpensPurchaseMenu() {
      FrogCanvas canvas = Phone.menu();
      Hud hud = FrogCanvas.hud;
      Phone.newGame(canvas);
      Phone.aim(canvas, -4, 0);
      // Each charge 1 jump at aim (-4, 0) moves 8 px left until x is held at 0. The loop stops
      // with one step left, after 19 jumps.
      while(hud.steps > 1) {
         Phone.jump(canvas, 1);
      }
      assertEquals(0, hud.x);
      assertEquals(3, hud.lives);
      Phone.jump(canvas, 1);
      Phone.waitFor("the lost life", () -> hud.lives == 2);
      assertEquals(20, hud.steps);
      // The lost life puts the frog back at x 20 with a full 20 steps.
      assertEquals(20, hud.x);
      // Two more lives of 20 steps each must go before the menu opens.
      while(!canvas.paused) {
         Phone.jump(canvas, 1);
      }
      assertEquals(0, hud.lives);
      assertEquals(4, canvas.menuCount);
   }
}
