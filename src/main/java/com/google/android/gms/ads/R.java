package com.google.android.gms.ads;

public final class R {
    private R() { // 加上private的构造方法，防止外部调用
    }

    public static final class string {
        private string() {
        }

        public static final int common_google_play_services_enable_button = 2131493390;
        public static final int common_google_play_services_enable_text = 2131493391;
        public static final int common_google_play_services_enable_title = 2131493392;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131493393;
        public static final int common_google_play_services_install_button = 2131493394;
        public static final int common_google_play_services_install_text_phone = 2131493395;
        public static final int common_google_play_services_install_text_tablet = 2131493396;
        public static final int common_google_play_services_install_title = 2131493397;
        public static final int common_google_play_services_invalid_account_text = 2131493398;
        public static final int common_google_play_services_invalid_account_title = 2131493399;
        public static final int common_google_play_services_needs_enabling_title = 2131493400;
        public static final int common_google_play_services_network_error_text = 2131493401;
        public static final int common_google_play_services_network_error_title = 2131493402;
        public static final int common_google_play_services_notification_needs_installation_title = 2131493403;
        public static final int common_google_play_services_notification_needs_update_title = 2131493404;
        public static final int common_google_play_services_notification_ticker = 2131493405;
        public static final int common_google_play_services_sign_in_failed_text = 2131493406;
        public static final int common_google_play_services_sign_in_failed_title = 2131493407;
        public static final int common_google_play_services_unknown_issue = 2131493408;
        public static final int common_google_play_services_unsupported_text = 2131493409;
        public static final int common_google_play_services_unsupported_title = 2131493410;
        public static final int common_google_play_services_update_button = 2131493411;
        public static final int common_google_play_services_update_text = 2131493412;
        public static final int common_google_play_services_update_title = 2131493413;
        public static final int common_open_on_phone = 2131493414;
        public static final int common_signin_button_text = 2131493415;
        public static final int common_signin_button_text_long = 2131493416;
        public static final int commono_google_play_services_api_unavailable_text = 2131493417;

        public static final int common_android_wear_update_text = 2131493388;
        public static final int common_android_wear_update_title = 2131493389;
        public static final int common_android_wear_notification_needs_update_text = 2131493387;
        public static final int wallet_buy_button_place_holder = 2131493592;

        public static final int accept = 2131493282;
        public static final int decline = 2131493423;
        public static final int store_picture_message = 2131493549;
        public static final int store_picture_title = 2131493550;
        public static final int create_calendar_message = 2131493419;
        public static final int create_calendar_title = 2131493420;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] MapAttrs = {R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng,
                R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.mapType, R.attr.uiCompass,
                R.attr.uiMapToolbar, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures,
                R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop,
        };
        public static final int MapAttrs_cameraBearing = 0;
        public static final int MapAttrs_cameraTargetLat = 1;
        public static final int MapAttrs_cameraTargetLng = 2;
        public static final int MapAttrs_cameraTilt = 3;
        public static final int MapAttrs_cameraZoom = 4;
        public static final int MapAttrs_liteMode = 5;
        public static final int MapAttrs_mapType = 6;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 8;
        public static final int MapAttrs_uiRotateGestures = 9;
        public static final int MapAttrs_uiScrollGestures = 10;
        public static final int MapAttrs_uiTiltGestures = 11;
        public static final int MapAttrs_uiZoomControls = 12;
        public static final int MapAttrs_uiZoomGestures = 13;
        public static final int MapAttrs_useViewLifecycle = 14;
        public static final int MapAttrs_zOrderOnTop = 15;

        public static final int[] CustomWalletTheme = {R.attr.windowTransitionStyle};
        public static final int CustomWalletTheme_windowTransitionStyle = 0;

        public static final int[] WalletFragmentOptions = {R.attr.appTheme, R.attr.environment, R.attr.fragmentMode,
                R.attr.fragmentStyle
        };
        public static final int WalletFragmentOptions_appTheme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 2;
        public static final int WalletFragmentOptions_fragmentStyle = 3;

        public static final int[] WalletFragmentStyle = {R.attr.buyButtonAppearance, R.attr.buyButtonHeight,
                R.attr.buyButtonText, R.attr.buyButtonWidth,
                R.attr.maskedWalletDetailsBackground, R.attr.maskedWalletDetailsButtonBackground,
                R.attr.maskedWalletDetailsButtonTextAppearance, R.attr.maskedWalletDetailsHeaderTextAppearance,
                R.attr.maskedWalletDetailsLogoImageType, R.attr.maskedWalletDetailsLogoTextColor,
                R.attr.maskedWalletDetailsTextAppearance
        };
        public static final int WalletFragmentStyle_buyButtonAppearance = 0;
        public static final int WalletFragmentStyle_buyButtonHeight = 1;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 3;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 4;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 10;

        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }

    public static final class style {
        private style() {
        }

        public static final int WalletFragmentDefaultButtonTextAppearance = 2131558405;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131558406;
        public static final int WalletFragmentDefaultDetailsTextAppearance = 2131558407;
        public static final int WalletFragmentDefaultStyle = 2131558408;
        public static final int Theme_IAPTheme = 2131558404;
    }

    public static final class raw {
        private raw() {
        }

        public static final int gtm_analytics = 2131427330;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 2131230720;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height = 2131165213;
        public static final int adjust_width = 2131165214;

        public static final int classic = 2131165248;
        public static final int grayscale = 2131165340;
        public static final int holo_dark = 2131165392;
        public static final int holo_light = 2131165393;
        public static final int none = 2131165462;

        public static final int hybrid = 2131165398;
        public static final int normal = 2131165463;
        public static final int satellite = 2131165523;
        public static final int terrain = 2131165569;

        public static final int sandbox = 2131165522;
        public static final int production = 2131165490;
        public static final int strict_sandbox = 2131165557;

        public static final int selectionDetails = 2131165527;

        public static final int wrap_content = 2131165623;
        public static final int match_parent = 2131165442;

        public static final int buyButton = 2131165233;

        public static final int slide = 2131165536;
        public static final int buy_with_google = 2131165235;
        public static final int buy_now = 2131165234;
        public static final int book_now = 2131165225;
        public static final int donate_with_google = 2131165303;

        public static final int monochrome = 2131165449;

    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 2131099729;
        public static final int common_ic_googleplayservices = 2131099730;
        public static final int common_signin_btn_icon_dark = 2131099731;
        public static final int common_signin_btn_icon_disabled_dark = 2131099732;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2131099733;
        public static final int common_signin_btn_icon_disabled_focus_light = 2131099734;
        public static final int common_signin_btn_icon_disabled_light = 2131099735;
        public static final int common_signin_btn_icon_focus_dark = 2131099736;
        public static final int common_signin_btn_icon_focus_light = 2131099737;
        public static final int common_signin_btn_icon_light = 2131099738;
        public static final int common_signin_btn_icon_normal_dark = 2131099739;
        public static final int common_signin_btn_icon_normal_light = 2131099740;
        public static final int common_signin_btn_icon_pressed_dark = 2131099741;
        public static final int common_signin_btn_icon_pressed_light = 2131099742;
        public static final int common_signin_btn_text_dark = 2131099743;
        public static final int common_signin_btn_text_disabled_dark = 2131099744;
        public static final int common_signin_btn_text_disabled_focus_dark = 2131099745;
        public static final int common_signin_btn_text_disabled_focus_light = 2131099746;
        public static final int common_signin_btn_text_disabled_light = 2131099747;
        public static final int common_signin_btn_text_focus_dark = 2131099748;
        public static final int common_signin_btn_text_focus_light = 2131099749;
        public static final int common_signin_btn_text_light = 2131099750;
        public static final int common_signin_btn_text_normal_dark = 2131099751;
        public static final int common_signin_btn_text_normal_light = 2131099752;
        public static final int common_signin_btn_text_pressed_dark = 2131099753;
        public static final int common_signin_btn_text_pressed_light = 2131099754;
        public static final int ic_plusone_medium_off_client = 2131099798;
        public static final int ic_plusone_small_off_client = 2131099799;
        public static final int ic_plusone_standard_off_client = 2131099800;
        public static final int ic_plusone_tall_off_client = 2131099801;
        public static final int powered_by_google_dark = 2131099902;
        public static final int powered_by_google_light = 2131099903;
    }

    public static final class color {
        private color() {
        }

        public static final int common_action_bar_splitter = 2130968590;
        public static final int common_signin_btn_dark_text_default = 2130968591;
        public static final int common_signin_btn_dark_text_disabled = 2130968592;
        public static final int common_signin_btn_dark_text_focused = 2130968593;
        public static final int common_signin_btn_dark_text_pressed = 2130968594;
        public static final int common_signin_btn_default_background = 2130968595;
        public static final int common_signin_btn_light_text_default = 2130968596;
        public static final int common_signin_btn_light_text_disabled = 2130968597;
        public static final int common_signin_btn_light_text_focused = 2130968598;
        public static final int common_signin_btn_light_text_pressed = 2130968599;
        public static final int common_signin_btn_text_dark = 2130968600;
        public static final int common_signin_btn_text_light = 2130968601;

        public static final int wallet_bright_foreground_disabled_holo_light = 2130968615;
        public static final int wallet_bright_foreground_holo_dark = 2130968616;
        public static final int wallet_bright_foreground_holo_light = 2130968617;
        public static final int wallet_dim_foreground_disabled_holo_dark = 2130968618;
        public static final int wallet_dim_foreground_holo_dark = 2130968619;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2130968620;
        public static final int wallet_dim_foreground_inverse_holo_dark = 2130968621;
        public static final int wallet_highlighted_text_holo_dark = 2130968622;
        public static final int wallet_highlighted_text_holo_light = 2130968623;
        public static final int wallet_hint_foreground_holo_dark = 2130968624;
        public static final int wallet_hint_foreground_holo_light = 2130968625;

        public static final int wallet_holo_blue_light = 2130968626;
        public static final int wallet_link_text_light = 2130968627;
        public static final int wallet_primary_text_holo_light = 2130968628;
        public static final int wallet_secondary_text_holo_dark = 2130968629;
    }

    public static final class attr {
        private attr() {
        }

        public static final int cameraBearing = 2130903049;
        public static final int cameraTargetLat = 2130903050;
        public static final int cameraTargetLng = 2130903051;
        public static final int cameraTilt = 2130903052;
        public static final int cameraZoom = 2130903053;
        public static final int liteMode = 2130903068;
        public static final int mapType = 2130903071;
        public static final int uiCompass = 2130903093;
        public static final int uiRotateGestures = 2130903095;
        public static final int uiScrollGestures = 2130903096;
        public static final int uiTiltGestures = 2130903097;
        public static final int uiZoomControls = 2130903098;
        public static final int uiZoomGestures = 2130903099;
        public static final int uiMapToolbar = 2130903094;
        public static final int useViewLifecycle = 2130903100;
        public static final int zOrderOnTop = 2130903102;

        public static final int appTheme = 2130903043;
        public static final int environment = 2130903058;
        public static final int fragmentMode = 2130903062;
        public static final int fragmentStyle = 2130903063;

        public static final int buyButtonAppearance = 2130903045;
        public static final int buyButtonHeight = 2130903046;
        public static final int buyButtonText = 2130903047;
        public static final int buyButtonWidth = 2130903048;
        public static final int maskedWalletDetailsBackground = 2130903072;
        public static final int maskedWalletDetailsButtonBackground = 2130903073;
        public static final int maskedWalletDetailsButtonTextAppearance = 2130903074;
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130903075;
        public static final int maskedWalletDetailsLogoImageType = 2130903076;
        public static final int maskedWalletDetailsLogoTextColor = 2130903077;
        public static final int maskedWalletDetailsTextAppearance = 2130903078;

        public static final int adSize = 2130903040;
        public static final int adSizes = 2130903041;
        public static final int adUnitId = 2130903042;

        public static final int circleCrop = 2130903054;
        public static final int imageAspectRatio = 2130903065;
        public static final int imageAspectRatioAdjust = 2130903066;

        public static final int windowTransitionStyle = 2130903101;
    }
}
