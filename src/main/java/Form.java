/*
 * A container that routes key input among its children and draws them. While a child is active,
 * meaning an open combo list or an input field being edited, only that child is served: combo keys
 * move and commit its selection, and an input field waits for the native editor's commands.
 * Otherwise direction keys move a grid's cursor or move focus, and the OK key commits a button or
 * grid, or opens the combo or editor. A child that commits calls back onAction, which clears
 * active and restores focus. setGameState must be called before committing or editing, because
 * results and the display switch go through it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * 表单：容器，方向键在可选子组件间移动焦点，确定键提交按钮或网格，
 * 打开下拉框的列表或输入框的编辑器，并把按键交给它直到它提交
 */
public class Form extends Component implements ActionListener, CommandListener
{
	GameState gameState;
	/** 正在监听输入的子组件 */
	Component active;
	/** 输入框的原生编辑器 */
	javax.microedition.lcdui.TextBox editor;
	/**
	 * The same two commands are added to every editor, and commandAction tells them apart by
	 * identity.
	 */
	final Command ok = new Command("确定", Command.OK, 1), cancel = new Command("取消", Command.BACK, 1);

	public Form(String name, int x, int y, int width, int height)
	{
		this.name = name;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		children = new Component[capacity];
	}

	public void add(Component c)
	{
		// Children beyond capacity are silently dropped.
		if (childCount < capacity)
			children[childCount++] = c;
	}

	public void setGameState(GameState gs)
	{
		gameState = gs;
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		// The active child is skipped here and painted last, so it is drawn over its siblings.
		for (int i = 0; i < childCount; i++)
			if (children[i] != active)
				children[i].paint(g, x + offsetX, y + offsetY);
		// 打开的下拉列表画在最上层
		if (active != null)
			active.paint(g, x + offsetX, y + offsetY);
	}

	/** 按键处理 */
	public void handleInput()
	{
		// Navigation is blocked while a child is active; an active input field gets nothing here
		// and waits for commandAction.
		if (active != null)
		{
			if (active instanceof ComboBox)
			{
				// The selection wraps around: with 3 items, stepping back from 0 gives (0 + 3 − 1)
				// % 3 = 2. This assumes the combo has at least one child. Committing calls this
				// form's onAction, which clears active.
				if (KeyInput.isPressed(0x5014))
					active.selectedIndex = (active.selectedIndex + active.childCount - 1) % active.childCount;
				else if (KeyInput.isPressed(0xA140))
					active.selectedIndex = (active.selectedIndex + 1) % active.childCount;
				else if (KeyInput.isPressed(0x40020))
					active.commitInput();
			}
			return;
		}
		if (childCount == 0)
			return;
		// If focus rests on a child that is no longer selectable, activate moves it first.
		if (!children[selectedIndex].isSelectable())
			activate();
		Component c = children[selectedIndex];
		boolean grid = c instanceof Grid;
		// A grid takes a direction key first; focus leaves the grid only when move reports it
		// could not move that way. && binds tighter than ||, so each key is paired with its own
		// grid move.
		if (KeyInput.isPressed(0x4010) && !(grid && ((Grid) c).move(-1, 0))
				|| KeyInput.isPressed(0x1004) && !(grid && ((Grid) c).move(0, -1)))
			moveFocus(-1);
		else if (KeyInput.isPressed(0x8040) && !(grid && ((Grid) c).move(1, 0))
				|| KeyInput.isPressed(0x2100) && !(grid && ((Grid) c).move(0, 1)))
			moveFocus(1);
		else if (KeyInput.isPressed(0x40020) && c.isSelectable())
		{
			if (c instanceof Button)
				((Button) c).commit();
			else if (grid)
				((Grid) c).commit();
			else if (c instanceof ComboBox || c instanceof InputField)
			{
				// active is set before setListener so the child paints last and keys stop reaching
				// navigation; the editor opens only for input fields.
				active = c;
				c.setListener(this);
				if (c instanceof InputField)
					openEditor(c);
			}
		}
	}

	/** 焦点移到下一个可选的子组件 */
	void moveFocus(int step)
	{
		for (int i = 1; i < childCount; i++)
		{
			// Adding childCount × i keeps the sum non-negative when stepping back: selected 0,
			// count 4, i 1 gives (0 − 1 + 4) % 4 = 3. If no other child is selectable,
			// selectedIndex stays unchanged.
			int k = (selectedIndex + step * i + childCount * i) % childCount;
			if (children[k].isSelectable())
			{
				selectedIndex = k;
				break;
			}
		}
		activate();
	}

	/** 显示原生文本编辑器 */
	void openEditor(Component field)
	{
		// The editor title is the tip, or the name when the tip is empty; it starts from the
		// current text and accepts up to 32 characters of any kind.
		editor = new javax.microedition.lcdui.TextBox(field.tip.length() > 0 ? field.tip : field.name, field.text, 32, TextField.ANY);
		editor.addCommand(ok);
		editor.addCommand(cancel);
		editor.setCommandListener(this);
		Display.getDisplay(gameState.canvas.midlet).setCurrent(editor);
	}

	public void commandAction(Command cmd, Displayable d)
	{
		Component field = active;
		if (cmd == ok)
		{
			// The order matters: the text is stored first, commitInput then clears active through
			// onAction and dismisses the field, and the result is reported last.
			field.setText(editor.getString());
			field.commitInput();
			gameState.setResult(prefix + field.name);
		} else
		{
			// On cancel the text is unchanged and no result is reported; the field only loses its
			// listening state.
			field.dismiss();
			onAction(2);
		}
		editor = null;
		// Display goes back to the game canvas whichever command was chosen.
		Display.getDisplay(gameState.canvas.midlet).setCurrent(gameState.canvas);
	}

	/** 焦点落在可选的子组件上 */
	public void activate()
	{
		// Walks forward at most childCount steps; if nothing is selectable it ends back where it
		// began, and super.activate focuses nothing. With no children the loop does not run.
		for (int i = 0; i < childCount && !children[selectedIndex].isSelectable(); i++)
			selectedIndex = (selectedIndex + 1) % childCount;
		super.activate();
	}

	/** 子组件提交后回到导航 */
	public void onAction(int action)
	{
		// active is cleared before activate, so the next handleInput goes back to navigation.
		active = null;
		activate();
	}
}
