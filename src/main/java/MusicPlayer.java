/*
 * Plays MIDI tracks from /res through one static Player shared by all instances, only while
 * PlaneCanvas.musicOn is 1. play and playLooped load the track named at the given index only when
 * no player exists. A different track therefore needs release first, or the old player is simply
 * started again. The instance listens for end of media and rewinds the track.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {

   public static Player player = null;
   /**
    * Indexes 1 and 5 name the same track.
    */
   public String[] trackNames = new String[]{"1", "2", "3", "4", "5", "2", "over"};

   /**
    * Everything is skipped unless PlaneCanvas.musicOn is 1. On a media or IO error the player
    * stays null, and play, playLooped and stop then do nothing.
    */
   private void loadTrack(String name) {
      if(PlaneCanvas.musicOn == 1) {
		   InputStream in = MusicPlayer.class.getResourceAsStream("/res/" + name + ".mid");
		   try {
			  player = Manager.createPlayer(in, "audio/midi");
	         player.addPlayerListener(this);
	         return;
		   } catch (MediaException ex) {
          } catch (IOException ex) {
          }
          // The player was not made, so the stream is closed here.
          try {
             in.close();
          } catch (IOException ex) {
          }

      }
   }

   public final void play(int index) {      
	  if(PlaneCanvas.musicOn == 1) {
         if(player == null) {
            this.loadTrack(this.trackNames[index]);
         }
         if(player == null) {
            return;
         }
		 try {
            player.start();
         } catch(MediaException ex) {
         }

      }
   }

   public static void stop() {
     if (PlaneCanvas.musicOn == 1 && player != null){
         try {
            player.stop();
         } catch (MediaException ex){
            System.out.println("4:" + ex);
         }
      }
   }

   /**
    * Realizes and prefetches before setting the loop count. In the MIDP media API a loop of -1
    * repeats without end.
    */
   public final void playLooped(int index, int loop) {
      if(PlaneCanvas.musicOn == 1) {
         if(player == null) {
            this.loadTrack(this.trackNames[index]);
         }
         if(player == null) {
            return;
         }

         try {
           player.realize();
            player.prefetch();
           player.setLoopCount(loop);
            player.start();
         } catch(MediaException ex) {
         }

      }
   }

   /**
    * Stops, frees and closes the player, then nulls it so the next play loads a fresh track. If
    * any step throws, the player stays set.
    */
   public static void release() {
      if(PlaneCanvas.musicOn == 1 && player != null) {
         try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
         } catch(MediaException ex) {
         }

      }
   }

   /**
    * Rewinds the finished track to time 0; it is not restarted here.
    */
   public final void playerUpdate(Player player, String event, Object data) {
      if(event.equals("endOfMedia")) {
         try {
            player.setMediaTime(0L);//Set the read position
         } catch(MediaException ex) {
         }

      }
   }
}
