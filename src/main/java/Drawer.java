/*
 * Caches sprite-group data in 57-slot arrays indexed by group id. loadModules keeps section 0 of a
 * group's table file, and loadFrames keeps sections 1 to 5. Both read through
 * TableLoader.readFrames, so calling both parses the same file twice. loadImages keeps the group's
 * PNG as raw bytes. Slots that were never loaded stay null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 按精灵组保存的绘制数据，来自 /sprite/组号.txt 与 /sprite/组号.png
 * 数据文件依次为：模块表、帧表、动作帧表、攻击帧与攻击框表、攻击位移表、伤害表
 */
public final class Drawer
{
	/**
	 * Group ids index these arrays directly, so every id must be below 57.
	 */
	byte[][] imageData = new byte[57][];
	int[][][] moduleData = new int[57][][], frameData = new int[57][][], animData = new int[57][][];
	int[][][] actionFrames = new int[57][][];
	int[][] attackFrames = new int[57][];
	int[][][] attackBoxes = new int[57][][];
	/** 每组的位移与伤害表（交给 World.motionTables / hitTables） */
	int[][] motion = new int[57][], hits = new int[57][];
	private final TableLoader loader;

	Drawer(TableLoader loader)
	{
		this.loader = loader;
	}

	/** 载入帧、动作与攻击数据；kind 0 为角色，1 为物件 */
	void loadFrames(int[] ids, int count, int total, int kind)
	{
		for (int i = 0; i < count; i++)
		{
			int id = ids[i];
			// Ids at or above total are skipped, and their slots keep whatever was there before.
			if (id >= total)
				continue;
			int[][][] t = loader.readFrames("/sprite/" + id + ".txt");
			frameData[id] = t[1];
			// animData and actionFrames share one array, so a change made through either name
			// shows through the other.
			animData[id] = actionFrames[id] = t[2];
			// In section 3, row 0 lists the attack frames and the rest are boxes. Example: four
			// rows give one attack-frame list and three boxes.
			attackFrames[id] = t[3][0];
			int[][] boxes = new int[t[3].length - 1][];
			System.arraycopy(t[3], 1, boxes, 0, boxes.length);
			attackBoxes[id] = boxes;
			// Only the first row of sections 4 and 5 is kept.
			motion[id] = t[4][0];
			hits[id] = t[5][0];
		}
	}

	/** 载入模块表 */
	void loadModules(int[] ids, int count, int total)
	{
		for (int i = 0; i < count; i++)
			if (ids[i] < total)
				moduleData[ids[i]] = loader.readFrames("/sprite/" + ids[i] + ".txt")[0];
	}

	/** 读入图片原始数据 */
	void loadImages(int[] ids, int count)
	{
		for (int i = 0; i < count; i++)
		{
			try
			{
				InputStream is = getClass().getResourceAsStream("/sprite/" + ids[i] + ".png");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Copies byte by byte until read returns -1.
				for (int c = is.read(); c != -1; c = is.read())
					out.write(c);
				is.close();
				imageData[ids[i]] = out.toByteArray();
			} catch (Exception e)
			{
				// A missing or unreadable file leaves that slot unchanged, and the loop continues
				// with the next id; loadImages has no bound check on ids.
				e.printStackTrace();
			}
		}
	}
}
