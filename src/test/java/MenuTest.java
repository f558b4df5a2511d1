/*
 * Checks menus and widgets through the shared canvas. It covers layout trees loaded from the
 * binary files, the settings combo box and text field, the more-games list, pause, saving on
 * return to the menu, continue, and a prompt. focus presses key -2 from the last child until the
 * named child is selected, failing after childCount presses. The save test depends on order: it
 * first expects saveVersion 0 and no continue entry, then saves twice.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 主菜单、设置（界面工具包）、更多游戏、暂停、存档与继续、确认框、音乐
 */
public class MenuTest {

	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Game.start();
	}

	static void focus(Component form, String name) throws Exception {
		Form f = (Form) form;
		// Starts from the last child and tries at most childCount presses of -2.
		f.selectedIndex = f.childCount - 1;
		for (int i = 0; i < f.childCount && f.children[f.selectedIndex] != f.find(name); i++)
			Game.key(-2);
		assertSame(f.find(name), f.children[f.selectedIndex]);
	}

	@Test
	public void layoutsLoadTheirComponentTrees() throws Exception {
		Component hud = c.player.mainScreen;
		assertTrue(hud instanceof RootScreen);
		assertTrue(GameState.part(hud, "hp") instanceof ProgressBar);
		assertTrue(GameState.part(hud, "sp") instanceof ProgressBar);
		assertTrue(GameState.part(c.player.tradeScreen, "goods") instanceof Grid);
		assertTrue(GameState.part(c.player.forgeScreen, "info") instanceof TextBox);
		assertTrue(GameState.part(c.player.breakthroughScreen, "确定") instanceof Button);
		// Six children matches the six non-Form rows of the transition entry in LayoutGen.
		assertEquals(6, ((RootScreen) c.player.transitionScreen).getForm().childCount);
		Component music = GameState.part(c.player.settingsScreen, "music");
		assertEquals(2, music.childCount);
		assertEquals("否", music.children[1].name);
		assertTrue(GameState.part(c.player.settingsScreen, "volume") instanceof InputField);
		// 设计尺寸决定布局的缩放
		LayoutLoader.setDesignSize(640, 480);
		try {
			assertEquals(640, LayoutLoader.getInstance(c.player).loadLayout("/layout/main.bin").width);
		} finally {
			LayoutLoader.setDesignSize(320, 240);
		}
	}

	@Test
	public void settingsMoreGamesPauseSaveAndContinue() throws Exception {
		// 没有存档时没有“继续游戏”
		Game.menu("游戏设置");
		assertEquals(0, c.saveVersion);
		assertNull(c.player.menuScreen.find("继续游戏"));
		assertEquals(12, c.player.mode);

		// 下拉框：打开、移到“否”、确定，音乐关闭；焦点跳过标签
		Component form = c.player.currentScreen;
		focus(form, "music");
		Game.key(-5);
		Component music = form.find("music");
		// State 2 means the combo box is open. One -2 press moves to 否, and confirm closes it
		// (state 1), sets volume 0 and leaves no music player within three frames.
		assertEquals(2, music.state);
		Game.key(-2);
		Game.key(-5);
		assertEquals(0, c.player.volume);
		assertEquals(1, music.state);
		Game.frames(3);
		assertNull(c.musicPlayer.player);
		Game.key(-2);
		assertSame(form.find("volume"), form.children[form.selectedIndex]);

		// 输入框：原生编辑器，确定后设定音量，空输入保留原值
		Form f = (Form) form;
		// Both passes expect 35. The first types 35; the second types empty text, which keeps the
		// earlier 35.
		for (String typed : new String[] { "35", "" }) {
			Game.key(-5);
			assertSame(f.editor, Display.getDisplay(c.midlet).getCurrent());
			f.editor.setString(typed);
			f.commandAction(f.ok, f.editor);
			// 编辑器遮住画布时游戏暂停，按5键继续
			assertTrue(Game.until(() -> c.screenState == 888, 10));
			Game.key(53);
			assertTrue(Game.until(() -> c.screenState == 3, 50));
			Game.frames(2);
			assertEquals(35, c.player.volume);
			assertEquals("35/100", form.find("bar").text);
		}
		assertSame(c, Display.getDisplay(c.midlet).getCurrent());
		focus(form, "返回");
		Game.key(-5);
		assertEquals(5, c.player.mode);
		assertTrue("菜单播放7号曲", Game.until(() -> c.musicPlayer.player != null, 10));

		// 更多游戏：停留时间满后换到下一个游戏，返回菜单回到主菜单
		Game.menu("更多游戏");
		assertTrue(Game.until(() -> c.player.gameMenu != null, 10));
		GameMenu more = c.player.gameMenu;
		// holdTicks two short of holdDuration makes the list advance within four frames, wrapping
		// modulo itemCount.
		more.holdTicks = more.holdDuration - 2;
		int selected = more.selected;
		Game.frames(4);
		assertEquals((selected + 1) % more.itemCount, more.selected);
		Game.key(-7);
		assertEquals(5, c.player.mode);

		// 暂停与继续
		Game.menu("开始游戏");
		Sprite hero = Game.play(1);
		// Four of item 15 and eventId 6 are the progress the save must bring back. Key -6 pauses
		// (mode 11) and -5 resumes play at mode 0.
		c.world.itemCounts[15] = 4;
		c.sequencer.eventId = 6;
		Game.key(-6);
		assertEquals(11, c.player.mode);
		Game.key(-5);
		assertEquals(2, c.screenState);
		assertEquals(0, c.player.mode);

		// 返回菜单时存档；继续游戏恢复存档时的进度
		Game.key(-6);
		Game.key(-2);
		Game.key(-5);
		assertTrue(Game.until(() -> c.player.mode == 5, 10));
		assertEquals(1, c.saveVersion);
		// Zeroing the count after saving proves that continue reloads 4 from the save.
		c.world.itemCounts[15] = 0;
		Game.menu("继续游戏");
		assertTrue(Game.until(() -> c.screenState == 2 || c.screenState == 4, 80));
		assertEquals(0, c.level);
		assertEquals(4, c.world.itemCounts[15]);

		// 事件6之前的存档：继续游戏从26关重演剧情，重演的加入不重复计入队员
		assertTrue(Game.until(() -> c.screenState == 2, 40));
		// eventId 2 is before event 6, so continue replays the story from level 26, with key 48
		// skipping scenes. memberCount must still be 3 after the replayed join.
		c.sequencer.eventId = 2;
		c.world.memberCount = 3;
		Game.key(-6);
		Game.key(-2);
		Game.key(-5);
		Game.menu("继续游戏");
		assertTrue(Game.until(() -> {
			if (c.screenState == 4 || c.screenState == 10)
				Game.key(48);
			return c.screenState == 2 && c.level == 26;
		}, 200));
		assertEquals(3, c.world.memberCount);
	}

	@Test
	public void promptReturnsToTheRememberedMode() throws Exception {
		Game.play(0);
		// The prompt opens in mode 15. Keys -1 then -5 close it back to play at mode 0 on level 0,
		// the state it was opened from.
		c.player.openPrompt(2, 0, 0, 0, 2, 0, 0);
		assertEquals(15, c.player.mode);
		Game.key(-1);
		Game.key(-5);
		assertEquals(2, c.screenState);
		assertEquals(0, c.player.mode);
		assertEquals(0, c.level);
	}
}
