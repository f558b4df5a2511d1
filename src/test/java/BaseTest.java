/*
 * Runs the base buildings through one emulator-hosted GameCanvas that all test classes share, so
 * state left by one test carries into the next. Setup starts a fresh run, sets event 0 to state 3
 * and moves the checklist index to its end. Each test then walks the hero to a building, presses
 * confirm, picks entries and checks inventory, gold, mode and message. items is the same array as
 * world.itemCounts, so writing to it sets the inventory directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 基地建筑：商店、装备、锻造、交易、种植；突破与成就
 */
public class BaseTest {

	static GameCanvas c;

	static int[] items;

	@BeforeClass
	public static void start() throws Exception {
		c = Game.start();
		c.player.newRun();
		c.sequencer.eventStates[0] = 3;
		// An index equal to the checklist length points past its last entry, and enter expects a
		// building screen (screenState 3) right after the confirm key.
		c.script.checklistIndex = c.script.checklist.length;
		items = c.world.itemCounts;
	}

	/** 走到建筑前按确定键 **/
	static void enter(int building) throws Exception {
		Sprite hero = Game.play(0);
		// WorldTest shows interactDelay is set after leaving a building to block reopening, so
		// enter waits for it to reach zero first.
		assertTrue(Game.until(() -> c.world.interactDelay <= 0, 20));
		// Buildings 0 to 4 take their x from buildingPos. Any other value moves the hero to
		// World.PLOT_X, and the next wait then accepts building 5 when nearbyObject is 0.
		hero.state[11] = building < 5 ? c.effects.buildingPos[building][0] : World.PLOT_X;
		assertTrue(Game.until(() -> c.effects.nearBuilding == building || building == 5 && c.world.nearbyObject == 0, 5));
		// 53 is Canvas.KEY_NUM5, the confirm key here, and the building screen must be open at
		// once with no extra frames.
		Game.key(53);
		assertEquals(3, c.screenState);
		Game.frames(1);
	}

	static void pick(int index) throws Exception {
		// Selection works one of two ways. A plain screen (a Grid, or one with neither goods nor
		// recipes) takes selectedIndex directly. Trade and forge forms hold their Grid as child 1,
		// so the grid index is set and the form focus moves to that child before activating.
		if (c.player.currentScreen instanceof Grid || GameState.part(c.player.currentScreen, "goods") == null
				&& GameState.part(c.player.currentScreen, "recipes") == null) {
			c.player.currentScreen.selectedIndex = index;
			c.player.currentScreen.activate();
		} else {
			Component f = c.player.currentScreen;
			Grid grid = (Grid) f.children[1];
			grid.index = index;
			f.selectedIndex = 1;
			f.activate();
		}
		// Key -5 then confirms the entry that was just selected.
		Game.key(-5);
	}

	@Test
	public void storeBuysWithEnoughGoldOnly() throws Exception {
		enter(3);
		assertEquals(19, c.player.mode);
		// Item 0 costs 20, so 100 gold becomes 80 plus one more of item 0. With 10 gold, item 2 is
		// refused: gold stays 10 and warnings[0] is shown.
		items[GameState.GOLD] = 100;
		int potions = items[0];
		pick(0);
		assertEquals(80, items[GameState.GOLD]);
		assertEquals(potions + 1, items[0]);
		items[GameState.GOLD] = 10;
		pick(2);
		assertEquals(10, items[GameState.GOLD]);
		assertEquals(c.player.warnings[0], c.player.message);
		Game.key(-7);
		assertEquals(2, c.screenState);
	}

	@Test
	public void equipmentForgeAndTrade() throws Exception {
		// 锻造：材料不足时拒绝，足够时消耗材料得到装备
		enter(4);
		assertEquals(10, c.player.mode);
		// Recipe 0 needs two of item 21 and one of item 22. With one of each it fails with
		// warnings[1]. With 2 and 1 both counts drop to 0 and item 48 appears.
		items[21] = 1;
		items[22] = 1;
		pick(0);
		assertEquals(0, items[48]);
		assertEquals(c.player.warnings[1], c.player.message);
		items[21] = 2;
		pick(0);
		assertEquals(1, items[48]);
		assertEquals(0, items[21]);
		assertEquals(0, items[22]);
		Game.key(-7);

		// 交易
		enter(2);
		assertEquals(9, c.player.mode);
		// Three of item 21 trade for one of item 1, leaving none of item 21.
		items[21] = 3;
		int potions = items[1];
		pick(0);
		assertEquals(potions + 1, items[1]);
		assertEquals(0, items[21]);
		Game.key(-7);

		// 装备：加成改变，读档重算后主角属性包含加成
		enter(0);
		assertEquals(30, c.player.mode);
		Game.frames(10);
		pick(0);
		// Equipping item 48 into slot 0 adds 5 to bonusStats[2]. After save and load, attrs[1] on
		// level 1 equals baseStats[2][2] + 5, so loading recomputes the bonus.
		assertEquals(48, c.player.equipped[0]);
		assertEquals(5, c.world.bonusStats[2]);
		Game.key(-7);
		Sprite hero = Game.play(1);
		c.saveGame();
		c.loadGame();
		assertEquals(c.world.baseStats[2][2] + 5, hero.attrs[1]);
	}

	@Test
	public void plantGrowsAndIsHarvested() throws Exception {
		// One seed sets plantStage to 1. Playing levels 1 and 2 lets it grow, then the harvest
		// gives two herbs and plantStage returns to 0.
		items[GameState.SEED] = 1;
		enter(5);
		assertEquals(18, c.player.mode);
		pick(0);
		assertEquals(1, c.player.plantStage);
		Game.key(-7);
		Game.play(1);
		Game.play(2);
		enter(5);
		int herbs = items[GameState.HERB];
		pick(0);
		assertEquals(herbs + 2, items[GameState.HERB]);
		assertEquals(0, c.player.plantStage);
		Game.key(-7);
	}

	@Test
	public void breakthroughAndAchievementFireOnce() throws Exception {
		Game.play(1);
		// exp[2] at 100 raises a breakthrough (mode 8) for index 2. newStats[0] shows hp plus the
		// bonus 10, while base HP rises only by growth[2][0]. baseStats[2][7] becomes 2 and
		// expNeeded[2] becomes 400.
		c.world.bonusStats[0] = 10;
		int hp = c.world.baseStats[2][0];
		c.world.exp[2] = 100;
		assertTrue(Game.until(() -> c.player.mode == 8, 10));
		assertEquals(2, c.player.breakthroughIndex);
		assertEquals(hp + 10, c.player.newStats[0]);
		assertEquals(2, c.world.baseStats[2][7]);
		assertEquals("突破增加成员的成长，不加装备", hp + c.world.growth[2][0], c.world.baseStats[2][0]);
		assertEquals(400, c.world.expNeeded[2]);
		Game.key(53);
		assertEquals(2, c.screenState);

		// 达到目标的成就触发一次并发放奖励
		java.util.Arrays.fill(c.player.stats, 0);
		c.sequencer.eventId = 1;
		c.world.memberCount = 2;
		int gold = items[GameState.GOLD];
		assertTrue(Game.until(() -> c.player.mode == 23, 10));
		assertEquals(1, c.player.achievementLevels[4]);
		assertEquals(gold + 50, items[GameState.GOLD]);
		Game.key(-7);
		Game.frames(5);
		assertEquals(2, c.screenState);
		assertEquals(1, c.player.achievementLevels[4]);
	}
}
