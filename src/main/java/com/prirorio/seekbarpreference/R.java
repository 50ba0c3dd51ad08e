package com.prirorio.seekbarpreference;

public final class R {
    public static final class color {
        public static final int gray_color=0x7f06001b;
        public static final int white_color=0x7f06001a;
    }
    public static final class drawable {
        public static final int icon=0x7f02013f;
    }
    public static final class id {
        public static final int current_value=0x7f0d0050;
        public static final int max_value=0x7f0d0052;
        public static final int min_value=0x7f0d0051;
        public static final int seek_bar=0x7f0d0053;
    }
    public static final class layout {
        public static final int dialog_slider=0x7f030022;
    }
    public static final class string {
        public static final int app_name=0x7f08007c;
        public static final int dialog_title=0x7f08007e;
        public static final int summary=0x7f08007d;
	}
}
