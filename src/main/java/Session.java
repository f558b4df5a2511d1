/*
 * Keeps the MIDlet and a session number in static fields set by the constructor, so the
 * constructor must run before any getter. The getters read application properties from the MIDlet
 * and the platform name from system properties. stringWidth measures text with the font whose
 * face, style and size are all 0.
 */
import javax.microedition.lcdui.Font;

/**
 * 会话：会话号与设备、应用信息（来自 game.jad 与系统属性）
 */
public final class Session
{
	private static gameMidlet midlet;
	private static int sessionId;

	public Session(gameMidlet m)
	{
		midlet = m;
		// The mask keeps the number non-negative.
		sessionId = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
	}

	public static int getSessionId() { return sessionId; }
	public static String getChannel() { return midlet.getAppProperty("Channel"); }
	public static String getVersion() { return midlet.getAppProperty("MIDlet-Version"); }
	public static String getRegion() { return midlet.getAppProperty("Region"); }
	public static String getSerial() { return midlet.getAppProperty("Serial"); }
	public static String getPlatform() { return System.getProperty("microedition.platform"); }

	/** 标签所用字体下的文本宽度 */
	public static int stringWidth(String s)
	{
		return Font.getFont(0, 0, 0).stringWidth(s);
	}
}
