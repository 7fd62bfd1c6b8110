package com.jalsalia.radio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int station_background = 0x7f020007;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040000;
        public static int ic_station_mono = 0x7f040001;
        public static int station = 0x7f04005a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f0c0000;

        private xml() {
        }
    }
}
