/*************************************************************************
 * 外挂按键映射类 
 */ 
public final class KeyInput
{
	/**
	 * Events OR bits into hold, pressed and released as they arrive; latchKeys copies them into
	 * the cur fields that the query methods read, so one frame sees a stable snapshot.
	 */
	private static int hold = 0, pressed = 0, released = 0;
	private static int curHold = 0, curPressed = 0, curReleased = 0;
	
	/**
	 * When false, each press or release clears all six fields instead of being recorded.
	 */
	public static boolean enabled = true;

	/**
	 * Maps a key code to one bit, and unknown codes give 0, which changes nothing. Several codes
	 * share a bit; for example, -21, -6 and 21 all give 0x10000.
	 */
	private static final int keyMask(final int keyCode, final boolean softLeft)
	{
		switch (keyCode)
		{
			case -22:
			case -7:
			case 22:
				return 0x20000;

			case -21:
			case -6:
			case 21:
				return 0x10000;

			case -20:
			case -5:
			case 20:
				return 0x40000;

			// -11 counts as 0x20000 only when softLeft is true.
			case -11:
				return softLeft ? 0x20000 : 0;

			case -4:
			case 5:
				return 0x8000;

			case -3:
			case 2:
				return 0x4000;

			case -2:
			case 6:
				return 0x2000;

			case -1:
			case 1:
				return 0x1000;

			case 35:
			case 106:
				return 0x400;

			case 42:
			case 117:
				return 0x800;

			case 48:
			case 109:
				return 0x1;

			case 49:
			case 114:
				return 0x2;

			case 50:
			case 116:
				return 0x4;

			case 51:
			case 121:
				return 0x8;

			case 52:
			case 102:
				return 0x10;

			case 53:
			case 103:
				return 0x20;

			case 54:
			case 104:
				return 0x40;

			case 55:
			case 118:
				return 0x80;

			case 56:
			case 98:
				return 0x100;

			case 57:
			case 110:
				return 0x200;
		}
		return 0;
	}

	public static final void resetKeys()
	{
		hold = 0;
		pressed = 0;
		released = 0;
		curHold = 0;
		curPressed = 0;
		curReleased = 0;
	}
	
	/**
	 * Pressed and released bits are cleared at each latch, while hold persists until releaseKey
	 * clears its bit. A press and release between two latches therefore still shows as pressed in
	 * the next frame.
	 */
	public static final void latchKeys()
	{
		curPressed = pressed;
		curHold = hold;		
		curReleased = released;

		pressed = 0;
		released = 0;		 
	}

	/**
	 * True when any bit of the mask is set, so a combined mask matches any one of its keys.
	 */
	public static final boolean isPressed(final int keyCode)
	{
		if((curPressed & keyCode) != 0)
		{
			return true; 
		}
		return false;
	}

	public static final boolean isReleased(final int keyCode)
	{
		if ((curReleased & keyCode) != 0)
		{
			return true;
		}
		return false;
	}

	public static final boolean isHeld(final int keyCode)
	{
		if ((curHold & keyCode) != 0)
		{
			return true;
		}		
		return false;
	}

	public static final void pressKey(final int keyCode, final boolean softLeft)
	{
		if (!enabled)
		{
			resetKeys();
			return;
		}

		int mask = keyMask(keyCode, softLeft);

		pressed |= mask;
		hold |= mask;
	}

	public static final void releaseKey(final int keyCode, final boolean softLeft)
	{
		if (!enabled)
		{
			resetKeys();
			return;
		}

		int mask = keyMask(keyCode, softLeft);

		released |= mask;
		hold &= ~mask;
	}
}
