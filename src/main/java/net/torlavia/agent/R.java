package net.torlavia.agent;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int gs_gold = 2131034206;
        public static int gs_ink = 2131034207;
        public static int gs_navy = 2131034208;
        public static int gs_ok = 2131034209;
        public static int gs_panel = 2131034210;
        public static int white = 2131034891;

        private color() {
        }
    }

    public static final class id {
        public static int codeField = 2131230840;
        public static int connectButton = 2131230844;
        public static int connectSection = 2131230845;
        public static int deviceText = 2131230872;
        public static int enrollButton = 2131230901;
        public static int enrollSection = 2131230902;
        public static int resetButton = 2131231086;
        public static int serverField = 2131231117;
        public static int statusText = 2131231151;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int code_label = 2131689519;
        public static int connect = 2131689520;
        public static int disconnect = 2131689521;
        public static int enroll = 2131689522;
        public static int reset = 2131689636;
        public static int server_label = 2131689641;
        public static int status_idle = 2131689645;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TorlaVia = 2131755559;

        private style() {
        }
    }
}
