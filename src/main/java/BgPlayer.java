/*
 * Wraps one MIDI resource in an MMAPI Player that loops until stopped. The playing flag makes the
 * per-frame play calls return at once, and stop clears it so that the next play builds a fresh
 * player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: BgPlayer(name) loops /name.mid. play is called every frame of play and starts
 * the music only once; stop ends it. Without sound the game stays silent.
 */
public final class BgPlayer {
   private final String path;
   private Player player;
   private boolean playing = false;

   public BgPlayer(String name) {
      this.path = "/" + name + ".mid";
   }

   public final void play() {
      if(this.playing) {
         return;
      }

      // The flag is set before the try, so when createPlayer or start throws, play does not retry
      // every frame; only stop re-arms it.
      this.playing = true;
      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.path), "audio/midi");
         this.player.setLoopCount(-1);
         this.player.start();
      } catch (Exception e) {
      }
   }

   public final void stop() {
      if(this.player != null) {
         this.player.close();
         // Cleared so that a second stop skips close.
         this.player = null;
      }

      this.playing = false;
   }
}
