/**
 * 摄像机视口
 */
public final class Viewport {

	int x, y;

	int width = 320;

	/** 主角离视口中心超过该距离时视口才移动 **/
	int followLimit = 40;

	boolean shaking;

	int shakeFrames;

	/**
	 * 向精灵移动，速度为每帧像素数，保持在地图之内
	 */
	void follow(Sprite sprite, int speed, int limit, Renderer renderer) {
		int target = sprite.state[11] - width / 2;
		int diff = target - x;
		// Beyond the dead zone the viewport moves by at least speed, or by the whole excess if
		// that is larger: with limit 40 and speed 4, diff 100 moves 60 and diff 42 moves 4.
		if (diff > limit)
			x += Math.max(speed, diff - limit);
		else if (diff < -limit)
			x -= Math.max(speed, -diff - limit);
		x = Math.max(0, Math.min(x, renderer.mapWidth - width));
	}

	/**
	 * 屏幕震动
	 */
	void update(boolean drawPending) {
		if (shaking && shakeFrames > 0) {
			shakeFrames--;
			// y alternates between 3 and -3 while shake frames remain.
			y = shakeFrames % 2 == 0 ? 3 : -3;
		} else {
			shaking = false;
			y = 0;
		}
	}
}
