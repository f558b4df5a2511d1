/*
 * Draws map layers for the current level from a single tile image, scrolled by the Viewport. Layer
 * 0 is a flat sky colour, layer 2 repeats tiles at half the scroll speed, and layer 3 is a ground
 * band with tiles; other layers draw nothing. update keeps mapWidth, which the viewport and
 * sprites clamp to, matched to the level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图绘制的替身（stand-in）：不重建真正的地图渲染器，
 * 只用空白占位图块按视口滚动绘制当前关卡的各层（0 天空，2 远景，3 地面，4 前景）。
 */
public final class Renderer {

	GameCanvas canvas;

	/** 当前地图宽度 **/
	int mapWidth = 320;

	private int level = -1;

	private Image tile;

	/** 每关地图宽度 **/
	static final int[] MAP_WIDTHS = { 640, 960, 960, 960, 960, 640, 960, 960, 960, 960, 640, 960, 960, 960,
			960, 640, 960, 960, 960, 960, 640, 960, 960, 960, 960, 640, 960, 960, 320, 320, 320 };

	Renderer(GameCanvas canvas) {
		this.canvas = canvas;
		try {
			tile = Image.createImage("/map/tile.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关卡变化时切换地图
	 */
	void update(int level) {
		if (this.level != level) {
			this.level = level;
			mapWidth = MAP_WIDTHS[level];
		}
	}

	void drawLayer(Viewport viewport, int level, int layer) {
		Graphics g = canvas.graphics;
		switch (layer) {
		case 0:
			g.setColor(0x203060 + level * 0x030303);
			g.fillRect(0, 0, 320, 240);
			break;
		// Example: viewport.x 200 gives 100 % 64 = 36, so the tiles start at x -36.
		case 2:
			// 远景以一半速度滚动
			for (int x = -(viewport.x / 2 % 64); x < 320; x += 64)
				canvas.drawImage(tile, x, 110, 36, 0, viewport.y);
			break;
		case 3:
			g.setColor(0x405030);
			g.fillRect(0, 150 + viewport.y, 320, 90);
			for (int x = -(viewport.x % 32); x < 320; x += 32)
				canvas.drawImage(tile, x, 150, 0, 0, viewport.y);
			break;
		default:
			break;
		}
	}
}
