package com.cyreno.cflnativeandroidutils;

/**
 * A minimal R implementation.
 */
public final class R
{
	private R() { }

	public static final class drawable
	{
		private drawable() { }
		public static final int icon_calendar_notification_small = 0x7f080147;
	}
	public static final class layout
	{
		private layout() { }
		public static final int cfl_nickname_dialog_layout = 0x7f0d0037;
	}
	public static final class string
	{
		private string() { }
		public static final int app_name = 0x7f120059;
	}
	public static final class style
	{
		private style() { }
		public static final int Theme_Transparent = 0x7f130192;
	}
	public static final class xml
	{
		private xml() { }
		public static final int network_security_config = 0x7f150004;
	}
}
