package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia UI API 的替身（stand-in）：只包装一个 Graphics。
 */
public class DirectGraphics
{
	final Graphics graphics;

	DirectGraphics(Graphics g)
	{
		graphics = g;
	}
}
