package com.misarel.gsp.dc;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int SpinKitView = 2131427330;
    }
    public static final class string {
        private string() {
        }

        public static final int app_name = 2131361793;
    }
    public static final class layout {
        private layout() {
        }

        public static final int misarel_view_loading = 2131230720;
    }
    public static final class id {
        private id() {
        }

        public static final int he_view_loading = 2131099684;
    }
    public static final class attr {
        private attr() {
        }

        public static final int SpinKitViewStyle = 2130771968;
    }
}
