/*
 * Parses a resource of comma-separated integers into tables. readFrames reads the resource byte by
 * byte, turns each non-blank line into an int row, and closes a table at each blank line or at the
 * end of input. readTable keeps only the first table, or returns an empty array if there is none.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * 文本表读取：每行一行整数（逗号分隔），空行分隔多个表
 */
public final class TableLoader
{
	/** 读取一个表 */
	int[][] readTable(String path)
	{
		int[][][] t = readFrames(path);
		return t.length > 0 ? t[0] : new int[0][];
	}

	/** 读取以空行分隔的多个表 */
	int[][][] readFrames(String path)
	{
		Vector tables = new Vector(), rows = new Vector();
		StringBuffer line = new StringBuffer();
		try
		{
			InputStream is = getClass().getResourceAsStream(path);
			for (int c = is.read(); ; c = is.read())
			{
				if (c == '\n' || c == -1)
				{
					String s = line.toString().trim();
					line.setLength(0);
					// Several blank lines in a row produce no empty tables.
					if (s.length() > 0)
						rows.addElement(parseRow(s));
					else if (rows.size() > 0)
					{
						tables.addElement(toTable(rows));
						rows.removeAllElements();
					}
					if (c == -1)
						break;
				} else if (c != '\r')
					line.append((char) c);
			}
			is.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Rows gathered before a read or parse error still form a table here. Such errors include
		// a missing resource or a field that is not an integer, such as the empty field left by a
		// trailing comma. A final table with no blank line after it is also closed here.
		if (rows.size() > 0)
			tables.addElement(toTable(rows));
		int[][][] result = new int[tables.size()][][];
		tables.copyInto(result);
		return result;
	}

	private static int[][] toTable(Vector rows)
	{
		int[][] t = new int[rows.size()][];
		rows.copyInto(t);
		return t;
	}

	private static int[] parseRow(String s)
	{
		Vector v = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == ',')
			{
				v.addElement(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		int[] row = new int[v.size()];
		for (int i = 0; i < row.length; i++)
			row[i] = Integer.parseInt((String) v.elementAt(i));
		return row;
	}
}
