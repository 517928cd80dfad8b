package it.ixbenia.fueltrack;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034258;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165380;
        public static int widget_preview_station_image = 2131165465;
        public static int widget_preview_summary_image = 2131165466;
        public static int widget_preview_surface_bg = 2131165467;

        private drawable() {}
    }

    public static final class id {
        public static int btn_container = 2131230811;
        public static int label_pref = 2131231532;
        public static int station_name = 2131231723;

        private id() {}
    }

    public static final class layout {
        public static int widget_glance_loading = 2131428596;
        public static int widget_preview_station = 2131428597;
        public static int widget_preview_summary = 2131428598;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int station_widget_description = 2131755267;
        public static int station_widget_label = 2131755268;
        public static int summary_widget_description = 2131755270;
        public static int summary_widget_label = 2131755271;
        public static int widget_loading_text = 2131755277;
        public static int widget_preview_station_text = 2131755278;
        public static int widget_preview_summary_text = 2131755279;

        private string() {}
    }

    public static final class style {
        public static int Theme_FuelTrack = 2131821132;

        private style() {}
    }

    public static final class xml {
        public static int station_widget_info = 2131951616;
        public static int summary_widget_info = 2131951617;

        private xml() {}
    }
}
