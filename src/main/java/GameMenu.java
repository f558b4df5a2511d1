/*
 * Draws and drives a full-screen 320 by 240 menu offering three games for free download. paint
 * shows the selected game's icon and text lines, flashing side markers, the row of game buttons
 * with a progress fill, the tip and the soft-key labels. handleInput moves the selection or leaves
 * the game. The two share selected, holdTicks and showExit; paint also reads repeatCount, which
 * handleInput never changes. A download request, or the back key once showExit is set, clears
 * running and destroys the MIDlet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏菜单
 */
public final class GameMenu
{
    /** 屏幕 */
    private GameCanvas host;
    /** session实例 **/
    Session session;
    /** 顶部图标*/
    Image[] icons;
    /**Tj显示按钮*/    
    Image[] buttonImages;
    /**session id*/
    int sessionId;
    /** 进度 */
    int holdTicks = 0;
    /** 进度最大值 */
    int holdDuration = 90;
    /** 进度条宽度 */
    private int progressBarWidth = 108;
    /**左右半角图标闪动标记*/
    int repeatCount = 0;
    /** 游戏数 */
    int itemCount = 3;
    /** 选中游戏 */
    int selected;
    /** 游戏标题 */
    private String[][] labels =
    {
        //---------------------------------
        {"剑侠春秋外传红蝶舞" ,
         "妙龄少女只身闯江湖" ,
         "免费下载(不含通信费)",
         } 
        ,
        //---------------------------------
        {"机甲神兵",
         "火爆机甲战争！" ,
         "扑朔迷离剧情！",
         "免费下载(不含通信费)",
        },
        //---------------------------------
        {"隋唐英雄传",
         "隋唐英雄快意恩仇！",
         "顶级动作游戏！圆你英雄梦！",
         "免费下载(不含通信费)",
        }      
       
    };
    /**温馨提示*/
    private String tipText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    /** 提示信息x坐标 */
    int screenWidth = 320;
    /** 边白 */
    int gap = 4;
    /** 跑信息位置 */
    int textX;
    /** 行高 */
    private int lineHeight;
    /** 退出显示状态 */
    boolean showExit;   
    /**外循环*/
    int frameCount;
    /**内循环*/
    int tickCount;

    /**
     * 创建游戏菜单
     * 
     * @param host 屏幕
     */
    public GameMenu(GameCanvas host)
    {
        this.host = host;

        // textX starts one full tip width left of zero, estimated as the tip length times the
        // width of one full-width character.
        textX = -tipText.length() * this.host.font.charWidth('我');
        lineHeight = this.host.font.getHeight();
    }

    /**
     * 初始化session
     */
    public final void initSession()
    {
        session = new Session(host.midlet);
        sessionId = Session.getSessionId();
    }

    /**
     * 取得游戏当前状态信息
     */
    public final String getInfo()
    {
        // Fields are joined by single spaces after a fixed prefix, so the order of the Session
        // calls fixes the format.
        return " 58 067 Z600 " + Session.getChannel() + " " +
                Session.getVersion() + " " + Session.getPlatform() + " " +
                Session.getRegion() + " " + Session.getSerial();
    }

    /**
     * 打开下载网址
     * 
     * @param index 0-2
     */
    private void openDownloadUrl(int index)
    {
        // Index 0 reads property Tj1Url, 1 reads Tj2Url and 2 reads Tj3Url from the application
        // properties.
        String urlKey = "Tj" + (index + 1) + "Url";
        String url = host.midlet.getAppProperty(urlKey);
        // 打开网址
        try
        {
            // A true result from platformRequest means the MIDlet must exit before the request is
            // served, so the game shuts down at once; on false or an exception it falls through
            // and shuts down anyway.
            if (host.midlet.platformRequest(url))
            {
                host.player.pendingScreen = null;
                host.running = false;
                host.midlet.destroy();
            }
        } catch (Exception e)
        {

        }

        // 退出游戏
        host.player.pendingScreen = null;
        host.running = false;
        host.midlet.destroy();
    }

    /**
     * 打开QQGame网址
     */
    public final void openQQGame()
    {
        // Uses the same request-then-shutdown sequence as openDownloadUrl, but with a fixed
        // property key.
        String url = host.midlet.getAppProperty("QQGameUrl");
        // 打开网址
        try
        {
            if (host.midlet.platformRequest(url))
            {
                host.player.pendingScreen = null;
                host.running = false;
                host.midlet.destroy();
            }
        } catch (Exception e)
        {

        }

        // 退出游戏
        host.player.pendingScreen = null;
        host.running = false;
        host.midlet.destroy();
    }

    /**
     * 绘制游戏菜单
     * 
     * @param g 图形对象
     */
    public final void paint(Graphics g)
    {
        //清背景色
        g.setColor(0x000000);
        // The clip is reset to the whole screen so a clip left by earlier drawing cannot cut off
        // the menu.
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
        
        //画顶部图标
        g.setColor(0xFFFFFF);       
        int imgWidth = icons[selected].getWidth();
        int imgHeight = icons[selected].getHeight();
        // The icon is centred horizontally: an icon 120 wide gives (320-120)>>1 = 100.
        g.drawImage(icons[selected], (320 - imgWidth) >> 1, 0, 0);
        //显示顶部标题
        for (int i = 0; i < labels[selected].length; i++)
        {
            // The text lines are centred at x 160 under the icon, spaced by the player's
            // lineSpacing.
            g.drawString(labels[selected][i], 160, imgHeight + i * host.player.lineSpacing, Graphics.TOP | Graphics.HCENTER);
        }

        if (!showExit)
        {
            //显示左右按钮
            int x = ((320 - icons[11].getWidth()) >> 1);
            // x2 mirrors x about the centre; if icons[11] is 108 wide, x = 106 and x2 = 214.
            int x2 = 320 - x;
            // downY places the button row below the icon plus one font line per text line.
            int downY = imgHeight + lineHeight * labels[selected].length;
            
            // When repeatCount is above 2 the markers sit 2 pixels closer to the centre, so
            // changing repeatCount makes them jump.
            if (repeatCount > 2)
            {
                g.drawImage(icons[9], x - 27 - 55, downY + 5, 0);
                g.drawImage(icons[10], x2 + 55, downY + 5, 0);
            } else
            {
                g.drawImage(icons[9], x - 27 - 2 - 55, downY + 5, 0);
                g.drawImage(icons[10], x2 + 55  + 2, downY + 5, 0);
            }
                    
            //右下载图标与进度条
            int buttonWidth = icons[3].getWidth();
            int buttonHeight = icons[3].getHeight();
            // Buttons start at x 89 and step by button width plus 20; icons 3 to 5 are drawn for
            // every game, then icon 6+selected is drawn over the chosen one.
            for (int i = 0; i < itemCount; i++)
            {
                g.drawImage(icons[3 + i], 89 + i * (buttonWidth + 20), downY, 0);
                
            }
            g.drawImage(icons[6 + selected], 89 + selected * (buttonWidth + 20), downY, 0);
            
            //显示滚动条
            g.setColor(0xDF0024);
            // The fill width is holdTicks*108/holdDuration; for example, 45 of 90 ticks gives 54
            // pixels. icons[11] is drawn over the fill as its frame.
            g.fillRect(x, downY + buttonHeight + 2,
                         (holdTicks * progressBarWidth / holdDuration), 9);
            g.drawImage(icons[11], x, downY + buttonHeight + 2, 0);
        }

        //显示温馨提示信息
        g.setColor(0xDF0024);        
        //下面温馨提示信息
        int textHeight = lineHeight << 1;
        // Anchor 0 means top-left, so the tip's top sits two font lines above the bottom edge.
        g.drawString(tipText, screenWidth, 240 - textHeight, 0);

        //左下免费下载按钮
        //右下返回按钮
        g.setColor(0xFFFFFF);
        g.drawString("免费下载", 2, 239, Graphics.BOTTOM | Graphics.LEFT);      
        // The right label reads exit in exit mode, where handleInput destroys the MIDlet on mask
        // 0x20000.
        if (showExit)
            g.drawString("退出", 318, 239, Graphics.RIGHT | Graphics.BOTTOM);
        else
            g.drawString("返回菜单", 318, 239, Graphics.RIGHT | Graphics.BOTTOM);      
    }

    /**
     * 按键处理
     */
    public final void handleInput()
    {
        // In exit mode only two checks run: mask 0x20000 quits, and mask 0x40020 or 0x10000 opens
        // the selected game's download.
        if (showExit)
        {
        	//退出游戏
            if (KeyInput.isPressed(0x20000)) 
            {
                host.player.pendingScreen = null;
                host.running = false;
                host.midlet.destroy();
                return;
            }

            //免费下载
            if ((KeyInput.isPressed(0x40020)) || (KeyInput.isPressed(0x10000)))
            {                
                openDownloadUrl(selected);
                return;                 
            }   
        }else
        {
	        //上
	        if (KeyInput.isPressed(0x4010) || (KeyInput.isPressed(0x1000)))
	        {
	            // Up wraps from 0 to itemCount-1; each selection change resets holdTicks so the
	            // progress fill restarts.
	            if (selected <= 0)
	                selected = itemCount -1;
	            else
	                selected--;
	            holdTicks = 0;  
	            return;
	        }
	
	        //下
	        if (KeyInput.isPressed(0x8040) || (KeyInput.isPressed(0x2100)) ||
	        	KeyInput.isPressed(0x80) || KeyInput.isPressed(0x200) ||
	        	KeyInput.isPressed(0x1) || KeyInput.isPressed(0x800) ||
	        	KeyInput.isPressed(0x400))
	        {              
	        	// Any of the listed masks moves down, wrapping from 2 back to 0.
	        	if (selected >= itemCount -1)
	                selected = 0;
	            else
	                selected++;
	            holdTicks = 0;
	            return;
	        }
	
	        //数字键1
	        if (KeyInput.isPressed(0x2))
	        {
	        	// Masks 0x2, 0x4 and 0x8 jump straight to games 0, 1 and 2.
	        	selected = 0;
	        	holdTicks = 0;
	            return;
	        }
	
	        //数字键2
	        if (KeyInput.isPressed(0x4))
	        {
	        	selected = 1;
	        	holdTicks = 0;
	            return;
	        }
	
	        //数字键3
	        if (KeyInput.isPressed(0x8))
	        {
	        	selected = 2;
	        	holdTicks = 0;
	            return;
	        }
	
	        //返回
	        if (KeyInput.isPressed(0x20000))
	        {
	            // Back hands control to player mode 5 and resets the selection so the next visit
	            // starts at the first game.
	            host.player.mode = 5;
	            selected = 0;
	            holdTicks = 0;
	            return;
	        }
	
	        //免费下载
	        if (KeyInput.isPressed(0x50020))
	        {
	            // 0x50020 covers three bits, so pressing any one of those keys requests the
	            // download.
	            openDownloadUrl(selected);
	        }
        }
    }
}
