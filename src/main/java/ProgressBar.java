/*
 * Fills a bar in proportion to the value in its "value/max" text; for example, "30/120" on width
 * 80 fills 20 pixels. If there is no slash after the first character, or max is 0, only what
 * beginPaint and endPaint draw appears.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 进度条，text 为 "值/最大值"
 */
public class ProgressBar extends Label
{
	public ProgressBar(String name, int x, int y, int width, int height)
	{
		super(name, x, y, width, height);
		text = "0/1";
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		int slash = text.indexOf('/');
		int max = slash > 0 ? Integer.parseInt(text.substring(slash + 1)) : 0;
		if (max > 0)
		{
			int value = Math.min(max, Math.max(0, Integer.parseInt(text.substring(0, slash))));
			g.setColor(textColor);
			g.fillRect(x + offsetX, y + offsetY, value * width / max, height);
		}
		beginPaint(g, offsetX, offsetY);
		endPaint(g, offsetX, offsetY);
	}
}
