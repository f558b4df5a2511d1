/*
 * Holds forms as named children and forwards activate, handleInput and paint to the one chosen by
 * setFormName. When no child has the requested name and capacity is used up, the current form
 * becomes null and all three calls do nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 全屏根布局，按名字保存多个表单
 */
public class RootScreen extends Component
{
	/** 当前表单 */
	private Form form;

	public RootScreen(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		children = new Component[capacity];
	}

	/** 让名字为 name 的表单成为当前表单，第一次用到时创建 */
	public void setFormName(String name)
	{
		form = (Form) find(name);
		if (form == null && childCount < capacity)
		{
			form = new Form(name, x, y, width, height);
			children[childCount++] = form;
		}
	}

	public Form getForm()
	{
		return form;
	}

	public void activate()
	{
		if (form != null)
			form.activate();
	}

	public void handleInput()
	{
		if (form != null)
			form.handleInput();
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		if (form != null)
			form.paint(g, offsetX, offsetY);
	}
}
