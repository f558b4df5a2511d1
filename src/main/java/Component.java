/*
 * Base for the UI widgets: it holds geometry, text, colours, images, an optional child array and a
 * state that is 0 idle, 1 focused or 2 listening for input. Subclass paint code uses beginPaint
 * for the background image, font and border, drawText for aligned text, and endPaint for the focus
 * outline. A container picks the focused child with selectedIndex and activate. A child that takes
 * input is given a listener with setListener, which moves it to state 2. commitInput then notifies
 * that listener and drops the child back to state 1.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面组件基类
 * 状态：0 空闲，1 获得焦点，2 激活（监听输入）
 */
public abstract class Component
{
	/** 尺寸单位 */
	static int unit = 4;
	/** 默认字体行高 */
	static int lineHeight = Font.getDefaultFont().getHeight();

	/**
	 * Defaults are empty strings rather than null, so find can compare any child name and Button
	 * can concatenate prefix and name.
	 */
	String name = "", text = "", tip = "", prefix = "";
	int x, y, width, height, minWidth, minHeight, padding, weight;
	Component[] children;
	/**
	 * Form sizes its children array from capacity, so at most 16 children are kept; selectedIndex
	 * indexes that array.
	 */
	int childCount, capacity = 16, itemCounter, childIndex, selectedIndex;
	int state, mode;
	boolean focusable, selected, showArrow;
	byte alignment;
	/**
	 * A borderColor of 0 turns the border off in beginPaint, so a pure black border cannot be
	 * drawn.
	 */
	int textColor = 0xFFFFFF, borderColor = 0x808080, cursorColor = 0xFFFF00, fontFace, fontSize;
	Image image, pressedImage;
	ActionListener listener;

	public abstract void paint(Graphics g, int offsetX, int offsetY);

	public void setText(String text) { this.text = text; }
	public void setAlignment(int align) { alignment = (byte) align; }
	public void setTip(String tip) { this.tip = tip; }
	public void setFontFace(int face) { fontFace = face; }
	public void setFontSize(int size) { fontSize = size; }
	public void setSelected(boolean b) { selected = b; }
	public void setFocusable(boolean b) { focusable = b; }
	public void setShowArrow(boolean b) { showArrow = b; }
	public void setTextColor(int c) { textColor = c; }
	public void setBorderColor(int c) { borderColor = c; }
	public void setCursorColor(int c) { cursorColor = c; }
	public void setWeight(int w) { weight = w; }
	public void setImage(Image img) { image = img; }
	public void setPressedImage(Image img) { pressedImage = img; }
	public void setMinWidth(int w) { minWidth = w; }
	public void setMinHeight(int h) { minHeight = h; }
	public void setPadding(int p) { padding = p; }
	public void setState(int s) { state = s; }
	public void setMode(int m) { mode = m; }

	/** 布局的 focusable 标记经 setSelected 传入，类型的能力经 setFocusable 设定 */
	public boolean isSelectable()
	{
		// Both flags must be set: the type decides whether it can ever take focus, and the layout
		// can switch it off per instance.
		return focusable && selected;
	}

	protected void setListener(ActionListener listener)
	{
		this.listener = listener;
		// State 2 makes beginPaint use pressedImage and marks the component as the one receiving
		// input.
		setState(2);
	}

	protected void commitInput()
	{
		// Works only after setListener has stored a listener. The listener runs first; dismiss
		// then puts this component back to state 1.
		listener.onAction(2);
		dismiss();
	}

	/** 容器的按键处理 */
	public void handleInput()
	{
	}

	public void dismiss()
	{
		setState(1);
	}

	/**
	 * 容器：让 selectedIndex 指向的可选子组件获得焦点，其余空闲
	 */
	public void activate()
	{
		// Only the selected child gets state 1, and only if it is selectable; every other child,
		// including one left in state 2, is reset to 0. If selectedIndex points at an unselectable
		// child, no child is focused.
		for (int i = 0; i < childCount; i++)
			children[i].setState(i == selectedIndex && children[i].isSelectable() ? 1 : 0);
	}

	protected void beginPaint(Graphics g, int offsetX, int offsetY)
	{
		// The pressed image is used only while listening (state 2) and only if one was set;
		// otherwise the normal image, if any, is drawn.
		Image img = state == 2 && pressedImage != null ? pressedImage : image;
		if (img != null)
			g.drawImage(img, x + offsetX, y + offsetY, 0);
		// Style 0 is plain; face and size come from the setters and default to 0.
		g.setFont(Font.getFont(fontFace, 0, fontSize));
		if (borderColor != 0)
		{
			g.setColor(borderColor);
			// Width and height are reduced by one so the outline stays inside the component's
			// bounds.
			g.drawRect(x + offsetX, y + offsetY, width - 1, height - 1);
		}
	}

	protected void endPaint(Graphics g, int offsetX, int offsetY)
	{
		// Input fields get no outline here; every other focused component gets one.
		if (state == 1 && !(this instanceof InputField))
		{
			g.setColor(cursorColor);
			// The cursor outline sits one pixel outside the bounds on every side, so it does not
			// cover the border.
			g.drawRect(x + offsetX - 1, y + offsetY - 1, width + 1, height + 1);
		}
	}

	/** 按对齐方式绘制文本：1 居中，2 右对齐，其余左对齐 */
	void drawText(Graphics g, String s, int offsetX, int offsetY)
	{
		g.setColor(textColor);
		int anchor = alignment == 1 ? Graphics.HCENTER : alignment == 2 ? Graphics.RIGHT : Graphics.LEFT;
		// Example with width 200: centred text is anchored at x 100, right-aligned text at 196
		// (one unit in from the edge), and left-aligned text at 4.
		int tx = alignment == 1 ? width / 2 : alignment == 2 ? width - unit : unit;
		// The text is centred vertically: with height 20 and lineHeight 16 the top of the text is
		// (20 − 16) / 2 = 2 pixels below y.
		g.drawString(s, x + offsetX + tx, y + offsetY + (height - lineHeight) / 2, Graphics.TOP | anchor);
	}

	/** 按名字查找子组件 */
	Component find(String n)
	{
		// Only direct children are searched, and the first match wins. The result is null when
		// there is no match, including when childCount is 0.
		for (int i = 0; i < childCount; i++)
			if (n.equals(children[i].name))
				return children[i];
		return null;
	}
}
