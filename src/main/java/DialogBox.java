/*
 * Draws one image at a fixed x and a y that starts at 0 and goes down by speed on each update.
 * Speed stays 0 until hide, so update does nothing before it.
 */
import com.game5u.util.GameUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The speaker of a level's dialog, at the top of the screen while the camera pans. hide sends it
 * up and away, 4 px a frame.
 */
public final class DialogBox {
   private Image role = GameUtil.loadImage("/role.png");
   private int y = 0;
   private int speed = 0;

   public final void hide() {
      this.speed = 4;
   }

   public final void update() {
      this.y -= this.speed;
   }

   public final void draw(Graphics g) {
      // x 88 is the middle of the 176-wide area that LevelStage clips to.
      g.drawImage(this.role, 88, this.y, Graphics.HCENTER | Graphics.TOP);
   }
}
