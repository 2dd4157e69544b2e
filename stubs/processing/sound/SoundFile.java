/*
 * Stand-in for the Processing Sound library's SoundFile, which no registry here serves. It is not
 * that library: it has only the members the sketch calls, and hands the mp3 decoding and playing
 * on to JLayer.
 */
package processing.sound;

import java.io.ByteArrayInputStream;

import javazoom.jl.player.Player;
import processing.core.PApplet;

public class SoundFile {
  String path;
  byte[] data;

  /** Reads the whole file through the sketch's data lookup; a missing file is reported there. */
  public SoundFile(PApplet parent, String path) {
    this.path = path;
    data = parent.loadBytes(path);
  }

  /** Plays the file once from the start on its own thread, so draw() goes on meanwhile. */
  public void play() {
    Thread t = new Thread(() -> {
      try {
        new Player(new ByteArrayInputStream(data)).play();
      } catch (Exception e) {
        System.err.println("SoundFile: cannot play " + path + ": " + e);
      }
    });
    t.setDaemon(true);
    t.start();
  }
}
