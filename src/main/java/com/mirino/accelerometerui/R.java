package com.mirino.accelerometerui;

/** Provides references to all the resources used in this module.
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow_key=0x7f020000;
        public static final int background=0x7f020001;
        public static final int buttons=0x7f020002;
        public static final int close=0x7f020003;
        public static final int cross1=0x7f020004;
        public static final int cross2=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int mypatch=0x7f020007;
        public static final int myphone=0x7f020008;
        public static final int old=0x7f020009;
        public static final int phone=0x7f02000a;
        public static final int test=0x7f02000b;
    }
    public static final class id {
        public static final int chrome=0x7f050000;
        public static final int image_view_cross=0x7f050001;
        public static final int imageview_arrow=0x7f050003;
        public static final int imageview_phone=0x7f050002;
        public static final int textview_lable=0x7f050004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int text_accelerometer=0x7f040000;
    }
}
