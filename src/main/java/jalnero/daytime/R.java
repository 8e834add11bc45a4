package jalnero.daytime;

public final class R {

	public static final class attr {
	}

	public static final class drawable {
		public static final int icon = 0x7f020000;
	}

	public static final class id {
		public static final int dawn = 0x7f070001;
		public static final int dusk = 0x7f070004;
		public static final int phase = 0x7f070000;
		public static final int sunrise = 0x7f070002;
		public static final int sunset = 0x7f070003;
	}

	public static final class layout {
		public static final int clockwidget = 0x7f030000;
	}

	public static final class string {
		public static final int alldark = 0x7f050007;
		public static final int app_name = 0x7f050000;
		public static final int dawn = 0x7f050003;
		public static final int dusk = 0x7f050006;
		public static final int noon = 0x7f050002;
		public static final int past = 0x7f050009;
		public static final int sunrise = 0x7f050004;
		public static final int sunset = 0x7f050005;
		public static final int to = 0x7f050008;
		public static final int unknown = 0x7f050001;
	}

	public static final class style {
		public static final int bold = 0x7f060002;
		public static final int small = 0x7f060001;
		public static final int text = 0x7f060000;
	}

	public static final class xml {
		public static final int clockwidget = 0x7f040000;
	}
}
