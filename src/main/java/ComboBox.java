/*
 * Implements a drop-down selector on a form. setText splits a comma-terminated option string into
 * one Button child per option. While the state is 2, paint draws the chosen child as the box face
 * and stacks every option beside it, flipped upward when the list would pass the form's bottom.
 * setListener puts the box into state 2 so the list opens. commitInput writes prefix plus the
 * chosen child's name into the game state, notifies the listener with action 2 and closes the box.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 下拉框
 */
public final class ComboBox extends Component implements ActionListener
{        
    /** 所属表单 */
    private Form form;
    /** 游戏状态机 */
    private GameState gameState;
    /** 箭头宽度 */
    private int arrowWidth = 3 * unit;

    /**
     * 构造函数
     * 
     * @param form 表单
     * @param name 名字
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param height 高度
     */
    public ComboBox(Form form, String name, int x, int y, int width, int height)
    {
        this.form = form;
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setFocusable(true);

        // Options are seeded at construction so a fresh box already has children to paint; only
        // text before each comma becomes an option, so "是,否," yields two items.
        setText("是,否,");
    }

    /**
     * 设置选项
     * 
     * @param items 选项字符串(用逗号隔开)
     */
    public final void setText(String items)
    {
        //复位
        childCount = 0;
        // Both counters restart at 0, so a new option string replaces the old children instead of
        // appending to them.
        itemCounter = 0;
        super.setText(items);
        this.text = items;

        String item;
        int start = 0, end = 0;
        // For "a,b," the commas at 1 and 3 give substrings "a" (0..1) and "b" (2..3); start then
        // moves past each comma. Text after the last comma is dropped, and two commas in a row
        // yield an empty option.
        for (int i = 0; i < items.length(); i++)
        {
            if (items.charAt(i) == ',')
            {
                end = i;
                item = items.substring(start, end);

                // Once childCount reaches capacity, further options are only logged and dropped.
                if (childCount > capacity - 1)
                {
                    System.out.println("Item index too big.");
                } else
                {
                    if (childCount == 0)
                    {
                        children = new Component[childCount + 1];
                    } else
                    {
                        // The array grows by exactly one slot per option, copying the existing
                        // children, so children.length stays equal to childCount.
                        Component[] grown = new Component[childCount + 1];
                        System.arraycopy(children, 0, grown, 0, childCount);
                        children = grown;
                    }
                    // Each option is narrower by arrowWidth so the arrow drawn in paint sits
                    // beside it, and copies the box's current style; later style changes reach
                    // children only where a setter forwards them, as setAlignment does.
                    children[childCount] = new Button(item, x, y, width - arrowWidth, height);
                    children[childCount].setShowArrow(showArrow);
                    children[childCount].setSelected(false);
                    children[childCount].setText(item);
                    children[childCount].setAlignment(alignment);
                    children[childCount].setTextColor(textColor);
                    children[childCount].setBorderColor(textColor);
                    children[childCount].setCursorColor(cursorColor);
                    children[childCount].setFontFace(fontFace);
                    children[childCount].setFontSize(fontSize);
                    if (children[childCount].isSelectable())
                    {
                        // childIndex numbers only selectable options, consecutively from 0.
                        children[childCount].childIndex = itemCounter++;
                    }
                    childCount++;
                }
                start = end + 1;
            }
        }
    }

    /**
     * 设置对齐方式
     * 
     * @param align 对齐方式
     */
    public final void setAlignment(int align)
    {
        alignment = (byte) align;
        for (int i = 0; i < childCount; i++)
        {
            children[i].setAlignment(alignment);
        }
    }

    /**
     * 设置游戏状态机
     * 
     * @param gs 游戏状态机
     */
    public final void setGameState(GameState gs)
    {
        gameState = gs;
    }

    /**
     * 设置输入监听器
     * 
     * @param listener 输入监听器
     */
    protected final void setListener(ActionListener listener)
    {
        this.listener = listener;
        // State 2 is the state paint treats as the open list.
        setState(2);
    }
    
    /**
     * 设置响应事件
     * @param action 事件
     */
    public final void onAction(int action)
    {
        // Any action reported to the box closes it.
        dismiss();
    }

    /**
     * 确定输入
     */
    protected final void commitInput()
    {
        // The result is stored before the listener is notified, so the listener can read the new
        // selection; the box is dismissed last.
        children[selectedIndex].dismiss();
        gameState.setResult(prefix + children[selectedIndex].name);
        listener.onAction(2);
        dismiss();
    }

    /**
     * @inheritDoc
     */
    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        super.beginPaint(g, offsetX, offsetY);

        // The chosen child takes the box's state and mode each frame, so it is drawn as the box
        // face.
        children[selectedIndex].setState(state);
        children[selectedIndex].setMode(mode);
        children[selectedIndex].paint(g, offsetX, offsetY);

        switch (state)
        {
            case 2:
                children[selectedIndex].setMode(mode);
                children[selectedIndex].paint(g, offsetX, offsetY);
                int x1 = 0, y1 = 0;
                //绘制子组件
                for (int i = 0; i < childCount; i++)
                {
                    children[i].setSelected(false);
                    x1 = offsetX;
                    y1 = 0;
                    // A box at x 0 opens its list to the right, one box width over. Example:
                    // height 20, 3 options, offsetY 0; if the list fits, option i sits at y1 =
                    // 20*i+1. If y+60 exceeds the form height, y1 = 20*i+1-40, so the last option
                    // lines up with the box row.
                    if (x == 0)//向右显示
                    {
                        x1 = offsetX + width;
                        if (y + childCount * height > form.height)//向上显示
                        {
                            y1 = offsetY + i * height + 1 - (childCount - 1) * height;
                        } else//向下显示
                        {
                            y1 = offsetY + i * height + 1;
                        }                       
                    } else//向左显示
                    {
                        // Going left, the list starts one row below the box and needs childCount+1
                        // rows, hence the extra height in the test; flipped up, the last option
                        // ends one row above the box.
                        if (y + (childCount + 1) * height > form.height)//向上显示
                        {
                            y1 = offsetY + (i + 1) * height + 1 - (childCount + 1) * height;
                        } else//向下显示
                        {
                            y1 = offsetY + (i + 1) * height + 1;
                        }
                    }
                    children[i].paint(g, x1, y1);
                }
                break;
        }
        super.endPaint(g, offsetX, offsetY);
        
        g.setColor(textColor);
        //绘制箭头
        if (showArrow)
        {
            // The arrow is a downward triangle in the rightmost arrowWidth strip. Its top edge
            // runs from unit/2 inside the strip to unit/2 from the right edge at 1.5 units down,
            // and its tip is centred at 2.5 units down.
            g.fillTriangle(x + offsetX + width - arrowWidth + unit / 2, y + offsetY + unit + unit / 2,
                           x + offsetX + width - unit / 2, y + offsetY + unit + unit / 2,
                           x + offsetX + width - arrowWidth / 2, y + offsetY + 2 * unit + unit / 2);
        }
    }
}
