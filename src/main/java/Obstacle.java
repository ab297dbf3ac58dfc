/*
 * A point sprite whose update only counts frames. Draw uses that count to blink and shifts x by
 * the camera.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A blinking point the frog eats: shown in every other 8-frame phase.
 */
public final class Obstacle extends Sprite {
   private int frames = 0;

   public Obstacle(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void update() {
      ++this.frames;
   }

   public final void draw(Graphics g) {
      // Frames 0 to 7 are drawn, 8 to 15 are not, and the pattern repeats.
      if(this.frames / 8 % 2 == 0) {
         g.setColor(16776960);
         g.fillArc(this.x - FrogCanvas.stage.scrollX - 3, this.y - 3, 6, 6, 0, 360);
      }
   }
}
