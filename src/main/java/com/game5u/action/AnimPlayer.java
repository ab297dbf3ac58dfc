/*
 * Loads a .bin file once per path into shared arrays of images and tick counts. Each instance then
 * keeps its own cursor over them: sequence, frame, tick and plays done. update advances that
 * cursor for the sequence asked for and restarts it when the sequence changes; draw shows the
 * frame the cursor points at. Two players with the same path share images but not position.
 */
package com.game5u.action;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import com.game5u.util.GameUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the frame sequences of a .bin resource. The file holds a byte, the number of sequences,
 * and for each a byte, its number of frames, then per frame the image path (writeUTF) and a byte,
 * the ticks the frame stays. The loaded data is shared through players, keyed by path.
 */
public final class AnimPlayer {
   /**
    * Values are Object[]{Image[][], int[][]}. Nothing here removes entries, so each path is read
    * at most once.
    */
   public static Hashtable players = new Hashtable();
   public String entry;
   private Image[][] frames;
   private int[][] ticks;
   private int playing = 0;
   private int frame = 0;
   private int tick = 0;
   private int played = 0;
   private int times = 1;

   public AnimPlayer(String path) {
      this.entry = path;
      Object[] data = (Object[])players.get(path);
      if(data == null) {
         data = load(path);
         players.put(path, data);
      }

      this.frames = (Image[][])data[0];
      this.ticks = (int[][])data[1];
   }

   private static Object[] load(String path) {
      try {
         DataInputStream dis = new DataInputStream(AnimPlayer.class.getResourceAsStream(path));
         Image[][] frames = new Image[dis.readByte()][];
         int[][] ticks = new int[frames.length][];
         for(int seq = 0; seq < frames.length; ++seq) {
            frames[seq] = new Image[dis.readByte()];
            ticks[seq] = new int[frames[seq].length];
            for(int i = 0; i < frames[seq].length; ++i) {
               frames[seq][i] = GameUtil.loadImage(dis.readUTF());
               // A tick count of 3 keeps the frame for 3 updates. A count of 0 or 1 advances it on
               // every update.
               ticks[seq][i] = dis.readByte();
            }
         }

         dis.close();
         return new Object[]{frames, ticks};
      } catch (IOException e) {
         // Wraps the IOException with the path, so the constructor fails and nothing is cached for
         // that path.
         throw new RuntimeException(path + ": " + e);
      }
   }

   /**
    * One tick of seq. Another seq than the one playing starts over from its first frame. times is
    * how often seq plays: 1 once, -1 without end; a finished seq rests on its last frame.
    */
   public final void update(int seq, int times) {
      if(seq != this.playing) {
         this.playing = seq;
         this.frame = 0;
         this.tick = 0;
         this.played = 0;
      }

      // Stored on every call, so isFinished always uses the latest times.
      this.times = times;
      // The isFinished check comes first, so a finished sequence freezes. Otherwise tick counts 1,
      // 2, 3 and the frame moves on when it reaches that frame's count.
      if(this.isFinished(seq) || ++this.tick < this.ticks[seq][this.frame]) {
         return;
      }

      this.tick = 0;
      if(++this.frame == this.frames[seq].length) {
         ++this.played;
         // With times 1 and 4 frames, frame reaches 4 after the last frame's ticks, played becomes
         // 1, and the frame is set back to 3. Unfinished runs wrap to 0.
         this.frame = this.isFinished(seq) ? this.frame - 1 : 0;
      }
   }

   public final boolean isFinished(int seq) {
      // Always false for a sequence that is not the one playing.
      return seq == this.playing && this.times != -1 && this.played >= this.times;
   }

   /**
    * Draws the current frame of seq centred on (x, y); a seq that is not playing shows its last
    * frame.
    */
   public final void draw(int seq, Graphics g, int x, int y) {
      Image img = this.frames[seq][seq == this.playing ? this.frame : this.frames[seq].length - 1];
      g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
   }
}
