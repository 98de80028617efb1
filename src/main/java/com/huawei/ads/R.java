package com.huawei.ads;

/**
 * Class containing compiled resource identifiers (IDs).
 */
public final class R {
    private R() {
    }

    /**
     * Class containing resource identifiers associated with attributes.
     */
    public static final class attr {

        public static int alpha = 0x7f030033;

        public static int coordinatorLayoutStyle = 0x7f030177;

        public static int font = 0x7f030277;

        public static int fontProviderAuthority = 0x7f030279;

        public static int fontProviderCerts = 0x7f03027a;

        public static int fontProviderFetchStrategy = 0x7f03027c;

        public static int fontProviderFetchTimeout = 0x7f03027d;

        public static int fontProviderPackage = 0x7f03027e;

        public static int fontProviderQuery = 0x7f03027f;

        public static int fontStyle = 0x7f030281;

        public static int fontVariationSettings = 0x7f030282;

        public static int fontWeight = 0x7f030283;

        public static int keylines = 0x7f0302fb;

        public static int layout_anchor = 0x7f03030b;

        public static int layout_anchorGravity = 0x7f03030c;

        public static int layout_behavior = 0x7f03030d;

        public static int layout_dodgeInsetEdges = 0x7f03033e;

        public static int layout_insetEdge = 0x7f030348;

        public static int layout_keyline = 0x7f030349;

        public static int statusBarBackground = 0x7f0304e5;

        public static int ttcIndex = 0x7f0305d3;

        private attr() {
        }
    }

    /**
     * Class containing color resource identifiers.
     */
    public static final class color {

        public static int notification_action_color_filter = 0x7f0503bb;

        public static int notification_icon_bg_color = 0x7f0503bc;

        public static int notification_material_background_media_default_color = 0x7f0503bd;

        public static int primary_text_default_material_dark = 0x7f0503c2;

        public static int ripple_material_light = 0x7f0503c7;

        public static int secondary_text_default_material_dark = 0x7f0503c8;

        public static int secondary_text_default_material_light = 0x7f0503c9;

        private color() {
        }
    }

    /**
     * Class containing dimension resource identifiers.
     */
    public static final class dimen {

        public static int compat_button_inset_horizontal_material = 0x7f06005b;

        public static int compat_button_inset_vertical_material = 0x7f06005c;

        public static int compat_button_padding_horizontal_material = 0x7f06005d;

        public static int compat_button_padding_vertical_material = 0x7f06005e;

        public static int compat_control_corner_material = 0x7f06005f;

        public static int compat_notification_large_icon_max_height = 0x7f060060;

        public static int compat_notification_large_icon_max_width = 0x7f060061;

        public static int notification_action_icon_size = 0x7f060404;

        public static int notification_action_text_size = 0x7f060405;

        public static int notification_big_circle_margin = 0x7f060406;

        public static int notification_content_margin_start = 0x7f060407;

        public static int notification_large_icon_height = 0x7f060408;

        public static int notification_large_icon_width = 0x7f060409;

        public static int notification_main_column_padding_top = 0x7f06040a;

        public static int notification_media_narrow_margin = 0x7f06040b;

        public static int notification_right_icon_size = 0x7f06040c;

        public static int notification_right_side_padding_top = 0x7f06040d;

        public static int notification_small_icon_background_padding = 0x7f06040e;

        public static int notification_small_icon_size_as_large = 0x7f06040f;

        public static int notification_subtext_size = 0x7f060410;

        public static int notification_top_pad = 0x7f060411;

        public static int notification_top_pad_large_text = 0x7f060412;

        public static int subtitle_corner_radius = 0x7f06041a;

        public static int subtitle_outline_width = 0x7f06041b;

        public static int subtitle_shadow_offset = 0x7f06041c;

        public static int subtitle_shadow_radius = 0x7f06041d;

        private dimen() {
        }
    }

    /**
     * Class containing drawable resource identifiers.
     */
    public static final class drawable {

        public static int notification_action_background = 0x7f070150;

        public static int notification_bg = 0x7f070151;

        public static int notification_bg_low = 0x7f070152;

        public static int notification_bg_low_normal = 0x7f070153;

        public static int notification_bg_low_pressed = 0x7f070154;

        public static int notification_bg_normal = 0x7f070155;

        public static int notification_bg_normal_pressed = 0x7f070156;

        public static int notification_icon_background = 0x7f070157;

        public static int notification_template_icon_bg = 0x7f070159;

        public static int notification_template_icon_low_bg = 0x7f07015a;

        public static int notification_tile_bg = 0x7f07015b;

        public static int notify_panel_notification_icon_bg = 0x7f07015c;

        private drawable() {
        }
    }

    /**
     * Class containing identifier resource identifiers.
     */
    public static final class id {

        public static int action0 = 0x7f090040;

        public static int action_container = 0x7f09004b;

        public static int action_divider = 0x7f09004d;

        public static int action_image = 0x7f09004e;

        public static int action_text = 0x7f090054;

        public static int actions = 0x7f090055;

        public static int async = 0x7f090069;

        public static int blocking = 0x7f09007c;

        public static int bottom = 0x7f09007d;

        public static int cancel_action = 0x7f09008c;

        public static int chronometer = 0x7f09009a;

        public static int end = 0x7f0900df;

        public static int end_padder = 0x7f0900e1;

        public static int forever = 0x7f0900f9;

        public static int icon = 0x7f09011a;

        public static int icon_group = 0x7f09011b;

        public static int info = 0x7f090124;

        public static int italic = 0x7f09012a;

        public static int left = 0x7f090131;

        public static int line1 = 0x7f090135;

        public static int line3 = 0x7f090136;

        public static int media_actions = 0x7f090156;

        public static int none = 0x7f09018d;

        public static int normal = 0x7f09018e;

        public static int notification_background = 0x7f090190;

        public static int notification_main_column = 0x7f090191;

        public static int notification_main_column_container = 0x7f090192;

        public static int right = 0x7f0901cd;

        public static int right_icon = 0x7f0901cf;

        public static int right_side = 0x7f0901d0;

        public static int start = 0x7f090211;

        public static int status_bar_latest_event_content = 0x7f090218;

        public static int tag_transition_group = 0x7f09022a;

        public static int tag_unhandled_key_event_manager = 0x7f09022b;

        public static int tag_unhandled_key_listeners = 0x7f09022c;

        public static int text = 0x7f09022e;

        public static int text2 = 0x7f09022f;

        public static int time = 0x7f09023e;

        public static int title = 0x7f09023f;

        public static int top = 0x7f090243;

        private id() {
        }
    }

    /**
     * Class containing integer resource identifiers.
     */
    public static final class integer {

        public static int cancel_button_image_alpha = 0x7f0a0004;

        public static int status_bar_notification_info_maxnum = 0x7f0a004b;

        private integer() {
        }
    }

    /**
     * Class containing layout resource identifiers.
     */
    public static final class layout {

        public static int notification_action = 0x7f0c0071;

        public static int notification_action_tombstone = 0x7f0c0072;

        public static int notification_media_action = 0x7f0c0073;

        public static int notification_media_cancel_action = 0x7f0c0074;

        public static int notification_template_big_media = 0x7f0c0075;

        public static int notification_template_big_media_custom = 0x7f0c0076;

        public static int notification_template_big_media_narrow = 0x7f0c0077;

        public static int notification_template_big_media_narrow_custom = 0x7f0c0078;

        public static int notification_template_custom_big = 0x7f0c0079;

        public static int notification_template_icon_group = 0x7f0c007a;

        public static int notification_template_lines_media = 0x7f0c007b;

        public static int notification_template_media = 0x7f0c007c;

        public static int notification_template_media_custom = 0x7f0c007d;

        public static int notification_template_part_chronometer = 0x7f0c007e;

        public static int notification_template_part_time = 0x7f0c007f;

        private layout() {
        }
    }

    /**
     * Class containing string resource identifiers.
     */
    public static final class string {

        public static int identifier_hiad_str_2 = 0x7f120088;

        public static int identifier_hiad_str_3 = 0x7f120089;

        public static int status_bar_notification_info_overflow = 0x7f120126;

        private string() {
        }
    }

    /**
     * Class containing style resource identifiers.
     */
    public static final class style {

        public static int TextAppearance_Compat_Notification = 0x7f130237;

        public static int TextAppearance_Compat_Notification_Info = 0x7f130238;

        public static int TextAppearance_Compat_Notification_Info_Media = 0x7f130239;

        public static int TextAppearance_Compat_Notification_Line2 = 0x7f13023a;

        public static int TextAppearance_Compat_Notification_Line2_Media = 0x7f13023b;

        public static int TextAppearance_Compat_Notification_Media = 0x7f13023c;

        public static int TextAppearance_Compat_Notification_Time = 0x7f13023d;

        public static int TextAppearance_Compat_Notification_Time_Media = 0x7f13023e;

        public static int TextAppearance_Compat_Notification_Title = 0x7f13023f;

        public static int TextAppearance_Compat_Notification_Title_Media = 0x7f130240;

        public static int Widget_Compat_NotificationActionContainer = 0x7f130434;

        public static int Widget_Compat_NotificationActionText = 0x7f130435;

        public static int Widget_Support_CoordinatorLayout = 0x7f1305c2;

        private style() {
        }
    }

    /**
     * Class containing styleable resource identifiers.
     */
    public static final class styleable {

        /** Index of the alpha property in the colorStateListItem array. */
        public static int ColorStateListItem_alpha = 3;

        /** Index of the android:alpha property in the colorStateListItem array. */
        public static int ColorStateListItem_android_alpha = 1;

        /** Index of the android:color property in the colorStateListItem array. */
        public static int ColorStateListItem_android_color = 0;

        /** Index of the android:lStar property in the colorStateListItem array. */
        public static int ColorStateListItem_android_lStar = 2;

        /** Index of the lStar property in the colorStateListItem array. */
        public static int ColorStateListItem_lStar = 4;

        /** Index of the android:layout_gravity property in the coordinatorLayout_layout array. */
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

        /** Index of the layout_anchor property in the coordinatorLayout_layout array. */
        public static int CoordinatorLayout_Layout_layout_anchor = 1;

        /** Index of the layout_anchorGravity property in the coordinatorLayout_layout array. */
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        /** Index of the layout_behavior property in the coordinatorLayout_layout array. */
        public static int CoordinatorLayout_Layout_layout_behavior = 3;

        /** Index of the layout_dodgeInsetEdges property in the coordinatorLayout_layout array. */
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        /** Index of the layout_insetEdge property in the coordinatorLayout_layout array. */
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

        /** Index of the layout_keyline property in the coordinatorLayout_layout array. */
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        /** Index of the keylines property in the coordinatorLayout array. */
        public static int CoordinatorLayout_keylines = 0;

        /** Index of the statusBarBackground property in the coordinatorLayout array. */
        public static int CoordinatorLayout_statusBarBackground = 1;

        /** Index of the android:font property in the FontFamilyFont array. */
        public static int FontFamilyFont_android_font = 0;

        /** Index of the android:fontStyle property in the FontFamilyFont array. */
        public static int FontFamilyFont_android_fontStyle = 2;

        /** Index of the android:fontVariationSettings property in the FontFamilyFont array. */
        public static int FontFamilyFont_android_fontVariationSettings = 4;

        /** Index of the android:fontWeight property in the FontFamilyFont array. */
        public static int FontFamilyFont_android_fontWeight = 1;

        /** Index of the android:ttcIndex property in the FontFamilyFont array. */
        public static int FontFamilyFont_android_ttcIndex = 3;

        /** Index of the font property in the FontFamilyFont array. */
        public static int FontFamilyFont_font = 5;

        /** Index of the fontStyle property in the FontFamilyFont array. */
        public static int FontFamilyFont_fontStyle = 6;

        /** Index of the fontVariationSettings property in the FontFamilyFont array. */
        public static int FontFamilyFont_fontVariationSettings = 7;

        /** Index of the fontWeight property in the FontFamilyFont array. */
        public static int FontFamilyFont_fontWeight = 8;

        /** Index of the ttcIndex property in the FontFamilyFont array. */
        public static int FontFamilyFont_ttcIndex = 9;

        /** Index of the fontProviderAuthority property in the fontFamily array. */
        public static int FontFamily_fontProviderAuthority = 0;

        /** Index of the fontProviderCerts property in the fontFamily array. */
        public static int FontFamily_fontProviderCerts = 1;

        /** Index of the fontProviderFallbackQuery property in the fontFamily array. */
        public static int FontFamily_fontProviderFallbackQuery = 2;

        /** Index of the fontProviderFetchStrategy property in the fontFamily array. */
        public static int FontFamily_fontProviderFetchStrategy = 3;

        /** Index of the fontProviderFetchTimeout property in the fontFamily array. */
        public static int FontFamily_fontProviderFetchTimeout = 4;

        /** Index of the fontProviderPackage property in the fontFamily array. */
        public static int FontFamily_fontProviderPackage = 5;

        /** Index of the fontProviderQuery property in the fontFamily array. */
        public static int FontFamily_fontProviderQuery = 6;

        /** Index of the fontProviderSystemFontFamily property in the fontFamily array. */
        public static int FontFamily_fontProviderSystemFontFamily = 7;

        /** Index of the android:color property in the gradientColorItem array. */
        public static int GradientColorItem_android_color = 0;

        /** Index of the android:offset property in the gradientColorItem array. */
        public static int GradientColorItem_android_offset = 1;

        /** Index of the android:centerColor property in the gradientColor array. */
        public static int GradientColor_android_centerColor = 7;

        /** Index of the android:centerX property in the gradientColor array. */
        public static int GradientColor_android_centerX = 3;

        /** Index of the android:centerY property in the gradientColor array. */
        public static int GradientColor_android_centerY = 4;

        /** Index of the android:endColor property in the gradientColor array. */
        public static int GradientColor_android_endColor = 1;

        /** Index of the android:endX property in the gradientColor array. */
        public static int GradientColor_android_endX = 10;

        /** Index of the android:endY property in the gradientColor array. */
        public static int GradientColor_android_endY = 11;

        /** Index of the android:gradientRadius property in the gradientColor array. */
        public static int GradientColor_android_gradientRadius = 5;

        /** Index of the android:startColor property in the gradientColor array. */
        public static int GradientColor_android_startColor = 0;

        /** Index of the android:startX property in the gradientColor array. */
        public static int GradientColor_android_startX = 8;

        /** Index of the android:startY property in the gradientColor array. */
        public static int GradientColor_android_startY = 9;

        /** Index of the android:tileMode property in the gradientColor array. */
        public static int GradientColor_android_tileMode = 6;

        /** Index of the android:type property in the gradientColor array. */
        public static int GradientColor_android_type = 2;

        public static int[] ColorStateListItem = new int[] {
                0x010101a5,
                0x0101031f,
                0x01010647,
                0x7f030033,
                0x7f0302fc
        };

        public static int[] CoordinatorLayout = new int[] {
                0x7f0302fb,
                0x7f0304e5
        };

        public static int[] CoordinatorLayout_Layout = new int[] {
                0x010100b3,
                0x7f03030b,
                0x7f03030c,
                0x7f03030d,
                0x7f03033e,
                0x7f030348,
                0x7f030349
        };

        public static int[] FontFamily = new int[] {
                0x7f030279,
                0x7f03027a,
                0x7f03027b,
                0x7f03027c,
                0x7f03027d,
                0x7f03027e,
                0x7f03027f,
                0x7f030280
        };

        public static int[] FontFamilyFont = new int[] {
                0x01010532,
                0x01010533,
                0x0101053f,
                0x0101056f,
                0x01010570,
                0x7f030277,
                0x7f030281,
                0x7f030282,
                0x7f030283,
                0x7f0305d3
        };

        public static int[] GradientColor = new int[] {
                0x0101019d,
                0x0101019e,
                0x010101a1,
                0x010101a2,
                0x010101a3,
                0x010101a4,
                0x01010201,
                0x0101020b,
                0x01010510,
                0x01010511,
                0x01010512,
                0x01010513
        };

        public static int[] GradientColorItem = new int[] {
                0x010101a5,
                0x01010514
        };

        private styleable() {
        }
    }
}
