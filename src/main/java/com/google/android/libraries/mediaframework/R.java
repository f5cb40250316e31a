package com.google.android.libraries.mediaframework;

public final class R {
    public static final class style {
        public static final int DemoButton=0x7f0b00a4;
        public static final int PlayerTheme=0x7f0b00b3;
        public static final int RootTheme=0x7f0b00b4;
    }
    public static final class string {
        public static final int fullscreen_button=0x7f0a0034;
        public static final int logo_image=0x7f0a003a;
        public static final int overflow=0x7f0a003b;
        public static final int pause=0x7f0a003c;
        public static final int seekbar=0x7f0a0046;
        public static final int select_an_action=0x7f0a0047;
        public static final int time_current=0x7f0a0049;
        public static final int time_duration=0x7f0a004a;
    }
    public static final class layout {
        public static final int playback_control_layer=0x7f09002b;
        public static final int subtitle_layer=0x7f09002f;
        public static final int video_surface_layer=0x7f090032;
    }
    public static final class id {
        public static final int actions_container=0x7f070019;
        public static final int bottom_chrome=0x7f070026;
        public static final int fullscreen=0x7f070039;
        public static final int logo_image=0x7f070049;
        public static final int mediacontroller_progress=0x7f07004b;
        public static final int middle_section=0x7f07004e;
        public static final int pause=0x7f070057;
        public static final int subtitles=0x7f07007a;
        public static final int surface_view=0x7f07007b;
        public static final int time_current=0x7f070082;
        public static final int time_duration=0x7f070083;
        public static final int top_chrome=0x7f070089;
        public static final int video_title=0x7f07008f;
    }
    public static final class drawable {
        public static final int ic_action_full_screen=0x7f06006a;
        public static final int ic_action_overflow=0x7f06006b;
        public static final int ic_action_pause=0x7f06006c;
        public static final int ic_action_pause_large=0x7f06006d;
        public static final int ic_action_play=0x7f06006e;
        public static final int ic_action_play_large=0x7f06006f;
        public static final int ic_action_return_from_full_screen=0x7f060070;
        public static final int ic_launcher=0x7f060072;
    }
    public static final class color {
        public static final int transparent_black_hex_8=0x7f040061;
    }
}
