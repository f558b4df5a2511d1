/**
 * 按钮：确定时把 prefix + name 报告给游戏状态机
 */
public class Button extends Label
{
	GameState gameState;

	public Button(String name, int x, int y, int width, int height)
	{
		super(name, x, y, width, height);
		// Buttons start focusable and selected, so isSelectable holds unless a layout later clears
		// the selected flag.
		setFocusable(true);
		setSelected(true);
	}

	public void setGameState(GameState gs)
	{
		gameState = gs;
	}

	void commit()
	{
		// GameState.handleInput reads this result after the form's key pass, then clears it.
		gameState.setResult(prefix + name);
	}
}
