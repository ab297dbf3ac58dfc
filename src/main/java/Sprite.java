/*
 * Base type for Hud and Obstacle, holding the stage position and draw order they share. The
 * subclasses supply the per-frame update and draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Something on the stage, at stage coordinates x and y. FrogCanvas updates and draws the sprites
 * every frame, lower zOrder first.
 */
public abstract class Sprite {
   public int x;
   public int y;
   public int zOrder;

   public abstract void update();

   public abstract void draw(Graphics g);
}
