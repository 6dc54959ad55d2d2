package com.oblalia.HubbleSpace;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int default_pic=0x7f020001;
        public static final int email=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int list_divider=0x7f020004;
        public static final int more_divmob_game_banner=0x7f020005;
        public static final int save=0x7f020006;
    }
    public static final class id {
        public static final int ads=0x7f060001;
        public static final int btndivmob=0x7f060002;
        public static final int divmobbanner=0x7f060000;
        public static final int thumbnail=0x7f060004;
        public static final int title=0x7f060005;
        public static final int viewer=0x7f060003;
        public static final int btnback=0x7f060006;
        public static final int spinner=0x7f060007;
        public static final int btnnext=0x7f060008;
        public static final int btnrandom=0x7f060009;
        public static final int listview=0x7f06000a;
        public static final int menu_about=0x7f06000b;
        public static final int menu_setwallpaper=0x7f06000c;
        public static final int menu_save=0x7f06000d;
        public static final int menu_shareimg=0x7f06000e;
        public static final int menu_sharelink=0x7f06000f;
        public static final int menuviewer_about=0x7f060010;
    }
    public static final class layout {
        public static final int imageviewer=0x7f030000;
        public static final int listview=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class menu {
        public static final int mainmenu=0x7f050000;
        public static final int viewermenu=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
