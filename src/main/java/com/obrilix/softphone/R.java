package com.obrilix.softphone;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_add_call = 2131165299;
        public static int ic_brand_badge = 2131165300;
        public static int ic_call = 2131165301;
        public static int ic_call_end = 2131165308;
        public static int ic_history = 2131165309;
        public static int ic_keypad = 2131165310;
        public static int ic_launcher_background = 2131165311;
        public static int ic_launcher_foreground = 2131165312;
        public static int ic_launcher_monochrome = 2131165313;
        public static int ic_mic = 2131165314;
        public static int ic_mic_off = 2131165315;
        public static int ic_pause = 2131165316;
        public static int ic_person = 2131165317;
        public static int ic_play = 2131165318;
        public static int ic_speaker = 2131165319;
        public static int ic_star = 2131165320;
        public static int ic_voicemail = 2131165321;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }
}
