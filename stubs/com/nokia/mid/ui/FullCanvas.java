package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia UI API 的替身（stand-in）：没有注册库提供该 API，这里只是一个打开全屏模式的 Canvas。
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
