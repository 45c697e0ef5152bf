package uk.co.cyvovel.auto;

public final class R {
    private R() {
    }

    public static final class string {
        /** Application name. */
        public static int app_name = 0x7f0c0001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        public static int AppTheme_Tube = 0x7f0d0001;
        public static int AppTheme_Video = 0x7f0d0002;
        public static int MainTheme = 0x7f0d0023;
        public static int TubeDialog = 0x7f0d002e;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f0f0000;
        public static int backup_rules = 0x7f0f0001;
        public static int data_extraction_rules = 0x7f0f0002;

        private xml() {
        }
    }

    public static final class drawable {
        public static int art_music = 0x7f05000a;
        public static int art_radio = 0x7f05000b;
        public static int art_resonance_ocean = 0x7f05000c;
        public static int art_resonance_rain = 0x7f05000d;
        public static int art_resonance_river = 0x7f05000e;
        public static int art_tube = 0x7f05000f;
        public static int ic_add = 0x7f050061;
        public static int ic_album = 0x7f050062;
        public static int ic_apps = 0x7f050063;
        public static int ic_arrow_back = 0x7f050064;
        public static int ic_bolt = 0x7f050065;
        public static int ic_car = 0x7f050066;
        public static int ic_check_circle = 0x7f050067;
        public static int ic_download = 0x7f050068;
        public static int ic_favorite = 0x7f050069;
        public static int ic_favorite_border = 0x7f05006a;
        public static int ic_hotspot = 0x7f05006b;
        public static int ic_info = 0x7f05006c;
        public static int ic_launcher = 0x7f05006d;
        public static int ic_layers = 0x7f05006e;
        public static int ic_library_music = 0x7f05006f;
        public static int ic_lock = 0x7f050070;
        public static int ic_mic = 0x7f050071;
        public static int ic_more_horiz = 0x7f050072;
        public static int ic_music_note = 0x7f050073;
        public static int ic_notifications = 0x7f050074;
        public static int ic_open_in_new = 0x7f050075;
        public static int ic_pause = 0x7f050076;
        public static int ic_person = 0x7f050077;
        public static int ic_play = 0x7f050078;
        public static int ic_queue_music = 0x7f050079;
        public static int ic_radio = 0x7f05007a;
        public static int ic_repeat = 0x7f05007b;
        public static int ic_router = 0x7f05007c;
        public static int ic_search = 0x7f05007d;
        public static int ic_shield = 0x7f05007e;
        public static int ic_shuffle = 0x7f05007f;
        public static int ic_skip_next = 0x7f050080;
        public static int ic_skip_previous = 0x7f050081;
        public static int ic_smartphone = 0x7f050082;
        public static int ic_spark = 0x7f050083;
        public static int ic_stop = 0x7f050084;
        public static int ic_videocam = 0x7f050085;
        public static int ic_warning = 0x7f050086;
        public static int ic_waves = 0x7f050087;
        public static int ic_wifi = 0x7f050088;
        public static int tv_banner = 0x7f0500e1;

        private drawable() {
        }
    }

    public static final class raw {
        public static int pharoah_auto_ready = 0x7f0b0000;
        public static int resonance_ocean = 0x7f0b0001;
        public static int resonance_rain = 0x7f0b0002;
        public static int resonance_river = 0x7f0b0003;
        public static int selo_catalogue = 0x7f0b0004;
        public static int uk_dab_stations = 0x7f0b0005;

        private raw() {
        }
    }
}
