/*
 * Keeps one looping MIDI player and defers track changes: playTrack, setTrack and requestStop only
 * raise pending flags, and applyPending, called each frame from GameCanvas.run, acts on them. A
 * volume of 0 turns play requests into stops, and track N is loaded from "/l/N.mid".
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	public static byte volume;
	private static boolean pendingStop;
	private static boolean pendingPlay;
	private static Player player;
	public static byte trackId;
	public static byte previousTrack;

	static {
		volume = 0;
		pendingStop = false;
		pendingPlay = false;
		player = null;
		previousTrack = -1;
	}

	public static void playTrack(final int trackIndex) {
		MusicPlayer.previousTrack = MusicPlayer.trackId;
		MusicPlayer.trackId = (byte) trackIndex;
		schedule();
	}

	public static void setTrack(final int trackIndex) {
		MusicPlayer.trackId = (byte) trackIndex;
		schedule();
	}

	public static void requestStop() {
		if (volume != 0) {
			MusicPlayer.pendingStop = true;
		}
	}

	private static void schedule() {
		if (volume == 0) {
			MusicPlayer.pendingStop = true;
		} else {
			MusicPlayer.pendingPlay = true;
		}
	}

	public static void applyPending() {
		// A stop wins over a play raised in the same frame; pendingPlay stays set and is handled
		// on a later call.
		if (pendingStop) {
			stopPlayer();
			MusicPlayer.pendingStop = false;
		} else if (pendingPlay) {
			// An existing player keeps its current track; only its volume is refreshed.
			if (player == null) {
				try {
					final String trackPath = "/l/" + trackId + ".mid";
					final InputStream is = MusicPlayer.class.getResourceAsStream(trackPath);
					player = Manager.createPlayer(is, "audio/midi");
					player.realize();
					player.prefetch();
					player.setLoopCount(-1);
					// Scales volume by 20 onto VolumeControl's 0 to 100 range; for example, 3
					// gives 60.
					setVolume(volume * 20);
					player.start();
					is.close();
				} catch (Exception ex) {
				}
			} else {
				setVolume(volume * 20);
			}
			MusicPlayer.pendingPlay = false;
		}
	}

	private static void setVolume(final int level) {
		try {
			if (player != null) {
				final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(level);
					vc.setMute(false);
				}
			}
		} catch (Exception ex) {
		}
	}

	public static void stopPlayer() {
		if (player == null) {
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.close();
			// Nulling the player lets the next play request create a fresh one.
			player = null;
		} catch (Exception ex) {
		}
	}
}
