/*
 * Follows a new game from the title through the opening story, level 26 and its events, level 27,
 * map select, region 1 and the ending. A second test runs the base checklist script and a boss
 * level. Both share one canvas and mostly drive it by writing sequencer, world and progress
 * fields, then waiting on screenState, level and mode. Key 48 skips story scenes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动、标题、新游戏的剧情与关卡流程、地图选择、结束画面
 */
public class StoryTest {

	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Game.start();
	}

	@Test
	public void newGamePlaysStoryToMapSelectAndEnding() throws Exception {
		// 标题画面上帧循环在运行
		int step = c.player.titleStep;
		Game.frames(3);
		assertEquals(-1, c.player.mode);
		assertTrue(c.player.titleStep > step);

		Game.menu("开始游戏");
		// A new game goes to story screen 4 at step 2 on level 26, and counters[1] grows as the
		// opening text scrolls.
		assertTrue(Game.until(() -> c.screenState == 4 && c.sequencer.step == 2, 40));
		assertEquals(26, c.level);
		int scroll = c.sequencer.counters[1];
		Game.frames(2);
		assertTrue("开场文字滚动", c.sequencer.counters[1] > scroll);
		Game.key(48);
		// 第一位角色的登场演出，然后在26关游戏
		assertTrue(Game.until(() -> c.screenState == 10, 20));
		assertTrue(Game.until(() -> {
			if (c.screenState == 10)
				Game.key(48);
			return c.screenState == 2;
		}, 200));
		assertEquals(2, c.world.memberCount);

		// 事件区域只触发一次；走进事件时松开方向键，事件中与事件后主角站立
		Sprite hero = Game.hero();
		// At x 180 with key -4 held the hero walks into event 1's area. Releasing the key during
		// the event must leave the hero standing (state[1] 0) and unmoved afterwards. eventId
		// staying 1 shows the area does not fire twice.
		hero.state[11] = 180;
		c.keyPressed(-4);
		assertTrue(Game.until(() -> c.screenState == 4 && c.sequencer.eventId == 1, 20));
		c.keyReleased(-4);
		assertTrue(Game.until(() -> {
			if (c.screenState == 4)
				Game.key(48);
			return c.sequencer.eventStates[1] == 3;
		}, 60));
		assertTrue(Game.toPlay());
		assertEquals(1, c.sequencer.eventId);
		int x = hero.state[11];
		Game.frames(4);
		assertEquals(0, hero.state[1]);
		assertEquals(x, hero.state[11]);

		// 事件3要求23组的敌人倒下，之后出口开启前往27关
		c.sequencer.eventStates[2] = 3;
		c.sequencer.eventId = 3;
		c.world.sprites[23][0].state[5] = 0;
		c.world.sprites[23][2].state[5] = 0;
		assertTrue(Game.until(() -> c.sequencer.eventStates[3] == 3, 40));
		Game.hero().state[11] = 940;
		assertTrue(Game.until(() -> c.level == 27 && c.screenState == 2, 80));

		// 27关的出口进入地图选择，选中的关卡经过场关卡载入
		Game.hero().state[11] = 940;
		assertTrue(Game.until(() -> c.player.mode == 28, 60));
		// Locked region1 must not be selectable. Confirming the default entry loads level 1.
		assertFalse("未开启的区域不能选", c.player.currentScreen instanceof RootScreen
				&& ((RootScreen) c.player.currentScreen).getForm().find("region1").isSelectable());
		Game.key(-5);
		assertTrue(Game.until(() -> c.level == 1 && c.screenState == 2, 120));

		// 事件7之后，下一个出口显示结束画面，随后存档回到标题
		c.sequencer.eventId = 7;
		for (int i = 0; i < 7; i++)
			c.sequencer.eventStates[i] = 3;
		c.sequencer.eventStates[7] = 3;
		c.progress.flags[24] = 2;
		Game.hero().state[11] = 940;
		assertTrue(Game.until(() -> c.screenState == 8, 60));
		assertTrue(Game.until(() -> {
			if (c.sequencer.endingPhase == 1)
				Game.key(48);
			return c.screenState == 3;
		}, 120));
		assertEquals(-1, c.player.mode);
		assertEquals(3, c.progress.flags[24]);
		assertEquals(1, c.saveVersion);
	}

	@Test
	public void checklistScriptPaysItsRewardAndABossOpensTheNextRegion() throws Exception {
		c.player.newRun();
		c.sequencer.eventStates[0] = 3;
		// 基地的 checklist：先是特别对话，然后是脚本12的对话，结束时发放金币
		Sprite hero = Game.play(0);
		int gold = c.world.itemCounts[GameState.GOLD];
		hero.state[11] = c.effects.buildingPos[0][0];
		assertTrue(Game.until(() -> c.sequencer.choice == 1, 10));
		Game.key(53);
		assertTrue(Game.until(() -> c.player.mode == 3, 60));
		assertEquals(12, c.player.scriptId);
		assertTrue(c.player.scriptText.length > 0);
		assertTrue(Game.until(() -> {
			Game.key(48);
			return c.screenState == 2;
		}, 40));
		assertEquals(gold + 100, c.world.itemCounts[GameState.GOLD]);
		assertEquals(3, c.script.checklistState[0]);

		// 首领关：出场演出后开战，击败首领开启下一个区域并回到基地
		Game.play(5);
		assertFalse(c.world.bossIntroPlayed[0]);
		assertEquals(0, c.world.mapUnlocked[1]);
		// Zeroing sprite 0 of group 25 on level 5 ends the boss fight. The game returns to level 0
		// with mapUnlocked[1] set to 1.
		c.world.sprites[25][0].state[5] = 0;
		assertTrue(Game.until(() -> c.level == 0, 250));
		assertTrue(Game.toPlay());
		assertEquals(1, c.world.mapUnlocked[1]);
	}
}
