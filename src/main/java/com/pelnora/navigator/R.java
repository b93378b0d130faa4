package com.pelnora.navigator;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int arrow_color = 0x7f050000;
    }
    public static final class drawable {
        public static final int al_amana = 0x7f020000;
        public static final int al_baraa = 0x7f020001;
        public static final int al_emadi_fire = 0x7f020002;
        public static final int al_feroz = 0x7f020003;
        public static final int al_ghorairi = 0x7f020004;
        public static final int al_hamad_trading = 0x7f020005;
        public static final int al_moayyed = 0x7f020006;
        public static final int al_saad_trading = 0x7f020007;
        public static final int alpha_fire_services = 0x7f020008;
        public static final int alubond_qatar = 0x7f020009;
        public static final int app_icon = 0x7f02000a;
        public static final int architectural_joinery = 0x7f02000b;
        public static final int argon_global = 0x7f02000c;
        public static final int bemmco = 0x7f02000d;
        public static final int cesco = 0x7f02000e;
        public static final int chubbfire = 0x7f02000f;
        public static final int close_button = 0x7f020010;
        public static final int dafoos = 0x7f020011;
        public static final int diss = 0x7f020012;
        public static final int dupont = 0x7f020013;
        public static final int eg_tek___wagner = 0x7f020014;
        public static final int eg_tek___wagner_2 = 0x7f020015;
        public static final int fahed_trading = 0x7f020016;
        public static final int finder_logo = 0x7f020017;
        public static final int firelink = 0x7f020018;
        public static final int firex = 0x7f020019;
        public static final int fme__logo = 0x7f02001a;
        public static final int france_metal = 0x7f02001b;
        public static final int g4s = 0x7f02001c;
        public static final int image_placeholder = 0x7f02001d;
        public static final int infobox = 0x7f02001e;
        public static final int jbk = 0x7f02001f;
        public static final int jotun_jpp_25_pos_rgb_300dpi = 0x7f020020;
        public static final int kidde_qatar = 0x7f020021;
        public static final int la_cigale = 0x7f020022;
        public static final int leo_steel = 0x7f020023;
        public static final int louis_marine = 0x7f020024;
        public static final int lpcb = 0x7f020025;
        public static final int marine_trading = 0x7f020026;
        public static final int miratech = 0x7f020027;
        public static final int moiss = 0x7f020028;
        public static final int naffco = 0x7f020029;
        public static final int napt = 0x7f02002a;
        public static final int napt___falck = 0x7f02002b;
        public static final int napt___lucas_nulle = 0x7f02002c;
        public static final int nbk = 0x7f02002d;
        public static final int nbk_2 = 0x7f02002e;
        public static final int norwood = 0x7f02002f;
        public static final int pelnora = 0x7f020030;
        public static final int phoenix_unisafe = 0x7f020031;
        public static final int pipeline = 0x7f020032;
        public static final int poi_marker = 0x7f020033;
        public static final int qatar_railways = 0x7f020034;
        public static final int qatar_shell_logo = 0x7f020035;
        public static final int qatari_industrial_equipment = 0x7f020036;
        public static final int qdist = 0x7f020037;
        public static final int qisc = 0x7f020038;
        public static final int rbn = 0x7f020039;
        public static final int reda_fire = 0x7f02003a;
        public static final int rosenbauer___fahed = 0x7f02003b;
        public static final int saglam___defender_logo = 0x7f02003c;
        public static final int sffeco_logo = 0x7f02003d;
        public static final int techno_q = 0x7f02003e;
        public static final int tissco_teyseer = 0x7f02003f;
        public static final int tyco = 0x7f020040;
        public static final int unitech_qatar = 0x7f020041;
        public static final int vijay = 0x7f020042;
    }
    public static final class id {
        public static final int architectView = 0x7f080008;
        public static final int bubbleParent = 0x7f080007;
        public static final int container = 0x7f080000;
        public static final int description = 0x7f080006;
        public static final int location_fetching_info = 0x7f080001;
        public static final int menu_settings = 0x7f080009;
        public static final int name = 0x7f080005;
        public static final int progressBar1 = 0x7f080003;
        public static final int progressBar_locationfetching = 0x7f080002;
        public static final int thumbnail = 0x7f080004;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int activity_startup = 0x7f030001;
        public static final int listview_row = 0x7f030002;
        public static final int mapview_bubble = 0x7f030003;
        public static final int sample_cam = 0x7f030004;
    }
    public static final class menu {
        public static final int activity_main = 0x7f070000;
        public static final int activity_startup = 0x7f070001;
    }
    public static final class string {
        public static final int alert_dialog_expired_description = 0x7f04000f;
        public static final int alert_dialog_expired_title = 0x7f04000e;
        public static final int alert_dialog_forceupdate_button_update = 0x7f040012;
        public static final int alert_dialog_forceupdate_description = 0x7f040011;
        public static final int alert_dialog_forceupdate_title = 0x7f040010;
        public static final int alert_dialog_venue_message = 0x7f04000d;
        public static final int alert_dialog_venue_retry = 0x7f04000c;
        public static final int alert_dialog_venue_title = 0x7f04000b;
        public static final int app_name = 0x7f040000;
        public static final int infobox_fetching_location = 0x7f04000a;
        public static final int loading = 0x7f040009;
        public static final int menu_settings = 0x7f040008;
        public static final int routeme_cam_action_label = 0x7f040002;
        public static final int routeme_map_action_label = 0x7f040003;
        public static final int routeme_name = 0x7f040001;
        public static final int title_cam = 0x7f040007;
        public static final int title_main_list = 0x7f040005;
        public static final int title_main_map = 0x7f040004;
        public static final int title_map = 0x7f040006;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
    }
}
