/*
 * Draws short-lived effects, the base's buildings and plot, a blinking boss warning and a frame
 * outline while the view shakes. update ticks effect timers, restarts the warning on each level
 * change and, in level 0, works out which building the hero stands near from the hero's x. Each
 * draw method paints into the canvas graphics and subtracts viewport.x to turn world x into screen
 * x. Effects share one 16-slot pool in which a slot is free once its frame count reaches 0.
 * drawHits and drawItems each paint only their own half of that pool.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 特效：受击与物品特效、基地建筑、首领警告
 */
public final class Effects {

	GameCanvas canvas;

	Renderer renderer;

	/** 基地五座建筑的位置，第 6 行不用 **/
	int[][] buildingPos = { { 40, 150 }, { 150, 150 }, { 260, 150 }, { 370, 150 }, { 480, 150 }, { -1000, 150 } };

	/**
	 * Indexed by building number 0..4, in the same order as buildingPos and the loops below.
	 */
	static final String[] BUILDING_NAMES = { "装备", "成就", "交易", "商店", "锻造" };

	/** 主角所在的建筑，没有时为 -1 **/
	int nearBuilding = -1;

	/** 特效：类型（小于 0 为受击）、x、y、剩余帧数 **/
	int[][] effects = new int[16][4];

	/** 首领警告剩余帧数 **/
	int warningTimer;

	/**
	 * Starts at -1, so the first update always counts as a level change and starts the warning.
	 */
	private int lastLevel = -1;

	Effects(GameCanvas canvas, Renderer renderer) {
		this.canvas = canvas;
		this.renderer = renderer;
	}

	/**
	 * 添加一个特效，id 小于 0 为受击特效
	 */
	void playItemEffect(int id, int x, int y) {
		// Uses the first free slot; when all 16 are busy, the new effect is dropped.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][3] <= 0) {
				effects[i][0] = id;
				effects[i][1] = x;
				effects[i][2] = y;
				// Each effect lasts 10 updates.
				effects[i][3] = 10;
				return;
			}
		}
	}

	void update(World world) {
		for (int i = 0; i < effects.length; i++)
			if (effects[i][3] > 0)
				effects[i][3]--;
		if (lastLevel != canvas.level) {
			lastLevel = canvas.level;
			// The warning runs for 40 updates after any level change.
			warningTimer = 40;
		} else if (warningTimer > 0)
			warningTimer--;
		nearBuilding = -1;
		// The check runs only in the base (level 0), and only once the hero's sprite row exists.
		if (canvas.level == 0 && world.sprites[world.currentSlot] != null) {
			int x = world.sprites[world.currentSlot][0].state[11];
			// A building counts as near from 20 pixels left of its x to 60 pixels right of it.
			// Example: hero x 170 is inside building 1's range 130..210 and outside building 0's
			// range 20..100.
			for (int i = 0; i < 5; i++)
				if (x >= buildingPos[i][0] - 20 && x <= buildingPos[i][0] + 60)
					nearBuilding = i;
		}
	}

	private void draw(boolean hit) {
		Graphics g = canvas.graphics;
		for (int i = 0; i < effects.length; i++) {
			// The sign of the type splits the pool: negative entries are hits and are drawn only
			// by drawHits.
			if (effects[i][3] > 0 && (effects[i][0] < 0) == hit) {
				// Item marks rise one pixel per update: with 10 frames left the offset is 0, and
				// with 1 frame left it is 9 pixels up.
				int x = effects[i][1] - canvas.viewport.x, y = effects[i][2] - (hit ? 0 : 10 - effects[i][3]);
				g.setColor(hit ? 0xFFFF00 : 0x00FF80);
				// A hit is a circle whose radius equals its remaining frames, so it shrinks from
				// 10 to 1.
				if (hit)
					g.drawArc(x - effects[i][3], y - effects[i][3], effects[i][3] * 2, effects[i][3] * 2, 0, 360);
				else
					g.drawString("+", x, y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	void drawHits() {
		draw(true);
	}

	void drawItems() {
		draw(false);
	}

	void drawBase() {
		Graphics g = canvas.graphics;
		for (int i = 0; i < 5; i++) {
			int x = buildingPos[i][0] - canvas.viewport.x;
			g.setColor(i == nearBuilding ? 0xC08040 : 0x806040);
			// Each building is a 60×60 block whose bottom edge sits at its y; the near building is
			// drawn in a lighter colour.
			g.fillRect(x, buildingPos[i][1] - 60, 60, 60);
			g.setColor(0xFFFFFF);
			g.drawString(BUILDING_NAMES[i], x + 30, buildingPos[i][1] - 58, Graphics.TOP | Graphics.HCENTER);
		}
		// 种植地
		g.setColor(0x604020);
		g.fillRect(World.PLOT_X - 20 - canvas.viewport.x, 140, 40, 10);
	}

	void drawBossWarning() {
		// Visible while timer % 8 is below 5, which is 5 of every 8 updates.
		if (warningTimer > 0 && warningTimer % 8 < 5) {
			canvas.graphics.setColor(0xFF0000);
			canvas.graphics.drawString("警告：首领出现", 160, 40, Graphics.TOP | Graphics.HCENTER);
		}
	}

	void drawFront() {
	}

	/** 屏幕震动时画面上的白线 **/
	void drawOverlay() {
		if (canvas.viewport.shaking) {
			canvas.graphics.setColor(0xFFFFFF);
			// The outline covers the 320×240 screen edge.
			canvas.graphics.drawRect(0, 0, 319, 239);
		}
	}
}
