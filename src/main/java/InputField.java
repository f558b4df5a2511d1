import javax.microedition.lcdui.Graphics;

/**
 * 输入框
 */
public final class InputField extends Component
{
	/** 输入框标签 */
	private Label textLabel;
	/** 光标闪烁时间 */
	private int blinkTicks = 0;
	/** 文本宽度 */
	private int textWidth;
	/** 游戏状态机 */
	GameState gameState;

	/**
	 * 构造函数
	 * 
	 * @param name 名字
	 * @param text 文本
	 * @param x x坐标
	 * @param y y坐标
	 * @param width 宽度
	 * @param height 高度
	 */
	public InputField(String name, String text, int x, int y, int width, int height)
	{
		this.name = name;
		this.text = text;
		// The width is cached to place the cursor, and setText recomputes it.
		this.textWidth = Session.stringWidth(text);
		this.textLabel = new Label(text, x, y, width, height);
		this.textLabel.setSelected(true);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		setFocusable(true);
	}

	/**
	 * 设置对齐方式
	 * 
	 * @param align 对齐方式
	 */
	public final void setAlignment(int align)
	{
		alignment = (byte) align;
		textLabel.setAlignment(align);
	}

	/**
	 * 设置输入监听器
	 * 
	 * @param listener 输入监听器
	 */
	protected final void setListener(ActionListener listener)
	{
		this.listener = listener;
		setState(2);
		// Only the first call creates the loader; the gameState passed to later calls is ignored.
		LayoutLoader.getInstance(gameState);
	}

	/**
	 * 设置文本信息
	 * 
	 * @param text 文本
	 */
	public final void setText(String text)
	{
		super.setText(text);
		this.text = text;
		this.textWidth = Session.stringWidth(this.text);
		this.textLabel.setText(text);
	}

	/**
	 * 确定输入
	 */
	protected final void commitInput()
	{
		listener.onAction(2);
		dismiss();
	}

	/**
	 * @inheritDoc
	 */
	public final void paint(Graphics g, int offsetX, int offsetY)
	{
		blinkTicks++;
		super.beginPaint(g, offsetX, offsetY);
		switch (state)
		{
			case 1:
				g.setColor(cursorColor);
				// In each 24-frame cycle the cursor shows on counts 13..23.
				if (blinkTicks % 24 > 12)
				{
					// The cursor sits one unit right of the text, centred vertically over
					// lineHeight.
					g.drawLine(x + offsetX + textWidth + unit, y + offsetY + (height - lineHeight) / 2,
							x + offsetX + textWidth + unit, y + offsetY + (height - lineHeight) / 2 + lineHeight);
				}
				break;
		}
		// The font size is pushed on every paint so the label follows later changes.
		textLabel.setFontSize(fontSize);
		textLabel.paint(g, offsetX, offsetY);
		super.endPaint(g, offsetX, offsetY);
	}
}
