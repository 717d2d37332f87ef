package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music: one Player over a MIDI track from the resources, at the volume the option
 * popup sets. Where the phone has no audio device the failure is caught and the game goes on.
 */
final class MusicPlayer {
  /** The volume, 0 to 100 in steps of 20; 0 is off. */
  int frame = 60;
  /** The track last asked for, replayed when the volume comes back from 0. */
  int startFrame = 1;
  private Player player;

  /** Plays track n over and over at the current volume; false when no player could be made. */
  boolean play(int n) {
    // Recorded before the volume check, so a track asked for while muted can be replayed when the
    // volume comes back.
    startFrame = n;
    // The old player is closed first, so at most one track plays.
    reset();
    // At volume 0 no player is made, yet the call still reports success.
    if (frame == 0) {
      return true;
    }
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + n + ".mid"),
          "audio/midi");
      player.realize();
      // -1 loops the track until the player is closed.
      player.setLoopCount(-1);
      // The volume is applied before start, so the track never begins at the device's default
      // level.
      update();
      player.start();
      return true;
    } catch (Exception e) {
      player = null;
      return false;
    }
  }

  /** Applies the volume to the playing track. */
  void update() {
    if (player != null) {
      VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
      if (volume != null) {
        volume.setLevel(frame);
      }
    }
  }

  /** Stops the music. */
  void reset() {
    if (player != null) {
      player.close();
      player = null;
    }
  }
}
