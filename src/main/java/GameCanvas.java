/*
 * Runs a 320x240 full-screen game on its own thread. The loop runs every 80 ms: it latches keys,
 * handles input for the current screen, calls update() to advance that screen, and then runs the
 * play-time checks (story events, map exits, checklist scripts, boss entry, level-ups,
 * achievements) before it repaints through paint(). screenState picks the screen (2 play, 3 menus,
 * 4 story, 5 map transition, 7 boss intro, 8 ending, 10 intro loading, 888 pause) and player.mode
 * picks the sub-mode inside it. Input handling, update and paint all read and rewrite these two
 * values, so a new state must be handled in all three places. saveData is a fixed 350-int array
 * kept in one record-store record: readSave fills it at construction, applyLoadedLevel then
 * loadGame copy it into the game objects, and saveGame or savePartial write it back.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * One object serves as both the canvas the platform paints and the Runnable its game thread runs.
 * It builds every subsystem and passes itself to most of them, so they reach one another through
 * its fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	
	gameMidlet midlet;

	/**
	 * Opened and closed inside each read or write, so no store stays open between calls.
	 */
	private RecordStore recordStore;
		
	/**
	 * Set true on the first gameplay frame in mode 0; nothing in this class clears it again.
	 */
	boolean ready = false;  
	
	int tickCount;

	/** 存档数据**/
	int[] saveData;

	/** 游戏状态**/
	int screenState;
	
	int cursor = 0;
	
	/** 当前地图关卡数**/
	int level = 26;

	/** 传送目标地图关卡数**/
	int nextLevel = 26;

	/** 过场黑边的收放参数**/
	int fadeLevel;
	
	/**
	 * Counts down once per frame before input. While it is above zero the loop skips both key
	 * handling and update(), and paint fills odd values with red instead of layers 0 and 2. A
	 * value of 6 therefore freezes five frames, three of them red, and logic resumes on the sixth.
	 */
	byte flashTimer = 0;

	boolean paintFlag = false;

	/**
	 * Kept equal to saveData[0]; saveGame sets both to 1.
	 */
	short saveVersion;

	/** 是否处于过场动画中**/
	boolean inTransition;

	/**
	 * Passed to viewport.update on gameplay and story frames. paint sets it when a screen shake
	 * starts, and applyLoadedLevel clears it.
	 */
	boolean drawPending;

	int scrollX, scrollY;

	int boxX, boxY;

	int hudX, hudY;

	int menuIndex;

	int menuCount;

	int hoverIndex;

	int hoverTimer;

	int bossHp;

	int coinCount;

	int keyCount;
	
	/** 字体资源**/
	Font font;

	DialogueScript script;

	/**
	 * Holds the sprite groups indexed by id as sprites[id][n], the item counts, party stats and
	 * experience. world.sprites[world.currentSlot][0] is the controlled character everywhere in
	 * this class.
	 */
	World world;

	/**
	 * Holds menus, HUD text, dialogue, lives, stats, achievements, equipment and the ladder data.
	 * Input, update and paint hand off to it on every screen except pure intro and ending drawing.
	 */
	GameState player;

	Renderer renderer;

	Viewport viewport;

	/**
	 * Holds story playback state: eventId, step, per-event states, intro and ending phases, and
	 * the shared counters array used for timing.
	 */
	Sequencer sequencer;

	Effects effects;

	/** 画笔**/
	Graphics graphics;

	/** 音乐播放器**/
	MusicPlayer musicPlayer;

	/** 帧开始时间**/
	long frameStartTime;

	/** 帧结束时间**/
	private long frameEndTime;

	/** 游戏时长统计的上次计时点**/
	long lastEventTime = 0L;

	/**
	 * Holds the chapter and the flags array; saveGame stores the first 25 flags at 205..229.
	 */
	Progress progress;

	/** 游戏运行状态**/
	boolean running = true;
			
	/**
	 * Slot parked while a detour map (28, 29 or 30) is played with a fixed slot, and handed back
	 * when the next transition leaves that map.
	 */
	private int reserved;

	/**
	 * Working state of loadImagePack. It and chunkIndex return to 0 after each pack, success or
	 * failure, so the next pack fills its array from index 0.
	 */
	private int chunkLength;

	private int chunkIndex;

	private int paused = 0;  // 0: 正常运行, 1: 暂停

	/**
	 * Screen to restore when the 888 pause screen is left; savedMode holds the matching
	 * player.mode.
	 */
	private int savedScreen;

	private int savedMode;

	/**
	 * Set by a resume key on screen 888. update then counts resumeTimer up to 30 frames, about 2.4
	 * s at 80 ms a frame, before it restores the saved screen.
	 */
	private boolean resumeRequested;
    
	private int resumeTimer;

	/*
	 * 存档数组布局：
	 * 0 版本
	 * 2起 当前角色属性（每个角色3项）
	 * 14起 当前角色HP、SP等数值（每个角色5项）
	 * 34起 物品数量
	 * 115 / 130 / 163 三套装备
	 * 193 章节进度
	 * 194 当前剧情事件
	 * 195起 剧情事件状态
	 * 205-229 进度标志
	 * 230 队伍人数
	 * 231-234 经验
	 * 235 checklist序号
	 * 236-239 解锁标志
	 * 241-280 基础属性
	 * 281 残机
	 * 283起 已装备
	 * 286 独特招式
	 * 287起 成就等级
	 * 296起 成就统计
	 * 305 当前checklist状态
	 * 306起 移动终点
	 * 309起 地图解锁信息
	 * 313 移动级别
	 * 314 语言包选择
	 * 316 图鉴
	 * 317 中期存档点
	 * 318起 亡者阶梯数据
	 */
	
	/**
	 * 构造函数，初始化游戏画布
	 * @param midlet 游戏主界面
	 */
	public GameCanvas(gameMidlet midlet) {
		this.midlet = midlet;
		
		// The game starts on the menu screen; in this state the game thread only calls
		// player.update and player.handleInput.
		this.screenState = 3;

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// Construction order matters. viewport goes into GameState and World, and renderer into
		// World and Effects, so each must exist before the objects that take it.
		this.viewport = new Viewport();
		this.script = new DialogueScript();
		this.player = new GameState(this, this.viewport);
		this.renderer = new Renderer(this);
		this.world = new World(this, this.viewport, this.renderer);
		this.sequencer = new Sequencer(this);
		this.effects = new Effects(this, this.renderer);
		this.musicPlayer = new MusicPlayer();
		this.progress = new Progress();
		
		// Must be allocated before readSave, which fills it in place; 350 ints make a 1400-byte
		// record.
		this.saveData = new int[350];
		
		readSave();
		
		// Cast to short; with no stored record, saveData keeps its Java default of zero here.
		this.saveVersion = (short) this.saveData[0];
		
		// Started only after every field above is set, because run reads them on its first pass.
		new Thread(this).start();
	}
	
	/**
	 * 更新游戏逻辑
	 */
	private void update() {
		
		// 根据当前屏幕状态更新对应逻辑
		switch (screenState) {
		// 2: 游戏进行中
		case 2:
			// World and effects advance first so the camera below follows the lead sprite's new
			// position. The follow speed is 4 when the lead's state[16] is 0 and 12 otherwise.
			this.world.update();
			this.effects.update(this.world);
			
			// 更新摄像机视口
			if (this.world.sprites[this.world.currentSlot][0].state[16] == 0)
				this.viewport.follow(this.world.sprites[this.world.currentSlot][0], 4, 
						this.viewport.followLimit, this.renderer);
			else
				this.viewport.follow(this.world.sprites[this.world.currentSlot][0], 12, this.viewport.followLimit, this.renderer);
			
			// 游戏时长统计（按分钟累计）
			if (this.player.stats[0] <= this.player.statsLimit) {
				// stats[0] counts whole minutes of play while it is within statsLimit. The first
				// pass only seeds lastEventTime, which starts at 0: at frameStartTime 125000 it is
				// set to 125000 without counting, and at 185000 stats[0] goes up by one.
				if (this.frameStartTime - this.lastEventTime >= 60000L) {
					if (this.lastEventTime != 0L)
						this.player.stats[0]++;
					this.lastEventTime = this.frameStartTime;
				} else if (this.lastEventTime - this.frameStartTime >= 100L) {
					// The clock went back 100 ms or more, so the seed is reset instead of waiting
					// for the clock to catch up.
					this.lastEventTime = this.frameStartTime;
				}
			}
			
			// Timers, the base scroller, face selection and auto-potions run only in mode 0; other
			// gameplay modes skip straight to the HUD and camera updates below.
			switch (this.player.mode) {
			case 0:
			
				if (!this.ready) {
					this.ready = true;
				}

				// 更新游戏提示信息计时器
				if (this.player.messageTimer > 0)
					this.player.messageTimer--;
				
				if (this.player.cooldown > 0)
					this.player.cooldown--;
				
				// 基地滚动字幕
				if (this.level == 0) {
					// The base scroller moves 2 px a frame and starts the next text once it is 290
					// px past the current text's pixel width, wrapping to text 0 after the last. A
					// 20-char text at 12 px a char resets when scrollPos passes 530, at 532.
					this.player.scrollPos += 2;
					if (this.player.scrollPos - 290 > this.player.texts[this.player.textIndex]
							.length()
							* this.player.charWidth) {
						this.player.scrollPos = 0;
						this.player.textIndex += 1;
						if (this.player.textIndex >= this.player.texts.length)
							this.player.textIndex = 0;
					}
				}

				// blinkFrame cycles 0..6 every frame, while animPhase flips between 0 and 1 every
				// second frame.
				this.player.blinkFrame += 1;
				this.player.blinkFrame %= 7;
				
				this.player.frameTick += 1;
				if (this.player.frameTick > 1) {
					this.player.animPhase += 1;
					this.player.frameTick = 0;
					this.player.animPhase %= 2;
				}

				// 根据地图等级切换脸图
				switch (this.level) {
				// Levels 5, 10, 15, 20 and 25 each get their own spriteId; every other level, the
				// base included, uses 0.
				case 5:
					this.player.spriteId = 6;
					break;
				case 10:
					this.player.spriteId = 8;
					break;
				case 15:
					this.player.spriteId = 7;
					break;
				case 20:
					this.player.spriteId = 5;
					break;
				case 25:
					this.player.spriteId = 9;
					break;
				default:
					this.player.spriteId = 0;
					break;
				}
				
				// 自动使用药瓶
				if (this.level != 0 && this.world.currentSlot > 0) {
					
					// HP不高于上限的1/5时自动使用血瓶
					if (this.world.sprites[this.world.currentSlot][0].state[5] > 0
							&& this.world.sprites[this.world.currentSlot][0].state[5] <= this.world.sprites[this.world.currentSlot][0].state[6] / 5) {
						// Runs when HP (state[5]) is above 0 and at most a fifth of max HP
						// (state[6]). Potions 0, 1 and 2 are tried in that order and at most one
						// is used per frame; the next frame checks again. Each potion adds
						// potionBoost[k] tenths of max HP, so with max 500 the threshold is 100,
						// and a boost of 3 adds 150.
						if (this.world.itemCounts[0] > 0) {
							this.world.sprites[this.world.currentSlot][0].state[5] += this.player.potionBoost[0]
									* this.world.sprites[this.world.currentSlot][0].state[6] / 10;
							this.world.refreshStats();
							
							// 使用后将药瓶数目-1
							this.world.itemCounts[0]--;
							this.player.message = "使用了一个小血瓶";
							this.player.messageTimer = 50;
							// The effect is placed at x state[11] plus half of state[3], and at y
							// state[12] minus state[4] minus 15.
							this.effects.playItemEffect(0, this.world.sprites[this.world.currentSlot][0].state[11]
											+ this.world.sprites[this.world.currentSlot][0].state[3] / 2,
									this.world.sprites[this.world.currentSlot][0].state[12]
											- this.world.sprites[this.world.currentSlot][0].state[4] - 15);
						} else if (this.world.itemCounts[1] > 0) {
							this.world.sprites[this.world.currentSlot][0].state[5] += this.player.potionBoost[1]
									* this.world.sprites[this.world.currentSlot][0].state[6] / 10;
							this.world.refreshStats();
							
							// 使用后将药瓶数目-1
							this.world.itemCounts[1]--;
							this.player.message = "使用了一个中血瓶";
							this.player.messageTimer = 50;
							this.effects.playItemEffect(1, this.world.sprites[this.world.currentSlot][0].state[11]
											+ this.world.sprites[this.world.currentSlot][0].state[3] / 2,
									this.world.sprites[this.world.currentSlot][0].state[12]
											- this.world.sprites[this.world.currentSlot][0].state[4] - 15);
						} else if (this.world.itemCounts[2] > 0) {
							this.world.sprites[this.world.currentSlot][0].state[5] += this.player.potionBoost[2]
									* this.world.sprites[this.world.currentSlot][0].state[6] / 10;
							this.world.refreshStats();
							
							// 使用后将药瓶数目-1
							this.world.itemCounts[2]--;
							this.player.message = "使用了一个大血瓶";
							this.player.messageTimer = 50;
							this.effects.playItemEffect(2, this.world.sprites[this.world.currentSlot][0].state[11]
											+ this.world.sprites[this.world.currentSlot][0].state[3] / 2,
									this.world.sprites[this.world.currentSlot][0].state[12]
											- this.world.sprites[this.world.currentSlot][0].state[4] - 15);
						}
						// The HUD refresh runs whenever HP is low, even when no potion was left to
						// use.
						this.player.refreshHud();
					}
					
					// SP不高于上限的1/10或不高于120时自动使用蓝瓶
					if (this.world.sprites[this.world.currentSlot][0].state[7] <= this.world.sprites[this.world.currentSlot][0].state[8] / 10
							|| this.world.sprites[this.world.currentSlot][0].state[7] <= 120) {
						// The SP threshold is the higher of a tenth of max SP (state[8]) and a
						// flat 120: with max 2000 it fires at 200, and with max 800 at 120. There
						// is no above-zero test here, so it also fires at 0 SP. Potions 3 and then
						// 4 are tried.
						if (this.world.itemCounts[3] > 0) {
							this.world.sprites[this.world.currentSlot][0].state[7] += this.player.potionBoost[3]
									* this.world.sprites[this.world.currentSlot][0].state[8] / 10;
							this.world.refreshStats();
							
							// 使用后将药瓶数目-1
							this.world.itemCounts[3]--;
							this.player.message = "使用了一个小蓝瓶";
							this.player.messageTimer = 50;
							this.effects.playItemEffect(3, this.world.sprites[this.world.currentSlot][0].state[11]
											+ this.world.sprites[this.world.currentSlot][0].state[3] / 2,
									this.world.sprites[this.world.currentSlot][0].state[12]
											- this.world.sprites[this.world.currentSlot][0].state[4] - 15);
						} else if (this.world.itemCounts[4] > 0) {
							this.world.sprites[this.world.currentSlot][0].state[7] += this.player.potionBoost[4]
									* this.world.sprites[this.world.currentSlot][0].state[8] / 10;
							this.world.refreshStats();
							
							// 使用后将药瓶数目-1
							this.world.itemCounts[4]--;
							this.player.message = "使用了一个大蓝瓶";
							this.player.messageTimer = 50;
							this.effects.playItemEffect(4, this.world.sprites[this.world.currentSlot][0].state[11]
											+ this.world.sprites[this.world.currentSlot][0].state[3] / 2,
									this.world.sprites[this.world.currentSlot][0].state[12]
											- this.world.sprites[this.world.currentSlot][0].state[4] - 15);
						}
						this.player.refreshHud();
					}
				}
				break;
			default:
				break;
			}

			// These three updates run in every gameplay mode, after the mode-0 block.
			this.player.updateHud();
			this.viewport.update(this.drawPending);
			this.renderer.update(this.level);
			return;
			
		// 3: 界面/菜单状态
		case 3:
			// On the menu screen player.update runs while the loop is running; otherwise the case
			// falls through to the end of the method.
			if (running) {
				player.update();
				return;
			}
			break;
			
		// 4: 剧情演出
		case 4:
			// The sequencer advances the current event first. Dialogue mode 3 also ticks the menu
			// logic, and effects and the world run only for events above 0.
			sequencer.update();
			
			if (player.mode == 3)
				player.update();
			
			if (sequencer.eventId > 0) {
				effects.update(world);
				// Event 5 freezes the world. Event 6 runs it from step 2 on but not at step 3, and
				// every other positive event runs it each frame.
				if (sequencer.eventId != 5 &&
						(sequencer.eventId != 6 || 
								(sequencer.eventId == 6 && 
										sequencer.step >= 2 && 
										sequencer.step != 3)))
					world.update();
			}
			// Event 2 follows the lead before step 7 and sprite group 3 after it. At step 7 itself
			// the camera does not follow but is still updated.
			if (sequencer.eventId == 2) {
				if (sequencer.step < 7)
					viewport.follow(world.sprites[world.currentSlot][0], 12, viewport.followLimit, renderer);
				else if (sequencer.step > 7)
					viewport.follow(world.sprites[3][0], 10, viewport.followLimit, renderer);
				
				viewport.update(drawPending);
			} else if (sequencer.eventId == 1 && sequencer.step > 3) {
				// Event 1 follows the lead from step 5 on, and at step 4 only while the lead's
				// state[2] is 1.
				if (sequencer.step != 4 || world.sprites[world.currentSlot][0].state[2] == 1)
					viewport.follow(world.sprites[world.currentSlot][0], 12, viewport.followLimit, renderer);
			} else if (sequencer.eventId == 6 && sequencer.step == 2) {
				viewport.follow(world.sprites[world.currentSlot][0], 12, viewport.followLimit, renderer);
			}
			
			renderer.update(level);
			return;
		
		// 5: 地图过场动画
		case 5:
			// Map transition. While exitPhase is nonzero, the code after this block first walks
			// the lead off screen; exitPhase 0 runs the black bars.
			if (script.exitPhase == 0) {
				if (!this.inTransition) {
					// In the closing branch fadeLevel drops 20 a frame. From 100 this takes six
					// frames (80, 60, 40, 20, 0, then -20, which is clamped to 0). Only then, with
					// the screen fully black, is the next map chosen.
					this.fadeLevel -= 20;
					if (this.fadeLevel >= 0)
						return;
					
					this.fadeLevel = 0;
					
					if (player.exitCode == 0) {
						// The ending takes priority over every exit: event 7 at state 3 together
						// with flag 24 at 2 goes to ending screen 8.
						if (this.sequencer.eventStates[7] == 3 && 
							this.progress.flags[24] == 2) {
							screenState = 8;
							break;
						}
						
						// nextLevel -1 opens the transition menu (mode 28) instead of choosing a
						// map.
						if (nextLevel == -1) {
							screenState = 3;
							player.mode = 28;
							player.menuSource = 0;
							player.initTransition();
							player.currentScreen = player.transitionScreen;
							break;
						}
						
						// nextLevel 2 and 1 detour through maps 29 and 30 with slot 3, and
						// nextLevel 6..9 through map 28 with slot 2. The first pass lands on the
						// detour map and parks the current slot in reserved. When this runs again
						// from the detour map, it loads nextLevel itself and gives the parked slot
						// back.
						if (nextLevel == 2) { 
							if (level != 29) {
								level = 29;
								reserved = world.currentSlot; // 存下当前角色
								world.currentSlot = 3;
							} else {
								level = nextLevel;
								world.currentSlot = reserved;
							}
						} else if (nextLevel == 1) {
							if (level != 30) {
								level = 30;
								reserved = world.currentSlot; // 存下当前角色
								world.currentSlot = 3;
							} else {
								level = nextLevel;
								world.currentSlot = reserved;
							}
						} else if (nextLevel > 5 && nextLevel < 10) { 
							if (level != 28) {
								level = 28;
								reserved = world.currentSlot; // 存下当前角色
								world.currentSlot = 2;
							} else {
								level = nextLevel;
								world.currentSlot = reserved;
							}
						} else
							level = nextLevel;
						screenState = 3;
						player.mode = 13;
						
						// The base always uses slot 0. The break skips the exitCode reset below,
						// which is already 0 on this path.
						if (this.level == 0) {
							this.world.currentSlot = 0;
							break;
						}
						return;
					}
					// exitCode 2 sends the player to the base, and 3 hands off to mode 13 with the
					// level unchanged. Any other nonzero code returns early, skips the reset below
					// and stays set.
					if (player.exitCode == 2) {
						this.level = 0;
						nextLevel = 0;
						this.screenState = 3;
						player.mode = 13;
					} else {
						if (player.exitCode != 3)
							return;
						this.screenState = 3;
						player.mode = 13;
					}
				} else {
					// Opening branch. Event 0 that has not started yet goes straight to the story
					// screen, and the ending condition comes next. Otherwise fadeLevel grows 20 a
					// frame, so from 0 it passes 0, 20, ... 120.
					if (sequencer.eventId == 0 && sequencer.eventStates[sequencer.eventId] == 0) {
						this.screenState = 4;
					} else if (this.sequencer.eventStates[7] == 3 && 
								this.progress.flags[24] == 2) {
						this.screenState = 8;
					} else
						this.fadeLevel += 20;
					
					// The screen counts as open once fadeLevel reaches 114, which from 0 is the
					// step to 120. It is then pinned at 100.
					if (this.fadeLevel < 114)
						return;
					
					this.fadeLevel = 100;
					
					// Levels 5, 10 and 20 with their boss intro flag set, and every level above
					// 27, open into boss-intro screen 7 in mode 29. All other levels return to
					// menu mode 25.
					if (level == 5 && world.bossIntroPlayed[0] ||
							level == 10 && world.bossIntroPlayed[1] ||
							level == 20 && world.bossIntroPlayed[3]) {
						screenState = 7;
						player.mode = 29;
						player.currentScreen = player.mainScreen;
					} else if (level > 27) {
						screenState = 7;
						player.mode = 29;
						player.currentScreen = player.mainScreen;
					} else {
						screenState = 3;
						player.mode = 25;
						player.currentScreen = player.mainScreen;
					}
				}
				player.exitCode = 0;// 重置标识
				return;
			}
			
			// 主角走出画面
			if (world.sprites != null && world.sprites[world.currentSlot] != null) {
				// On level 0 the lead is turned with state[2] 0 and walked with action 4 until its
				// x reaches the viewport's left edge. Elsewhere it is turned with state[2] 1 and
				// walked with action 6 until x plus 10 passes viewport.x plus 320. Reaching the
				// edge sets exitPhase 0, and the bars start on the next frame.
				if (level == 0) {
					world.sprites[world.currentSlot][0].state[2] = 0;
					if (world.sprites[world.currentSlot][0].state[17] != 0)
						world.sprites[world.currentSlot][0].state[16] = 0;
					if (world.sprites[world.currentSlot][0].state[1] == 0)
						world.setAction(4, 0, world.currentSlot);
					if (world.sprites[world.currentSlot][0].state[11] <= viewport.x)
						script.exitPhase = 0;
				} else {
					world.sprites[world.currentSlot][0].state[2] = 1;
					if (world.sprites[world.currentSlot][0].state[17] != 0)
						world.sprites[world.currentSlot][0].state[16] = 0;
					if (world.sprites[world.currentSlot][0].state[1] == 0
							|| world.sprites[world.currentSlot][0].state[1] == 3
							|| world.sprites[world.currentSlot][0].state[1] == 16)
						world.setAction(6, 1, world.currentSlot);
					// Slot 1 is forced into action 6 on every frame, with state[17] and actionStep
					// reset, not only when it is idle.
					if (world.currentSlot == 1) {
						world.sprites[world.currentSlot][0].state[17] = 0;
						world.sprites[world.currentSlot][0].actionStep = 0;
						world.setAction(6, 1, world.currentSlot);
					}
					if (world.sprites[world.currentSlot][0].state[11] + 10 > viewport.x + 320)
						script.exitPhase = 0;
				}
			} else {
				// With no lead sprite to walk off, the bars start at once.
				script.exitPhase = 0;
			}
			world.update();
			if (world.sprites[world.currentSlot] != null)
				viewport.follow(world.sprites[world.currentSlot][0], 12, viewport.followLimit, renderer);
			return;
		
		// 7: 首领出场演出
		case 7:
			// playBossIntro drives the boss intro. On the base the camera starts following only
			// after phase 3; elsewhere it follows from the start.
			effects.update(world);
			this.sequencer.playBossIntro(this.world, this.level);
			world.update();
			
			if (level != 0 || sequencer.phase > 3)
				viewport.follow(world.sprites[world.currentSlot][0], 12, viewport.followLimit, renderer);
			
			renderer.update(level);
			return;
		
		// 8: 通关后的结束画面
		case 8:
			// Phase 0 waits 20 ticks, and phase 1 waits for the key handled in run. Phase 2 waits
			// 10 ticks, then sets flag 24 to 3 so the ending condition, which needs 2, cannot fire
			// again, returns to the title and saves.
			switch (this.sequencer.endingPhase) {
			case 0:
				if (Sequencer.tick(this.sequencer.counters, 0, 20)) {
					this.sequencer.endingPhase = 1;
					return;
				}
				break;
			case 1:
				// 等待按键
				return;
			case 2:
				if (Sequencer.tick(this.sequencer.counters, 0, 10)) {
					this.progress.flags[24] = 3;
					this.sequencer.endingPhase = 0;
					this.screenState = 3;
					
					player.mode = -1;
					player.resetToTitle();
					player.titleStep = 0; 
					
					try {
						saveGame();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
			break;
			
		// 10: 开场演出，分步加载资源
		case 10:
			// The world ticks only during the display phases 1 to 6.
			if (this.sequencer.phase > 0 && this.sequencer.phase < 7)
				this.world.update();
			
			switch (this.sequencer.phase) {
			case 0: {
				// Phase 0 spreads loading over frames, one sub-step per value of counters[0]. The
				// loading screen shows counters[0] times 7 as a percentage, so sub-step 10 reads
				// 70%. Each sub-step depends on data built by the ones before it, so their order
				// must be kept.
				int[] cast = this.sequencer.introCast[this.sequencer.introIndex];
				switch (this.sequencer.counters[0]) {
				case 1: {
					// Step 1 resets the load counters, queues the lead group cast[0] if it is
					// empty, and queues one companion set. The set is picked by the first of
					// groups 1, 2 or 4 that already exists, and the breaks stop after the first
					// match.
					if (this.world.spriteSheets == null)
						this.world.spriteSheets = new Image[5];
					if (this.world.spriteNumbers == null)
						this.world.spriteNumbers = this.world.loader.readTable("/uinum/spnum.txt");
					int id = cast[0];
					this.world.loadCount = 0;
					this.world.characterCount = 0;
					this.world.objectCount = 0;
					if (this.world.sprites[id] == null) {
						this.world.sprites[id] = new Sprite[1];
						this.world.loadList[this.world.loadCount] = id;
						this.world.loadCount++;
					}
					if (this.world.sprites[1] != null) {
						this.world.sprites[30] = new Sprite[6];
						this.world.loadList[this.world.loadCount] = 30;
						this.world.loadCount++;
						this.world.sprites[31] = new Sprite[9];
						this.world.loadList[this.world.loadCount] = 31;
						this.world.loadCount++;
						break;
					}
					if (this.world.sprites[2] != null) {
						this.world.sprites[56] = new Sprite[2];
						this.world.loadList[this.world.loadCount] = 56;
						this.world.loadCount++;
						break;
					}
					if (this.world.sprites[4] != null) {
						this.world.sprites[32] = new Sprite[8];
						this.world.loadList[this.world.loadCount] = 32;
						this.world.loadCount++;
						this.world.sprites[40] = new Sprite[10];
						this.world.loadList[this.world.loadCount] = 40;
						this.world.loadCount++;
					}
					break;
				}
				case 2:
					// Step 2 loads sheet 0 always and sheet 1 for cast member 1. It also queues
					// every cast id whose sprite image is not built yet.
					if (this.world.spriteSheets[0] == null) {
						try {
							this.world.spriteSheets[0] = Image.createImage("/SpriteImage/0.png");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					for (int i = 0; i < cast.length; i++) {
						switch (cast[i]) {
						case 1:
							if (this.world.spriteSheets[1] == null) {
								try {
									this.world.spriteSheets[1] = Image.createImage("/SpriteImage/1.png");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (this.world.spriteImages[cast[i]] == null) {
								this.world.imageIds[this.world.imageCount] = cast[i];
								this.world.imageCount++;
							}
							break;
						default:
							if (this.world.spriteImages[cast[i]] == null) {
								this.world.imageIds[this.world.imageCount] = cast[i];
								this.world.imageCount++;
							}
							break;
						}
					}
					break;
				case 3:
					// Step 3 splits the queue into objects (ids 30 and up) and characters (lower
					// ids), then loads character frames. Steps 4 to 6 load object frames, modules
					// and images from these lists.
					for (int i = 0; i < this.world.loadCount; i++) {
						if (this.world.loadList[i] >= 30) {
							this.world.objectIds[this.world.objectCount] = this.world.loadList[i];
							this.world.objectCount += 1;
						} else {
							this.world.characterIds[this.world.characterCount] = this.world.loadList[i];
							this.world.characterCount += 1;
						}
					}
					this.world.drawer.loadFrames(this.world.characterIds, this.world.characterCount,
							this.world.sprites.length, 0);
					break;
				case 4:
					this.world.drawer.loadFrames(this.world.objectIds, this.world.objectCount,
							this.world.sprites.length, 1);
					break;
				case 5:
					this.world.drawer.loadModules(this.world.loadList, this.world.loadCount,
							this.world.sprites.length);
					break;
				case 6:
					this.world.drawer.loadImages(this.world.imageIds, this.world.imageCount);
					break;
				case 7:
					// Step 7 builds each missing sprite image and drops its raw data right away,
					// so imageData for a cast id is null once its image exists.
					for (int i = 0; i < cast.length; i++) {
						if (this.world.spriteImages[cast[i]] == null) {
							World.createSpriteImage(this.world.spriteImages,
									this.world.drawer.imageData[cast[i]], cast[i]);
							// 生成后释放原始数据
							this.world.drawer.imageData[cast[i]] = null;
						}
					}
					break;
				case 8:
					// Step 8 empties the image queue built in step 2.
					this.world.imageCount = 0;
					break;
				case 9:
					// Step 9 must come before step 10, which reads skillTable and spriteNumbers to
					// initialise each new Sprite; step 11 sets both to null again.
					if (this.world.skillTable == null)
						this.world.skillTable = this.world.loader.readTable("/uinum/sk.txt");
					break;
				case 10:
					// Only empty entries get a new Sprite, so sprites kept from earlier loads are
					// not initialised a second time.
					for (int i = 0; i < cast.length; i++) {
						if (this.world.sprites[cast[i]] != null) {
							for (int j = 0; j < this.world.sprites[cast[i]].length; j++) {
								if (this.world.sprites[cast[i]][j] == null) {
									this.world.sprites[cast[i]][j] = new Sprite(
											this.world.player, this.world.canvas, this.world.random,
											this.world.resources, this.world.spriteFlags);
									this.world.sprites[cast[i]][j].init(
											this.world.spriteNumbers[cast[i]],
											this.world.skillTable[cast[i]]);
								}
							}
						}
					}
					// The lead is reset into a neutral, active state 40 px right of the camera on
					// the ground before the show starts.
					this.world.sprites[cast[0]][0].state[2] = 1;
					this.world.sprites[cast[0]][0].setPosition(this.world.camera.x + 40, Sprite.GROUND, true);
					this.world.sprites[cast[0]][0].state[1] = 0;
					this.world.sprites[cast[0]][0].state[20] = 0;
					this.world.sprites[cast[0]][0].state[16] = 0;
					this.world.sprites[cast[0]][0].state[17] = 0;
					this.world.sprites[cast[0]][0].actionTimer = 0;
					this.world.sprites[cast[0]][0].actionStep = 0;
					this.world.sprites[cast[0]][0].active = true;
					this.world.sprites[cast[0]][0].finished = false;
					
					// Each cast group gets fresh AI arrays sized to its sprite count, all set to
					// 0.
					for (int i = 0; i < cast.length; i++) {
						if (this.world.sprites[cast[i]] != null) {
							this.world.aiStates[cast[i]] = new int[this.world.sprites[cast[i]].length];
							this.world.aiTimers[cast[i]] = new int[this.world.sprites[cast[i]].length];
							this.world.aiTargets[cast[i]] = new int[this.world.sprites[cast[i]].length];
							this.world.aiCooldowns[cast[i]] = new int[this.world.sprites[cast[i]].length];
							this.world.aiSteps[cast[i]] = new int[this.world.sprites[cast[i]].length];
							for (int j = 0; j < this.world.sprites[cast[i]].length; j++) {
								this.world.aiStates[cast[i]][j] = 0;
								this.world.aiTimers[cast[i]][j] = 0;
								this.world.aiTargets[cast[i]][j] = 0;
								this.world.aiCooldowns[cast[i]][j] = 0;
								this.world.aiSteps[cast[i]][j] = 0;
							}
						}
					}
					break;
				case 11:
					// Step 11 frees both tables, gives every sprite its group's actionFrames, and
					// builds a Mover for the lead with the lead's attack frames, boxes, motion and
					// hit tables.
					this.world.spriteNumbers = null;
					this.world.skillTable = null;
					
					for (int i = 0; i < cast.length; i++) {
						if (this.world.sprites[cast[i]] != null) {
							for (int j = 0; j < this.world.sprites[cast[i]].length; j++)
								this.world.sprites[cast[i]][j].frames = this.world.drawer.actionFrames[cast[i]];
						}
					}
					this.world.mover = new Mover(
							this.world.sprites[cast[0]][0],
							this.world.sprites, this.world.loader,
							this.world.random);
					this.world.mover.setup(this.world.drawer.attackFrames[cast[0]], 		
							this.world.drawer.attackBoxes[cast[0]], 
							this.world.motionTables[cast[0]],
							this.world.hitTables[cast[0]]);
					break;
				case 12:
					// Step 12 attaches attack data to the other cast members, starting from index
					// 1. Ids 26, 27, 30 and 32 also get attack boxes, ids 25, 28, 40 and 56 get
					// only frames, and other ids get none.
					for (int i = 1; i < cast.length; i++) {
						if (this.world.sprites[cast[i]] != null) {
							for (int j = 0; j < this.world.sprites[cast[i]].length; j++) {
								switch (cast[i]) {
								case 25:
								case 28:
								case 40:
								case 56:
									this.world.sprites[cast[i]][j].setupAttack(
											this.world.sprites, this.world.motionTables[cast[i]],
											this.world.hitTables[cast[i]]);
									this.world.sprites[cast[i]][j].attack.frames = this.world.drawer.attackFrames[cast[i]];
									break;
								case 26:
								case 27:
								case 30:
								case 32:
									this.world.sprites[cast[i]][j].setupAttack(
											this.world.sprites, this.world.motionTables[cast[i]],
											this.world.hitTables[cast[i]]);
									this.world.sprites[cast[i]][j].attack.frames = this.world.drawer.attackFrames[cast[i]];
									this.world.sprites[cast[i]][j].attack.boxes = this.world.drawer.attackBoxes[cast[i]];
									break;
								default:
									break;
								}
							}
						}
					}
					break;
				default:
					break;
				}
				// tick with limit 14 decides when phase 0 ends. It runs every frame, including
				// frames whose counters[0] matches no sub-step.
				if (Sequencer.tick(this.sequencer.counters, 0, 14))
					this.sequencer.phase += 1;
				break;
			}
			case 1:
				// Phase 1 shows the first intro line. The lead plays action 5 whenever it is idle,
				// cast 2 is held at originX, and counters[0] counts typed characters up to the
				// length of the line.
				if (this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]] != null &&
						this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].state[1] == 0)
					this.world.setAction(5, 2, this.sequencer.introCast[this.sequencer.introIndex][0]);
				
				if (this.sequencer.introCast[this.sequencer.introIndex][0] == 2)
					this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].state[11] = 
							this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].originX;

				// 文本逐字显示计数
				if (this.sequencer.counters[0] < this.sequencer.introTexts[this.sequencer.introIndex][0]
						.length())
					this.sequencer.counters[0] += 1;
				break;
			case 2:
				// Phase 2 pauses for 15 ticks. For cast 1 it jumps from phase 2 to 5, which skips
				// the second line.
				if (Sequencer.tick(this.sequencer.counters, 0, 15)) {
					this.sequencer.phase += 1;

					if (this.sequencer.introCast[this.sequencer.introIndex][0] == 1)
						this.sequencer.phase += 2;
				}
				break;

			case 3:
				// Phase 3 shows the second line with an action chosen per cast. Cast 1 instead
				// resets the counter and jumps to phase 5.
				if (this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]] != null) {						
					switch (this.sequencer.introCast[this.sequencer.introIndex][0]) {
					case 1:
						this.sequencer.counters[0] = 0;
						this.sequencer.phase += 2;
						break;
					case 2:
						if (this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].state[1] == 0) {
							this.world.setAction(7, 2, this.sequencer.introCast[this.sequencer.introIndex][0]);
							this.world.sprites[2][0].state[19] = 0;
						}
						break;
					case 4:
						if (this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].state[1] == 0) {
							this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].state[11] = 
								this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].originX;
							this.world.setAction(7, 2, this.sequencer.introCast[this.sequencer.introIndex][0]);
						}
						break;
					default:
						break;
					}
				}

				if (this.sequencer.counters[0] < this.sequencer.introTexts[this.sequencer.introIndex][1]
						.length())
					this.sequencer.counters[0] += 1;
				break;

			case 4:
				if (Sequencer.tick(this.sequencer.counters, 0, 15))
					this.sequencer.phase += 1;
				break;

			case 5:
				// Phase 5 shows the third line while the lead plays action 9 whenever it is idle.
				if (this.world.sprites[this.sequencer.introCast[this.sequencer.introIndex][0]][0].state[1] == 0) {
					this.world.setAction(9, 2, this.sequencer.introCast[this.sequencer.introIndex][0]);
				}

				if (this.sequencer.counters[0] < this.sequencer.introTexts[this.sequencer.introIndex][2]
						.length())
					this.sequencer.counters[0] += 1;
				break;

			case 6:
				if (Sequencer.tick(this.sequencer.counters, 0, 10))
					this.sequencer.phase += 1;
				break;

			case 7: {
				// Phase 7 undoes phase 0. Sub-step 2 frees the cast's sprites, images, drawer data
				// and sheets 0 and 1, sub-step 3 frees the AI arrays, and sub-step 4 frees the
				// tables and the Mover. The screen shows counters[0] times 9 percent.
				int[] cast = this.sequencer.introCast[this.sequencer.introIndex];
				// 演出结束后释放资源
				switch (this.sequencer.counters[0]) {
				case 2:
					for (int i = 0; i < cast.length; i++) {
						this.world.sprites[cast[i]] = null;
						this.world.spriteImages[cast[i]] = null;
						this.world.drawer.moduleData[cast[i]] = null;
						this.world.drawer.frameData[cast[i]] = null;
						this.world.drawer.animData[cast[i]] = null;
						this.world.drawer.actionFrames[cast[i]] = null;
					}
					this.world.spriteSheets[0] = null;
					this.world.spriteSheets[1] = null;
					break;
				case 3:
					this.world.imageCount = 0;
					for (int i = 0; i < cast.length; i++) {
						this.world.aiStates[cast[i]] = null;
						this.world.aiTimers[cast[i]] = null;
						this.world.aiTargets[cast[i]] = null;
						this.world.aiCooldowns[cast[i]] = null;
						this.world.aiSteps[cast[i]] = null;
					}
					break;
				case 4:
					this.world.spriteNumbers = null;
					this.world.skillTable = null;
					this.world.mover = null;
					break;
				default:
					break;
				}
				if (Sequencer.tick(this.sequencer.counters, 0, 10))
					this.sequencer.phase += 1;
				break;
			}
			case 8:
				// Phase 8 resets the intro phase and hands over to gameplay in mode 0.
				this.sequencer.phase = 0;
				
				this.screenState = 2;
				player.mode = 0;

				player.currentScreen = player.mainScreen;
				break;
			default:
				break;
			}
			return;
		
		// 888: 暂停画面
		case 888:
			// After a resume key, the pause screen waits 30 frames, then restores the saved screen
			// and mode and clears paused, which lets the music logic in run start a track again.
			if (this.resumeRequested) {
				resumeTimer++;
				
				if (resumeTimer >= 30) {
					resumeTimer = 0;
					this.resumeRequested = false;
					this.screenState = this.savedScreen; // 恢复画面
					this.player.mode = this.savedMode; // 恢复模式
					this.paused = 0;
					return;
				}
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * 输入事件
	 * @param keyCode 检测按键事件
	 * */
	public final void keyPressed(int keyCode) {
		
		// The second argument is true on every screen except gameplay, and false during gameplay
		// or in mode 5; keyReleased applies the same rule.
		if (screenState != 2 && player.mode != 5) 
			KeyInput.pressKey(keyCode, true);
		else 
			KeyInput.pressKey(keyCode, false);
		
	}
	
	public final void keyReleased(int keyCode) {
		
		if (screenState != 2 && player.mode != 5) 
			KeyInput.releaseKey(keyCode, true);
		else 
			KeyInput.releaseKey(keyCode, false);
		
	}
	
	public final void run() {
		
		// Each pass of the loop is one frame. An InterruptedException from the sleep is printed
		// and the loop goes on, while any other exception leaves run and ends the thread.
		while (running) {
			try {
				
				frameStartTime = System.currentTimeMillis();// 获取帧开始时间
				
				// 非游戏画面且不在指定界面时停止背景音乐，否则按需播放
				if (screenState != 2 && 
						screenState != 7 && 
						screenState != 10 &&
						screenState != 4 &&
						player.mode != 5 && 
						player.mode != 12 &&
						player.mode != 28) {
					// Outside the play, story, boss-intro and intro screens, and outside modes 5,
					// 12 and 28, music stops. The exception is the listed menu modes, which leave
					// the current track as it is.
					if (player.mode != 1 &&
							player.mode != 3 &&
							player.mode != 21 &&
							player.mode != 8 &&
							player.mode != 9 &&
							player.mode != 10 &&
							player.mode != 24 &&
							player.mode != 50 &&
							player.mode != 14 &&
							player.mode != 18 &&
							player.mode != 19 &&
							player.mode != 23 &&
							player.mode != 25 &&
							player.mode != 26 &&
							player.mode != 31)
						musicPlayer.stop(); 
				} else if (player.volume > 0 && paused == 0) {
					// A track loads only when no player exists. It is chosen by level from
					// trackNames, or track 7 for modes 5, 12 and 28, and it plays at
					// player.volume.
					musicPlayer.enabled = true;
					
					if (musicPlayer.player == null) {
						if (player.mode != 5 && player.mode != 12 && player.mode != 28) {
							if (null == musicPlayer.player) {
								musicPlayer.load("/Music/" + musicPlayer.trackNames[level] + ".mid", -1);
								musicPlayer.volumeControl = (VolumeControl) musicPlayer.player
										.getControl("VolumeControl");
							}
							musicPlayer.volume = player.volume;
							musicPlayer.play();
						} else {
							if (null == musicPlayer.player) {
								musicPlayer.load("/Music/7.mid", -1);
								musicPlayer.volumeControl = (VolumeControl) musicPlayer.player
										.getControl("VolumeControl");
							}
							musicPlayer.volume = player.volume;
							musicPlayer.play();
						}
					}
				}
                
				// 按键冷却处理
				if (flashTimer > 0) flashTimer--;
                
				// 仅当冷却结束时才处理按键与逻辑
				if (flashTimer == 0) {
					// Keys are latched once per frame, before any handler reads them; while input
					// is disabled they are reset instead.
					if (KeyInput.enabled) {
						KeyInput.latchKeys();
					} else {
						KeyInput.resetKeys();
					}
                    
					// 分状态输入处理
					switch (screenState) {
                    
					// 游戏进行中
					case 2:
						// Key masks are tested against the latched state. A fresh press of mask
						// 4100 starts action 2 unless mask 1, 2048 or 1024 is also pressed this
						// frame.
						if (!KeyInput.isPressed(1)
								&& !KeyInput.isPressed(2048)
								&& !KeyInput.isPressed(1024)
								&& KeyInput.isPressed(4100))
							world.setAction(2, 2, world.currentSlot);
						
						// Held mask 16400 picks action 4, or action 1 while 4100 is also held,
						// with 0 as the second argument. Mask 32832 picks action 6, or action 3,
						// with 1 as the second argument.
						if (KeyInput.isHeld(16400)) {
							if (KeyInput.isHeld(4100))
								world.setAction(1, 0, world.currentSlot);
							else
								world.setAction(4, 0, world.currentSlot);
						}
                        
						if (KeyInput.isHeld(32832)) {
							if (KeyInput.isHeld(4100))
								world.setAction(3, 1, world.currentSlot);
							else
								world.setAction(6, 1, world.currentSlot);
						}
                        
						// From here on an else-if chain picks at most one of the following actions
						// per frame, in order of priority.
						if (KeyInput.isPressed(2))
							world.setAction(1, 0, world.currentSlot);
						else if (KeyInput.isPressed(8))
							world.setAction(3, 1, world.currentSlot);
						else if (!world.actionLocked && KeyInput.isHeld(262176)) {
							// The mask 262176 branch is skipped while actionLocked is set. On the
							// base, next to a building, with interactDelay run out and the lead
							// unlocked, it opens that building's menu. Next to an object it opens
							// the plant menu, and next to a closed door it spends item 15.
							// Otherwise it starts action 5.
							if (level == 0 && effects.nearBuilding != -1
									&& !world.sprites[world.currentSlot][0].locked && world.interactDelay <= 0) {
								// 进入基地建筑
								switch (effects.nearBuilding) {
								case 0:
									screenState = 3;
									player.mode = 30;
									player.menuSource = -1;
									player.menuDelay = 10;
									player.openMenu();
									// The small image pack loads on the first visit and stays
									// loaded after that.
									if (player.smallImages == null) {
										player.smallImages = new Image[11];
										loadImagePack(player.smallImages, "/smallimg/smallimg.bin", 0);
									}
									// tipIndex picks a random tip. nextInt may be negative, so the
									// remainder is passed through abs: -7 % 5 gives -2, which
									// becomes 2.
									player.tipIndex = Math.abs(world.random.nextInt() % player.tips[0].length);
									player.currentScreen = player.mainScreen;
									player.currentScreen.selectedIndex = 0;
									world.setAction(0, 2, world.currentSlot);
									break;
								case 1:
									screenState = 3;
									player.pageIndex = 0;
									player.mode = 23;
									player.loadAchievements();
									player.menuRow = 0;
									player.menuCol = 0;
									player.menuSource = -1;
									player.openMenu();
									player.tipIndex = Math.abs(world.random.nextInt() % player.tips[1].length);
									player.scrollTop = 0;
									world.setAction(0, 2, world.currentSlot);
									break;
								case 2:
									screenState = 3;
									player.mode = 9;
									player.menuCol = 0;
									player.currentScreen = player.tradeScreen;
									player.currentScreen.selectedIndex = 0;
									player.scrollTop = 0;
									player.menuRow = 0;
									player.menuSource = -1;
									player.openMenu();
									player.tipIndex = Math.abs(world.random.nextInt() % player.tips[2].length);
									break;
								case 3:
									screenState = 3;
									player.mode = 19;
									player.currentScreen = player.mainScreen;
									player.currentScreen.selectedIndex = 0;
									player.scrollTop = 0;
									player.listOffset = 0;
									player.menuSource = -1;
									player.openMenu();
									player.tipIndex = Math.abs(world.random.nextInt() % player.tips[3].length);
									player.prepareStore(); 
									world.setAction(0, 2, world.currentSlot);
									break;
								case 4:
									screenState = 3;
									player.mode = 10;
									player.currentScreen = player.forgeScreen;
									player.currentScreen.selectedIndex = 0;
									player.scrollTop = 0;
									player.menuSource = -1;
									player.menuRow = 0;
									player.menuCol = 0;
									player.openMenu();
									player.tipIndex = Math.abs(world.random.nextInt() % player.tips[4].length);
									player.prepareForge(true);
									world.setAction(0, 2, world.currentSlot);
									break;
								default:
									break;
								}
							} else if (level == 0 && !world.sprites[world.currentSlot][0].locked && world.nearbyObject != -1) {
								screenState = 3;
								player.mode = 18;
								player.preparePlant();
								player.menuSource = -1;
								player.plantId = world.nearbyObject;
								player.openMenu();
								player.wrapPlantText();
								player.tipIndex = Math.abs(world.random.nextInt() % player.tips[5].length);
								player.currentScreen = player.mainScreen;
								player.currentScreen.selectedIndex = 0;
								player.showPlant();
								world.setAction(0, 2, world.currentSlot);
							} else if (world.sprites[55] != null && world.nearbyDoor >= 0
									&& !world.sprites[world.currentSlot][0].locked
									&& world.sprites[55][world.nearbyDoor].state[1] == 0) {
								// 用钥匙开门
								if (world.itemCounts[15] > 0) {
									// The door opens by setting its state[1] to 1 and state[19] to
									// 0. Without item 15, a warning is shown and cooldown is set
									// to 50 frames.
									world.itemCounts[15]--;
									player.refreshHud();
									world.sprites[55][world.nearbyDoor].state[1] = 1;
									world.sprites[55][world.nearbyDoor].state[19] = 0;
									player.message = "消耗一个钥匙";
									player.messageTimer = 50;
								} else {
									player.cooldown = 50;
									player.message = player.warnings[3];
								}
							} else {
								world.setAction(5, 2, world.currentSlot);
							}
						} else if (KeyInput.isHeld(8448)) {
							world.setAction(8, 2, world.currentSlot);
						} else if (KeyInput.isHeld(4100)) {
							// Holding 4100 alone repeats action 2 only for slot 1, or for slot 4
							// once skillUnlocked is set, and only while neither direction mask is
							// held.
							if ((world.currentSlot == 1 || world.currentSlot == 4 && world.skillUnlocked)
									&& !KeyInput.isHeld(16400) && !KeyInput.isHeld(32832))
								world.setAction(2, 2, world.currentSlot);
						} else if (KeyInput.isHeld(2)) {
							if (world.currentSlot == 1)
								world.setAction(1, 0, world.currentSlot);
						} else if (KeyInput.isHeld(8)) {
							if (world.currentSlot == 1)
								world.setAction(3, 1, world.currentSlot);
						} else if (KeyInput.isPressed(128)) {
							world.setAction(7, 0, world.currentSlot);
						} else if (KeyInput.isPressed(512)) {
							world.setAction(9, 1, world.currentSlot);
						} else if (KeyInput.isPressed(131072)) {
							world.setAction(0, 2, world.currentSlot);
						} else if (KeyInput.isPressed(65536)) {
							world.setAction(0, 2, world.currentSlot);
						}
                        
						// Releasing 4100 returns to action 0 if the lead is unlocked. When the
						// lead is locked, it still does so for slot 1, for slot 4 with
						// skillUnlocked, or when both direction masks were released too.
						if (KeyInput.isReleased(4100)
								&& (!world.sprites[world.currentSlot][0].locked
										|| world.currentSlot == 1 || world.currentSlot == 4 && world.skillUnlocked
										|| KeyInput.isReleased(32832) && KeyInput.isReleased(16400)))
							world.setAction(0, 2, world.currentSlot);
                        
						// 松开按键后回到站立状态
						if (KeyInput.isReleased(32832) || KeyInput.isReleased(16400)
								|| KeyInput.isReleased(8448)
								|| KeyInput.isReleased(2) || KeyInput.isReleased(8)
								|| KeyInput.isReleased(512) || KeyInput.isReleased(128)
								|| KeyInput.isReleased(262176)) {
							world.setAction(0, 2, world.currentSlot);
						}
                        
						// 角色2按住攻击键时的蓄力计时
						if (world.currentSlot == 2) {
							// Slot 2 keeps a charge in state[14]. Holding the key snaps values
							// above 6 to 11 and values 1..6 to 5, and never raises 0. Without the
							// key, the value drops by one and becomes 0 on a multiple of 6, so 11
							// runs 10, 9, 8, 7 and then 6 turns into 0, and 5 runs down to 0.
							if (KeyInput.isHeld(262176)) {
								if (world.sprites[world.currentSlot][0].state[14] > 6)
									world.sprites[world.currentSlot][0].state[14] = 11;
								else if (world.sprites[world.currentSlot][0].state[14] > 0)
									world.sprites[world.currentSlot][0].state[14] = 5;
							} else if (world.sprites[world.currentSlot][0].state[14] > 0) {
								world.sprites[world.currentSlot][0].state[14]--;
								if (world.sprites[world.currentSlot][0].state[14] % 6 == 0)
									world.sprites[world.currentSlot][0].state[14] = 0;
							}
						}
                        
						// actionLocked is cleared after every gameplay input pass.
						world.actionLocked = false;
						player.handleInput();
						break;
                    
					case 3:
						player.handleInput();
						break;
                    
					// 剧情演出
					case 4:
						// On the story screen, dialogue mode 3 also gets menu input. Each event
						// below waits at one step for key mask 1, or mask 327712 for event 6,
						// before moving to the next step.
						if (player.mode == 3)
							player.handleInput();
                    
						switch (sequencer.eventId) {
						case 0:
							if (sequencer.eventStates[sequencer.eventId] == 1) {
								switch (sequencer.step) {
								case 1:
								case 2:
									if (KeyInput.isPressed(1))
										sequencer.step = 3;
									break;
								default:
									break;
								}
							}
							break;
						case 1:
							if (sequencer.eventStates[sequencer.eventId] == 1) {
								switch (sequencer.step) {
								case 6:
									if (KeyInput.isPressed(1))
										sequencer.step = 7;
									break;
								default:
									break;
								}
							}
							break;
						case 2:
							if (sequencer.eventStates[sequencer.eventId] == 1) { 
								switch (sequencer.step) {
								case 15:
									if (KeyInput.isPressed(1))
										sequencer.step = 16;
									break;
								default:
									break;
								}
							}
							break;
						case 4:
							if (sequencer.eventStates[sequencer.eventId] == 1) {
								switch (sequencer.step) {
								case 8:
									if (KeyInput.isPressed(1))
										sequencer.step = 9;
									break;
								default:
									break;
								}
							}
							break;
						case 6:
							if (sequencer.eventStates[sequencer.eventId] == 1) {
								switch (sequencer.step) {
								case 8:
									if (KeyInput.isPressed(327712))
										sequencer.step = 9;
									break;
								default:
									break;
								}
							}
							break;
						default:
							break;
						}
                    
						// choice 1 is the prompt raised by checklist script 12. Mask 327712
						// confirms it, resets moveLevel and switches to the boss-intro screen.
						switch (sequencer.choice) {
						case 1:
							if (KeyInput.isPressed(327712)) {
								world.moveLevel = 0;
								player.pageIndex = 0;
								player.currentScreen = player.mainScreen;
								screenState = 7;
								player.mode = 0;
								sequencer.choice = 0;
							}
							break;
						default:
							break;
						}
						break;
                
					case 7:
						// Key mask 1 skips the boss intro on any level except the base and starts
						// the map transition from its closing branch.
						if (level != 0 && KeyInput.isPressed(1)) {
							sequencer.phase = 0;
							screenState = 5;
							inTransition = false;
						}
						break;
                
					case 8:
						// Key mask 1 moves the ending on only while it waits in phase 1.
						if (sequencer.endingPhase == 1 && KeyInput.isPressed(1))
							sequencer.endingPhase = 2;
						break;
                
					case 10:
						switch (sequencer.phase) {
						case 1:
							// Mask 1 skips to the next phase only once the line is fully typed.
							// The lead is put back at its origin first, so the next line starts
							// from the same pose.
							if (sequencer.counters[0] >= sequencer.introTexts[sequencer.introIndex][0]
									.length() && KeyInput.isPressed(1)) {
								world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].state[1] = 0;
								world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].state[11] =
										world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].originX;
								world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].state[12] =
										world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].originY;
								sequencer.counters[0] = 0;
								sequencer.phase += 1;
							}
							break;
						case 3:
							if (sequencer.counters[0] >= sequencer.introTexts[sequencer.introIndex][1]
									.length() && KeyInput.isPressed(1)) {
								world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].state[1] = 0;
								world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].state[11] =
										world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].originX;
								world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].state[12] =
										world.sprites[sequencer.introCast[sequencer.introIndex][0]][0].originY;
								sequencer.counters[0] = 0;
								sequencer.phase += 1;
							}
							break;
						case 5:
							if (sequencer.counters[0] >= sequencer.introTexts[sequencer.introIndex][2]
									.length() && KeyInput.isPressed(1)) {
								sequencer.counters[0] = 0;
								sequencer.phase += 1;
							}
							break;
						default:
							break;
						}
						break;
                    
					// 暂停画面
					case 888:
						// Input is turned back on while on screen 888 so that a resume key can be
						// read.
						KeyInput.enabled = true;
						if (KeyInput.isPressed(32) || KeyInput.isPressed(262144) || KeyInput.isPressed(65536)) {
							resumeRequested = true;
						}
						break;
					default:
						break;
					}
            
					// Logic runs after input, so a screen change made by input is already handled
					// by this frame's update.
					update();// 游戏逻辑更新
            
					// Each later check block tests screenState 2 again when it starts, so once one
					// of them changes the screen, the blocks after it are skipped.
					if (this.screenState == 2) {
						// 剧情事件触发检测
						for (int i = sequencer.eventId; i < sequencer.eventStates.length; i++) {
							if (sequencer.eventStates[i] < 2) {
								boolean triggered;
								if (script.eventTable[i][0] == 1 && !KeyInput.isPressed(262176)) {
									triggered = false;
								} else if (level != script.eventTable[i][4]) {
									triggered = false;
								} else if (script.eventTable[i][3] != -1 && sequencer.eventStates[script.eventTable[i][3]] != 3) {
									triggered = false;
								} else if (script.eventTable[i][2] != -1 && sequencer.eventStates[script.eventTable[i][2]] >= 2) {
									triggered = false;
								} else if (script.eventTable[i][1] != -1 && progress.flags[script.eventTable[i][1]] != script.eventTable[i][5]) {
									triggered = false;
								} else if (world.sprites[world.currentSlot] != null) {
									// Event 3 needs slot 3 in control and sprites 0 and 2 of group
									// 23 at or below zero HP. Event 6 needs group 9's state[1] to
									// be 5 or 10. Other events need the lead inside eventAreas[i],
									// and with no lead sprite any event that passes the table
									// checks fires.
									if (i == 3) {
										if (world.currentSlot != 3 || world.sprites[23] == null
												|| world.sprites[23][0].state[5] > 0
												|| world.sprites[23][2].state[5] > 0)
											triggered = false;
										else
											triggered = true;
									} else if (i == 6) {
										if (world.sprites[9] == null
												|| world.sprites[9][0].state[1] != 5 && world.sprites[9][0].state[1] != 10)
											triggered = false;
										else
											triggered = true;
									} else if (!world.sprites[world.currentSlot][0].intersects(script.eventAreas[i], 0, 0)) {
										triggered = false;
									} else {
										triggered = true;
									}
								} else {
									triggered = true;
								}

								if (triggered) {
									// The first match opens the story screen on eventTargets[i],
									// which can differ from i, marks that event started and ends
									// the scan.
									sequencer.counters[0] = 0;
									sequencer.counters[1] = 0;
									sequencer.eventId = script.eventTargets[i];
									screenState = 4;
									sequencer.eventStates[sequencer.eventId] = 1;
									break;
								}
							}
							if (sequencer.eventStates[i] == 2)
								sequencer.eventStates[i] = 3;
						}
                
						// 关卡出口检测
						if (screenState == 2) {
							// On levels that are not multiples of 5, the exit needs a living lead
							// inside exitArea; levels 26 and 27 also need event 3 past state 1,
							// and levels 28 and 29 never exit here. Level 26 leads to 27, no lives
							// left leads to the base, and otherwise -1 opens the map menu once the
							// bars close. The game saves before the transition starts.
							if (level % 5 != 0) {
								if ((level < 25 
										|| level == 26 && sequencer.eventStates[3] > 1
										|| level == 27 && sequencer.eventStates[3] > 1)
										&& script.exitArea != null 
										&& world.sprites[world.currentSlot][0].state[5] > 0 
										&& world.sprites[world.currentSlot][0].intersects(script.exitArea, 0, 0)) {
									if (level == 26)
										nextLevel = 27;
									else if (player.lives < 1)
										nextLevel = 0;
									else
										nextLevel = -1;
            	        
									script.exitPhase = 1;
									screenState = 5;
									inTransition = false;
									try {
										saveGame();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else if (level == 0 && player.lives > 0) {
								// On the base, standing turned with state[2] 0 at x below 20 does
								// one of two things. If ladder[0][0] is below ladder[0][1] and
								// flag 0 is above 1, a prompt opens once. Otherwise the lead exits
								// to the map menu and the ladder score and combo are cleared.
								// ladderHandled stops the prompt from reopening until the lead
								// turns or moves back past x 20.
								if (world.sprites[world.currentSlot][0].state[2] == 0
										&& world.sprites[world.currentSlot][0].state[11] < 20) {
									if (player.ladder[0][0] < player.ladder[0][1] && progress.flags[0] > 1) {
										if (!script.ladderHandled) {
											world.setAction(0, 2, world.currentSlot);
											player.openPrompt(screenState, player.mode, player.menuSource,
													player.menuTarget, 2, 0, 0);
											script.ladderHandled = true;
										}
									} else {
										nextLevel = -1;
										script.exitPhase = 1;
										player.ladderScore = 0; 
										player.ladderCombo = 0; 
										screenState = 5;
										inTransition = false;
										try {
											saveGame();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} else {
									script.ladderHandled = false;
								}
							}
						}

						// checklist剧情检测
						if (screenState == 2 && level % 5 == 0) {
							// Checklist scripts run only on levels that are multiples of 5, one
							// entry at a time starting from checklistIndex. Columns: 0 level, 1
							// script id, 2 target, 3 payload type, 4 flag index or -1, 5 flag
							// value or payload, 6 alternate payload.
							if (script.checklistIndex >= 0 && script.checklistIndex < script.checklist.length) {
								// Entries in state 2 or 3 are finished: the else branch marks them
								// 3 and moves to the next index, one entry per frame.
								if (script.checklistState[script.checklistIndex] != 2
										&& script.checklistState[script.checklistIndex] != 3) {
									int index = script.checklistIndex;
									script.checklistTarget = -1;
									boolean matched;
									if (script.checklist[index][0] != level) {
										matched = false;
									} else if (script.checklist[index][4] != -1
											&& progress.flags[script.checklist[index][4]] != script.checklist[index][5]) {
										matched = false;
									} else if (world.sprites[world.currentSlot] != null) {
										// A target below 6 is a building on the base: the lead
										// must be unlocked and within 20 px left to 60 px right of
										// buildingPos[t][0], so such a target never matches on
										// other levels, while -1 always matches. A target above 5
										// names sprite group t minus 10. Target 18 only needs
										// group 8 to exist; the others need that group's first
										// sprite x plus 30 to stay left of the viewport's right
										// edge, e.g. below 390 when viewport.x is 100 and width is
										// 320.
										if (script.checklist[index][2] < 6) {
											script.checklistTarget = script.checklist[index][2];
											if (script.checklistTarget != -1 && (level != 0
													|| world.sprites[world.currentSlot][0].locked
													|| world.sprites[world.currentSlot][0].state[11]
															< effects.buildingPos[script.checklist[index][2]][0] - 20
													|| world.sprites[world.currentSlot][0].state[11]
															> effects.buildingPos[script.checklist[index][2]][0] + 60))
												matched = false;
											else
												matched = true;
										} else if (script.checklist[index][2] > 5) {
											if (script.checklist[index][2] == 18) {
												if (world.sprites[script.checklist[index][2] - 10] == null)
													matched = false;
												else
													matched = true;
											} else if (world.sprites[script.checklist[index][2] - 10] == null
													|| viewport.x + viewport.width
															<= world.sprites[script.checklist[index][2] - 10][0].state[11] + 30) {
												matched = false;
											} else {
												matched = true;
											}
										} else {
											matched = true;
										}
									} else {
										matched = true;
									}
                            
									if (matched) {
										// While specialSeen is false, script 12 first raises the
										// choice prompt on the story screen. Other matches open
										// dialogue mode 3 with the script, mark the entry in
										// progress (2) and stage its payload.
										if (script.checklist[script.checklistIndex][1] == 12 && !script.specialSeen) {
											screenState = 4;
											sequencer.choice = 1;
										} else {
											script.checklistTarget = script.checklist[script.checklistIndex][2];
											screenState = 3;
											player.mode = 3;
											player.scriptId = script.checklist[script.checklistIndex][1];
											player.scriptText = null;
											player.loadScript();
											script.checklistState[script.checklistIndex] = 2;
											script.checklistType = script.checklist[script.checklistIndex][3];
											// Payload types: 1 sets pendingGold. Type 2, only for
											// scripts 30, 46 and 75, sets bossLock and moveLevel
											// 1, 2 or 3. Type 3 sets pendingItem, type 4
											// pendingTask, and type 5 sets bossLock from column 5
											// when there is no flag and from column 6 otherwise.
											switch (script.checklistType) {
											case 1:
												player.pendingGold = script.checklist[script.checklistIndex][5];
												break;
											case 2:
												if (script.checklist[script.checklistIndex][1] != 30
														&& script.checklist[script.checklistIndex][1] != 46
														&& script.checklist[script.checklistIndex][1] != 75)
													break;
												player.bossLock = 1;
												switch (script.checklist[script.checklistIndex][1]) {
												case 30:
													world.moveLevel = 1;
													break;
												case 46:
													world.moveLevel = 2;
													break;
												case 75:
													world.moveLevel = 3;
													break;
												default:
													break;
												}
												break;
											case 3:
												player.pendingItem = script.checklist[script.checklistIndex][5];
												break;
											case 4:
												player.pendingTask = script.checklist[script.checklistIndex][5];
												break;
											case 5:
												if (script.checklist[script.checklistIndex][4] == -1)
													player.bossLock = script.checklist[script.checklistIndex][5];
												else
													player.bossLock = script.checklist[script.checklistIndex][6];
												break;
											default:
												break;
											}
										}
									} else if (player.pendingTask != 0) {
										// When the entry did not match and a task is pending, mode
										// 14 opens instead, with the same payload handling and
										// without the target checks.
										screenState = 3;
										player.mode = 14;
										script.checklistState[script.checklistIndex] = 2;
										script.checklistType = script.checklist[script.checklistIndex][3];
										switch (script.checklistType) {
										case 1:
											player.pendingGold = script.checklist[script.checklistIndex][5];
											break;
										case 2:
											if (script.checklist[script.checklistIndex][1] != 30
													&& script.checklist[script.checklistIndex][1] != 46
													&& script.checklist[script.checklistIndex][1] != 75)
												break;
											player.bossLock = 1;
											switch (script.checklist[script.checklistIndex][1]) {
											case 30:
												world.moveLevel = 1;
												break;
											case 46:
												world.moveLevel = 2;
												break;
											case 75:
												world.moveLevel = 3;
												break;
											default:
												break;
											}
											break;
										case 3:
											player.pendingItem = script.checklist[script.checklistIndex][5];
											break;
										case 4:
											player.pendingTask = script.checklist[script.checklistIndex][5];
											break;
										case 5:
											if (script.checklist[script.checklistIndex][4] == -1)
												player.bossLock = script.checklist[script.checklistIndex][5];
											else
												player.bossLock = script.checklist[script.checklistIndex][6];
											break;
										default:
											break;
										}
									}
								} else {
									// 当前checklist已完成，转到下一条
									script.checklistState[script.checklistIndex] = 3;
									script.checklistIndex++;
								}
							}
                    
							// 是否进入首领战
							if (world.mapUnlocked[world.moveLevel] == 1 && 
									player.bossLock == 0 &&
									world.moveLevel > 0) {
								// A boss fight starts when the map for the current moveLevel is
								// unlocked, moveLevel is above 0 and no lock is set.
								player.bossState = 0;
								player.bossLock = 0;
								player.pageIndex = 0;
								player.currentScreen = player.mainScreen;
								screenState = 7;
								player.mode = 0;
							}
						}

						// 突破检测
						if (screenState == 2) {
							// The first member whose exp reaches a requirement of 100 or more
							// opens the breakthrough screen and spends that exp. newStats previews
							// base plus bonus, capped by statCaps; columns past bonusStats use
							// base alone. After upgrade, if baseStats column 7 is 50 or more, both
							// values are set to 1, which is under 100 and stops further checks.
							// Otherwise the requirement is column 7 squared times 100, so 3 gives
							// 900.
							for (int i = 0; i < world.exp.length; i++) {
								if (world.expNeeded[i] >= 100 && world.exp[i] >= world.expNeeded[i]) {
									screenState = 3;
									world.setAction(0, 2, world.currentSlot);
									player.mode = 8;
									player.menuSource = 0;
									player.currentScreen = player.breakthroughScreen;
									player.breakthroughIndex = i;
									world.exp[i] -= world.expNeeded[i];
									for (int k = 0; k < player.newStats.length; k++) {
										if (k < world.bonusStats.length) {
											if (k < world.statCaps[player.breakthroughIndex].length &&
													world.baseStats[player.breakthroughIndex][k] + world.bonusStats[k]
															>= world.statCaps[player.breakthroughIndex][k])
												player.newStats[k] = world.statCaps[player.breakthroughIndex][k];
											else
												player.newStats[k] = world.baseStats[player.breakthroughIndex][k]
														+ world.bonusStats[k];
										} else if (k < world.statCaps[player.breakthroughIndex].length &&
												world.baseStats[player.breakthroughIndex][k]
														>= world.statCaps[player.breakthroughIndex][k]) {
											player.newStats[k] = world.statCaps[player.breakthroughIndex][k];
										} else {
											player.newStats[k] = world.baseStats[player.breakthroughIndex][k];
										}
									}
									world.upgrade(player.breakthroughIndex, true);
									if (world.baseStats[player.breakthroughIndex][7] >= 50) {
										world.expNeeded[player.breakthroughIndex] = 1;
										world.exp[player.breakthroughIndex] = 1;
										break;
									}
									world.expNeeded[player.breakthroughIndex] = world.baseStats[player.breakthroughIndex][7]
											* world.baseStats[player.breakthroughIndex][7] * 100;
									break;
								}
							}
						}
            
						// 成就检测
						if (screenState == 2 && sequencer.eventId > 0) {
							// While eventId is above 0, stats 4, 5 and 8 are refreshed each frame:
							// party size, the highest baseStats column 7 among members (only while
							// flag 0 is set), and the count of item 68. The first achievement
							// whose next goal is reached wins. Achievement 3 needs an exact match;
							// the others need at least the goal.
							player.stats[4] = world.memberCount;
							if (progress.flags[0] > 0) {
								player.stats[5] = world.baseStats[player.memberIds[0]][7];
								if (world.memberCount > 1) {
									for (int j = 1; j < world.memberCount; j++) {
										if (world.baseStats[player.memberIds[j]][7] > player.stats[5])
											player.stats[5] = world.baseStats[player.memberIds[j]][7];
									}
								}
							}
							player.stats[8] = world.itemCounts[68];
							player.achievementIndex = -1;
							for (int i = 0; i < player.achievementLevels.length; i++) {
								if (player.achievementLevels[i] < player.achievementGoals[i].length
										&& i < player.stats.length) {
									if (i == 3) {
										if (player.stats[i] == player.achievementGoals[i][player.achievementLevels[i]][0]) {
											player.achievementIndex = i;
											break;
										}
									} else if (player.stats[i] >= player.achievementGoals[i][player.achievementLevels[i]][0]) {
										player.achievementIndex = i;
										break;
									}
								}
							}

							// 触发成就
							if (player.achievementIndex != -1) {
								screenState = 3;
								player.mode = 23;
								world.setAction(0, 2, world.currentSlot);
								player.loadAchievements();
								// The achievement art and tables load on the first unlock and stay
								// loaded after that.
								if (player.achievementImage == null) {
									try {
										player.achievementImage = Image.createImage("/qt/achieve.png");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (player.achievementModules == null)
									player.achievementModules = player.loader.readTable("/uinum/achievemodule.txt");
								if (player.achievementFrames == null)
									player.achievementFrames = player.loader.readFrames("/uinum/achieveframes.txt");
             
								for (int j = 0; j < player.achievementAnim.length; j++)
									player.achievementAnim[j] = 0;
								player.scrollTop = 0;
								player.menuSource = 3;
							}
						}
					}
				}
            
				// 触发重绘
				if (running) {
					// serviceRepaints waits for the pending paint to finish, so drawing of this
					// frame ends before the next pass starts.
					repaint();
					serviceRepaints();
				}
			
				// 帧率限制
				frameEndTime = System.currentTimeMillis();
				// A frame takes at least 80 ms, about 12.5 frames a second; time lost on a slow
				// frame is not made up.
				if (frameEndTime - frameStartTime < 80L)
					Thread.sleep(80L - (frameEndTime - frameStartTime));
			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the 320x240 screen to black, then draws for screenState. Scene parts are drawn in the
	 * order layers 0, 2, 3, sprites, layer 4 and foreground, with effects in between, so each
	 * later call covers the earlier ones.
	 */
	protected final void paint(Graphics g) {
		graphics = g;
		DirectUtils.getDirectGraphics(graphics);	
		graphics.setFont(font);
				
		graphics.setColor(0);
		graphics.setClip(0, 0, 320, 240);
		graphics.fillRect(0, 0, 320, 240);
		
		switch (screenState) {
		case 2:
			// Three sprite states replace the whole scene with a white flash. When group 53
			// reaches state[19] 3, paint also starts a 3-frame shake through viewport fields and
			// drawPending, which the next update uses.
			if (this.world.sprites[46] != null
					&& this.world.sprites[46][0].state[1] == 2
					&& this.world.sprites[46][0].state[20] == 12) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 320, 240);
			} else if (this.world.sprites[53] != null
					&& this.world.sprites[53][0].state[1] == 1
					&& this.world.sprites[53][0].state[19] < 4) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 320, 240);
				if (this.world.sprites[53][0].state[19] == 3) {
					this.viewport.shaking = true;
					drawPending = true;
					this.viewport.shakeFrames = 3;
				}
			} else if (world.sprites[2] != null && world.unlockFlags[1] >= 1 && 
					world.sprites[2][0].state[1] == 10 &&
					world.sprites[2][0].state[19] < 10 && 
					world.sprites[2][0].state[20] == 37) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 320, 240);
			} else {
				// 闪烁时用红色覆盖背景
				if (flashTimer % 2 == 0) {
					// Odd flashTimer values replace layers 0 and 2 with solid red; everything from
					// layer 3 on is still drawn on top.
					renderer.drawLayer(viewport, level, 0);
					renderer.drawLayer(viewport, level, 2);
				} else {
					graphics.setColor(16711680);
					graphics.fillRect(0, 0, 320, 240);
				}
				
				renderer.drawLayer(viewport, level, 3);
				
				if (level == 5 || level == 10 || level == 20 || level == 25)
					effects.drawBossWarning();

				if (level == 0)
					effects.drawBase();
				
				this.world.drawSprites(this.world.drawOrder);
				
				effects.drawHits();
				effects.drawItems();
				
				renderer.drawLayer(viewport, level, 4);
				
				effects.drawFront();
				effects.drawOverlay();
				
				this.world.drawForeground(this.world.drawOrder);
			}
			if (player.mode == 0)
				player.draw();
			break;
		case 3:
			// The listed modes draw their own full screen; every other mode shows the map and
			// sprites behind the menu.
			if (player.mode != 35 &&
					player.mode != -2 &&
					player.mode != -1 &&
					player.mode != 12 &&
					player.mode != 13 &&
					player.mode != 5 &&
					player.mode != 16 &&
					player.mode != 15 &&
					player.mode != 17 &&
					player.mode != 27 &&
					player.mode != 50 &&
					player.mode != 34) {
				renderer.drawLayer(viewport, level, 0);
				renderer.drawLayer(viewport, level, 2);
				renderer.drawLayer(viewport, level, 3);
				
				if (level == 0)
					effects.drawBase();
				
				world.drawSprites(world.drawOrder);
				renderer.drawLayer(viewport, level, 4);
			}
			player.draw();
			break;
		case 4:
			// Event 0 is a text screen on black; positive events draw the map behind them.
			if (this.sequencer.eventId > 0) {
				renderer.drawLayer(this.viewport, this.level, 0);
				renderer.drawLayer(this.viewport, this.level, 2);
				renderer.drawLayer(this.viewport, this.level, 3);
				
				if (this.level == 0)
					this.effects.drawBase();

				if (this.level == 5 || this.level == 10 || this.level == 20 || this.level == 25)
					this.effects.drawBossWarning();

				this.world.drawSprites(this.world.drawOrder);
				renderer.drawLayer(viewport, level, 4);
				this.world.drawForeground(this.world.drawOrder);
				effects.drawItems();
				effects.drawHits();
			}
			
			if (this.player.currentScreen == this.player.mainScreen && this.sequencer.eventId > 0)
				this.player.draw();

			switch (this.sequencer.eventId) {
			case 0:
				if (this.sequencer.eventStates[this.sequencer.eventId] == 1) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);
					// The story text rises as counters[1] grows: its bottom sits at 215 minus the
					// counter, and the strip drawn afterwards from y 215 hides anything lower. At
					// counter 60 the text ends at y 155.
					player.drawWrapped(player.storyTexts[0], 20, 215 - sequencer.counters[1], 280, 0, player.lineHeight,
							16777215, Graphics.BOTTOM | Graphics.LEFT);
					graphics.setColor(6506827);
					graphics.fillRect(0, 215, 320, 30);
					player.drawPrompt(player.continueHint, 160, 238, Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
				
			case 1:
				if (this.sequencer.eventStates[this.sequencer.eventId] == 1) {
					switch (this.sequencer.step) {
					case 6:
						this.player.prepareDialog();
						this.player.dialogFrame.paint(graphics, 0, 0);
						// The graphics origin is shared, so every translate must be followed by
						// its reverse before the next drawing.
						this.translate(0, 10);
						
						// Line i is anchored by its bottom at textBox[2] plus 20 plus i times
						// (fontHeight minus 1).
						for (int i = 0; i < this.player.tutorialTexts[0].length; i++) {
							this.player.drawWrapped(this.player.tutorialTexts[0][i], 160, this.player.textBox[2] + 20
									+ i * (this.player.fontHeight + 1 - 2), this.player.textBox[1]
									+ 60, 0, this.player.lineHeight,
									this.player.colors[3], Graphics.BOTTOM | Graphics.HCENTER);
						}
				
						this.translate(0, -10);
						this.translate(0, 24); 
						this.drawImage(this.player.icons[39], 160,
								174, Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
						this.translate(0, -24);
						break;
					default:
						break;
					}
				}
				break;
				
			case 2:
				if (this.sequencer.eventStates[this.sequencer.eventId] == 1) {
					switch (this.sequencer.step) {
					case 13:
						// A white fill is drawn on even counter values only, so the screen blinks
						// every other tick while counters[0] runs.
						if (this.sequencer.counters[0] % 2 == 0) {
							this.graphics.setColor(16777215);
							this.graphics.fillRect(0, 0, 320, 240);
						}
						break;
						
					case 15:
						this.player.prepareDialog();
						this.player.dialogFrame.paint(graphics, 0, 0);
						this.translate(0, 16);
						this.player.drawWrapped(this.player.storyTexts[1], 160,
								this.player.textBox[2] + 20,
								this.player.textBox[1] + 20, 0, this.player.lineHeight,
								this.player.colors[3], Graphics.BOTTOM | Graphics.HCENTER);
						this.translate(0, -16);
						this.translate(0, 24); 
						this.drawImage(this.player.icons[39], 160,
								174, Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
						this.translate(0, -24);
						break;
					default:
						break;
					}
				}
				break;
				
			case 4:
				if (this.sequencer.eventStates[this.sequencer.eventId] == 1) {
					switch (this.sequencer.step) {
					case 8:
						this.player.prepareDialog();
						this.player.dialogFrame.paint(graphics, 0, 0);
						this.translate(0, 16);
						this.player.drawWrapped(this.player.storyTexts[2], 160,
								this.player.textBox[2] + 30,
								this.player.textBox[1], 0, this.player.lineHeight,
								this.player.colors[3], Graphics.BOTTOM | Graphics.HCENTER);
						this.translate(0, -16);
						this.translate(0, 24); 
						this.drawImage(this.player.icons[39], 160,
								174, Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
						this.translate(0, -24);
						break;
					default:
						break;
					}
				}
				break;
				
			case 6:
				if (this.sequencer.eventStates[this.sequencer.eventId] == 1) {
					switch (this.sequencer.step) {
					case 3:
						if (this.sequencer.counters[0] % 2 == 0) {
							this.graphics.setColor(16777215);
							this.graphics.fillRect(0, 0, 320, 240);
						}
						break;
					case 8:
						this.player.prepareDialog();
						this.player.dialogFrame.paint(graphics, 0, 0);
						this.translate(0, 15);
						this.drawImage(this.player.portraits[6], 10, 183, Graphics.BOTTOM | Graphics.LEFT, 0, 0);
						this.translate(0, -15);
						this.translate(0, 16);
						this.player.drawWrapped(
								"找到合适的地方，将蛋孵化出来。驯养他成为你的好帮手。",
								this.player.textBox[0], this.player.textBox[2], this.player.textBox[1],
								0, 2, this.player.colors[7], 0);
						this.translate(0, -16);
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
			
			switch (this.sequencer.choice) {
			// The choice-1 prompt draws the dialog frame, a face, a portrait and a fixed line,
			// each inside its own translate pair.
			case 1:
				this.player.prepareDialog();
				this.player.dialogFrame.paint(graphics, 0, 0);
				this.translate(0, 18);
				this.drawImage(this.player.faces[1], this.player.facePos[1][0],
						this.player.facePos[1][1], Graphics.BOTTOM | Graphics.LEFT, 0, 0);
				this.translate(0, -18);
				this.translate(0, 15);
				this.drawImage(this.player.portraits[1], this.player.portraitPos[1][0], this.player.portraitPos[1][1],
						Graphics.BOTTOM | Graphics.LEFT, 0, 0);
				this.translate(0, -15);
				this.translate(0, 16);
				this.player.drawWrapped(
						"奥利维亚，快看，火龙蛋就快孵化！",
						this.player.textBox[0], this.player.textBox[2], this.player.textBox[1],
						0, 2, this.player.colors[7], 0);
				this.translate(0, -16);
				break;
			default:
				break;
			}
			break;
			
		case 5:
			renderer.drawLayer(viewport, level, 0);
			renderer.drawLayer(viewport, level, 2);
			renderer.drawLayer(viewport, level, 3);
			
			if (level == 0)
				effects.drawBase();
			
			this.world.drawSprites(this.world.drawOrder);
			renderer.drawLayer(viewport, level, 4);
			this.world.drawForeground(this.world.drawOrder);
			
			// The bars are 120 minus fadeLevel tall each, one from the top and one from the
			// bottom. fadeLevel 100 leaves 20 px bars, 0 covers the whole screen, and 60 covers y
			// 0..60 and 180..240.
			graphics.setColor(0);
			// 上下两条黑边
			graphics.fillRect(0, 0, 320, 120 - fadeLevel);
			graphics.fillRect(0, 120 + fadeLevel, 320, 120 - fadeLevel);
			break;
		case 6:
			player.draw();
			break;
		case 7:
			// The boss intro reuses the gameplay drawing, including the white flashes and the
			// shake trigger, and then always draws the player layer.
			if (world.sprites[46] != null && 
					world.sprites[46][0].state[1] == 2 && 
					world.sprites[46][0].state[20] == 12) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 320, 240);
				break;
			}
			if (this.world.sprites[53] != null
					&& this.world.sprites[53][0].state[1] == 1
					&& this.world.sprites[53][0].state[19] < 4) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 320, 240);
				if (this.world.sprites[53][0].state[19] == 3) {
					this.viewport.shaking = true;
					drawPending = true;
					this.viewport.shakeFrames = 3;
				}
				break;
			}
				
			if (flashTimer % 2 == 0) {
				renderer.drawLayer(viewport, level, 0);
				renderer.drawLayer(viewport, level, 2);
			} else {
				graphics.setColor(16711680);
				graphics.fillRect(0, 0, 320, 240);
			}
			
			renderer.drawLayer(viewport, level, 3);
			
			if (level == 5 || level == 10 || level == 20 || level == 25)
				effects.drawBossWarning();
	
			if (level == 0)
				effects.drawBase();
			
			world.drawSprites(world.drawOrder);
			effects.drawHits();
			effects.drawItems();
			
			renderer.drawLayer(viewport, level, 4);
			
			effects.drawFront();
			effects.drawOverlay();
			
			this.world.drawForeground(this.world.drawOrder);
			
			player.draw(); 
			break;
		case 8:
			switch (this.sequencer.endingPhase) {
			case 0:
			case 1:
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				player.drawWrapped("感谢您的支持，游戏已通关。",
					160, 85, 300, 0, 10, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
				player.drawWrapped("更多精彩后续内容，敬请期待《守护传说2》",
					160, 135, 300, 0, 10, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
				
				if (sequencer.endingPhase == 1)
					player.drawPrompt(player.continueHint, 160, 238, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			default:
				break;
			}
			break;
		case 10:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			
			switch (this.sequencer.phase) {
			case 0:
				player.drawText("读取：" + this.sequencer.counters[0] * 7 + "%", 160,
						186, player.colors[6], Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Cast sprites are drawn 40 px right and 50 px down, and the shift is undone right
				// after.
				translate(40, 50);
				this.world.drawSprites(this.sequencer.introCast[this.sequencer.introIndex]);
				translate(-40, -50);
				
				if (this.sequencer.phase == 1 || this.sequencer.phase == 3
						|| this.sequencer.phase == 5) {
					if (this.sequencer.counters[0] > 0) {
						player.drawTyped(
								this.sequencer.introTexts[this.sequencer.introIndex][this.sequencer.phase / 2],
								this.player.textBox[0], 140,
								this.player.textBox[1], 0, 3, this.player.colors[7], 0,
								this.sequencer.counters[0]);
					}
					if (this.sequencer.counters[0] >= this.sequencer.introTexts[this.sequencer.introIndex][this.sequencer.phase / 2]
							.length())
						player.drawText("按0键跳过", 160, 230,
								this.player.colors[6], Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
			case 7:
				player.drawText("读取：" + this.sequencer.counters[0] * 9 + "%", 160,
						186, player.colors[6], Graphics.TOP | Graphics.HCENTER);
				break;
			default:
				break;
			}
			break;
		case 888: // 暂停画面
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			graphics.setColor(16711680);
			graphics.drawString("按5键继续游戏", 160, 120, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		default:
			break;
		}

	}

	/**
	 * 带变换的图像区域绘制
	 * @param src 源图像
	 * @param sx 源区域左上角X坐标
	 * @param sy 源区域左上角Y坐标
	 * @param width 源区域宽度
	 * @param height 源区域高度
	 * @param x 绘制X坐标
	 * @param y 绘制Y坐标
	 * @param anchor 锚点
	 * @param trans 变换参数
	 * @param offsetX X偏移
	 * @param offsetY Y偏移
	 */
	public final void drawRegion(Image src, int sx, int sy, int width,
			int height, int x, int y, int anchor, int trans,
			int offsetX, int offsetY) {
		// Null images are skipped. Graphics.drawRegion takes the transform before the position, so
		// trans moves ahead of x and y in the call, and the offsets are added to the anchor point.
		if (null != src) {
			graphics.drawRegion(src, sx, sy, width, height, trans, x + offsetX,
					y + offsetY, anchor);
		}
	}
	
	/**
	 * 支持偏移的图像绘制
	 * @param img 图像资源
	 * @param x 绘制X坐标
	 * @param y 绘制Y坐标
	 * @param anchor 锚点
	 * @param offsetX X偏移
	 * @param offsetY Y偏移
	 */
	public final void drawImage(Image img, int x, int y,
			int anchor, int offsetX, int offsetY) {
		// Null images are skipped, and the offsets are added to the anchor point.
		if (null != img) {
			graphics.drawImage(img, x + offsetX, y + offsetY,
					anchor);
		}
	}

	/**
	 * 存档
	 */
	public final void saveGame() throws Exception {
		// The version is set to 1 on every save.
		saveData[0] = saveVersion = 1;
		
		saveData[314] = player.language;
		
		// Only the controlled slot (1..4) is copied: attrs 1..3 go to 2 plus (slot-1)*3, and state
		// 5..9 go to 14 plus (slot-1)*5, so slot 2 uses 5..7 and 19..23. Other slots keep whatever
		// saveData already held, and slot 0 writes nothing.
		if (world.sprites != null && world.currentSlot != 0 && world.sprites[world.currentSlot] != null) {
			for (int i = 1; i < 4; i++)
				saveData[i + 1 + (world.currentSlot - 1) * 3] = 
				world.sprites[world.currentSlot][0].attrs[i];

			for (int i = 5; i <= 9; i++)
				saveData[i + 14 - 5 + (world.currentSlot - 1) * 5] = 
				world.sprites[world.currentSlot][0].state[i];
		}

		// Item counts start at index 34, so more than 81 items would reach the equipment block at
		// 115.
		if (world.itemCounts != null) {
			for (int i = 0; i < world.itemCounts.length; i++) {
				saveData[i + 34] = world.itemCounts[i];
			}
		}

		// The three equipment sets sit at fixed offsets 115, 130 and 163. To stay apart, set 0
		// must have at most 15 entries and set 1 at most 33.
		if (player.equipSets != null) {
			for (int i = 0; i < player.equipSets[0].length; i++)
				saveData[i + 115] = player.equipSets[0][i];

			for (int i = 0; i < player.equipSets[1].length; i++)
				saveData[i + 130] = player.equipSets[1][i];

			for (int i = 0; i < player.equipSets[2].length; i++)
				saveData[i + 163] = player.equipSets[2][i];
		}

		saveData[193] = progress.chapter;
		saveData[194] = sequencer.eventId;

		if (sequencer.eventStates != null) {
			for (int i = 0; i < sequencer.eventStates.length; i++)
				saveData[i + 195] = sequencer.eventStates[i];
		}

		if (progress.flags != null) {
			// Exactly 25 flags are saved, to 205..229, whatever the length of flags.
			for (int i = 0; i < 25; i++)
				saveData[i + 205] = progress.flags[i];
		}

		saveData[230] = world.memberCount;
		if (world.exp != null) {
			for (int i = 0; i < 4; i++)
				saveData[i + 231] = world.exp[i];
		}
		
		if (world.unlockFlags != null) {
			for (int i = 0; i < 4; i++)
				saveData[i + 236] = world.unlockFlags[i];
		}
		
		// The four baseStats rows start at 241 and sit 10 apart, so each row must have at most 10
		// columns.
		if (world.baseStats != null) {
			for (int i = 0; i < world.baseStats[0].length; i++) {
				saveData[i + 241] = world.baseStats[0][i];
				saveData[i + 251] = world.baseStats[1][i];
				saveData[i + 261] = world.baseStats[2][i];
				saveData[i + 271] = world.baseStats[3][i];
			}
		}
		
		saveData[281] = player.lives;
		// Index 282 holds pendingTask.
		saveData[282] = player.pendingTask;
		
		for (int i = 0; i < player.equipped.length; i++)
			saveData[i + 283] = player.equipped[i];

		saveData[286] = player.uniqueSkill;
		
		for (int j = 0; j < player.achievementLevels.length; j++) {
			saveData[j + 287] = player.achievementLevels[j];
		}

		for (int j = 0; j < player.stats.length; j++) {
			saveData[j + 296] = player.stats[j];
		}

		// The checklist index goes to 235, and only the state of that entry goes to 305; loadGame
		// marks all earlier entries finished.
		saveData[235] = script.checklistIndex;
		if (script.checklistIndex < script.checklistState.length)
			saveData[305] = script.checklistState[script.checklistIndex];

		for (int i = 0; i < world.moveTargets.length; i++)
			saveData[i + 306] = world.moveTargets[i];
		
		for (int i = 0; i < world.mapUnlocked.length; i++) {
			saveData[i + 309] = world.mapUnlocked[i];
		}

		saveData[313] = world.moveLevel;
		
		saveData[316] = player.codexFlags;
		// ladder[10][2] goes to 317 and column 0 of every ladder row to 318 on. The ladder
		// therefore needs at least 11 rows and, to fit in 350 ints, at most 32.
		saveData[317] = player.ladder[10][2];
		for (int i = 0; i < player.ladder.length; i++) {
			saveData[i + 318] = player.ladder[i][0];
		}

		// Each int becomes 4 big-endian bytes, 1400 in all, and readSave reads them back in the
		// same order.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int i = 0; i < saveData.length; i++)
			dos.writeInt(saveData[i]);
		
		// The store is created on first use. A store that already has records is overwritten at
		// record 1; otherwise the record is added, and the first record in a new store gets id 1.
		recordStore = RecordStore.openRecordStore("shouhuchuasuo", true);
		
		// 如果存档数据已存在，则更新；否则新增
		if (recordStore.getNumRecords() != 0) {
			recordStore.setRecord(1, baos.toByteArray(), 0, baos
					.toByteArray().length);
		} else {
			recordStore.addRecord(baos.toByteArray(), 0, baos
					.toByteArray().length);
		}
		// Exceptions are not caught here, so every caller in this class wraps saveGame in
		// try/catch.
		recordStore.closeRecordStore();
		dos.close();
		baos.close();
	}
	
	/**
	 * 只更新图鉴与亡者阶梯数据后存档
	 */
	public final void savePartial() throws Exception {
		// Only the codex and ladder entries are refreshed before the write; every other entry is
		// written as saveData last held it, from readSave or the last full save.
		saveData[316] = player.codexFlags;
		saveData[317] = player.ladder[10][2];
		for (int i = 0; i < player.ladder.length; i++) {
			saveData[i + 318] = player.ladder[i][0];
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int i = 0; i < saveData.length; i++)
			dos.writeInt(saveData[i]);

		recordStore = RecordStore.openRecordStore("shouhuchuasuo", true);
		// 如果存档数据已存在，则更新；否则新增
		if (recordStore.getNumRecords() != 0) {
			recordStore.setRecord(1, baos.toByteArray(), 0, baos
					.toByteArray().length);
		} else {
			recordStore.addRecord(baos.toByteArray(), 0, baos
					.toByteArray().length);
		}
		recordStore.closeRecordStore();
		dos.close();
		baos.close();
	}

	/**
	 * 读档
	 */
	private void readSave() {
		try {
			// Runs once, from the constructor. It reads record 1 back as 350 ints, and on any
			// exception the message is printed and the entries not yet read keep their earlier
			// values.
			recordStore = RecordStore.openRecordStore("shouhuchuasuo", true);
			if (recordStore.getNumRecords() != 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(recordStore
						.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
                
				for (int i = 0; i < saveData.length; i++)
					saveData[i] = dis.readInt();
                
				dis.close();
				bais.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读档时根据存档进度决定起始关卡
	 */
	public final void applyLoadedLevel() {
		// Must run before loadGame, because both act only while loadPending is 1 and loadGame
		// clears it. A saved eventId of 6 or more resumes on the base with the map unlocks
		// restored. Earlier saves restart at level 26 with eventId and the first 8 event states
		// set to zero.
		if (player.loadPending == 1) {
			if (saveData[194] >= 6) {
				level = 0;

				for (int i = 0; i < world.mapUnlocked.length; i++) {
					world.mapUnlocked[i] = saveData[i + 309];
				}
			} else {
				saveData[194] = 0;
				for (int i = 0; i < 8; i++)
					saveData[i + 195] = 0;
				
				level = 26;
				nextLevel = 26;
			}
		}
		drawPending = false;
	}
	
	/**
	 * 将存档数据恢复到游戏对象中
	 */
	public final void loadGame() {
		// The language is restored only on the first load after loadPending is set, and the flag
		// is then cleared.
		if (player.loadPending == 1) {
			player.language = saveData[314];
			player.loadPending = 0;
		}

		// The slot block is restored only when its saved HP entry is above 0, so a slot that was
		// never saved keeps its current values. state[29] then takes the restored HP.
		if (world.sprites != null && world.currentSlot != 0 && world.sprites[world.currentSlot] != null
				&& saveData[14 + (world.currentSlot - 1) * 5] > 0) {

			for (int i = 1; i < 4; i++)
				world.sprites[world.currentSlot][0].attrs[i] = saveData[i + 1 + (world.currentSlot - 1) * 3];

			for (int i = 5; i <= 9; i++)
				world.sprites[world.currentSlot][0].state[i] = saveData[i + 14 - 5 + (world.currentSlot - 1) * 5];
			world.sprites[world.currentSlot][0].state[29] = world.sprites[world.currentSlot][0].state[5];
		}
		
		if (world.itemCounts != null) {
			for (int i = 0; i < world.itemCounts.length; i++) {
				world.itemCounts[i] = saveData[i + 34];
			}
		}

		// 只恢复仍持有的装备
		if (player.equipSets != null) {
			// A set is restored only if its first saved entry is -1 or an item whose count is
			// still positive. The test needs itemCounts, so the items must be restored first.
			if (saveData[115] == -1 || world.itemCounts[saveData[115]] > 0) {
				for (int i = 0; i < player.equipSets[0].length; i++)
					player.equipSets[0][i] = saveData[i + 115];
			}

			if (saveData[130] == -1 || world.itemCounts[saveData[130]] > 0) {
				for (int i = 0; i < player.equipSets[1].length; i++)
					player.equipSets[1][i] = saveData[i + 130];
			}

			if (saveData[163] == -1 || world.itemCounts[saveData[163]] > 0) {
				for (int i = 0; i < player.equipSets[2].length; i++)
					player.equipSets[2][i] = saveData[i + 163];
			}
		}

		progress.chapter = saveData[193];

		sequencer.eventId = saveData[194];
		if (sequencer.eventStates != null) {
			for (int i = 0; i < sequencer.eventStates.length; i++)
				sequencer.eventStates[i] = saveData[i + 195];
		}

		// Flags are restored only when flag 0 was saved above 0; otherwise the current flags stay.
		if (progress.flags != null && saveData[205] > 0) {
			for (int i = 0; i < 25; i++)
				progress.flags[i] = saveData[i + 205];
		}

		world.memberCount = saveData[230];

		if (world.exp != null) {
			for (int i = 0; i < 4; i++)
				world.exp[i] = saveData[i + 231];
		}
		if (world.unlockFlags != null) {
			for (int i = 0; i < 4; i++)
				world.unlockFlags[i] = saveData[i + 236];
		}

		// baseStats are restored only when the first saved entry is above 100; otherwise the
		// current table stays.
		if (world.baseStats != null && saveData[241] > 100) {
			for (int i = 0; i < world.baseStats[0].length; i++) {
				world.baseStats[0][i] = saveData[i + 241];
				world.baseStats[1][i] = saveData[i + 251];
				world.baseStats[2][i] = saveData[i + 261];
				world.baseStats[3][i] = saveData[i + 271];
			}
		}

		// The requirements are rebuilt from baseStats column 7 the same way as after a
		// breakthrough: 50 or more gives 1, otherwise column 7 squared times 100.
		if (world.expNeeded != null) {
			for (int i = 0; i < 4; i++)
				if (world.baseStats[i][7] >= 50) {
					world.expNeeded[i] = 1;
				} else {
					world.expNeeded[i] = world.baseStats[i][7] * world.baseStats[i][7] * 100;
				}
		}

		player.lives = (short) saveData[281];
		player.pendingTask = saveData[282];
		
		for (int i = 0; i < player.equipped.length; i++) {
			player.equipped[i] = saveData[i + 283];
			// Equipment ids of 48 and up map to equipTable row id minus 48, so 50 uses row 2;
			// lower ids show no icon.
			if (player.equipped[i] >= 48) {
				player.equipIcons[i] = player.equipTable[player.equipped[i] - 48][0];
			} else {
				player.equipIcons[i] = -1;
			}
		}
		
		// applyEquipment runs before the current member's stats are recomputed below from
		// bonusStats.
		player.applyEquipment();
		
		// 按基础属性与加成重算当前角色数值，不超过上限
		if (world.currentSlot > 0) { 
			// Each derived value for member currentSlot minus 1 is base plus bonus, capped by
			// statCaps: state[6] comes from column 0, state[8] from 1, and attrs 1..3 from columns
			// 2..4. Columns 5 and 6 are column 4 plus bonus 4, divided by statDivisors 0 and 1 and
			// capped, so 40 plus 10 over 5 gives 10, cut to a cap of 8.
			if (world.baseStats[world.currentSlot - 1][0] + world.bonusStats[0] < 
					world.statCaps[world.currentSlot - 1][0])
				world.sprites[world.currentSlot][0].state[6] = 
						world.baseStats[world.currentSlot - 1][0] + world.bonusStats[0];
			else
				world.sprites[world.currentSlot][0].state[6] = 
						world.statCaps[world.currentSlot - 1][0];
			
			if (world.baseStats[world.currentSlot - 1][1] + world.bonusStats[1] < 
					world.statCaps[world.currentSlot - 1][1])
				world.sprites[world.currentSlot][0].state[8] = 
						world.baseStats[world.currentSlot - 1][1] + world.bonusStats[1];
			else
				world.sprites[world.currentSlot][0].state[8] = 
						world.statCaps[world.currentSlot - 1][1];
			
			if (world.baseStats[world.currentSlot - 1][2] + world.bonusStats[2] < 
					world.statCaps[world.currentSlot - 1][2])
				world.sprites[world.currentSlot][0].attrs[1] = 
						world.baseStats[world.currentSlot - 1][2] + world.bonusStats[2];
			else
				world.sprites[world.currentSlot][0].attrs[1] = 
						world.statCaps[world.currentSlot - 1][2];
			
			if (world.baseStats[world.currentSlot - 1][3] + world.bonusStats[3] < 
					world.statCaps[world.currentSlot - 1][3])
				world.sprites[world.currentSlot][0].attrs[2] = 
						world.baseStats[world.currentSlot - 1][3] + world.bonusStats[3];
			else
				world.sprites[world.currentSlot][0].attrs[2] = 
						world.statCaps[world.currentSlot - 1][3];
			
			if (world.baseStats[world.currentSlot - 1][4] + world.bonusStats[4] < 
					world.statCaps[world.currentSlot - 1][4])
				world.sprites[world.currentSlot][0].attrs[3] = 
						world.baseStats[world.currentSlot - 1][4] + world.bonusStats[4];
			else
				world.sprites[world.currentSlot][0].attrs[3] = 
						world.statCaps[world.currentSlot - 1][4];
			
			if ((world.baseStats[world.currentSlot - 1][4] + world.bonusStats[4]) / world.statDivisors[0] < 
					world.statCaps[world.currentSlot - 1][5])
				world.baseStats[world.currentSlot - 1][5] = 
						(world.baseStats[world.currentSlot - 1][4] + world.bonusStats[4]) / world.statDivisors[0];
			else
				world.baseStats[world.currentSlot - 1][5] = 
						world.statCaps[world.currentSlot - 1][5];
			
			if ((world.baseStats[world.currentSlot - 1][4] + world.bonusStats[4]) / world.statDivisors[1] < 
					world.statCaps[world.currentSlot - 1][6])
				world.baseStats[world.currentSlot - 1][6] = 
						(world.baseStats[world.currentSlot - 1][4] + world.bonusStats[4]) / world.statDivisors[1];
			else
				world.baseStats[world.currentSlot - 1][6] = 
						world.statCaps[world.currentSlot - 1][6];

			world.sprites[world.currentSlot][0].attrs[5] = world.baseStats[world.currentSlot - 1][5];
			world.sprites[world.currentSlot][0].attrs[6] = world.baseStats[world.currentSlot - 1][6];
			// Current values come from baseStats columns 8, 9 and 7 and replace the ones restored
			// from the slot block. HP and SP are then cut to their new maxima.
			world.sprites[world.currentSlot][0].state[5] =
					world.baseStats[world.currentSlot - 1][8];
			world.sprites[world.currentSlot][0].state[7] = 
					world.baseStats[world.currentSlot - 1][9];
			world.sprites[world.currentSlot][0].state[9] = 
					world.baseStats[world.currentSlot - 1][7];

			if (world.sprites[world.currentSlot][0].state[5] >
					world.sprites[world.currentSlot][0].state[6]) {
				world.sprites[world.currentSlot][0].state[5] = 
						world.sprites[world.currentSlot][0].state[6];
			}
			if (world.sprites[world.currentSlot][0].state[7] > 
					world.sprites[world.currentSlot][0].state[8]) {
				world.sprites[world.currentSlot][0].state[7] = 
						world.sprites[world.currentSlot][0].state[8];
			}
		}

		player.uniqueSkill = saveData[286];
		
		for (int i = 0; i < player.achievementLevels.length; i++) {
			player.achievementLevels[i] = saveData[i + 287];
		}

		for (int i = 0; i < player.stats.length; i++) {
			player.stats[i] = saveData[i + 296];
		}

		script.checklistIndex = saveData[235];
		if (script.checklistIndex < script.checklistState.length)
			script.checklistState[script.checklistIndex] = saveData[305];

		// 之前的checklist全部标记为完成
		if (script.checklistState != null && script.checklistIndex != 0) {
			// Every entry before the saved index is marked finished (3).
			for (int i = 0; i < script.checklistState.length
					&& i < script.checklistIndex; i++)
				script.checklistState[i] = 3;
		}

		for (int i = 0; i < world.moveTargets.length; i++)
			world.moveTargets[i] = (short) saveData[i + 306];

		for (int i = 0; i < world.mapUnlocked.length; i++) {
			world.mapUnlocked[i] = saveData[i + 309];
		}

		world.moveLevel = saveData[313];

		player.codexFlags = saveData[316];
		player.ladder[10][2] = (short) saveData[317];
		for (int i = 0; i < player.ladder.length; i++)
			player.ladder[i][0] = (short) saveData[i + 318];
	}

	/**
	 * 读取打包的图片资源：每张图前有4字节长度，长度为0时结束
	 */
	public final void loadImagePack(Image[] img, String path, int level) {
		// Each image is preceded by a 4-byte big-endian length, and a length of 0 ends the pack.
		// At end of stream, read returns -1, which masks to 0xFF and builds -1, so the loop stops
		// there too. Images fill img from index 0 in file order, and on failure the index and
		// length are reset so the next pack starts at index 0.
		try {
			InputStream is = getClass().getResourceAsStream(path);
			
			chunkLength = (is.read() & 0xFF) << 24;
			chunkLength |= (is.read() & 0xFF) << 16;
			chunkLength |= (is.read() & 0xFF) << 8;
			chunkLength |= is.read() & 0xFF;
			while (chunkLength > 0) {
				byte[] datas = new byte[chunkLength];

				// readFully waits until the whole image is read, since a single read may return
				// fewer bytes than asked.
				new DataInputStream(is).readFully(datas);
				img[chunkIndex] = Image.createImage(datas, 0, datas.length);

				chunkIndex++;

				chunkLength = (is.read() & 0xFF) << 24;
				chunkLength |= (is.read() & 0xFF) << 16;
				chunkLength |= (is.read() & 0xFF) << 8;
				chunkLength |= is.read() & 0xFF;
			}

			is.close();
			chunkIndex = 0;
			chunkLength = 0;
		} catch (Exception e) {
			chunkIndex = 0;
			chunkLength = 0;
			e.printStackTrace();
		}
	}

	/**
	 * The platform calls this when the canvas is hidden.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Called when the canvas is shown again; it only re-enables keys, and any 888 screen stays up
	 * until a resume key is pressed.
	 */
	public final void showNotify() {
		resumeGame();
	}
	
	/**
	 * During play, pausing opens the in-game pause menu (mode 11) instead of screen 888. On other
	 * screens the current screen and mode are saved and screen 888 is shown, unless it is already
	 * showing or the mode is 11, so a second pause cannot overwrite the saved pair. paused is set
	 * in every case, which stops the music logic in run from starting a track.
	 */
	public final void pauseGame() {
		KeyInput.enabled = false; // 屏蔽按键
		musicPlayer.stop(); // 停止背景音乐
		paused = 1;
		if (screenState == 2) {
			screenState = 3;
			player.mode = 11;
			player.pauseScreen = null;
			player.pauseScreen = player.buildMenu(player.options[5]);
			player.currentScreen = player.pauseScreen;
			player.currentScreen.selectedIndex = 0;
			if (null != player.currentScreen)
				player.currentScreen.activate();
		} else if (screenState != 888 && player.mode != 11) {
			// 保存当前状态，并切换到暂停画面
			savedScreen = screenState;
			savedMode = player.mode;
			screenState = 888;
		}
	}
	
	public final void resumeGame() {
		KeyInput.enabled = true; // 恢复按键
		// On screen 888 paused stays 1 until update restores the saved screen after a resume key.
		if (screenState != 888) {
			paused = 0;
		}
	}
	
	/**
	 * Wraps Graphics.translate for the story and intro drawing in paint.
	 */
	public final void translate(int deltaX, int deltaY) {
		graphics.translate(deltaX, deltaY);
	}

	public final void fillBand(int w, int e, int a, int h, int INFINITY) {
		graphics.setColor(0);
		graphics.fillRect(0, 180, 320, 64);
	}

	/**
	 * 从资源文件的指定偏移处读取一张图片（前4字节为长度）
	 */
	public final Image loadImageAtOffset(String path, long offset) {
		try {
			// Skips offset bytes, reads one length-prefixed image the way loadImagePack does, and
			// returns it; on any failure the message is printed and null is returned.
			InputStream is = getClass().getResourceAsStream(path);
			is.skip(offset);

			// The length is 4 big-endian bytes, so 00 00 12 34 gives 4660.
			int chunkLength = ((is.read() & 0xFF) << 24) |
                              ((is.read() & 0xFF) << 16) |
                              ((is.read() & 0xFF) << 8) |
                              (is.read() & 0xFF);
			byte[] datas = new byte[chunkLength];
			
			new DataInputStream(is).readFully(datas);
			is.close();

			Image img = Image.createImage(datas, 0, datas.length);
			
			System.gc();
			Thread.yield();
			
			return img;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

}
