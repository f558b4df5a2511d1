/*
 * Wraps text by characters. A line is drawn as soon as adding the next character would exceed the
 * width minus two units of padding, and each following line sits lineHeight lower. The remaining
 * text is drawn as the final line.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 多行文本框：文本按宽度折行
 */
public class TextBox extends Label
{
	public TextBox(String name, String text, int x, int y, int width, int height)
	{
		super(text, x, y, width, height);
		this.name = name;
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		beginPaint(g, offsetX, offsetY);
		g.setColor(textColor);
		int line = 0, start = 0;
		for (int i = 1; i <= text.length(); i++)
		{
			if (i == text.length() || Session.stringWidth(text.substring(start, i + 1)) > width - 2 * unit)
			{
				g.drawString(text.substring(start, i), x + offsetX + unit, y + offsetY + unit + line++ * lineHeight, 0);
				start = i;
			}
		}
		endPaint(g, offsetX, offsetY);
	}
}
