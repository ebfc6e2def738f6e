package org.dortanix.fileserver;

public final class R {

    private R() {
    }

    public static final class color {
        public static int Blanc = 2130837504;
        public static int Bleu = 2130837505;
        public static int Gris = 2130837506;
        public static int GrisClair = 2130837507;
        public static int Jaune = 2130837508;
        public static int Noir = 2130837509;
        public static int Rouge = 2130837510;
        public static int Vert = 2130837511;
        public static int black = 2130837514;
        public static int white = 2130837521;

        private color() {
        }
    }

    public static final class drawable {
        public static int contact_page_48px = 2130968577;
        public static int folder100 = 2130968578;
        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;
        public static int open_in_browser_48px = 2130968600;
        public static int report_48px = 2130968601;
        public static int stop_48px = 2130968602;
        public static int stop_circle_48px = 2130968603;
        public static int dortanix48 = 2130968604;
        public static int dortanix96 = 2130968605;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_monochrome = 2131230723;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int cgu = 2131296265;
        public static int titre = 2131296341;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZeFileServer = 2131361800;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int provider_paths = 2131492866;

        private xml() {
        }
    }
}
