/**
 * 剧情脚本：事件表、事件区域、checklist 与关卡出口
 */
public final class DialogueScript {

	/** 每个事件：[0] 需按确定键，[1] 标志序号或 -1，[2] 阻止事件，[3] 前置事件，[4] 关卡，[5] 标志值 **/
	int[][] eventTable = {
			{ 0, -1, -1, -1, 26, 0 },
			{ 0, -1, -1, 0, 26, 0 },
			{ 0, -1, -1, 1, 26, 0 },
			{ 0, -1, -1, 2, 26, 0 },
			{ 0, -1, -1, 2, 0, 0 },
			{ 0, -1, -1, 4, 10, 0 },
			{ 0, -1, -1, 5, 15, 0 },
			{ 0, -1, -1, 6, 19, 0 } };

	/** 事件区域 x, y, w, h **/
	int[][] eventAreas = { { -1000, 0, 1, 1 }, { 200, 0, 60, 240 }, { 640, 0, 60, 240 }, { 0, 0, 0, 0 },
			{ 200, 0, 60, 240 }, { 100, 0, 60, 240 }, { 0, 0, 0, 0 }, { 400, 0, 60, 240 } };

	/**
	 * Each event index maps to itself.
	 */
	int[] eventTargets = { 0, 1, 2, 3, 4, 5, 6, 7 };

	/**
	 * [0] 关卡，[1] 脚本号，[2] 目标，[3] 奖励类型，[4] 标志，[5] 数值，[6] 数值2
	 * 类型4给出任务（区域号），下一条由任务提醒代替（目标5是不用的位置，不会被走到）
	 */
	int[][] checklist = {
			{ 0, 12, 0, 1, -1, 100, 0 },
			{ 0, 21, 1, 4, -1, 2, 0 },
			{ 0, 21, 5, 4, -1, 2, 0 },
			{ 0, 30, 2, 2, -1, 0, 0 },
			{ 0, 20, 3, 3, -1, 48, 0 },
			{ 0, 46, 4, 2, -1, 0, 0 },
			{ 0, 75, 1, 2, -1, 0, 0 } };

	/**
	 * Sized from checklist so there is one state entry for each checklist row.
	 */
	int[] checklistState = new int[checklist.length];

	int checklistIndex, checklistTarget, checklistType;

	/** 关卡出口区域，没有出口时为 null **/
	int[] exitArea;

	/**
	 * loadLevel resets this to 0; GameState sets it to 1 when the player confirms leaving.
	 */
	int exitPhase;

	/**
	 * loadLevel resets ladderHandled for each level, but it leaves specialSeen untouched.
	 */
	boolean ladderHandled, specialSeen;

	/**
	 * 不能被5整除的关卡在右端有出口
	 */
	void loadLevel(int level) {
		// Example: level 3 gives 3 % 5 = 3, so the exit is a 40×240 strip whose left edge is
		// MAP_WIDTHS[3] − 40. Levels 0, 5, 10 and so on have no exit. level must be a valid index
		// into MAP_WIDTHS.
		exitArea = level % 5 != 0 ? new int[] { Renderer.MAP_WIDTHS[level] - 40, 0, 40, 240 } : null;
		exitPhase = 0;
		ladderHandled = false;
	}
}
