/**
 * 剧情演出：事件的步骤、角色登场演出、首领出场与结束画面
 */
public final class Sequencer {

	GameCanvas canvas;

	int eventId, step, phase, choice, endingPhase;

	/**
	 * counters[0] paces the steps of an event. counters[1] paces boss-intro phases and waits, and
	 * also counts the frames of event 0's first three steps; finish clears both.
	 */
	int[] counters = new int[2];

	/** 0 未开始，1 进行中，2 结束待确认，3 完成 **/
	int[] eventStates = new int[8];

	/** 各事件等待按键的步骤（由画布推进）与最后一步 **/
	static final int[] WAIT_STEP = { 2, 6, 15, -1, 8, -1, 8, -1 }, LAST_STEP = { 3, 7, 16, 2, 9, 2, 9, 2 };

	/** 结束时带来新队员的事件：事件号、登场演出序号 **/
	static final int[][] JOINS = { { 0, 0 }, { 2, 1 }, { 5, 2 } };

	/** 登场演出：首位为登场角色的组 **/
	int[][] introCast = { { 1, 30, 31 }, { 2, 56 }, { 4, 32, 40 } };

	String[][] introTexts = {
			{ "剑士艾伦加入了队伍。", "他的剑能劈开巨石。", "按7键与9键施放技能。" },
			{ "弓手奥利维亚加入了队伍。", "她能在远处射中敌人。", "技能会消耗SP。" },
			{ "术士卡尔加入了队伍。", "他掌握着古老的法术。", "危险时按8键防御。" } };

	int introIndex;

	Sequencer(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/** 新游戏 **/
	void reset() {
		eventId = step = phase = choice = endingPhase = introIndex = 0;
		counters[0] = counters[1] = 0;
		eventStates = new int[8];
	}

	/**
	 * counters[i] 加一，到达 limit 时归零并返回 true
	 */
	static boolean tick(int[] counters, int i, int limit) {
		// With limit 4, the 4th, 8th and every later 4th call return true.
		if (++counters[i] >= limit) {
			counters[i] = 0;
			return true;
		}
		return false;
	}

	/**
	 * 推进当前事件
	 */
	void update() {
		if (choice != 0)
			return;
		if (eventStates[eventId] == 0) {
			// 开场事件由过场直接进入
			eventStates[eventId] = 1;
			step = 0;
		}
		if (eventStates[eventId] != 1)
			return;
		if (eventId == 0 && step < 3)
			counters[1]++;
		// A WAIT_STEP of -1 never matches a step, so those events run straight through to
		// LAST_STEP.
		if (step == WAIT_STEP[eventId])
			return;
		if (step >= LAST_STEP[eventId]) {
			finish();
			return;
		}
		// The event advances one step every 4 calls: event 0 reaches its wait step 2 after 8 calls
		// and stays there until the canvas moves step on.
		if (tick(counters, 0, 4))
			step++;
	}

	/** 事件结束，回到游戏或开始新队员的登场演出 **/
	private void finish() {
		World world = canvas.world;
		GameState player = canvas.player;
		eventStates[eventId] = 2;
		step = 0;
		counters[0] = counters[1] = 0;
		if (eventId == 4)
			canvas.progress.flags[0] = 2;
		if (eventId == 7)
			canvas.progress.flags[24] = 2;
		canvas.screenState = 2;
		// 回到游戏时黑边张开
		canvas.fadeLevel = 100;
		player.mode = 0;
		player.currentScreen = player.mainScreen;
		for (int i = 0; i < JOINS.length; i++) {
			// Ending event 2 gives at least 3 members and event 5 at least 4; screen 10 then plays
			// the join intro chosen by introIndex.
			if (JOINS[i][0] == eventId) {
				// 读档后重演的事件不重复计入队员
				world.memberCount = Math.max(world.memberCount, i + 2);
				introIndex = JOINS[i][1];
				phase = 0;
				canvas.screenState = 10;
			}
		}
	}

	/**
	 * 首领出场（第7屏）：阶段0..3展示首领，然后开战；过场关卡直接前往目标关卡；
	 * 基地中先完成特别对话，或前往 moveLevel 区域的首领关
	 */
	void playBossIntro(World world, int level) {
		GameState player = canvas.player;
		// 首领画面上不再显示之前的提示
		player.messageTimer = 0;
		// The base (level 0) and levels above 27 wait 30 calls and then leave, without showing a
		// boss.
		if (level == 0 || level > 27) {
			if (!tick(counters, 1, 30))
				return;
			if (level > 27 || world.moveLevel > 0) {
				if (level == 0) {
					// Example: moveLevel 2 leads to level 15.
					canvas.nextLevel = world.moveLevel * 5 + 5;
					world.moveLevel = 0;
				}
				canvas.screenState = 5;
				canvas.inTransition = false;
			} else {
				canvas.script.specialSeen = true;
				canvas.screenState = 2;
			}
			player.mode = 0;
			return;
		}
		// Level 10 clears bossIntroPlayed[1].
		world.bossIntroPlayed[level / 5 - 1 & 3] = false;
		if (phase <= 3) {
			// phase rises every 10 calls; once it passes 3, the next call ends the intro and
			// returns to play.
			if (tick(counters, 1, 10))
				phase++;
			return;
		}
		phase = 0;
		canvas.screenState = 2;
		player.mode = 0;
		player.currentScreen = player.mainScreen;
	}
}
