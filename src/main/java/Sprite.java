/*
 * Holds one character or object as numeric slots in state and attrs. World creates it through init
 * and setPosition and calls update on every frame. update picks the animation frame, moves walking
 * sprites by their agility, and runs attack actions through their Mover until the action ends. It
 * also applies gravity until the feet are back on GROUND.
 */
import java.util.Random;

/**
 * 精灵
 * state: 1 动作，2 朝向（0 左 1 右），3/4 宽高，5/6 HP，7/8 SP，9 等级，11/12 位置（脚下），
 * 13 冷却，14 蓄力，16 冲刺标记，17 空中标记，18 纵向速度，19 动作计时，20 帧，29 读档时的HP
 */
public final class Sprite {

	/** 地面高度 **/
	static final int GROUND = 150;

	GameState player;

	GameCanvas canvas;

	Random random;

	Drawer drawer;

	int[] flags;

	int[] state = new int[30];

	/** 1 攻击，2 防御，3 敏捷，5/6 派生属性 **/
	int[] attrs = new int[7];

	/** 组号与被击败时给的经验 **/
	int group, exp;

	/** 技能消耗 **/
	int[] skills;

	int originX, originY;

	/** 攻击中锁定 **/
	boolean locked;

	boolean active, finished;

	int actionTimer, actionStep;

	int[][] frames;

	Mover attack;

	Sprite(GameState player, GameCanvas canvas, Random random, Drawer drawer, int[] flags) {
		this.player = player;
		this.canvas = canvas;
		this.random = random;
		this.drawer = drawer;
		this.flags = flags;
	}

	/**
	 * numbers：组号、宽、高、HP、SP、攻击、防御、敏捷、等级、经验；skills：技能7与技能9的SP消耗
	 */
	void init(int[] numbers, int[] skills) {
		group = numbers[0];
		state[3] = numbers[1];
		state[4] = numbers[2];
		state[5] = state[6] = numbers[3];
		state[7] = state[8] = numbers[4];
		attrs[1] = numbers[5];
		attrs[2] = numbers[6];
		attrs[3] = numbers[7];
		state[9] = numbers[8];
		exp = numbers[9];
		this.skills = skills;
		active = true;
	}

	void setPosition(int x, int y, boolean keepOrigin) {
		state[11] = x;
		state[12] = y;
		if (keepOrigin) {
			originX = x;
			originY = y;
		}
	}

	/** 与矩形 box（x, y, w, h）相交 **/
	boolean intersects(int[] box, int dx, int dy) {
		int left = state[11] - state[3] / 2 + dx, top = state[12] - state[4] + dy;
		// The sprite's box is centred on x, with its bottom at the feet. The comparisons are
		// strict, so boxes that only share an edge do not intersect.
		return left < box[0] + box[2] && box[0] < left + state[3] && top < box[1] + box[3] && box[1] < top + state[4];
	}

	void setupAttack(Sprite[][] sprites, int[] motion, int[] hits) {
		attack = new Mover(this, sprites, null, random);
		attack.setup(null, null, motion, hits);
	}

	/** 当前动作的帧数 **/
	int actionLength() {
		// Returns 1 when there is no frame table, so the modulo in update never divides by zero.
		return frames != null && state[1] < frames.length ? frames[state[1]].length : 1;
	}

	/**
	 * 每帧推进动作、移动与重力
	 */
	void update(Mover mover, int mapWidth) {
		state[19]++;
		int length = actionLength();
		state[20] = frames != null && state[1] < frames.length ? frames[state[1]][state[19] % length] : 0;
		int dir = state[2] == 1 ? 1 : -1;
		switch (state[1]) {
		case 1:
		case 3:
		case 4:
		case 6:
			state[11] += dir * attrs[3];
			break;
		case 5:
		case 7:
		case 9:
			if (mover != null)
				mover.update();
			if (state[19] >= length) {
				locked = false;
				state[1] = 0;
				state[16] = 0;
			}
			break;
		case 10:
			if (state[19] >= length)
				active = false;
			break;
		default:
			break;
		}
		// 重力
		if (state[17] != 0 || state[12] < GROUND) {
			// Starting from setAction's jump speed of -16, the sprite rises 56 pixels and lands
			// exactly on GROUND on the 15th frame.
			state[18] += 2;
			state[12] += state[18];
			if (state[12] >= GROUND) {
				state[12] = GROUND;
				state[17] = 0;
				state[18] = 0;
				// Only jump actions return to standing on landing; other actions carry on.
				if (state[1] >= 1 && state[1] <= 3)
					state[1] = 0;
			}
		}
		state[11] = Math.max(0, Math.min(state[11], mapWidth));
	}
}
