package com.jalnodor.diandian;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f050036;
    public static int colorPrimaryDark = 0x7f050037;
    public static int iconBackground = 0x7f05007e;
    public static int splashscreen_background = 0x7f0503cc;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_auth_background = 0x7f070078;
    public static int assets_bounty_hall_fastreview = 0x7f070079;
    public static int assets_bounty_hall_refreshed = 0x7f07007a;
    public static int assets_bounty_store_actionrecommend = 0x7f07007b;
    public static int assets_bounty_store_actionrefresh = 0x7f07007c;
    public static int assets_bounty_store_actionreview = 0x7f07007d;
    public static int assets_bounty_store_actiontop = 0x7f07007e;
    public static int assets_bounty_store_herobackdrop = 0x7f07007f;
    public static int assets_bounty_store_memberbadgehd = 0x7f070080;
    public static int assets_bounty_store_membercardbluehd = 0x7f070081;
    public static int assets_bounty_store_memberlabelmonth = 0x7f070082;
    public static int assets_bounty_store_memberlabelquarter = 0x7f070083;
    public static int assets_bounty_store_memberlabelyear = 0x7f070084;
    public static int assets_bounty_store_membermonth = 0x7f070085;
    public static int assets_bounty_store_memberquarter = 0x7f070086;
    public static int assets_bounty_store_memberstrip = 0x7f070087;
    public static int assets_bounty_store_memberyear = 0x7f070088;
    public static int assets_bounty_store_plannormal = 0x7f070089;
    public static int assets_bounty_store_planselected = 0x7f07008a;
    public static int assets_bounty_store_refresh = 0x7f07008b;
    public static int assets_bounty_store_refreshselected = 0x7f07008c;
    public static int assets_bounty_store_refreshsmall = 0x7f07008d;
    public static int assets_bounty_store_refreshtile = 0x7f07008e;
    public static int assets_bounty_store_searchempty = 0x7f07008f;
    public static int assets_bounty_store_storebackdrop = 0x7f070090;
    public static int assets_icon = 0x7f070091;
    public static int assets_main_about = 0x7f070092;
    public static int assets_main_appeal = 0x7f070093;
    public static int assets_main_approved = 0x7f070094;
    public static int assets_main_categoryall = 0x7f070095;
    public static int assets_main_checkin = 0x7f070096;
    public static int assets_main_coin = 0x7f070097;
    public static int assets_main_daily = 0x7f070098;
    public static int assets_main_dailylevelmedal = 0x7f070099;
    public static int assets_main_digital = 0x7f07009a;
    public static int assets_main_earn = 0x7f07009b;
    public static int assets_main_games = 0x7f07009c;
    public static int assets_main_gifts = 0x7f07009d;
    public static int assets_main_hot = 0x7f07009e;
    public static int assets_main_invitegift = 0x7f07009f;
    public static int assets_main_pending = 0x7f0700a0;
    public static int assets_main_preferences = 0x7f0700a1;
    public static int assets_main_productcup = 0x7f0700a2;
    public static int assets_main_productearbuds = 0x7f0700a3;
    public static int assets_main_productpass = 0x7f0700a4;
    public static int assets_main_productumbrella = 0x7f0700a5;
    public static int assets_main_ranking = 0x7f0700a6;
    public static int assets_main_recommendcup = 0x7f0700a7;
    public static int assets_main_recommendpass = 0x7f0700a8;
    public static int assets_main_rejected = 0x7f0700a9;
    public static int assets_main_reputation = 0x7f0700aa;
    public static int assets_main_review = 0x7f0700ab;
    public static int assets_main_reviewing = 0x7f0700ac;
    public static int assets_main_share = 0x7f0700ad;
    public static int assets_main_store = 0x7f0700ae;
    public static int assets_main_support = 0x7f0700af;
    public static int assets_main_taskdownload = 0x7f0700b0;
    public static int assets_main_taskgame = 0x7f0700b1;
    public static int assets_main_taskhelp = 0x7f0700b2;
    public static int assets_main_tasksimple = 0x7f0700b3;
    public static int assets_main_taskwechat = 0x7f0700b4;
    public static int assets_main_virtual = 0x7f0700b5;
    public static int ic_launcher_background = 0x7f0700f5;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f070144;
    public static int node_modules_exporouter_assets_error = 0x7f070145;
    public static int node_modules_exporouter_assets_file = 0x7f070146;
    public static int node_modules_exporouter_assets_forward = 0x7f070147;
    public static int node_modules_exporouter_assets_pkg = 0x7f070148;
    public static int node_modules_exporouter_assets_sitemap = 0x7f070149;
    public static int node_modules_exporouter_assets_unmatched = 0x7f07014a;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon =
        0x7f07014b;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask =
        0x7f07014c;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon =
        0x7f07014d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon =
        0x7f07014e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon =
        0x7f07014f;
    public static int rn_edit_text_material = 0x7f070167;
    public static int splashscreen_logo = 0x7f07016c;
  }

  public static final class font {
    private font() {}

    public static int inter_400regular = 0x7f080000;

    public static int inter_500medium = 0x7f080001;

    public static int inter_600semi_bold = 0x7f080002;

    public static int inter_700bold = 0x7f080003;

    public static int xml_inter = 0x7f08000b;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0049;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0001;
    public static int ic_launcher_foreground = 0x7f0f0002;
    public static int ic_launcher_round = 0x7f0f0003;
  }

  public static final class raw {
    private raw() {}

    public static int assets_main_back = 0x7f110000;
    public static int assets_main_bell = 0x7f110001;
    public static int assets_main_chevron = 0x7f110002;
    public static int assets_main_credit = 0x7f110003;
    public static int assets_main_crown = 0x7f110004;
    public static int assets_main_filter = 0x7f110005;
    public static int assets_main_flame = 0x7f110006;
    public static int assets_main_gamebadge = 0x7f110007;
    public static int assets_main_navhall = 0x7f110008;
    public static int assets_main_navhallactive = 0x7f110009;
    public static int assets_main_navhome = 0x7f11000a;
    public static int assets_main_navhomeactive = 0x7f11000b;
    public static int assets_main_navprofile = 0x7f11000c;
    public static int assets_main_navprofileactive = 0x7f11000d;
    public static int assets_main_navshop = 0x7f11000e;
    public static int assets_main_navshopactive = 0x7f11000f;
    public static int assets_main_partner = 0x7f110010;
    public static int assets_main_search = 0x7f110011;
    public static int assets_main_settings = 0x7f110012;
    public static int assets_main_thumb = 0x7f110013;
    public static int assets_main_up = 0x7f110014;
    public static int assets_mall_addressstripe = 0x7f110015;
    public static int assets_mall_arrow = 0x7f110016;
    public static int assets_mall_back = 0x7f110017;
    public static int assets_mall_box = 0x7f110018;
    public static int assets_mall_check = 0x7f110019;
    public static int assets_mall_clock = 0x7f11001a;
    public static int assets_mall_close = 0x7f11001b;
    public static int assets_mall_delete = 0x7f11001c;
    public static int assets_mall_edit = 0x7f11001d;
    public static int assets_mall_more = 0x7f11001e;
    public static int assets_mall_pin = 0x7f11001f;
    public static int assets_mall_plus = 0x7f110020;
    public static int assets_mall_receipt = 0x7f110021;
    public static int assets_mall_shield = 0x7f110022;
    public static int assets_mall_star = 0x7f110023;
    public static int assets_mall_truck = 0x7f110024;
    public static int assets_pending_appeal = 0x7f110025;
    public static int assets_pending_claim = 0x7f110026;
    public static int assets_pending_fab = 0x7f110027;
    public static int assets_pending_message = 0x7f110028;
    public static int assets_pending_notice = 0x7f110029;
    public static int assets_pending_publish = 0x7f11002a;
    public static int keep = 0x7f11002b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons =
        0x7f11002c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f120020;

    public static int expo_runtime_version = 0x7f120076;

    public static int expo_splash_screen_resize_mode = 0x7f120077;

    public static int expo_splash_screen_status_bar_translucent = 0x7f120078;

    public static int expo_system_ui_user_interface_style = 0x7f120079;

    public static int react_native_dev_server_ip = 0x7f120110;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int Theme_App_SplashScreen = 0x7f1302a3;
  }
}
