/*
 * Draws a single text through Component's beginPaint, drawText and endPaint; the constructor also
 * uses the text as the component's name.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 标签
 */
public class Label extends Component
{
	public Label(String text, int x, int y, int width, int height)
	{
		this.name = text;
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		beginPaint(g, offsetX, offsetY);
		drawText(g, text, offsetX, offsetY);
		endPaint(g, offsetX, offsetY);
	}
}
