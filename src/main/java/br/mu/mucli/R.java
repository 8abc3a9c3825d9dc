package br.mu.mucli;

/**
 * Os ids de recursos.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F010000;
        public static int ic_launcher_background = 0x7F010001;
        public static int ic_launcher_foreground = 0x7F010002;
        public static int ic_launcher_monochrome = 0x7F010003;
        public static int ic_launcher_round = 0x7F010004;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F020000;

        private string() {
        }
    }

    public static final class style {
        public static int TemaMucli = 0x7F030000;

        private style() {
        }
    }
}
