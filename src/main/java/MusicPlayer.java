/*
 * Plays one MIDI track at a time through a single static Player; currentTrack is -1 when none is
 * loaded, and every control call checks it before touching the player. The last constructed
 * instance is registered as listener on each new player, so device events pause or resume it.
 * setVolume both applies the level and pauses or resumes playback at zero.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    private static Player player;
    public static int currentTrack = -1;
    static int volume = 60;
    private static MusicPlayer instance;

    public MusicPlayer() {
        MusicPlayer.instance = this;
    }

    public static void setVolume(int newVol) {
        // A volume of 0 pauses playback, and going from 0 to a positive level resumes it; the
        // result is clamped to 0..100, so 150 becomes 100.
        if (newVol == 0) {
            MusicPlayer.pauseTrack();
        }
        if (MusicPlayer.volume == 0 && newVol > 0) {
            MusicPlayer.resumeTrack();
        }
        MusicPlayer.volume = newVol;
        MusicPlayer.volume = Math.max(0, MusicPlayer.volume);
        MusicPlayer.volume = Math.min(100, MusicPlayer.volume);
        if (MusicPlayer.currentTrack != -1) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(MusicPlayer.volume);
        }
    }

    public static void playTrack(int trackIndex, int repeat) {
        // Asking for the track already playing is a no-op, so it does not restart.
        if (trackIndex == -1 || trackIndex == MusicPlayer.currentTrack) {
            return;
        }
        if (MusicPlayer.currentTrack != -1) {
            try {
                MusicPlayer.player.close();
            } catch (Exception e) {
            }
        }
        MusicPlayer.currentTrack = trackIndex;
        // Track 3 loads /mid/3.mid from the jar.
        InputStream stream = MusicPlayer.class.getResourceAsStream(new StringBuffer().append("/mid/").append(trackIndex).append(".mid").toString());
        try {
            player = Manager.createPlayer(stream, "audio/midi");
            MusicPlayer.player.addPlayerListener(MusicPlayer.instance);
            MusicPlayer.player.realize();
            MusicPlayer.player.prefetch();
            // Under the MMAPI Player contract, a loop count of -1 plays without end.
            MusicPlayer.player.setLoopCount(repeat);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // No track plays, so a later request for this one tries again.
            MusicPlayer.currentTrack = -1;
        }
        try {
            // Applies the stored level to the new player before it starts.
            MusicPlayer.setVolume(MusicPlayer.volume);
            MusicPlayer.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAndClose() {
        if (MusicPlayer.currentTrack == -1) {
            return;
        }
        try {
            MusicPlayer.player.close();
            // currentTrack is reset only if close succeeds.
            MusicPlayer.currentTrack = -1;
        } catch (Exception e) {
        }
    }

    public static void pauseTrack() {
        if (MusicPlayer.currentTrack == -1) {
            return;
        }
        try {
            MusicPlayer.player.stop();
        } catch (Exception e) {
        }
    }

    public static void resumeTrack() {
        if (MusicPlayer.currentTrack == -1) {
            return;
        }
        try {
            MusicPlayer.player.start();
        } catch (Exception e) {
        }
    }

    public final void playerUpdate(Player pl, String event, Object data) {
        if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            MusicPlayer.pauseTrack();
            return;
        }
        if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            MusicPlayer.resumeTrack();
        }
    }
}
