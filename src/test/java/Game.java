/*
 * Boots the real gameMidlet in MicroEmulator's headless mode and offers helpers that press keys,
 * sleep whole frames and poll conditions against the live canvas. start caches the canvas, so
 * every test class drives the same game, and frames takes about 85 ms per frame. play forces a
 * level load by writing level, nextLevel, mode 13 and screenState 3, and repeats this when the
 * game thread ends up elsewhere.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 测试用：在 MicroEmulator 的无界面模式中启动真正的 MIDlet，按键并等待帧
 */
public class Game {

	static GameCanvas canvas;

	static GameCanvas start() throws Exception {
		if (canvas == null) {
			// The emulator runs with in-memory record stores, a resizable 320x240 device and
			// game.jad properties. The canvas is then polled up to 100 times, 100 ms apart.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320",
					"240", "--propertiesjad", "game.jad", "gameMidlet" });
			for (int i = 0; i < 100 && canvas == null; i++) {
				Thread.sleep(100);
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				if (m != null && Display.getDisplay(m).getCurrent() instanceof GameCanvas)
					canvas = (GameCanvas) Display.getDisplay(m).getCurrent();
			}
		}
		return canvas;
	}

	static void frames(int n) throws Exception {
		Thread.sleep(n * 85L);
	}

	static void key(int code) throws Exception {
		// Two frames follow both the press and the release, so the game loop sees the key held and
		// then let go.
		canvas.keyPressed(code);
		frames(2);
		canvas.keyReleased(code);
		frames(2);
	}

	/** 等待条件成立，最多 n 帧 **/
	static boolean until(java.util.concurrent.Callable<Boolean> cond, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			if (cond.call())
				return true;
			frames(1);
		}
		// One last check after n frames, so with n = 0 the condition is still tested once.
		return cond.call();
	}

	/** 在主菜单中选择一项 **/
	static void menu(String item) throws Exception {
		if (canvas.player.mode == -1) {
			until(() -> canvas.player.titleStep > 6, 20);
			key(-5);
		}
		until(() -> canvas.player.mode == 5 && canvas.player.currentScreen == canvas.player.menuScreen, 20);
		Component m = canvas.player.currentScreen;
		int i = 0;
		// Finds the child by exact name, and the loop expects that name to exist.
		while (!m.children[i].name.equals(item))
			i++;
		m.selectedIndex = i;
		m.activate();
		key(-5);
	}

	/** 载入关卡并等到可以操作 **/
	static Sprite play(int level) throws Exception {
		// 游戏线程可能正在换画面，没进入该关时重来
		for (int i = 0; i < 3 && (i == 0 || canvas.screenState != 2 || canvas.level != level); i++) {
			canvas.level = canvas.nextLevel = level;
			canvas.player.mode = 13;
			canvas.screenState = 3;
			// Waits for state 2 or 7 first, then for 2, so a load that passes through state 7 gets
			// up to 60 more frames.
			until(() -> canvas.screenState == 2 || canvas.screenState == 7, 60);
			until(() -> canvas.screenState == 2, 60);
		}
		// 第一帧会载入音乐，等它过去
		frames(3);
		return hero();
	}

	/** 关掉弹出的成就与突破画面，回到游戏 **/
	static boolean toPlay() throws Exception {
		return until(() -> {
			if (canvas.screenState == 3 && (canvas.player.mode == 23 || canvas.player.mode == 8))
				key(-7);
			return canvas.screenState == 2;
		}, 40);
	}

	static Sprite hero() {
		return canvas.world.sprites[canvas.world.currentSlot][0];
	}
}
