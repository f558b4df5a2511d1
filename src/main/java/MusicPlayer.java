/*
 * Wraps one MIDI Player at a time. load creates the player from a resource, realizes it and sets
 * its loop count. play applies the stored volume when a VolumeControl is set, then starts the
 * player. stop closes the player and clears both references.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐播放器
 */
public final class MusicPlayer {

	boolean enabled;

	Player player;

	VolumeControl volumeControl;

	int volume;

	/** 每个关卡的曲目：0 基地，1 关卡，2 首领关，3 剧情关 **/
	String[] trackNames = { "0", "1", "1", "1", "1", "2", "1", "1", "1", "1", "2", "1", "1", "1", "1", "2",
			"1", "1", "1", "1", "2", "1", "1", "1", "1", "2", "3", "3", "2", "2", "2" };

	/**
	 * 载入曲目，失败时 player 为 null
	 */
	void load(String path, int loops) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
		} catch (Exception e) {
			player = null;
		}
	}

	void play() {
		try {
			if (volumeControl != null)
				volumeControl.setLevel(volume);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player.close();
		}
		player = null;
		volumeControl = null;
	}
}
