/*
 * Each helper calls the canvas's key methods from the test thread and then polls its fields, since
 * the game advances on its own. waitFor is the only way to block, and frames counts game frames
 * through FrogCanvas.frameCount. The helpers build on each other: menu on start, newGame on
 * choose, loseLastLife and eatAll on aim and jump.
 */
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in the emulator's headless mode, once a JVM, presses keys through
 * FrogCanvas with the emulator's key codes and waits on the game's state.
 */
final class Phone {
   /**
    * Negative codes are the arrow, select and soft keys. KEY2, KEY5 and KEY8 are the character
    * codes of the digits.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static final int KEY2 = 50, KEY5 = 53, KEY8 = 56;

   interface Condition {
      boolean holds();
   }

   static FrogCanvas start() {
      if(GameMIDlet.midlet == null) {
         // The system class loader makes the FrogCanvas and GameMIDlet statics the tests read the
         // same ones the game sets. The midlet check keeps it to one launch per JVM.
         Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
         waitFor("the game canvas", () -> FrogCanvas.instance != null);
      }
      return FrogCanvas.instance;
   }

   /** Starts the game if needed and passes the logo and the title to the main menu. */
   static FrogCanvas menu() {
      FrogCanvas canvas = start();
      waitFor("the title", () -> canvas.gameState != 0);
      // The title may already be gone. SELECT is released only once the menu is up.
      if(canvas.gameState == 1) {
         canvas.keyPressed(SELECT);
         waitFor("the menu", () -> canvas.gameState == 2);
         canvas.keyReleased(SELECT);
      }
      // The menu helpers below assume that no menu animation is running.
      waitFor("the menu", () -> canvas.gameState == 2 && !canvas.animPlaying);
      return canvas;
   }

   /** Moves the menu cursor down to entry and confirms it. */
   static void choose(FrogCanvas canvas, int entry) {
      moveTo(canvas, entry);
      tap(canvas, KEY5);
   }

   static void moveTo(FrogCanvas canvas, int entry) {
      while(canvas.menuIndex != entry) {
         tap(canvas, DOWN);
         // The cursor moves one entry per tap, and the next tap waits for the animation.
         waitFor("the menu animation", () -> !canvas.animPlaying);
      }
   }

   /** From the menu: a new game, its text skipped, until level 1 is playable after the camera pan. */
   static void newGame(FrogCanvas canvas) {
      choose(canvas, 0);
      waitFor("the text", () -> canvas.gameState == 10);
      tap(canvas, LEFT_SOFT);
      waitFor("the camera pan", () -> canvas.gameState == 3 && !canvas.levelIntro);
   }

   /** At rest, turns the aim ball to (aimX, aimY) with the direction keys. */
   static void aim(FrogCanvas canvas, int aimX, int aimY) {
      Hud hud = FrogCanvas.hud;
      while(hud.aimX != aimX) {
         // One tap moves aim by one, and Hud changes one axis per update, so x is settled before
         // y.
         tap(canvas, hud.aimX < aimX ? RIGHT : LEFT);
      }
      while(hud.aimY != aimY) {
         tap(canvas, hud.aimY < aimY ? DOWN : UP);
      }
   }

   /** Holds 5 until the charge reaches charge, releases it and waits for the landing. */
   static void jump(FrogCanvas canvas, int charge) {
      Hud hud = FrogCanvas.hud;
      // steps is captured first because the landing shows as steps changing on the jump's last
      // frame. It can also show as the game leaving state 3.
      int steps = hud.steps;
      canvas.keyPressed(KEY5);
      // Charge stops at 20, so asking for more waits until the timeout.
      waitFor("the charge", () -> hud.charge >= charge);
      canvas.keyReleased(KEY5);
      waitFor("the landing", () -> hud.steps != steps || canvas.gameState != 3);
      // Points are eaten in the at-rest update after the landing, so this extra frame lets that
      // update run.
      frames(1);
   }

   /** Leaves the frog one life and one step and spends them, away from the points. */
   static void loseLastLife(FrogCanvas canvas) {
      FrogCanvas.hud.lives = 1;
      FrogCanvas.hud.steps = 1;
      // From x 20, a charge 1 jump at aim (-4, 0) lands at x 12, away from every point. The last
      // step then goes with points left, which takes the last life.
      aim(canvas, -4, 0);
      jump(canvas, 1);
      waitFor("the lost life", () -> canvas.paused || canvas.gameState == 8);
   }

   /** Jumps to the nearest point until none is left. */
   static void eatAll(FrogCanvas canvas) {
      Hud hud = FrogCanvas.hud;
      // Greedy approach: each round targets the nearest remaining point by x plus y distance.
      while(canvas.gameState == 3) {
         Sprite target = null;
         for(int i = 0; i < FrogCanvas.sprites.size(); ++i) {
            Object sprite = FrogCanvas.sprites.elementAt(i);
            if(sprite instanceof Obstacle && (target == null || distance(hud, (Sprite)sprite) < distance(hud, target))) {
               target = (Sprite)sprite;
            }
         }
         if(target == null) {
            break;
         }
         int[] best = null;
         // Tries all 9 × 9 × 20 = 1620 jumps and keeps the landing with the smallest larger-axis
         // miss. From (20, 104) to (100, 104), aim (4, 0) with charge 10 misses by 0. Any miss up
         // to 12 is eaten. Ties keep the first one found.
         for(int aimX = -4; aimX <= 4; ++aimX) {
            for(int aimY = -4; aimY <= 4; ++aimY) {
               for(int charge = 1; charge <= 20; ++charge) {
                  int miss = Math.max(Math.abs(hud.x + 2 * aimX * charge - target.x), Math.abs(hud.y + 2 * aimY * charge - target.y));
                  if(best == null || miss < best[3]) {
                     best = new int[]{aimX, aimY, charge, miss};
                  }
               }
            }
         }
         aim(canvas, best[0], best[1]);
         jump(canvas, best[2]);
      }
   }

   private static int distance(Sprite a, Sprite b) {
      return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
   }

   /** Presses key for one frame and releases it. */
   static void tap(FrogCanvas canvas, int key) {
      canvas.keyPressed(key);
      frames(1);
      canvas.keyReleased(key);
   }

   /** Waits until count whole frames have run. */
   static void frames(int count) {
      // The frame under way may be partly done, so one extra frame is awaited to count whole
      // frames.
      long end = FrogCanvas.frameCount + count + 1;
      waitFor(count + " frames", () -> FrogCanvas.frameCount >= end);
   }

   static void waitFor(String what, Condition condition) {
      // Each wait gets 60 seconds and then fails, naming what it waited for.
      long end = System.currentTimeMillis() + 60000;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         try {
            Thread.sleep(1);
         } catch(InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }
}
