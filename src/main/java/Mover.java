/*
 * Drives one sprite's attack. Sprite.update calls update on each frame of actions 5, 7 and 9.
 * update shifts the owner by its per-frame motion and, on an attack frame while the canvas is on
 * screen 2, calls hit. hit builds a box in front of the owner and damages every active, living
 * sprite that overlaps the box and belongs to a group whose flag is neither 2 nor the owner's own.
 */
import java.util.Random;

/**
 * 攻击：按动作帧推进本体的位移，在攻击帧用攻击框检测另一方的精灵
 */
public final class Mover {

	Sprite owner;

	Sprite[][] sprites;

	TableLoader loader;

	Random random;

	/** 攻击帧（动作计时） **/
	int[] frames;

	/** 攻击框：x（朝前）、y（脚下往上）、w、h **/
	int[][] boxes;

	/** 每帧位移 **/
	int[] motion;

	/** 动作5、7、9的伤害百分比 **/
	int[] hits;

	Mover(Sprite owner, Sprite[][] sprites, TableLoader loader, Random random) {
		this.owner = owner;
		this.sprites = sprites;
		this.loader = loader;
		this.random = random;
	}

	void setup(int[] frames, int[][] boxes, int[] motion, int[] hits) {
		this.frames = frames;
		this.boxes = boxes;
		this.motion = motion;
		this.hits = hits;
	}

	/** 攻击动作中每帧调用 **/
	void update() {
		int t = owner.state[19];
		int dir = owner.state[2] == 1 ? 1 : -1;
		if (motion != null && t < motion.length)
			owner.state[11] += dir * motion[t];
		// With no attack-frame table, the hit lands only on frame 3.
		boolean hitFrame = frames == null ? t == 3 : false;
		for (int i = 0; frames != null && i < frames.length; i++)
			if (frames[i] == t)
				hitFrame = true;
		// 只在游戏中（第2屏）造成伤害
		if (hitFrame && owner.canvas.screenState == 2)
			hit(dir);
	}

	private void hit(int dir) {
		int[] b = boxes != null && boxes.length > 0 ? boxes[0] : new int[] { 0, 0, 40, owner.state[4] };
		int[] box = { dir > 0 ? owner.state[11] + b[0] : owner.state[11] - b[0] - b[2], owner.state[12] - b[1] - b[3], b[2], b[3] };
		// Action 5 reads hits[0], action 7 reads hits[1] and action 9 reads hits[2], clamped to
		// the table's last entry.
		int power = hits == null ? 100 : hits[Math.min(hits.length - 1, (owner.state[1] - 5) / 2)];
		// 蓄满（大于6）的一击伤害加倍
		if (owner.state[14] > 6)
			power *= 2;
		int side = owner.flags[owner.group];
		for (int g = 0; g < sprites.length; g++) {
			if (sprites[g] == null || owner.flags[g] == 2 || owner.flags[g] == side)
				continue;
			for (int j = 0; j < sprites[g].length; j++) {
				Sprite s = sprites[g][j];
				if (s == null || !s.active || s.state[5] <= 0 || !s.intersects(box, 0, 0))
					continue;
				// 伤害 = 攻击 - 防御，至少为1；防御中减半
				int damage = Math.max(1, owner.attrs[1] * power / 100 - s.attrs[2]);
				// Example: attack 12 at power 100 against defence 4 deals 8, which is halved to 4
				// when the target is in action 8.
				if (s.state[1] == 8)
					damage = Math.max(1, damage / 2);
				s.state[5] = Math.max(0, s.state[5] - damage);
				// 队伍成员受伤时亡者阶梯的连击中断
				if (owner.flags[g] == 0)
					owner.player.ladderCombo = 0;
				owner.canvas.effects.playItemEffect(-1, s.state[11], s.state[12] - s.state[4] / 2);
			}
		}
	}
}
