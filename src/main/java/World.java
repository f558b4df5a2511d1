/*
 * Owns every sprite group of a level together with the party's saved numbers. loadLevel reads the
 * level table and builds the sprites, images and attacks. update then runs each frame: enemies
 * think only on screen 2, every sprite is stepped, defeats are handled once, and the hero's HP and
 * SP are written back to baseStats. That way they carry over between levels and member switches.
 * currentSlot is the hero's group. baseStats, statCaps and unlockFlags are indexed by group minus
 * 1, and group 0, the base figure, has no row.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏世界：精灵组、队伍属性与物品，每帧推进动作、敌人、战斗与死亡
 * 组：0 基地形象，1..4 四位主角，5..29 NPC与首领，30..56 敌人与物件，55 门
 */
public final class World {

	/** 种植地的位置 **/
	static final int PLOT_X = 600;

	/** 新游戏与离开基地时的主角 **/
	static final int LEADER = 3;

	GameCanvas canvas;

	Viewport camera;

	Renderer renderer;

	GameState player;

	Random random = new Random();

	TableLoader loader = new TableLoader();

	Drawer drawer = new Drawer(loader);

	Drawer resources = drawer;

	/** 每组的类别：0 队伍，1 敌人，2 NPC/物件/门 **/
	int[] spriteFlags = new int[57];

	Sprite[][] sprites = new Sprite[57][];

	Image[] spriteImages = new Image[57];

	Image[] spriteSheets;

	int[][] spriteNumbers, skillTable;

	int[][] motionTables = drawer.motion, hitTables = drawer.hits;

	int[][] aiStates = new int[57][], aiTimers = new int[57][], aiTargets = new int[57][], aiCooldowns = new int[57][],
			aiSteps = new int[57][];

	int[] loadList = new int[57], characterIds = new int[57], objectIds = new int[57], imageIds = new int[57];

	int loadCount, characterCount, objectCount, imageCount;

	/**
	 * 0 means the base figure; loadLevel replaces it with LEADER when leaving the base.
	 */
	int currentSlot = LEADER;

	Mover mover;

	int[] drawOrder = new int[0];

	/** 0..2 血瓶，3..4 蓝瓶，15 钥匙，20 金币，48 起装备 **/
	int[] itemCounts = new int[81];

	int[] exp = new int[4], expNeeded = { 100, 100, 100, 100 }, unlockFlags = new int[4], mapUnlocked = new int[4];

	/** 0 最大HP，1 最大SP，2..4 攻击/防御/敏捷，5..6 派生，7 等级，8 HP，9 SP **/
	int[][] baseStats = new int[4][10];

	int[][] statCaps = new int[4][];

	int[] bonusStats = new int[7];

	int[] statDivisors = { 10, 20 };

	/** 每位成员突破时基础属性的成长：最大HP、最大SP、攻击、防御、敏捷 **/
	int[][] growth = { { 20, 10, 4, 2, 0 }, { 15, 20, 3, 1, 1 }, { 20, 15, 3, 2, 0 }, { 15, 25, 2, 2, 0 } };

	short[] moveTargets = new short[3];

	boolean[] bossIntroPlayed = new boolean[4];

	int memberCount, moveLevel, interactDelay, nearbyObject = -1, nearbyDoor = -1;

	boolean actionLocked, skillUnlocked;

	World(GameCanvas canvas, Viewport camera, Renderer renderer) {
		this.canvas = canvas;
		this.camera = camera;
		this.renderer = renderer;
		this.player = canvas.player;
		// Groups 5..8, 10..22 and 24 become 2, and the rest of 5..54 (9, 23 and 25..54) become 1;
		// groups 0..4 stay 0, the party.
		for (int g = 5; g < 55; g++)
			spriteFlags[g] = g < 9 || g > 9 && g < 23 || g == 24 ? 2 : 1;
		spriteFlags[55] = 2;
		spriteFlags[56] = 1;
		reset();
	}

	/** 新游戏的默认值 **/
	void reset() {
		for (int i = 0; i < 4; i++) {
			baseStats[i] = new int[] { 120, 200, 12, 4, 6, 0, 0, 1, 120, 200 };
			statCaps[i] = new int[] { 9999, 9999, 999, 999, 12, 99, 99, 50, 9999, 9999 };
			exp[i] = 0;
			expNeeded[i] = 100;
			unlockFlags[i] = 0;
			// Only the first area starts unlocked.
			mapUnlocked[i] = i == 0 ? 1 : 0;
		}
		itemCounts = new int[81];
		itemCounts[0] = 2;
		itemCounts[15] = 1;
		bonusStats = new int[7];
		moveTargets = new short[3];
		memberCount = 1;
		moveLevel = 0;
		currentSlot = LEADER;
	}

	/**
	 * 载入关卡的角色，步骤与开场演出相同：数值表、绘制数据、图片、精灵、攻击
	 */
	void loadLevel(int level) {
		for (int g = 0; g < sprites.length; g++) {
			sprites[g] = null;
			spriteImages[g] = null;
		}
		if (level == 0) {
			currentSlot = 0;
			// 回到基地：恢复残机，治疗全队
			player.lives = 3;
			for (int i = 0; i < 4; i++) {
				baseStats[i][8] = baseStats[i][0];
				baseStats[i][9] = baseStats[i][1];
			}
		} else if (currentSlot == 0)
			currentSlot = LEADER;
		// Each level row holds pairs of group and count; groups with a positive count join
		// loadList after the hero's group.
		int[] row = loader.readTable("/uinum/level.txt")[level];
		loadCount = 0;
		loadList[loadCount++] = currentSlot;
		for (int i = 0; i + 1 < row.length; i += 2)
			if (row[i + 1] > 0)
				loadList[loadCount++] = row[i];
		characterCount = objectCount = 0;
		for (int i = 0; i < loadCount; i++) {
			// Groups 30 and up are passed to loadFrames with 1, and lower groups with 0.
			if (loadList[i] >= 30)
				objectIds[objectCount++] = loadList[i];
			else
				characterIds[characterCount++] = loadList[i];
		}
		spriteNumbers = loader.readTable("/uinum/spnum.txt");
		skillTable = loader.readTable("/uinum/sk.txt");
		drawer.loadFrames(characterIds, characterCount, sprites.length, 0);
		drawer.loadFrames(objectIds, objectCount, sprites.length, 1);
		drawer.loadModules(loadList, loadCount, sprites.length);
		drawer.loadImages(loadList, loadCount);
		drawOrder = new int[loadCount];
		for (int i = 0; i < loadCount; i++) {
			int g = loadList[i];
			createSpriteImage(spriteImages, drawer.imageData[g], g);
			drawer.imageData[g] = null;
			// The hero gets one sprite; entry i takes its count from row[2*i-1].
			int n = i == 0 ? 1 : row[2 * i - 1];
			sprites[g] = new Sprite[n];
			aiCooldowns[g] = new int[n];
			for (int j = 0; j < n; j++) {
				Sprite s = sprites[g][j] = newSprite(g, spriteNumbers[g], skillTable[g]);
				// Sprites are spread to the right. On a 960-wide level, entry 1's third sprite (j
				// 2) starts at 260+280+50 = 590, capped at the width minus 40.
				s.setPosition(Math.min(Renderer.MAP_WIDTHS[level] - 40, 260 + 140 * j + 50 * i), Sprite.GROUND, true);
				// Only enemies get a Mover here; the hero's Mover is built by setupHero.
				if (i > 0 && spriteFlags[g] == 1) {
					s.setupAttack(sprites, motionTables[g], hitTables[g]);
					s.attack.frames = drawer.attackFrames[g];
					s.attack.boxes = drawer.attackBoxes[g];
				}
			}
			// 主角最后绘制，在最上层
			drawOrder[loadCount - 1 - i] = g;
		}
		// The tables are dropped once the sprites are built; switchMember reads them again.
		spriteNumbers = null;
		skillTable = null;
		sprites[currentSlot][0].state[2] = 1;
		// The hero starts at x 110 in the base and at 40 elsewhere, facing right.
		setupHero(level == 0 ? 110 : 40);
		camera.x = 0;
	}

	/** 组 g 的新精灵：数值、技能与动作帧 **/
	private Sprite newSprite(int g, int[] numbers, int[] skills) {
		Sprite s = new Sprite(player, canvas, random, drawer, spriteFlags);
		s.init(numbers, skills);
		s.frames = drawer.actionFrames[g];
		return s;
	}

	/** 主角站到 x，装上攻击并取得数值 **/
	private void setupHero(int x) {
		Sprite hero = sprites[currentSlot][0];
		hero.setPosition(x, Sprite.GROUND, true);
		// mover and hero.attack are the same object, built from the tables of the hero's group.
		mover = hero.attack = new Mover(hero, sprites, loader, random);
		mover.setup(drawer.attackFrames[currentSlot], drawer.attackBoxes[currentSlot], motionTables[currentSlot],
				hitTables[currentSlot]);
		applyStats();
	}

	/**
	 * 换成队伍顺序中前一位（dir -1）或后一位（dir 1）已加入的成员：
	 * 离开的成员保留HP/SP，来的成员按关卡主角的步骤载入，站在原处，用自己的数值
	 */
	void switchMember(int dir) {
		int m = 0;
		// Finds the hero's position m in the party order; memberIds holds group minus 1.
		while (m < memberCount && player.memberIds[m] + 1 != currentSlot)
			m++;
		if (m == memberCount || sprites[currentSlot][0].state[5] <= 0)
			return;
		// The order wraps around: with 3 members and position 0, dir -1 picks position 2.
		int slot = player.memberIds[(m + dir + memberCount) % memberCount] + 1;
		// If the target slot is already loaded, the switch ends. This includes the current slot
		// when there is only one member.
		if (sprites[slot] != null)
			return;
		Sprite old = sprites[currentSlot][0];
		// Saves the leaving member's HP and SP before its sprite is dropped.
		refreshStats();
		int[] ids = { slot };
		drawer.loadFrames(ids, 1, sprites.length, 0);
		drawer.loadModules(ids, 1, sprites.length);
		drawer.loadImages(ids, 1);
		createSpriteImage(spriteImages, drawer.imageData[slot], slot);
		drawer.imageData[slot] = null;
		Sprite s = newSprite(slot, loader.readTable("/uinum/spnum.txt")[slot], loader.readTable("/uinum/sk.txt")[slot]);
		s.state[2] = old.state[2];
		sprites[slot] = new Sprite[] { s };
		sprites[currentSlot] = null;
		spriteImages[currentSlot] = null;
		// The new member takes the old member's place in the draw order.
		for (int i = 0; i < drawOrder.length; i++)
			if (drawOrder[i] == currentSlot)
				drawOrder[i] = slot;
		currentSlot = slot;
		setupHero(old.state[11]);
	}

	/** 按基础属性、加成与上限设定当前主角的数值 **/
	void applyStats() {
		if (currentSlot == 0)
			return;
		int c = currentSlot - 1;
		Sprite hero = sprites[currentSlot][0];
		// Maximum HP and SP and the three combat attributes come from stat. Current HP and SP come
		// from baseStats and are then clamped by refreshStats.
		hero.state[6] = stat(c, 0);
		hero.state[8] = stat(c, 1);
		hero.attrs[1] = stat(c, 2);
		hero.attrs[2] = stat(c, 3);
		hero.attrs[3] = stat(c, 4);
		hero.state[5] = baseStats[c][8];
		hero.state[7] = baseStats[c][9];
		hero.state[9] = baseStats[c][7];
		refreshStats();
	}

	/** 角色 c 的第 k 项属性：基础加装备加成，不超过上限 **/
	int stat(int c, int k) {
		// Example: base attack 12 plus bonus 3, under cap 999, gives 15.
		return Math.min(baseStats[c][k] + bonusStats[k], statCaps[c][k]);
	}

	static void createSpriteImage(Image[] images, byte[] data, int id) {
		// Without data the image stays null, and drawSprites skips that group.
		if (data != null)
			images[id] = Image.createImage(data, 0, data.length);
	}

	/**
	 * 设定动作：0 站立，1/3 向左/右跳，2 跳，4/6 向左/右走，5 攻击，7/9 技能，8 防御；
	 * dir 0 左，1 右，2 不变
	 */
	void setAction(int action, int dir, int slot) {
		if (sprites[slot] == null)
			return;
		Sprite s = sprites[slot][0];
		// Requests are ignored while an attack is locked, during the dying action 10, or when they
		// repeat the current action.
		if (s.locked || s.state[1] == 10 || s.state[1] == action)
			return;
		// A jump from the ground starts with vertical speed -16. In the air only an attack can
		// start; any other action just turns the sprite.
		if (action >= 1 && action <= 3 && s.state[17] == 0) {
			s.state[17] = 1;
			s.state[18] = -16;
		} else if (s.state[17] != 0 && action != 5) {
			// 空中只改变方向
			if (dir != 2)
				s.state[2] = dir;
			return;
		}
		if (action == 7 || action == 9) {
			int cost = s.skills != null && s.skills.length > 1 ? s.skills[action == 7 ? 0 : 1] : 0;
			// Skill 7 costs skills[0] and skill 9 costs skills[1]; with too little SP the action
			// is cancelled and nothing is spent.
			if (s.state[7] < cost)
				return;
			s.state[7] -= cost;
			s.state[16] = action == 9 ? 1 : 0;
			refreshStats();
		}
		// 角色2的攻击开始蓄力，蓄力未散时再次攻击即蓄满（按住攻击键时保持）
		if (slot == 2 && action == 5)
			s.state[14] = s.state[14] > 0 ? 7 : 1;
		if (dir != 2)
			s.state[2] = dir;
		// Attacks stay locked until Sprite.update finishes the action.
		s.locked = action == 5 || action == 7 || action == 9;
		s.state[1] = action;
		s.state[19] = 0;
	}

	/** HP/SP 不超过上限，并同步到基础属性；倒下的主角不再记入（重来时已补满） **/
	void refreshStats() {
		// A defeated hero is skipped so that the refill written by defeated is kept.
		if (currentSlot == 0 || sprites[currentSlot] == null || sprites[currentSlot][0].finished)
			return;
		Sprite s = sprites[currentSlot][0];
		s.state[5] = Math.min(s.state[5], s.state[6]);
		s.state[7] = Math.min(s.state[7], s.state[8]);
		baseStats[currentSlot - 1][8] = s.state[5];
		baseStats[currentSlot - 1][9] = s.state[7];
	}

	/** 角色 i 突破：等级加一，基础属性加上成长，不超过上限；装备的加成另算 **/
	void upgrade(int i, boolean apply) {
		if (!apply)
			return;
		baseStats[i][7]++;
		// Example: member 0 with 120 max HP grows to 140, capped by statCaps.
		for (int k = 0; k < growth[i].length; k++)
			baseStats[i][k] = Math.min(baseStats[i][k] + growth[i][k], statCaps[i][k]);
		// 突破到3级时解锁该成员的特技（角色4可以跳跃）
		if (baseStats[i][7] >= 3)
			unlockFlags[i] = 1;
		// Only the current hero's sprite needs its numbers renewed.
		if (i == currentSlot - 1)
			applyStats();
	}

	void update() {
		if (interactDelay > 0)
			interactDelay--;
		// hero is null when the hero's group has no sprites; in that case only the sprite loop
		// runs.
		Sprite hero = sprites[currentSlot] == null ? null : sprites[currentSlot][0];
		for (int g = 0; g < sprites.length; g++) {
			for (int j = 0; sprites[g] != null && j < sprites[g].length; j++) {
				Sprite s = sprites[g][j];
				if (s == null || !s.active)
					continue;
				// 敌人只在游戏中行动，剧情文字与选择等待玩家时站着不攻击
				if (spriteFlags[g] == 1 && hero != null && canvas.screenState == 2)
					think(s, hero, g, j);
				else if (spriteFlags[g] == 1 && !s.locked && s.state[1] != 10)
					s.state[1] = 0;
				// Sprites without a Mover pass null, and their attack actions simply time out.
				s.update(s.attack, renderer.mapWidth);
				// finished makes this run only once per sprite; sprites with a maximum HP of 0 or
				// less never count as defeated.
				if (s.state[5] <= 0 && s.state[6] > 0 && !s.finished)
					defeated(s, g);
			}
		}
		if (hero == null)
			return;
		// 主角只在按住方向键（或防御键）时行走或防御：剧情、首领出场与登场演出中站立
		if ((hero.state[1] == 4 || hero.state[1] == 6 || hero.state[1] == 8) && canvas.screenState != 5
				&& (canvas.screenState != 2 || !KeyInput.isHeld(16400 | 32832 | 8448)))
			setAction(0, 2, currentSlot);
		// HP/SP 随时记入基础属性，带到下一关
		refreshStats();
		skillUnlocked = currentSlot > 0 && unlockFlags[currentSlot - 1] > 0;
		// On the base only, the plot counts as near when the hero's x is within 29 pixels of
		// PLOT_X, that is, 571..629.
		nearbyObject = canvas.level == 0 && interactDelay <= 0 && Math.abs(hero.state[11] - PLOT_X) < 30 ? 0 : -1;
		nearbyDoor = -1;
		for (int j = 0; sprites[55] != null && j < sprites[55].length; j++) {
			Sprite door = sprites[55][j];
			// Only doors in action 0 can be near or block. Example: with a door at 500, a hero at
			// 495 is pushed back to 480, while a hero at or past 500 is not moved.
			if (door.state[1] == 0) {
				if (Math.abs(hero.state[11] - door.state[11]) < 40)
					nearbyDoor = j;
				// 关着的门挡住去路
				if (hero.state[11] > door.state[11] - 20 && hero.state[11] < door.state[11])
					hero.state[11] = door.state[11] - 20;
			}
		}
	}

	/** 敌人靠近并攻击主角 **/
	private void think(Sprite s, Sprite hero, int g, int j) {
		if (s.state[5] <= 0 || s.locked || hero.state[5] <= 0)
			return;
		int dx = hero.state[11] - s.state[11];
		s.state[2] = dx > 0 ? 1 : 0;
		if (aiCooldowns[g] != null && aiCooldowns[g][j] > 0)
			aiCooldowns[g][j]--;
		// Reach is 36 plus half the enemy's width, e.g. 56 for width 40; beyond 280 pixels the
		// enemy stands still.
		if (Math.abs(dx) > 36 + s.state[3] / 2) {
			s.state[1] = Math.abs(dx) < 280 ? (dx > 0 ? 6 : 4) : 0;
		} else if (aiCooldowns[g] == null || aiCooldowns[g][j] == 0) {
			s.state[1] = 5;
			s.state[19] = 0;
			s.locked = true;
			// Attacks are spaced by 25 frames of cooldown, counted down only while the enemy
			// thinks.
			if (aiCooldowns[g] != null)
				aiCooldowns[g][j] = 25;
		} else {
			s.state[1] = 0;
		}
	}

	/** 精灵被击败：敌人给队伍经验并可能掉落物品；主角失去一条命 **/
	private void defeated(Sprite s, int g) {
		s.finished = true;
		s.locked = false;
		s.state[1] = 10;
		s.state[19] = 0;
		if (g == currentSlot) {
			// The hero stays active so its dying action can play until Sprite.update clears
			// active.
			s.active = true;
			player.lives--;
			// exitCode is 3 while lives remain and 2 once the last life is lost.
			player.exitCode = player.lives > 0 ? 3 : 2;
			// 重来时HP与SP补满
			baseStats[currentSlot - 1][8] = s.state[6];
			baseStats[currentSlot - 1][9] = s.state[8];
			canvas.script.exitPhase = 0;
			canvas.inTransition = false;
			canvas.screenState = 5;
			return;
		}
		// NPCs, objects and doors give no rewards.
		if (spriteFlags[g] != 1)
			return;
		// 亡者阶梯：基地事件之后，每次出行的击败数与连击数（主角受伤时归零），最好成绩记在第0、1行
		if (canvas.progress.flags[0] > 1) {
			player.ladderScore++;
			player.ladderCombo++;
		}
		boolean record = player.ladderScore > player.ladder[0][0] || player.ladderCombo > player.ladder[1][0];
		if (record) {
			player.ladder[0][0] = (short) Math.max(player.ladder[0][0], player.ladderScore);
			player.ladder[1][0] = (short) Math.max(player.ladder[1][0], player.ladderCombo);
		}
		// 图鉴：第一次击败的敌人种类记入图鉴；图鉴或阶梯有变化时存档
		if ((player.codexFlags & 1 << (g & 31)) == 0 || record) {
			// The bit used is g & 31, so groups 32 apart share a bit, e.g. 1 and 33.
			player.codexFlags |= 1 << (g & 31);
			try {
				canvas.savePartial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Each member gains the sprite's exp, indexed by that member's memberIds entry.
		for (int m = 0; m < memberCount; m++)
			exp[player.memberIds[m]] += s.exp;
		player.stats[1]++;
		// 掉落：药瓶 0..4 或材料 21..24
		if (random.nextInt(2) == 0) {
			int item = random.nextInt(9);
			// nextInt(9) gives 0..8; values 5..8 map to 21..24, e.g. 6 becomes 22.
			if (item > 4)
				item += 16;
			itemCounts[item]++;
			player.message = "获得了" + GameState.ITEM_NAMES[item];
			player.messageTimer = 50;
		}
		// 首领被击败：开启下一个区域，回到基地
		if (g >= 25 && g <= 29 && canvas.level % 5 == 0) {
			// Level 10 unlocks area 2; level 20 would give 4 and is capped to 3.
			mapUnlocked[Math.min(3, canvas.level / 5)] = 1;
			player.message = "通往新区域的道路已开启";
			player.messageTimer = 50;
			canvas.nextLevel = 0;
			canvas.script.exitPhase = 1;
			canvas.inTransition = false;
			canvas.screenState = 5;
		}
	}

	/** 按组绘制精灵 **/
	void drawSprites(int[] groups) {
		Graphics g = canvas.graphics;
		for (int i = 0; i < groups.length; i++) {
			int id = groups[i];
			for (int j = 0; sprites[id] != null && j < sprites[id].length; j++) {
				Sprite s = sprites[id][j];
				if (s == null || !s.active || spriteImages[id] == null)
					continue;
				// Without module data the whole sprite rectangle is used. Otherwise the module
				// comes from the first value of the current frame, wrapped by the frame count.
				int[] module = drawer.moduleData[id] == null ? new int[] { 0, 0, s.state[3], s.state[4] }
						: drawer.moduleData[id][drawer.frameData[id][s.state[20] % drawer.frameData[id].length][0]];
				// Passes transform 0 when the sprite faces right and 2 otherwise.
				canvas.drawRegion(spriteImages[id], module[0], module[1], module[2], module[3],
						s.state[11] - camera.x, s.state[12] + camera.y, Graphics.BOTTOM | Graphics.HCENTER,
						s.state[2] == 1 ? 0 : 2, 0, 0);
				if (s.state[1] == 5 || s.state[1] == 7 || s.state[1] == 9) {
					g.setColor(s.state[1] == 5 ? 0xFFFFFF : 0x40C0FF);
					// A 20×3 marker sits just outside the sprite's front edge at mid height; a
					// sprite of width 40 facing right at x 100, with camera 0, puts it at 120.
					int x = s.state[11] - camera.x + (s.state[2] == 1 ? s.state[3] / 2 : -s.state[3] / 2 - 20);
					g.fillRect(x, s.state[12] - s.state[4] / 2, 20, 3);
				}
			}
		}
	}

	/** 精灵前面的内容：敌人的血条 **/
	void drawForeground(int[] groups) {
		Graphics g = canvas.graphics;
		for (int i = 0; i < groups.length; i++) {
			for (int j = 0; sprites[groups[i]] != null && j < sprites[groups[i]].length; j++) {
				Sprite s = sprites[groups[i]][j];
				if (s == null || !s.active || spriteFlags[groups[i]] != 1 || s.state[6] <= 0)
					continue;
				int x = s.state[11] - camera.x - 15, y = s.state[12] - s.state[4] - 8;
				g.setColor(0x400000);
				g.fillRect(x, y, 30, 3);
				g.setColor(0xFF0000);
				// The red part scales with HP, e.g. 50 of 120 HP fills 12 of 30 pixels; the
				// earlier check keeps the maximum above 0.
				g.fillRect(x, y, 30 * s.state[5] / s.state[6], 3);
			}
		}
	}
}
