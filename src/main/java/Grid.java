/*
 * A focusable grid of cols × rows cells, each drawn as a rectangle with optional centred text from
 * cells. move walks one linear index across the cells. commit reports prefix + name + index to the
 * GameState given by setGameState, so setGameState has to be called before commit.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 网格：cols x rows 个格子，方向键在格子间移动，确定时报告 prefix + name + 格子序号
 */
public class Grid extends Component
{
	GameState gameState;
	int cols, rows, cell;
	/** 格子序号 */
	int index;
	/** 格子文字 */
	String[] cells = new String[0];

	public Grid(String name, int x, int y, int width, int height, int cols, int rows, int cell)
	{
		this.name = name;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.cols = cols;
		this.rows = rows;
		this.cell = cell;
		setFocusable(true);
	}

	public void setGameState(GameState gs)
	{
		gameState = gs;
	}

	/** 在格子间移动，越出边界时返回 false */
	boolean move(int dx, int dy)
	{
		// The index is split into column and row. With cols 3, index 4 is column 1, row 1; dx 1
		// gives index 5, while dx 2 leaves the grid, so the method returns false and index is
		// unchanged.
		int c = index % cols + dx, r = index / cols + dy;
		if (c < 0 || c >= cols || r < 0 || r >= rows)
			return false;
		index = r * cols + c;
		return true;
	}

	void commit()
	{
		gameState.setResult(prefix + name + index);
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		beginPaint(g, offsetX, offsetY);
		int w = width / cols, h = height / rows;
		for (int i = 0; i < cols * rows; i++)
		{
			int cx = x + offsetX + i % cols * w, cy = y + offsetY + i / cols * h;
			g.setColor(i == index && state == 1 ? cursorColor : borderColor);
			g.drawRect(cx, cy, w - 1, h - 1);
			if (i < cells.length && cells[i] != null)
			{
				g.setColor(textColor);
				g.drawString(cells[i], cx + w / 2, cy + (h - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		endPaint(g, offsetX, offsetY);
	}
}
