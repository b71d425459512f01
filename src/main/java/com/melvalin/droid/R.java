package com.melvalin.droid;

public final class R {
    private R() {}

    public static final class anim {
        public static int screen_back_enter = 2130771968;
        public static int screen_back_exit = 2130771969;
        public static int screen_enter = 2130771970;
        public static int screen_exit = 2130771971;

        private anim() {}
    }

    public static final class color {
        public static int icon_background = 2130837504;

        private color() {}
    }

    public static final class drawable {
        public static int author_qwerty = 2130903040;
        public static int author_sqmrak = 2130903041;
        public static int banner = 2130903042;
        public static int banner_tv = 2130903043;
        public static int cloudflare = 2130903044;
        public static int ic_stat = 2130903045;
        public static int ic_tile = 2130903046;
        public static int material_glyph_chart = 2130903047;
        public static int material_glyph_gear = 2130903048;
        public static int material_glyph_globe = 2130903049;
        public static int material_glyph_info = 2130903050;
        public static int material_glyph_palette = 2130903051;
        public static int material_glyph_reconnect = 2130903052;
        public static int material_glyph_rocket = 2130903053;
        public static int material_glyph_shield = 2130903054;
        public static int material_glyph_shuffle = 2130903055;
        public static int material_glyph_split = 2130903056;
        public static int notification_large = 2130903057;
        public static int shiro_arrow_downward = 2130903058;
        public static int shiro_arrow_upward = 2130903059;
        public static int shiro_check = 2130903060;
        public static int sticker_ask = 2130903061;
        public static int sticker_error = 2130903062;
        public static int sticker_input = 2130903063;
        public static int sticker_smile = 2130903064;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;
        public static int ic_launcher_foreground = 2130968577;

        private mipmap() {}
    }

    public static final class string {
        public static int about = 2131034112;
        public static int about_android = 2131034113;
        public static int about_architecture = 2131034114;
        public static int about_codeveloper = 2131034115;
        public static int about_compatibility = 2131034116;
        public static int about_compatibility_value = 2131034117;
        public static int about_credits = 2131034118;
        public static int about_developer = 2131034119;
        public static int about_device = 2131034120;
        public static int about_how = 2131034121;
        public static int about_how_value = 2131034122;
        public static int about_license = 2131034123;
        public static int about_links = 2131034124;
        public static int about_model = 2131034125;
        public static int about_no_browser = 2131034126;
        public static int about_protocol = 2131034127;
        public static int about_security = 2131034128;
        public static int about_security_value = 2131034129;
        public static int about_shiro = 2131034130;
        public static int about_tagline = 2131034131;
        public static int about_telegram = 2131034132;
        public static int about_tls = 2131034133;
        public static int about_tls_value = 2131034134;
        public static int about_unknown = 2131034135;
        public static int about_version = 2131034136;
        public static int advanced = 2131034137;
        public static int appearance = 2131034138;
        public static int automatic_endpoint = 2131034139;
        public static int back = 2131034140;
        public static int blocked = 2131034141;
        public static int configured = 2131034142;
        public static int connect_disconnect = 2131034143;
        public static int connected = 2131034144;
        public static int connecting = 2131034145;
        public static int connection_failed = 2131034146;
        public static int dark = 2131034147;
        public static int direct = 2131034148;
        public static int disconnect_first = 2131034149;
        public static int disconnected = 2131034150;
        public static int dns = 2131034151;
        public static int error_account_damaged = 2131034152;
        public static int error_account_save = 2131034153;
        public static int error_dns_invalid = 2131034154;
        public static int error_file_large = 2131034155;
        public static int error_registration_failed = 2131034156;
        public static int error_root_answer = 2131034157;
        public static int error_root_bind = 2131034158;
        public static int error_root_cleanup = 2131034159;
        public static int error_root_closed = 2131034160;
        public static int error_root_control_socket = 2131034161;
        public static int error_root_error = 2131034162;
        public static int error_root_firewall = 2131034163;
        public static int error_root_iface_config = 2131034164;
        public static int error_root_interrupted = 2131034165;
        public static int error_root_missing = 2131034166;
        public static int error_root_needs_addresses = 2131034167;
        public static int error_root_no_route = 2131034168;
        public static int error_root_not_running = 2131034169;
        public static int error_root_path = 2131034170;
        public static int error_root_refused = 2131034171;
        public static int error_root_request = 2131034172;
        public static int error_root_request_large = 2131034173;
        public static int error_root_route_add = 2131034174;
        public static int error_root_route_plan = 2131034175;
        public static int error_root_route_read = 2131034176;
        public static int error_root_route_render = 2131034177;
        public static int error_root_routes_invalid = 2131034178;
        public static int error_root_socket_create = 2131034179;
        public static int error_root_socket_path = 2131034180;
        public static int error_root_stopped = 2131034181;
        public static int error_root_su = 2131034182;
        public static int error_root_timeout = 2131034183;
        public static int error_root_tun_create = 2131034184;
        public static int error_root_tun_missing = 2131034185;
        public static int error_root_tun_open = 2131034186;
        public static int error_root_watchdog = 2131034187;
        public static int error_stage_account = 2131034188;
        public static int error_stage_registration = 2131034189;
        public static int error_stage_routing = 2131034190;
        public static int error_stage_tunnel = 2131034191;
        public static int error_status_argument = 2131034192;
        public static int error_status_crypto = 2131034193;
        public static int error_status_eof = 2131034194;
        public static int error_status_io = 2131034195;
        public static int error_status_limit = 2131034196;
        public static int error_status_malformed = 2131034197;
        public static int error_status_memory = 2131034198;
        public static int error_status_notfound = 2131034199;
        public static int error_status_proxy = 2131034200;
        public static int error_status_proxy_auth = 2131034201;
        public static int error_status_retry = 2131034202;
        public static int error_status_rpc = 2131034203;
        public static int error_status_security = 2131034204;
        public static int error_status_state = 2131034205;
        public static int error_status_storage = 2131034206;
        public static int error_status_timeout = 2131034207;
        public static int error_status_truncated = 2131034208;
        public static int error_status_unknown = 2131034209;
        public static int error_status_unsupported = 2131034210;
        public static int error_unexpected_error = 2131034211;
        public static int error_vpn_missing = 2131034212;
        public static int error_vpn_refused_or_revoked = 2131034213;
        public static int error_vpn_revoked = 2131034214;
        public static int error_vpn_settings = 2131034215;
        public static int error_vpn_stopped = 2131034216;
        public static int error_vpn_unavailable = 2131034217;
        public static int failover = 2131034218;
        public static int handshakes = 2131034219;
        public static int hint = 2131034220;
        public static int main = 2131034221;
        public static int no_connection = 2131034222;
        public static int none = 2131034223;
        public static int notification_pause = 2131034224;
        public static int notification_start = 2131034225;
        public static int notification_stop = 2131034226;
        public static int off = 2131034227;
        public static int paused = 2131034228;
        public static int proxy = 2131034229;
        public static int received = 2131034230;
        public static int reconnect = 2131034231;
        public static int registering = 2131034232;
        public static int registration_timeout = 2131034233;
        public static int save = 2131034234;
        public static int sent = 2131034235;
        public static int settings = 2131034236;
        public static int startup = 2131034237;
        public static int statistics = 2131034238;
        public static int theme = 2131034239;
        public static int uptime = 2131034240;
        public static int vpn_refused = 2131034241;

        private string() {}
    }

    public static final class style {
        public static int ScreenAnimation = 2131099648;
        public static int ShiroDark = 2131099649;
        public static int ShiroLight = 2131099650;

        private style() {}
    }
}
