package com.drarivia.jsq;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webView = 2131231168;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class color {
        private color() {}
        public static int home_bg = 2131034207;
        public static int ic_launcher_background = 2131034208;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165328;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int connect = 2131689519;
        public static int connecting = 2131689520;
        public static int disconnect = 2131689521;
        public static int status_connected = 2131689642;
        public static int status_idle = 2131689643;
        public static int update_allow_install = 2131689644;
        public static int update_download_failed = 2131689645;
        public static int update_download_started = 2131689646;
        public static int update_download_title = 2131689647;
        public static int update_installer_failed = 2131689648;
        public static int update_verify_failed = 2131689649;
        public static int vpn_channel_name = 2131689650;
        public static int vpn_notification_text = 2131689651;
        public static int vpn_notification_title = 2131689652;
        public static int vpn_permission_denied = 2131689653;
    }

    public static final class style {
        private style() {}
        public static int Theme_Drarivia = 2131755636;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886080;
        public static int update_paths = 2131886081;
    }
}
