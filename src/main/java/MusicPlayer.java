/*
 * Loads four looping MIDI background tracks once, in the constructor, then switches among them
 * through static calls, so the constructor must run before play or the stop methods. Playing a
 * track first stops every other one. A nonzero soundOff makes play do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
  static String[] resourcePaths = new String[]{"bg0.mid", "bg1.mid", "bg2.mid", "bg3.mid"};
  static String[] mimeTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi"};
  private static Player[] players = new Player[4];
  static int soundOff = 0;
  static int currentTrack = 0;

  public MusicPlayer() {
    // A track whose stream or player setup fails is only logged, and its slot may stay null, which
    // stopOthers, stopAll and closeAll skip.
    for(int index = 0; index < players.length; ++index) {
      InputStream stream = this.getClass().getResourceAsStream("/mid/" + resourcePaths[index]);

      try {
        players[index] = Manager.createPlayer(stream, mimeTypes[index]);
        players[index].realize();
        players[index].prefetch();
        // A loop count of -1 repeats the track until it is stopped.
        players[index].setLoopCount(-1);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  public static void play(int track) {
    if (soundOff == 0) {
      stopOthers(track);

      try {
        // Starting only when not already started lets repeated calls leave a running track alone.
        if (players[track].getState() != Player.STARTED) {
          players[track].start();
        }
      } catch (MediaException e) {
      } catch (Exception e) {
      }
    }

  }

  public static final void stop(int track) {
    try {
      players[track].stop();
    } catch (MediaException e) {
    }

  }

  public static final void stopOthers(int track) {
    for(int index = 0; index < players.length; ++index) {
      if (index != track && players[index] != null) {
        try {
          players[index].stop();
        } catch (MediaException e) {
        }
      }
    }

  }

  public static final void stopAll() {
    for(int index = 0; index < players.length; ++index) {
      if (players[index] == null) {
        continue;
      }
      try {
        players[index].stop();
      } catch (MediaException e) {
      }
    }

  }

  public static final void closeAll() {
    for(int index = 0; index < players.length; ++index) {
      if (players[index] == null) {
        continue;
      }
      players[index].close();
    }

  }
}
