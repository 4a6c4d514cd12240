package com.dalsarel.savegeodata;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int savegeo_blue = 2130968593;
        public static int savegeo_dark = 2130968594;
        public static int savegeo_light_blue = 2130968595;
        public static int savegeo_white = 2130968596;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner_bg = 2131099648;
        public static int button_blue = 2131099649;
        public static int button_green = 2131099650;
        public static int button_white = 2131099651;
        public static int flag_serbia = 2131099671;
        public static int flag_uk = 2131099672;
        public static int ic_bird = 2131099675;
        public static int ic_check = 2131099682;
        public static int ic_globe = 2131099683;
        public static int ic_jpg = 2131099684;
        public static int ic_send = 2131099685;
        public static int ic_zip = 2131099686;
        public static int panel = 2131099700;
        public static int savegeo_header = 2131099701;
    }

    public static final class id {
        private id() {
        }

        public static int aboutButton = 2131165184;
        public static int birdView = 2131165227;
        public static int checkView = 2131165229;
        public static int clearButton = 2131165231;
        public static int fileListView = 2131165235;
        public static int filter7DaysButton = 2131165236;
        public static int filterAllButton = 2131165237;
        public static int filterRow = 2131165238;
        public static int filterTodayButton = 2131165239;
        public static int filterYesterdayButton = 2131165240;
        public static int footerView = 2131165241;
        public static int globeView = 2131165244;
        public static int languageButton = 2131165251;
        public static int madeByView = 2131165255;
        public static int manualButton = 2131165256;
        public static int nameView = 2131165257;
        public static int packButton = 2131165263;
        public static int photoGrid = 2131165264;
        public static int selectAllVisibleButton = 2131165267;
        public static int selectButton = 2131165268;
        public static int selectionCountView = 2131165269;
        public static int splashAuthor = 2131165271;
        public static int splashLogo = 2131165272;
        public static int splashTitle = 2131165273;
        public static int splashWorkflow = 2131165274;
        public static int statusView = 2131165276;
        public static int subtitleView = 2131165277;
        public static int thumbView = 2131165295;
        public static int titleBlock = 2131165298;
        public static int topControls = 2131165299;
        public static int workflowView = 2131165307;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131296256;
        public static int activity_splash = 2131296257;
        public static int dialog_photo_grid = 2131296259;
        public static int item_photo_grid = 2131296262;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {
        }

        public static int about = 2131427328;
        public static int app_name = 2131427330;
        public static int clear = 2131427338;
        public static int made_by = 2131427357;
        public static int manual = 2131427358;
        public static int pack = 2131427359;
        public static int select_again = 2131427360;
        public static int subtitle = 2131427362;
        public static int tagline = 2131427363;
        public static int title = 2131427364;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SAVEGEODATA = 2131492869;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131623936;
    }
}
