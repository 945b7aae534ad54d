package com.taldetix;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131230837;
        public static int rn_edit_text_material = 2131230852;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131361797;
        public static int react_native_inspector_proxy_port = 2131361798;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}

        public static int assets_vi3la2msvp = 2131623936;
        public static int chat_loading = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689501;
        public static int app_name_fallback = 2131689502;
        public static int sandbod_foreground_text = 2131689579;
        public static int sandbod_message_channel = 2131689580;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755015;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131886081;
        public static int shortcuts = 2131886083;
    }
}
