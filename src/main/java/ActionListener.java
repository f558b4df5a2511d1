/**
 * 输入监听器
 */
public interface ActionListener
{
	/**
	 * Every caller shown passes 2, and Form's implementation ignores the value.
	 */
	void onAction(int action);
}
