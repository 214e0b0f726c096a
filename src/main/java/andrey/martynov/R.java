package andrey.martynov;

public final class R {
    private R() {
    }

    public static final class color {
        public static int surface_warm = 2131035065;
        public static int surface_muted = 2131035064;
        public static int auth_button_background = 2131034146;
        public static int text_secondary = 2131035074;
        public static int warning = 2131035077;
        public static int border_warm = 2131034156;
        public static int auth_text = 2131034151;
        public static int danger = 2131034171;
        public static int app_background = 2131034144;
        public static int auth_secondary = 2131034150;
        public static int accent_soft = 2131034139;
        public static int auth_gold = 2131034149;
        public static int accent_warm = 2131034140;
        public static int status_error = 2131035062;
        public static int launcher_background = 2131034220;
        public static int auth_background = 2131034145;
        public static int accent_warm_dark = 2131034141;
        public static int status_success = 2131035063;
        public static int text_primary = 2131035073;
        public static int auth_field_stroke = 2131034148;
        public static int text_on_accent = 2131035072;
        public static int auth_field = 2131034147;

        private color() {
        }
    }

    public static final class dimen {
        public static int auth_artwork_space = 2131099730;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_app = 2131165320;
        public static int ic_app_foreground = 2131165321;
        public static int amtech_android_logo = 2131165303;
        public static int login_store_route = 2131165345;
        public static int auth_field_background = 2131165304;
        public static int status_background = 2131165422;
        public static int login_status_background = 2131165344;
        public static int input_background = 2131165343;
        public static int result_card_background = 2131165420;
        public static int neutral_input_background = 2131165406;
        public static int result_summary_background = 2131165421;

        private drawable() {
        }
    }

    public static final class id {
        public static int isCleanCheck = 2131230999;
        public static int problemOpenButton = 2131231162;
        public static int changeShelfButton = 2131230852;
        public static int weekDaySpinner = 2131231345;
        public static int extraContainer = 2131230943;
        public static int finishButton = 2131230956;
        public static int problemStoresContainer = 2131231163;
        public static int loginButton = 2131231017;
        public static int detailAddress = 2131230903;
        public static int refreshProfilesButton = 2131231177;
        public static int overdueTasksButton = 2131231130;
        public static int weekTasksButton = 2131231346;
        public static int positionPhotoButton = 2131231157;
        public static int matchSwitch = 2131231027;
        public static int passwordInput = 2131231138;
        public static int detailTitle = 2131230905;
        public static int taskRecycler = 2131231289;
        public static int reasonSpinner = 2131231175;
        public static int finishCategoryButton = 2131230957;
        public static int saveLocalButton = 2131231190;
        public static int emptyText = 2131230932;
        public static int nav_summary = 2131231087;
        public static int skuTitle = 2131231231;
        public static int priceSourceInfo = 2131231160;
        public static int detailStatus = 2131230904;
        public static int selectedCategoryTitle = 2131231213;
        public static int kpiButton = 2131231005;
        public static int startButton = 2131231251;
        public static int helpButton = 2131230979;
        public static int skuInfo = 2131231229;
        public static int addPhotoButton = 2131230796;
        public static int authRoot = 2131230811;
        public static int taskAddress = 2131231285;
        public static int promoPriceInput = 2131231172;
        public static int backButton = 2131230819;
        public static int skuRecycler = 2131231230;
        public static int daySummaryButton = 2131230890;
        public static int categoryWorkPanel = 2131230844;
        public static int nav_chat = 2131231084;
        public static int chatInput = 2131230855;
        public static int extraHeader = 2131230944;
        public static int expiryWarningCheck = 2131230942;
        public static int toolbar = 2131231314;
        public static int addDefectButton = 2131230795;
        public static int skuCategory = 2131231228;
        public static int activationStatus = 2131230792;
        public static int defectContainer = 2131230895;
        public static int loginStatus = 2131231020;
        public static int finalCommentInput = 2131230955;
        public static int categoryListContainer = 2131230841;
        public static int categoryPhotoButton = 2131230842;
        public static int activationButton = 2131230789;
        public static int shelfOrderButton = 2131231220;
        public static int regularPriceInput = 2131231178;
        public static int activationCodeInput = 2131230790;
        public static int activationProgress = 2131230791;
        public static int aiStatusText = 2131230798;
        public static int backToShelfListButton = 2131230820;
        public static int bottomNavigation = 2131230828;
        public static int cameraAm = 2131230835;
        public static int cameraGroup = 2131230836;
        public static int cameraModeText = 2131230837;
        public static int cameraSystem = 2131230838;
        public static int categoryPhotoContainer = 2131230843;
        public static int chatAttachButton = 2131230853;
        public static int chatAttachmentName = 2131230854;
        public static int chatMessages = 2131230856;
        public static int chatScroll = 2131230857;
        public static int chatSendButton = 2131230858;
        public static int chatUserSpinner = 2131230859;
        public static int connectionSettingsButton = 2131230873;
        public static int contactDeveloperButton = 2131230875;
        public static int facingsDecreaseCommentInput = 2131230945;
        public static int facingsInput = 2131230946;
        public static int loadPreviousButton = 2131231016;
        public static int loginHelpPanel = 2131231018;
        public static int loginHelpToggle = 2131231019;
        public static int lowFacingsCommentInput = 2131231021;
        public static int lowFacingsPanel = 2131231022;
        public static int lowFacingsReasonSpinner = 2131231023;
        public static int nav_problems = 2131231085;
        public static int nav_routes = 2131231086;
        public static int photoCountText = 2131231145;
        public static int photoQuality1920 = 2131231146;
        public static int photoQuality2560 = 2131231147;
        public static int photoQuality3264 = 2131231148;
        public static int photoQuality3840 = 2131231149;
        public static int photoQuality4096 = 2131231150;
        public static int photoQualityCurrent = 2131231151;
        public static int photoQualityGroup = 2131231152;
        public static int photoQualityOriginal = 2131231153;
        public static int problemAnsweredButton = 2131231161;
        public static int profileSpinner = 2131231164;
        public static int progressBar = 2131231165;
        public static int prolongedAbsenceCommentInput = 2131231168;
        public static int prolongedAbsencePanel = 2131231169;
        public static int prolongedAbsenceReasonSpinner = 2131231170;
        public static int prolongedAbsenceStatus = 2131231171;
        public static int rotationOkCheck = 2131231186;
        public static int routePlanButton = 2131231188;
        public static int serviceStatus = 2131231215;
        public static int settingsBackButton = 2131231216;
        public static int settingsButton = 2131231217;
        public static int summaryButton = 2131231262;
        public static int summaryPeriodToggle = 2131231263;
        public static int summaryReportContainer = 2131231264;
        public static int summaryTodayButton = 2131231265;
        public static int summaryWeekButton = 2131231266;
        public static int syncButton = 2131231268;
        public static int syncStatus = 2131231269;
        public static int tagsOkCheck = 2131231284;
        public static int taskDateToggle = 2131231286;
        public static int taskMissedButton = 2131231287;
        public static int taskName = 2131231288;
        public static int taskStatus = 2131231290;
        public static int taskSync = 2131231291;
        public static int todayTasksButton = 2131231312;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_summary_report = 2131427361;
        public static int activity_problem_stores = 2131427359;
        public static int item_sku = 2131427383;
        public static int activity_login = 2131427358;
        public static int activity_activation = 2131427356;
        public static int activity_chat = 2131427357;
        public static int activity_settings = 2131427360;
        public static int activity_task_detail = 2131427362;
        public static int activity_task_list = 2131427363;
        public static int auth_profile_item = 2131427364;
        public static int item_task = 2131427384;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755041;
        public static int login_title = 2131755097;
        public static int login_subtitle = 2131755096;
        public static int password_hint = 2131755208;
        public static int login_button = 2131755095;
        public static int gps_unavailable = 2131755088;
        public static int route_plan_button = 2131755234;
        public static int promo_price_hint = 2131755225;
        public static int gps_no_permission = 2131755085;
        public static int category_button_label = 2131755058;
        public static int category_prompt = 2131755061;
        public static int route_subtitle = 2131755235;
        public static int synced_task_count = 2131755252;
        public static int final_comment_hint = 2131755081;
        public static int auth_profile_prompt = 2131755044;
        public static int sync_button = 2131755249;
        public static int reopen_finished_category = 2131755233;
        public static int photo_shelf_ai = 2131755215;
        public static int back_to_route = 2131755045;
        public static int last_sync = 2131755093;
        public static int tasks_week = 2131755257;
        public static int gps_timeout = 2131755087;
        public static int connection_settings = 2131755068;
        public static int quality_clean = 2131755226;
        public static int iso_date = 2131755091;
        public static int category_finished_note = 2131755060;
        public static int gps_permission_denied = 2131755086;
        public static int add_defect = 2131755035;
        public static int open_offline = 2131755206;
        public static int quality_expiry = 2131755227;
        public static int ai_offline = 2131755039;
        public static int tasks_overdue = 2131755255;
        public static int defects_title = 2131755070;
        public static int quality_title = 2131755230;
        public static int audit_shelves = 2131755043;
        public static int facings_hint = 2131755080;
        public static int product_available = 2131755223;
        public static int price_changed_ai = 2131755218;
        public static int visit_summary_title = 2131755258;
        public static int refresh_profiles = 2131755231;
        public static int pending_count = 2131755214;
        public static int sync_error = 2131755251;
        public static int take_extra_photo = 2131755253;
        public static int photo_shelf_position_help = 2131755217;
        public static int task_tab_count = 2131755254;
        public static int profile_label = 2131755224;
        public static int start_visit = 2131755247;
        public static int empty_week_tasks = 2131755074;
        public static int price_recognized_ai = 2131755221;
        public static int price_recognized_ai_previous = 2131755222;
        public static int empty_tasks = 2131755072;
        public static int regular_price_hint = 2131755232;
        public static int future_address = 2131755084;
        public static int category_work_title = 2131755062;
        public static int empty_overdue_tasks = 2131755071;
        public static int quality_rotation = 2131755228;
        public static int price_loaded_previous = 2131755219;
        public static int management_tasks = 2131755115;
        public static int day_summary = 2131755069;
        public static int price_previous = 2131755220;
        public static int sync_checking = 2131755250;
        public static int photo_shelf_position = 2131755216;
        public static int load_previous_prices = 2131755094;
        public static int ai_analyzing = 2131755036;
        public static int finish_category = 2131755082;
        public static int connection_saved = 2131755067;
        public static int quality_tags = 2131755229;
        public static int ai_done = 2131755037;
        public static int ai_failed = 2131755038;
        public static int sku_code_info = 2131755246;
        public static int show_shelf_order = 2131755242;
        public static int finish_visit = 2131755083;
        public static int empty_today_tasks = 2131755073;
        public static int route_title = 2131755236;
        public static int save_phone = 2131755237;
        public static int overdue_address = 2131755207;
        public static int show_visit_summary = 2131755243;
        public static int category_defect_action = 2131755059;
        public static int tasks_today = 2131755256;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MerchOffline_Auth = 2131821242;
        public static int Theme_MerchOffline = 2131821241;
        public static int Widget_Merch_Button = 2131821775;
        public static int ShapeAppearance_Merch_Small = 2131820966;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951621;

        private xml() {
        }
    }
}
