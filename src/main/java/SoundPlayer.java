import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tunes in Sonido/, one player per channel. A tune that cannot be played (no
 * audio device) is left out, and the game goes on silent.
 */
public final class SoundPlayer {

    public Player[] players;
    public InputStream[] streams;

    /**
     * Channels are indexes 0 to channels - 1 in every other method, which index the arrays
     * directly.
     */
    public final void init(byte channels) {
        players = new Player[channels];
        streams = new InputStream[channels];
    }

    /**
     * Loads the tune on the channel, ready for start.
     */
    public final void play(String path, byte channel) {
        // Any failure here, a missing resource included, leaves the channel's player null, so
        // start and stop on it then do nothing.
        try {
            streams[channel] = this.getClass().getResourceAsStream(path);
            players[channel] = Manager.createPlayer(streams[channel], "audio/midi");
            players[channel].prefetch();
        } catch (Exception e) {
            players[channel] = null;
        }
    }

    public final void start(byte channel) {
        if (players[channel] != null) {
            try {
                players[channel].start();
            } catch (MediaException e) {
            }
        }
    }

    public final void stop(byte channel) {
        if (players[channel] != null) {
            try {
                players[channel].stop();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Frees the channel's player, so that a new tune can take its place.
     */
    public final void close(byte channel) {
        // The null lets a later start or stop on this channel pass by quietly.
        if (players[channel] != null) {
            players[channel].close();
            players[channel] = null;
        }
    }

    /**
     * Closes the stream the tune was read from; the loaded tune goes on playing.
     */
    public final void release(byte channel) {
        if (streams[channel] != null) {
            try {
                streams[channel].close();
            } catch (IOException e) {
            }
            streams[channel] = null;
        }
    }
}
