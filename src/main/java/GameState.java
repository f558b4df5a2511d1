/*
 * Runs every non-combat screen of the game through an integer mode. The modes seen here are -1
 * title, 5 main menu, 0 play, 13 level load, 25 level banner, 3 dialogue, 14 and 8 notices, 15
 * yes/no prompt, 11 pause, 12 settings, 28 map select and 35 the rolling game list, plus the base
 * screens 30, 23, 9, 19, 10 and 18. update, handleInput and draw each switch on mode. Buttons and
 * grids report their choice through setResult; handleInput first passes keys to currentScreen,
 * then reads and clears that result and dispatches it by mode. Gold and every other item count
 * live in the world's itemCounts array, indexed by item id.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏状态机：标题、菜单、HUD、基地建筑、剧情对话与关卡流程
 * 金币放在 world.itemCounts[20]
 */
public final class GameState {

	/**
	 * Item ids that index both itemCounts and ITEM_NAMES.
	 */
	static final int GOLD = 20, SEED = 30, HERB = 31;

	/**
	 * Only ids listed in the static block get a name; every other slot stays null.
	 */
	static final String[] ITEM_NAMES = new String[81];

	static {
		String[] names = { "0小血瓶", "1中血瓶", "2大血瓶", "3小蓝瓶", "4大蓝瓶", "15钥匙", "20金币", "21木材", "22矿石", "23皮革", "24晶石",
				"30种子", "31药草", "48铁剑", "49钢剑", "50龙剑", "51皮甲", "52锁甲", "53龙鳞甲", "54戒指", "55护符", "56龙眼" };
		for (int i = 0; i < names.length; i++) {
			// The leading digits are the id. Example: in "15钥匙" the second char is a digit, so k
			// is 2, giving id 15 and name "钥匙". In "0小血瓶" it is not, so k is 1. Ids must have one
			// or two digits.
			int k = names[i].charAt(1) < '0' || names[i].charAt(1) > '9' ? 1 : 2;
			ITEM_NAMES[Integer.parseInt(names[i].substring(0, k))] = names[i].substring(k);
		}
	}

	/** 商店：物品、价格 **/
	static final int[][] STORE = { { 0, 20 }, { 1, 50 }, { 2, 100 }, { 3, 30 }, { 4, 80 }, { 15, 100 }, { SEED, 10 } };

	/** 交易：付出物品、数量，得到物品、数量 **/
	static final int[][] TRADES = { { 21, 3, 1, 1 }, { 22, 3, 4, 1 }, { 23, 2, 15, 1 }, { 24, 1, GOLD, 50 },
			{ HERB, 2, 2, 1 }, { 21, 1, SEED, 1 } };

	/** 锻造：材料、数量、材料、数量、得到的装备 **/
	static final int[][] RECIPES = { { 21, 2, 22, 1, 48 }, { 22, 2, 23, 1, 51 }, { 23, 2, 24, 1, 54 },
			{ 22, 3, 24, 1, 49 }, { 23, 3, 24, 2, 52 }, { 24, 3, HERB, 2, 55 } };

	/** 种植需要经过的关卡数 **/
	static final int GROW_LEVELS = 2;

	GameCanvas canvas;

	Viewport viewport;

	Font font;

	TableLoader loader = new TableLoader();

	/**
	 * mode starts at -1, the title. volume is a percentage kept within 0..100 by settings.
	 */
	int mode = -1, state, titleStep, menuSource, menuTarget, menuDelay, menuRow, menuCol, pageIndex, tipIndex,
			scrollTop, listOffset, loadPending, language, exitCode, spriteId, scriptId, pendingGold, pendingItem,
			pendingTask, bossLock, bossState, plantId, uniqueSkill, codexFlags, ladderScore, ladderCombo, volume = 60;

	/**
	 * achievementIndex is -1 when no achievement is waiting to be granted.
	 */
	int messageTimer, cooldown, scrollPos, textIndex, blinkFrame, frameTick, animPhase, lineHeight, fontHeight,
			lineSpacing, charWidth, statsLimit = 99999, breakthroughIndex, achievementIndex = -1;

	short lives = 3;

	String message = "";

	Component currentScreen, mainScreen, tradeScreen, forgeScreen, breakthroughScreen, transitionScreen, pauseScreen,
			settingsScreen, pendingScreen, dialogFrame, menuScreen;

	/** 当前模式的列表菜单 **/
	Component modeScreen;

	/** 按钮、网格、下拉框提交的结果 **/
	String result;

	GameMenu gameMenu;

	Image[] icons = new Image[40], portraits = new Image[7], faces = new Image[2], smallImages;

	Image achievementImage;

	int[][] achievementModules, achievementFrames[];

	int[] achievementAnim = new int[4];

	int[] colors = { 0, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFFFFFF };

	/**
	 * Read as {left x, width, top y} by prepareDialog and by the dialogue text drawing.
	 */
	int[] textBox = { 20, 280, 170 };

	int[][] facePos = { { 250, 183 }, { 250, 183 } }, portraitPos = { { 10, 183 }, { 10, 183 } };

	int[] potionBoost = { 3, 5, 8, 3, 6 };

	/** 队伍顺序（角色序号） **/
	int[] memberIds = { 2, 0, 1, 3 };

	/**
	 * building counts purchases in stats[2] and harvests in stats[3]; newRun replaces the array.
	 */
	int[] stats = new int[9], newStats = new int[7];

	/** 成就：[成就][等级][0] 目标值 **/
	int[][][] achievementGoals = { { { 10 }, { 60 } }, { { 10 }, { 50 }, { 200 } }, { { 3 }, { 10 } }, { { 1 } },
			{ { 2 }, { 4 } }, { { 5 }, { 10 }, { 20 } } };

	/**
	 * One level for each achievement name; loadAchievements raises them.
	 */
	int[] achievementLevels = new int[6];

	/** 各角色的名字（按角色号） **/
	static final String[] MEMBER_NAMES = { "", "艾伦", "奥利维亚", "守护者", "卡尔" };

	static final String[] ACHIEVEMENT_NAMES = { "游戏时长", "击败敌人", "购物", "首次收获", "队伍人数", "最高等级" };

	/**
	 * equipSets holds one cycle per slot: -1 (empty) followed by three item ids. Rows of
	 * equipTable are indexed by item id − 48; column 0 is an icon number and columns 1..5 are
	 * bonuses.
	 */
	int[][] equipSets = new int[3][], equipTable;

	/**
	 * -1 marks an empty slot or no icon.
	 */
	int[] equipped = new int[3], equipIcons = new int[3];

	short[][] ladder = new short[11][3];

	/** 种植地：0 空，其余为种下后经过的关卡数加一 **/
	int plantStage;

	/**
	 * openPrompt saves returnScreen and returnMode so that a "no" can restore them. page indexes
	 * scriptText in dialogue.
	 */
	private int returnScreen, returnMode, promptType, page;

	String[] scriptText;

	/**
	 * options[5] is the pause menu, a comma-terminated list for buildMenu.
	 */
	String[] options = { "", "", "", "", "", "继续游戏,返回菜单," };

	String[][] tips = { { "装备能提高属性" }, { "达成目标可获得金币" }, { "用材料交换物品" }, { "金币可以购买药瓶和钥匙" },
			{ "材料可以锻造装备" }, { "种子种下后经过两关即可收获" } };

	String[] warnings = { "金币不足", "材料不足", "没有种子", "没有钥匙，无法打开这扇门" };

	String[] texts = { "欢迎回到基地", "向左离开基地前往各地区" };

	String[] storyTexts = { "很久以前，魔王的军队越过北方的山脉。守护者们的故乡被黑暗笼罩。年轻的守护者踏上旅程，要找回失散的同伴，重新点燃守护之火。",
			"我是奥利维亚，一直在等待守护者的到来。让我与你同行吧！", "这里就是守护者的基地。可以在建筑中整理装备、购物与锻造。" };

	String[][] tutorialTexts = { { "方向键左右移动，上键跳跃", "5键或确定键攻击，8键防御", "7键和9键施放技能", "左软键暂停游戏" } };

	String continueHint = "按0键继续";

	String ladderQuestion = "亡者阶梯尚未完成，确定离开基地吗？";

	/**
	 * Layouts and image packs load once here. newRun comes last, and it skips its world work while
	 * the canvas has no world yet.
	 */
	GameState(GameCanvas canvas, Viewport viewport) {
		this.canvas = canvas;
		this.viewport = viewport;
		font = canvas.font;
		lineHeight = fontHeight = font.getHeight();
		lineSpacing = lineHeight + 2;
		// The width of one full-width character.
		charWidth = font.charWidth('我');
		LayoutLoader layouts = LayoutLoader.getInstance(this);
		mainScreen = layouts.loadLayout("/layout/main.bin");
		tradeScreen = layouts.loadLayout("/layout/trade.bin");
		forgeScreen = layouts.loadLayout("/layout/forge.bin");
		breakthroughScreen = layouts.loadLayout("/layout/breakthrough.bin");
		transitionScreen = layouts.loadLayout("/layout/transition.bin");
		settingsScreen = layouts.loadLayout("/layout/settings.bin");
		canvas.loadImagePack(icons, "/pack/icons.bin", 0);
		canvas.loadImagePack(portraits, "/pack/portraits.bin", 0);
		canvas.loadImagePack(faces, "/pack/faces.bin", 0);
		// Its single empty label is the dialogue box that prepareDialog positions and outlines.
		dialogFrame = new Form("dialog", 0, 0, 320, 240);
		((Form) dialogFrame).add(new Label("", 0, 0, 0, 0));
		equipTable = loader.readTable("/uinum/equip.txt");
		newRun();
	}

	/**
	 * 回到标题：只清除界面状态，本局进度保留以便存档
	 */
	void resetToTitle() {
		// Only screens and the message are cleared; items, equipment and stats stay for saving.
		currentScreen = menuScreen = modeScreen = null;
		messageTimer = 0;
	}

	/**
	 * 清除本局进度，准备新游戏
	 */
	void newRun() {
		// Fresh arrays each run, so nothing from the previous run's cycles is kept.
		equipSets[0] = new int[] { -1, 48, 49, 50 };
		equipSets[1] = new int[] { -1, 51, 52, 53 };
		equipSets[2] = new int[] { -1, 54, 55, 56 };
		for (int i = 0; i < 3; i++) {
			equipped[i] = -1;
			equipIcons[i] = -1;
		}
		stats = new int[9];
		achievementLevels = new int[6];
		ladder = new short[11][3];
		ladder[0][1] = 1;
		lives = 3;
		codexFlags = pendingTask = bossLock = plantStage = ladderScore = ladderCombo = 0;
		if (canvas.world != null) {
			canvas.world.reset();
			canvas.sequencer.reset();
			canvas.script = new DialogueScript();
			canvas.progress = new Progress();
			// A new run starts with 100 gold, set after world.reset.
			canvas.world.itemCounts[GOLD] = 100;
			for (int i = 0; i < 4; i++)
				canvas.world.bossIntroPlayed[i] = true;
		}
	}

	/** 屏幕上的组件，全屏布局在当前表单中查找 **/
	static Component part(Component screen, String name) {
		// A RootScreen wraps a form, and names are looked up among that form's direct children.
		return screen instanceof RootScreen ? ((RootScreen) screen).getForm().find(name) : screen.find(name);
	}

	/**
	 * 列表菜单：每个以逗号结尾的项目一个按钮
	 */
	Component buildMenu(String items) {
		Form form = new Form("menu", 60, 40, 200, 160);
		form.setGameState(this);
		int start = 0;
		// Each item must end with a comma, and text after the last comma is ignored. Example:
		// "是,否," gives two buttons, "是" and "否".
		for (int i = 0; i < items.length(); i++) {
			if (items.charAt(i) == ',') {
				// Buttons are lineHeight + 4 tall and spaced lineHeight + 6 apart, leaving a
				// 2-pixel gap; the y comes from childCount before this add.
				Button b = new Button(items.substring(start, i), 0, form.childCount * (lineHeight + 6), 200, lineHeight + 4);
				b.setGameState(this);
				b.setAlignment(1);
				form.add(b);
				start = i + 1;
			}
		}
		// Focus goes to the first selectable button, since selectedIndex starts at 0.
		form.activate();
		return form;
	}

	void setResult(String r) {
		result = r;
	}

	private void show(Component screen) {
		// modeScreen is kept so that update's default branch can put this screen back after
		// currentScreen is set to mainScreen.
		currentScreen = modeScreen = screen;
	}

	/** 回到游戏 **/
	private void backToPlay() {
		canvas.screenState = 2;
		mode = 0;
		currentScreen = mainScreen;
		modeScreen = null;
		canvas.world.interactDelay = 10;
	}

	private void openMain() {
		// "继续游戏" is offered only when saveVersion is 1; the result strings match the names
		// mainMenu tests.
		show(menuScreen = buildMenu("开始游戏," + (canvas.saveVersion == 1 ? "继续游戏," : "") + "游戏设置,更多游戏,退出游戏,"));
	}

	/** 打开基地建筑的菜单 **/
	void openMenu() {
		page = 0;
		// 打开建筑的按键不再算作菜单里的选择
		menuDelay = Math.max(menuDelay, 1);
		switch (mode) {
		case 30:
			StringBuffer sb = new StringBuffer();
			// Buttons 0..2 are the three slots, so building can use the selected index as the slot
			// number; "返回" is handled before building is reached.
			for (int i = 0; i < 3; i++)
				sb.append(equipped[i] >= 48 ? ITEM_NAMES[equipped[i]] : "（空）").append(',');
			show(buildMenu(sb.append("返回,").toString()));
			break;
		case 9:
			// Cells follow TRADES order, so a grid cell number is also a trade row.
			String[] cells = new String[TRADES.length];
			for (int i = 0; i < cells.length; i++)
				cells[i] = ITEM_NAMES[TRADES[i][2]];
			((Grid) part(tradeScreen, "goods")).cells = cells;
			break;
		default:
			break;
		}
	}

	void prepareStore() {
		StringBuffer sb = new StringBuffer();
		// Buttons follow STORE rows, so building uses the selected index as the row; each label is
		// the name, then the price, then "金".
		for (int i = 0; i < STORE.length; i++)
			sb.append(ITEM_NAMES[STORE[i][0]]).append(' ').append(STORE[i][1]).append("金,");
		show(buildMenu(sb.append("返回,").toString()));
	}

	void prepareForge(boolean reset) {
		String[] cells = new String[RECIPES.length];
		for (int i = 0; i < cells.length; i++)
			cells[i] = ITEM_NAMES[RECIPES[i][4]];
		Grid grid = (Grid) part(forgeScreen, "recipes");
		grid.cells = cells;
		// reset puts the cursor back on the first recipe; otherwise the grid keeps its position.
		if (reset)
			grid.index = 0;
	}

	void preparePlant() {
		page = 0;
	}

	/** 种植地的说明文字 **/
	void wrapPlantText() {
		// 0 means empty, 1..GROW_LEVELS growing, and above that ripe. Example: planting sets 1,
		// and two real levels later it is 3, which is ripe.
		message = plantStage == 0 ? "空地，可以种下种子" : plantStage > GROW_LEVELS ? "药草成熟了" : "药草正在生长";
	}

	void showPlant() {
		// The planting action appears only when the plot is empty and the harvest action only when
		// the herb is ripe; while it grows, only "返回" is offered.
		show(buildMenu((plantStage == 0 ? "种下种子," : plantStage > GROW_LEVELS ? "收获," : "") + "返回,"));
	}

	/** 按已装备的物品计算加成 **/
	void applyEquipment() {
		World world = canvas.world;
		// All bonuses are cleared first, so the totals reflect only the current equipment.
		for (int k = 0; k < world.bonusStats.length; k++)
			world.bonusStats[k] = 0;
		// For each filled slot, columns 1..5 of equipTable row item − 48 add into bonusStats 0..4.
		for (int i = 0; i < equipped.length; i++)
			if (equipped[i] >= 48)
				for (int k = 0; k < 5; k++)
					world.bonusStats[k] += equipTable[equipped[i] - 48][k + 1];
	}

	/** 成就列表；触发的成就升级并发放奖励 **/
	void loadAchievements() {
		message = "";
		messageTimer = 0;
		if (achievementIndex != -1) {
			// The reward is 50 times the new level: the first grant gives 50 gold and the second
			// 100.
			int reward = 50 * ++achievementLevels[achievementIndex];
			canvas.world.itemCounts[GOLD] += reward;
			message = "达成成就：" + ACHIEVEMENT_NAMES[achievementIndex] + "，获得" + reward + "金";
			messageTimer = 50;
			achievementIndex = -1;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < achievementLevels.length; i++)
			sb.append(ACHIEVEMENT_NAMES[i]).append(" Lv").append(achievementLevels[i]).append(',');
		show(buildMenu(sb.append("返回,").toString()));
	}

	/** 地图选择：未开启的区域不能选 **/
	void initTransition() {
		World world = canvas.world;
		// Records the furthest level below 25 reached so far; the value is never lowered.
		if (canvas.level < 25 && canvas.level > world.moveTargets[0])
			world.moveTargets[0] = (short) canvas.level;
		Form form = ((RootScreen) transitionScreen).getForm();
		// Locked regions cannot be selected and are drawn grey.
		for (int r = 0; r < 4; r++) {
			form.find("region" + r).setSelected(world.mapUnlocked[r] == 1);
			form.find("region" + r).setTextColor(world.mapUnlocked[r] == 1 ? 0xFFFFFF : 0x808080);
		}
		// Starts from the first region; activate skips forward past locked ones.
		form.selectedIndex = 0;
		form.activate();
	}

	/** 读取对话脚本 /script/编号.txt，每行一页 **/
	void loadScript() {
		// 对话开始时主角站立
		canvas.world.setAction(0, 2, canvas.world.currentSlot);
		StringBuffer sb = new StringBuffer();
		try {
			InputStream is = getClass().getResourceAsStream("/script/" + scriptId + ".txt");
			byte[] data = new byte[is.available()];
			is.read(data);
			is.close();
			// Decoded as UTF-8. On any failure sb stays empty, and scriptText becomes an empty
			// array.
			sb.append(new String(data, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		java.util.Vector lines = new java.util.Vector();
		// i runs up to length inclusive so a last line without a newline is kept; empty lines are
		// skipped, and trim removes a trailing carriage return.
		for (int start = 0, i = 0; i <= sb.length(); i++) {
			if (i == sb.length() || sb.charAt(i) == '\n') {
				if (i > start)
					lines.addElement(sb.toString().substring(start, i).trim());
				start = i + 1;
			}
		}
		scriptText = new String[lines.size()];
		lines.copyInto(scriptText);
		page = 0;
	}

	/**
	 * The saved screen and mode are restored on "否"; meanwhile screenState 3 and mode 15 show the
	 * yes/no menu.
	 */
	void openPrompt(int screen, int fromMode, int source, int target, int type, int a, int b) {
		returnScreen = screen;
		returnMode = fromMode;
		menuSource = source;
		menuTarget = target;
		promptType = type;
		canvas.screenState = 3;
		mode = 15;
		show(buildMenu("是,否,"));
	}

	void prepareDialog() {
		// Example with textBox {20, 280, 170}: x 8, y 162, width 304 and height 240 − 162 − 2 =
		// 76.
		Component frame = ((Form) dialogFrame).children[0];
		frame.x = textBox[0] - 12;
		frame.y = textBox[2] - 8;
		frame.width = textBox[1] + 24;
		frame.height = 240 - frame.y - 2;
		frame.setBorderColor(0xFFFFFF);
	}

	/** 刷新 HUD 的血条、残机与金币 **/
	void refreshHud() {
		World world = canvas.world;
		if (mainScreen == null || world.sprites[world.currentSlot] == null)
			return;
		Sprite hero = world.sprites[world.currentSlot][0];
		// max(1, …) keeps the displayed maximum at 1 or more.
		part(mainScreen, "hp").setText(hero.state[5] + "/" + Math.max(1, hero.state[6]));
		part(mainScreen, "sp").setText(hero.state[7] + "/" + Math.max(1, hero.state[8]));
		part(mainScreen, "lives").setText("残机 " + lives);
		part(mainScreen, "gold").setText("金币 " + world.itemCounts[GOLD]);
	}

	void updateHud() {
		refreshHud();
	}

	void update() {
		World world = canvas.world;
		switch (mode) {
		case -1:
			// Counts title frames; handleInput accepts a key only after 5.
			titleStep++;
			break;
		case 5:
			// The main menu is rebuilt whenever another screen is current or none has been built.
			if (currentScreen != menuScreen || menuScreen == null)
				openMain();
			break;
		case 35:
			if (gameMenu == null) {
				gameMenu = new GameMenu(canvas);
				gameMenu.initSession();
				gameMenu.icons = new Image[12];
				canvas.loadImagePack(gameMenu.icons, "/pack/menu.bin", 0);
			}
			// 停留时间满后自动切换到下一个游戏
			if (++gameMenu.holdTicks >= gameMenu.holdDuration) {
				gameMenu.holdTicks = 0;
				gameMenu.selected = (gameMenu.selected + 1) % gameMenu.itemCount;
			}
			// Cycles 0..5.
			gameMenu.repeatCount = (gameMenu.repeatCount + 1) % 6;
			// The text scrolls left 3 pixels per update and wraps back to 320 once it passes
			// textX.
			gameMenu.screenWidth -= 3;
			if (gameMenu.screenWidth < gameMenu.textX)
				gameMenu.screenWidth = 320;
			break;
		case 13:
			// World, script and renderer are all loaded for the same level before the HUD is
			// refreshed.
			world.loadLevel(canvas.level);
			canvas.script.loadLevel(canvas.level);
			canvas.renderer.update(canvas.level);
			// 只有真正的关卡让植物生长，过场关卡 28..30 不算
			if (plantStage > 0 && canvas.level != 0 && canvas.level < 28)
				plantStage++;
			// Set by "继续游戏", so the saved game is applied after the level has been built.
			if (loadPending == 1)
				canvas.loadGame();
			refreshHud();
			currentScreen = mainScreen;
			// The level opens in screen state 5 with the fade starting from 0.
			canvas.screenState = 5;
			canvas.inTransition = true;
			canvas.fadeLevel = 0;
			titleStep = 0;
			break;
		case 25:
			// After mode 13 resets titleStep to 0, the 16th update here switches to play.
			if (++titleStep > 15) {
				canvas.screenState = 2;
				mode = 0;
			}
			break;
		default:
			// 画布把主屏设为当前屏幕时换成本模式的列表
			if (currentScreen == mainScreen && modeScreen != null)
				currentScreen = modeScreen;
			break;
		}
	}

	void handleInput() {
		World world = canvas.world;
		if (mode == 35) {
			gameMenu.handleInput();
			return;
		}
		if (mode == -1) {
			// Keys are ignored for the first frames so the title cannot be skipped at once.
			if (titleStep > 5 && KeyInput.isPressed(0x7FFFF))
				mode = 5;
			return;
		}
		if (mode == 0) {
			// 游戏中按软键打开暂停菜单
			if (canvas.screenState == 2 && KeyInput.isPressed(0x30000)) {
				canvas.screenState = 3;
				mode = 11;
				show(pauseScreen = buildMenu(options[5]));
			} else if (canvas.screenState == 2 && KeyInput.isPressed(0xC00) && canvas.level < 28)
				// * 与 # 键换成前一位或后一位队员；基地与过场关卡 28..30 固定角色
				world.switchMember(KeyInput.isPressed(0x400) ? 1 : -1);
			return;
		}
		// Swallows whole input frames after a menu opens; openMenu sets at least 1.
		if (menuDelay > 0) {
			menuDelay--;
			return;
		}
		// Read before the screen handles keys, so this soft key yields "返回" whatever the screen
		// does.
		boolean back = KeyInput.isPressed(0x30000);
		switch (mode) {
		case 3:
			// Each press advances a page. Past the last page, the pending gold and item are
			// granted, the boss lock is cleared for checklist type 2, and both pending values are
			// reset.
			if (KeyInput.isPressed(0x40021) && ++page >= scriptText.length) {
				world.itemCounts[GOLD] += pendingGold;
				if (pendingItem > 0)
					world.itemCounts[pendingItem]++;
				if (canvas.script.checklistType == 2)
					bossLock = 0;
				pendingGold = pendingItem = 0;
				// The event state is read before backToPlay; when it is 1, the screen state is 4
				// rather than play.
				boolean event = canvas.sequencer.eventStates[canvas.sequencer.eventId] == 1;
				backToPlay();
				if (event)
					canvas.screenState = 4;
			}
			return;
		case 14:
		case 8:
			if (KeyInput.isPressed(0x7FFFF)) {
				// Only the task notice clears pendingTask; the breakthrough notice keeps it.
				pendingTask = mode == 14 ? 0 : pendingTask;
				backToPlay();
			}
			return;
		case 9:
		case 10:
			// The info label follows the grid cursor on every frame.
			Grid grid = (Grid) part(currentScreen, mode == 9 ? "goods" : "recipes");
			part(currentScreen, "info").setText(mode == 9 ? tradeText(grid.index) : forgeText(grid.index));
			break;
		default:
			break;
		}
		if (currentScreen != null)
			currentScreen.handleInput();
		// 原生编辑器的结果可能在两帧之间到达
		String r = back ? "返回" : result;
		result = null;
		if (r == null)
			return;
		// Read after the screen's key handling, so it is the button that produced the result.
		int index = currentScreen.selectedIndex;
		if (mode == 12)
			settings(r);
		else if (mode == 5)
			mainMenu(r);
		else if (mode == 15) {
			// Only "是" on prompt type 2 leaves: the exit phase starts, the ladder scores reset and
			// the game saves. Any other answer restores the saved screen state and mode.
			if (r.equals("是") && promptType == 2) {
				canvas.nextLevel = -1;
				canvas.script.exitPhase = 1;
				ladderScore = ladderCombo = 0;
				canvas.screenState = 5;
				canvas.inTransition = false;
				save();
			} else {
				canvas.screenState = returnScreen;
				mode = returnMode;
				currentScreen = mainScreen;
				modeScreen = null;
			}
		} else if (mode == 11) {
			if (r.equals("返回菜单")) {
				// Progress is saved before returning to the main menu.
				save();
				mode = 5;
			} else
				backToPlay();
		} else if (mode == 28) {
			// Region buttons are named "regionN", so char 6 is the region digit; any other result
			// sends the player to level 0.
			if (r.startsWith("region")) {
				// 区域 r 为第 5r+1 到 5r+5 关，从已通过的最远关卡的下一关开始
				int region = r.charAt(6) - '0';
				// Example for region 1: furthest level 3 gives max(6, min(10, 4)) = 6, and 8 gives
				// 9, and 12 gives 10.
				canvas.nextLevel = Math.max(region * 5 + 1, Math.min(region * 5 + 5, world.moveTargets[0] + 1));
			} else
				canvas.nextLevel = 0;
			exitCode = 0;
			// The fade starts full, with the transition flag off.
			canvas.fadeLevel = 100;
			canvas.screenState = 5;
			canvas.inTransition = false;
		} else if (r.equals("返回"))
			backToPlay();
		else
			building(r, index);
	}

	private void save() {
		try {
			// Save errors are printed and not passed on.
			canvas.saveGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void mainMenu(String r) {
		if (r.equals("开始游戏")) {
			newRun();
			// A new game begins at level 26.
			canvas.level = canvas.nextLevel = 26;
			mode = 13;
		} else if (r.equals("继续游戏")) {
			// Loaded data is applied later by mode 13 through loadPending.
			newRun();
			loadPending = 1;
			canvas.applyLoadedLevel();
			mode = 13;
		} else if (r.equals("游戏设置")) {
			mode = 12;
			show(settingsScreen);
			// 打开设置时没有展开的控件
			((Form) settingsScreen).onAction(2);
			refreshSettings();
		} else if (r.equals("更多游戏"))
			mode = 35;
		else if (r.equals("退出游戏"))
			canvas.midlet.destroy();
	}

	private void refreshSettings() {
		part(settingsScreen, "bar").setText(volume + "/100");
		part(settingsScreen, "volume").setText(String.valueOf(volume));
	}

	/** 设置：音乐开关、音量 **/
	private void settings(String r) {
		if (r.equals("返回")) {
			mode = 5;
			return;
		}
		// "否" mutes, "是" restores 60 only if muted, and "volume" parses the field clamped to
		// 0..100: "150" becomes 100 and "-5" becomes 0.
		if (r.equals("否"))
			volume = 0;
		else if (r.equals("是") && volume == 0)
			volume = 60;
		else if (r.equals("volume")) {
			try {
				volume = Math.max(0, Math.min(100, Integer.parseInt(part(settingsScreen, "volume").text.trim())));
			} catch (Exception e) {
				// 空的或不是数字的输入保留原值
			}
		}
		refreshSettings();
		// 停止当前曲目，主循环按新音量重新播放
		canvas.musicPlayer.stop();
	}

	/**
	 * All or nothing: when there is not enough, the count is left unchanged and false is returned.
	 */
	private boolean take(int item, int count) {
		int[] items = canvas.world.itemCounts;
		if (items[item] < count)
			return false;
		items[item] -= count;
		return true;
	}

	private String tradeText(int i) {
		// An index past the table gives empty text. Example for row 0: "3个木材 换 1个中血瓶".
		return i < TRADES.length ? TRADES[i][1] + "个" + ITEM_NAMES[TRADES[i][0]] + " 换 " + TRADES[i][3] + "个"
				+ ITEM_NAMES[TRADES[i][2]] : "";
	}

	private String forgeText(int i) {
		return i < RECIPES.length ? RECIPES[i][1] + "个" + ITEM_NAMES[RECIPES[i][0]] + "+" + RECIPES[i][3] + "个"
				+ ITEM_NAMES[RECIPES[i][2]] : "";
	}

	/** 基地建筑与种植地的选择 **/
	private void building(String r, int index) {
		int[] items = canvas.world.itemCounts;
		// The last character of the result is read as the cell number, which covers only cells
		// 0..9; it is used only by trade and forge.
		int cell = r.charAt(r.length() - 1) - '0';
		switch (mode) {
		case 30:
			// 在该栏可用且持有的装备中换到下一件
			int[] set = equipSets[index];
			// k is the position of the current item in the slot's cycle; an empty slot matches -1
			// at position 0.
			int k = 0;
			while (k < set.length && set[k] != equipped[index])
				k++;
			// Steps to the next item that is held, wrapping around; -1 always stops the loop.
			// Example: empty slot, holding only 49: -1 goes to 48 (not held), then to 49.
			do
				k = (k + 1) % set.length;
			while (set[k] != -1 && items[set[k]] <= 0);
			equipped[index] = set[k];
			// The icon comes from column 0 of the item's equipTable row.
			equipIcons[index] = set[k] >= 48 ? equipTable[set[k] - 48][0] : -1;
			applyEquipment();
			canvas.world.applyStats();
			// The menu is rebuilt so the names update, and focus is put back on the same slot.
			openMenu();
			currentScreen.selectedIndex = index;
			currentScreen.activate();
			return;
		case 19:
			// The index is the STORE row. A purchase needs at least the price in gold, and each
			// success is counted in stats[2].
			if (items[GOLD] < STORE[index][1]) {
				message = warnings[0];
			} else {
				items[GOLD] -= STORE[index][1];
				items[STORE[index][0]]++;
				stats[2]++;
				message = "购买了" + ITEM_NAMES[STORE[index][0]];
			}
			break;
		case 9:
			// 空格子不做任何事
			if (cell >= TRADES.length)
				return;
			int[] t = TRADES[cell];
			if (take(t[0], t[1])) {
				items[t[2]] += t[3];
				message = "换到了" + ITEM_NAMES[t[2]];
			} else
				message = warnings[1];
			break;
		case 10:
			if (cell >= RECIPES.length)
				return;
			int[] recipe = RECIPES[cell];
			// Both materials are checked before either is taken, so a failed forge consumes
			// nothing.
			if (items[recipe[0]] >= recipe[1] && items[recipe[2]] >= recipe[3]) {
				take(recipe[0], recipe[1]);
				take(recipe[2], recipe[3]);
				items[recipe[4]]++;
				message = "锻造了" + ITEM_NAMES[recipe[4]];
			} else
				message = warnings[1];
			break;
		case 18:
			// Empty with a seed: plant. Empty without a seed: warn. Ripe: harvest 2 herbs and
			// count it. While growing, the plot only refreshes.
			if (plantStage == 0 && take(SEED, 1))
				plantStage = 1;
			else if (plantStage == 0) {
				message = warnings[2];
				break;
			} else if (plantStage > GROW_LEVELS) {
				items[HERB] += 2;
				stats[3]++;
				plantStage = 0;
			}
			wrapPlantText();
			showPlant();
			break;
		default:
			break;
		}
		// Every case that reaches here shows its message for 50 frames; the early returns skip
		// this.
		messageTimer = 50;
	}

	void drawText(String s, int x, int y, int color, int anchor) {
		canvas.graphics.setColor(color);
		// 用测量文字宽度的字体绘制（组件会把字体改成中号）
		canvas.graphics.setFont(font);
		// An anchor of 0 means the top-left of the text.
		canvas.graphics.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** 按宽度折行绘制，gap 为额外行距 **/
	void drawWrapped(String s, int x, int y, int width, int start, int gap, int color, int anchor) {
		drawTyped(s, x, y, width, start, gap, color, anchor, s.length());
	}

	/** 只绘制前 count 个字 **/
	void drawTyped(String s, int x, int y, int width, int start, int gap, int color, int anchor, int count) {
		// Only characters from start up to count are drawn, which allows text to appear a few
		// characters at a time; start must not exceed that end.
		s = s.substring(start, Math.min(count, s.length()));
		int line = 0;
		for (int begin = 0, i = 1; i <= s.length(); i++) {
			// Greedy wrap: a line is drawn as soon as adding one more character would exceed
			// width. Example: width 280 with 14-pixel characters gives 20 characters per line,
			// each fontHeight + gap below the last.
			if (i == s.length() || font.stringWidth(s.substring(begin, i + 1)) > width) {
				drawText(s.substring(begin, i), x, y + line++ * (fontHeight + gap), color, anchor);
				begin = i;
			}
		}
	}

	void drawPrompt(String s, int x, int y, int anchor) {
		// The prompt shows on 4 of every 7 draws.
		if (blinkFrame < 4)
			drawText(s, x, y, colors[6], anchor);
		blinkFrame = (blinkFrame + 1) % 7;
	}

	void draw() {
		Graphics g = canvas.graphics;
		World world = canvas.world;
		switch (mode) {
		case -1:
			drawText("横版动作游戏", 160, 80, colors[6], Graphics.TOP | Graphics.HCENTER);
			drawPrompt("按任意键开始", 160, 200, Graphics.TOP | Graphics.HCENTER);
			return;
		case 35:
			gameMenu.paint(g);
			return;
		case 0:
		case 29:
			mainScreen.paint(g, 0, 0);
			// 按关卡切换的脸图
			canvas.drawImage(icons[spriteId], 4, 20, 0, 0, 0);
			// In the base the welcome text is drawn at 320 − scrollPos, so it moves as scrollPos
			// grows.
			if (canvas.level == 0)
				drawText(texts[textIndex], 320 - scrollPos, 40, colors[1], 0);
			// The message stays up while either messageTimer or cooldown is positive.
			if (messageTimer > 0 || cooldown > 0)
				drawText(message, 160, 60, colors[6], Graphics.TOP | Graphics.HCENTER);
			return;
		case 25:
			drawText(canvas.level == 0 ? "基地" : "第" + canvas.level + "关", 160, 100, colors[6], Graphics.TOP | Graphics.HCENTER);
			return;
		case 3:
			prepareDialog();
			dialogFrame.paint(g, 0, 0);
			if (page < scriptText.length)
				drawWrapped(scriptText[page], textBox[0], textBox[2], textBox[1], 0, 2, colors[7], 0);
			drawPrompt(continueHint, 160, 238, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		case 14:
			// pendingTask must be 1..4 here to pick one of the four region numerals.
			drawWrapped("当前任务：击败区域" + "一二三四".charAt(pendingTask - 1) + "的首领", textBox[0], 100, textBox[1], 0, 2, colors[7], 0);
			return;
		case 8:
			// 突破前的数值是画布在突破前算好的 newStats，突破后为新的基础属性加装备加成
			int c = breakthroughIndex;
			// The old level is shown as the current level minus one.
			part(breakthroughScreen, "old").setText(MEMBER_NAMES[c + 1] + " 等级" + (world.baseStats[c][7] - 1) + " HP"
					+ newStats[0] + " 攻击" + newStats[2] + " 防御" + newStats[3]);
			part(breakthroughScreen, "new").setText("突破后 等级" + world.baseStats[c][7] + " HP" + world.stat(c, 0) + " 攻击"
					+ world.stat(c, 2) + " 防御" + world.stat(c, 3));
			break;
		case 23:
			// 成就图片按动画数据绘制：每帧若干行（模块号、x、y），每4帧换一帧
			if (achievementImage != null && achievementFrames != null) {
				// Advances one animation frame every 4 draws and wraps at the frame count.
				if (++achievementAnim[1] % 4 == 0)
					achievementAnim[0] = (achievementAnim[0] + 1) % achievementFrames.length;
				int[][] frame = achievementFrames[achievementAnim[0]];
				for (int i = 0; i < frame.length; i++) {
					int[] m = achievementModules[frame[i][0]];
					canvas.drawRegion(achievementImage, m[0], m[1], m[2], m[3], 160 + frame[i][1], 4 + frame[i][2], 17, 0, 0, 0);
				}
			}
			break;
		case 30:
			// 每栏装备的图标画在名字左边
			for (int i = 0; i < 3 && smallImages != null; i++)
				if (equipIcons[i] >= 0)
					canvas.drawImage(smallImages[equipIcons[i]], 40, 40 + i * (lineHeight + 6), 0, 0, 0);
			break;
		case 15:
			drawText(ladderQuestion, 160, 16, colors[6], Graphics.TOP | Graphics.HCENTER);
			break;
		case 28:
			// 地图选择的按钮画在黑底上，未开启区域的灰字也能看清
			g.setColor(0);
			g.fillRect(56, 36, 208, 158);
			break;
		default:
			break;
		}
		// The footer line appears only on the base building screens and the plant screen.
		if (mode != 5 && mode != 12 && mode != 28 && mode != 15 && mode != 11 && mode != 8) {
			// 各建筑的提示：装备、成就、交易、商店、锻造、种植
			String[] tip = tips[mode == 30 ? 0 : mode == 23 ? 1 : mode == 9 ? 2 : mode == 19 ? 3 : mode == 10 ? 4 : 5];
			// The plant screen always shows its message; other screens show the message while it
			// is timed, otherwise a tip chosen by tipIndex.
			drawText("金币 " + world.itemCounts[GOLD] + "  " + (mode == 18 || messageTimer > 0 ? message : tip[tipIndex % tip.length]), 4, 222, colors[1], 0);
		}
		// The current screen is painted last so it sits above the mode's own drawing.
		if (currentScreen != null)
			currentScreen.paint(g, 0, 0);
	}
}
