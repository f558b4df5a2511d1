/*
 * Plays levels on the shared canvas and checks movement, camera limits, a missing track, combat
 * damage and experience, death and lives, HP carry-over, member switching, doors, base buildings
 * and potion effects. Setup starts a fresh run and sets event 0 to state 3. Each test places
 * sprites by writing their state arrays (state[11] position, state[5] HP), then waits for the game
 * loop to react.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 关卡中的移动、摄像机、战斗、死亡、门、基地建筑、药瓶特效与音乐
 */
public class WorldTest {

	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Game.start();
		c.player.newRun();
		c.sequencer.eventStates[0] = 3;
	}

	@Test
	public void heroMovesJumpsAndTheCameraFollows() throws Exception {
		Sprite hero = Game.play(1);
		assertTrue("进入游戏时载入本关曲目", Game.until(() -> c.musicPlayer.player != null, 10));
		int x = hero.state[11];
		hero.state[11] = 300;
		c.keyPressed(-4);
		Game.frames(8);
		c.keyReleased(-4);
		// Eight frames with -4 held move the hero past x 300 and scroll the viewport.
		assertTrue(hero.state[11] > 300);
		assertTrue(c.viewport.x > 0);
		Game.key(-1);
		// Right after -1 the hero is above GROUND or has a nonzero state[17], and both must settle
		// back within 30 frames.
		assertTrue(hero.state[12] < Sprite.GROUND || hero.state[17] != 0);
		assertTrue(Game.until(() -> hero.state[12] == Sprite.GROUND && hero.state[17] == 0, 30));
		// 摄像机停在地图的两端
		hero.state[11] = 900;
		Game.frames(30);
		// At x 900 the camera stops at map width 960 minus screen width 320, which is 640. At x 5
		// it stops at 0.
		assertEquals(960 - 320, c.viewport.x);
		hero.state[11] = 5;
		Game.frames(30);
		assertEquals(0, c.viewport.x);
		assertTrue(x >= 0);
		// 缺少曲目时游戏继续
		c.musicPlayer.trackNames[4] = "none";
		Game.play(4);
		long frame = c.frameStartTime;
		Game.frames(3);
		assertTrue(c.frameStartTime > frame);
		assertEquals(2, c.screenState);
	}

	@Test
	public void attackDamagesAndKillsGiveExpAndDeathCostsALife() throws Exception {
		Sprite hero = Game.play(2);
		Sprite enemy = c.world.sprites[30][0];
		hero.state[2] = 1;
		hero.state[11] = 500;
		enemy.state[11] = 520;
		enemy.state[5] = 30;
		Game.key(53);
		Game.frames(4);
		// Damage is hero attrs[1] minus enemy attrs[2], taken from 30 HP. At 1 HP the next hit
		// kills the enemy and adds enemy.exp to exp[2].
		assertEquals(30 - (hero.attrs[1] - enemy.attrs[2]), enemy.state[5]);
		int exp = c.world.exp[2];
		enemy.state[11] = hero.state[11] + 20;
		enemy.state[5] = 1;
		Game.key(53);
		assertTrue(Game.until(() -> c.world.exp[2] == exp + enemy.exp, 10));

		// 主角倒下：失去一条命并重来本关；没有命时回到基地，残机恢复
		c.player.lives = 2;
		hero.state[7] = 0;
		hero.state[5] = 0;
		assertTrue(Game.until(() -> c.screenState == 5, 10));
		assertTrue(Game.until(() -> c.screenState == 2, 80));
		assertEquals(2, c.level);
		assertEquals(1, c.player.lives);
		assertEquals(Game.hero().state[6], Game.hero().state[5]);
		assertEquals("重来时SP也补满", Game.hero().state[8], Game.hero().state[7]);
		Game.hero().state[5] = 0;
		assertTrue(Game.until(() -> c.level == 0 && c.screenState == 2, 120));
		assertEquals(3, c.player.lives);
	}

	@Test
	public void hpIsCarriedToTheNextLevelAndSwitchingKeepsEachMembersOwn() throws Exception {
		Sprite hero = Game.play(1);
		// HP 70 set on level 1 is still 70 after level 3 loads.
		hero.state[5] = 70;
		Game.frames(2);
		hero = Game.play(3);
		assertEquals(70, hero.state[5]);

		// #键换成下一位队员，它用自己的HP；*键换回时离开的队员HP不变
		c.world.memberCount = 2;
		c.world.baseStats[0][8] = 90;
		Game.key(35);
		assertEquals(1, c.world.currentSlot);
		assertEquals(90, Game.hero().state[5]);
		assertEquals(hero.state[11], Game.hero().state[11]);
		Game.key(42);
		assertEquals(3, c.world.currentSlot);
		assertEquals(70, Game.hero().state[5]);
	}

	@Test
	public void doorNeedsAKey() throws Exception {
		Sprite hero = Game.play(1);
		Sprite door = c.world.sprites[55][0];
		c.world.itemCounts[15] = 0;
		// Standing 25 left of door 55 gives nearbyDoor 0. Without item 15 the door stays shut
		// (state[1] 0) with warnings[3]; with one it opens and uses it up.
		hero.state[11] = door.state[11] - 25;
		assertTrue(Game.until(() -> c.world.nearbyDoor == 0, 10));
		Game.key(53);
		assertEquals(0, door.state[1]);
		assertEquals(c.player.warnings[3], c.player.message);
		assertTrue("关着的门挡住去路", hero.state[11] < door.state[11]);
		c.world.itemCounts[15] = 1;
		Game.key(53);
		assertEquals(1, door.state[1]);
		assertEquals(0, c.world.itemCounts[15]);
	}

	@Test
	public void baseBuildingsOpenAndPotionsShowAnEffect() throws Exception {
		Sprite hero = Game.play(0);
		hero.state[11] = c.effects.buildingPos[3][0];
		assertTrue(Game.until(() -> c.effects.nearBuilding == 3, 5));
		Game.key(53);
		assertEquals(19, c.player.mode);
		Game.key(-7);
		assertEquals(2, c.screenState);
		// A positive interactDelay after leaving stops instant reopening, and x 120 is away from
		// every building.
		assertTrue("返回后不会马上再打开", c.world.interactDelay > 0);
		hero.state[11] = 120;
		assertTrue(Game.until(() -> c.effects.nearBuilding == -1, 5));

		hero = Game.play(3);
		// One of item 0 with HP 1 is used on level 3 without a key press. This raises HP and
		// starts an effect of type 0 whose field 3 counts down to 0 within 20 frames.
		c.world.itemCounts[0] = 1;
		hero.state[5] = 1;
		assertTrue(Game.until(() -> c.world.itemCounts[0] == 0, 5));
		assertTrue(hero.state[5] > 1);
		int[] effect = null;
		for (int i = 0; i < c.effects.effects.length; i++)
			if (c.effects.effects[i][0] == 0 && c.effects.effects[i][3] > 0)
				effect = c.effects.effects[i];
		assertNotNull(effect);
		final int[] e = effect;
		assertTrue(Game.until(() -> e[3] == 0, 20));
	}
}
