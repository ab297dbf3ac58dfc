/*
 * Runs the frog each frame on FrogCanvas's shared state. During the level intro it does nothing.
 * Otherwise it ticks the clock and either moves a jump forward or, at rest, reads aim and charge
 * input and removes points within 12 px. It takes a life when points remain and time or steps have
 * run out. It also keeps the stage's scrollX following the frog, and draw places the frog at its
 * stage x minus scrollX.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The frog and the counters shown over play. 2, 8, 4 and 6 move the aim ball around the resting
 * frog, holding 5 charges and releasing it jumps; the frog eats the points near where it lands.
 */
public final class Hud extends Sprite {
   public int lives;
   public int steps;
   public int time;
   int aimX = 1;
   int aimY = 0;
   /**
    * Ranges from 0 to 20 and grows by one per frame while the key is held.
    */
   int charge;
   /**
    * Counts the frames left in the current jump; at release it takes the value of charge.
    */
   int jumpFrames;
   private int frames = 0;

   public Hud() {
      this.zOrder = 1;
   }

   /**
    * The frog back at its start, at rest, with no charge and 60 seconds.
    */
   public final void reset() {
      this.x = 20;
      this.y = 104;
      this.charge = 0;
      this.jumpFrames = 0;
      this.time = 60;
   }

   public final void update() {
      FrogCanvas game = FrogCanvas.instance;
      LevelStage stage = FrogCanvas.stage;
      if(game.levelIntro) {
         return;
      }

      if(FrogCanvas.isPressed(262144) || FrogCanvas.isPressed(524288)) {
         game.pauseMenuOpen = true;
      }

      // time drops by one every 30 updates outside the intro and stops at 0.
      if(++this.frames % 30 == 0 && this.time > 0) {
         --this.time;
      }

      if(this.jumpFrames > 0) {
         // Jumping: the frog attaches wherever the jump ends, inside the stage.
         this.x = Math.max(0, Math.min(stage.width, this.x + this.aimX * 2));
         this.y = Math.max(16, Math.min(192, this.y + this.aimY * 2));
         // steps drops once per jump, on its last frame. With aim (2, -1) and charge 3 the jump
         // lasts 3 frames and moves x by 12 and y by -6.
         if(--this.jumpFrames == 0) {
            --this.steps;
         }
      } else {
         this.aim();
         int left = 0;
         // Walks backwards so that removeElementAt does not shift sprites still to be checked.
         // currentSprite is lowered when an earlier sprite goes, so it stays on the same sprite.
         for(int i = FrogCanvas.sprites.size() - 1; i >= 0; --i) {
            Sprite sprite = (Sprite)FrogCanvas.sprites.elementAt(i);
            if(sprite instanceof Obstacle) {
               // Points are eaten only at rest, inside a 12 px square around the frog, so a point
               // passed over mid-jump stays.
               if(Math.abs(sprite.x - this.x) <= 12 && Math.abs(sprite.y - this.y) <= 12) {
                  FrogCanvas.sprites.removeElementAt(i);
                  if(i < FrogCanvas.currentSprite) {
                     --FrogCanvas.currentSprite;
                  }
               } else {
                  ++left;
               }
            }
         }

         // left counts the points still uneaten this frame. A life is lost only while some remain,
         // and steps is refilled from levelSteps, indexed by level - 1.
         if(left > 0 && (this.time == 0 || this.steps == 0)) {
            --this.lives;
            this.steps = game.levelSteps[game.level - 1];
            this.reset();
            if(this.lives == 0) {
               game.prepareSend();
            }
         }
      }

      // Keeps the frog at screen x 88 except near the ends. On the 352-wide stage, x 20 gives 0,
      // and x 300 gives min(176, 212) = 176.
      stage.scrollX = Math.max(0, Math.min(stage.width - 176, this.x - 88));
   }

   /**
    * At rest: 4 and 6 move the aim ball left and right, 2 and 8 up and down, each between -4 and 4.
    * Holding 5 charges up to 20, and releasing it jumps for as many frames as the charge.
    */
   private void aim() {
      // Only one axis moves per update, checked in this order, so a diagonal aim takes several
      // frames.
      if(FrogCanvas.isPressed(8192) && this.aimX > -4) {
         --this.aimX;
      } else if(FrogCanvas.isPressed(16384) && this.aimX < 4) {
         ++this.aimX;
      } else if(FrogCanvas.isPressed(2048) && this.aimY > -4) {
         --this.aimY;
      } else if(FrogCanvas.isPressed(4096) && this.aimY < 4) {
         ++this.aimY;
      }

      // tutorialStep moves forward only from the value just before: 0 to 1 on a sideways press, 1
      // to 2 while charging, 2 to 3 on release.
      if(FrogCanvas.tutorialStep == 0 && (FrogCanvas.isPressed(8192) || FrogCanvas.isPressed(16384))) {
         FrogCanvas.tutorialStep = 1;
      }

      if(FrogCanvas.isHeld(32768)) {
         if(this.charge < 20) {
            ++this.charge;
         }

         if(FrogCanvas.tutorialStep == 1) {
            FrogCanvas.tutorialStep = 2;
         }
      } else if(FrogCanvas.isReleased(32768) && this.charge > 0) {
         this.jumpFrames = this.charge;
         this.charge = 0;
         if(FrogCanvas.tutorialStep == 2) {
            FrogCanvas.tutorialStep = 3;
         }
      }
   }

   public final void draw(Graphics g) {
      int screenX = this.x - FrogCanvas.stage.scrollX;
      g.setColor(49152);
      g.fillArc(screenX - 6, this.y - 6, 12, 12, 0, 360);
      if(this.jumpFrames == 0) {
         // The aim ball moves out with charge. At charge 20, reach is 16, so aim 4 puts the ball
         // 64 px from the frog.
         int reach = 6 + this.charge / 2;
         g.setColor(16777215);
         g.fillArc(screenX + this.aimX * reach - 2, this.y + this.aimY * reach - 2, 4, 4, 0, 360);
      }
   }
}
