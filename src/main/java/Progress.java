/**
 * 进度：章节与进度标志
 */
public final class Progress {

	int chapter;

	/**
	 * Sequencer.finish sets flags[0] after event 4 and flags[24] after event 7, each to 2.
	 */
	int[] flags = new int[25];
}
