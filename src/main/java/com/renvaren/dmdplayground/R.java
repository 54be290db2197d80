package com.renvaren.dmdplayground;

/*
 * Resource identifier constants for arrays, colors, drawables, fonts, ids,
 * layouts, mipmaps, plurals and strings.
 */
public final class R {

    private R() {
    }

    public static final class array {
        public static int app_locales = 0x7f030000;

        private array() {
        }
    }

    public static final class color {
        public static int app_background = 0x7f06001d;
        public static int black = 0x7f060022;
        public static int white = 0x7f0603bd;

        private color() {
        }
    }

    public static final class drawable {
        public static int gpx_pin_airport = 0x7f08009f;
        public static int gpx_pin_amusement_park = 0x7f0800a0;
        public static int gpx_pin_anchor = 0x7f0800a1;
        public static int gpx_pin_atv = 0x7f0800a2;
        public static int gpx_pin_bank = 0x7f0800a3;
        public static int gpx_pin_barrier = 0x7f0800a4;
        public static int gpx_pin_blue = 0x7f0800a5;
        public static int gpx_pin_blueflag = 0x7f0800a6;
        public static int gpx_pin_bridge = 0x7f0800a7;
        public static int gpx_pin_camping = 0x7f0800a8;
        public static int gpx_pin_cave = 0x7f0800a9;
        public static int gpx_pin_cemetary = 0x7f0800aa;
        public static int gpx_pin_checkered = 0x7f0800ab;
        public static int gpx_pin_church = 0x7f0800ac;
        public static int gpx_pin_circle_red = 0x7f0800ad;
        public static int gpx_pin_coffee = 0x7f0800ae;
        public static int gpx_pin_crossing = 0x7f0800af;
        public static int gpx_pin_dam = 0x7f0800b0;
        public static int gpx_pin_difficulty_easy = 0x7f0800b1;
        public static int gpx_pin_difficulty_extreme = 0x7f0800b2;
        public static int gpx_pin_difficulty_hard = 0x7f0800b3;
        public static int gpx_pin_difficulty_medium = 0x7f0800b4;
        public static int gpx_pin_difficulty_very_easy = 0x7f0800b5;
        public static int gpx_pin_difficulty_very_hard = 0x7f0800b6;
        public static int gpx_pin_ferry = 0x7f0800b7;
        public static int gpx_pin_fishing = 0x7f0800b8;
        public static int gpx_pin_gas_station = 0x7f0800b9;
        public static int gpx_pin_greenflag = 0x7f0800ba;
        public static int gpx_pin_ground_dirt = 0x7f0800bb;
        public static int gpx_pin_ground_grass = 0x7f0800bc;
        public static int gpx_pin_ground_gravel = 0x7f0800bd;
        public static int gpx_pin_ground_ice = 0x7f0800be;
        public static int gpx_pin_ground_mud = 0x7f0800bf;
        public static int gpx_pin_ground_paved = 0x7f0800c0;
        public static int gpx_pin_ground_rock = 0x7f0800c1;
        public static int gpx_pin_ground_sand = 0x7f0800c2;
        public static int gpx_pin_ground_snow = 0x7f0800c3;
        public static int gpx_pin_hospital = 0x7f0800c4;
        public static int gpx_pin_information = 0x7f0800c5;
        public static int gpx_pin_invisible = 0x7f0800c6;
        public static int gpx_pin_lake = 0x7f0800c7;
        public static int gpx_pin_last_position = 0x7f0800c8;
        public static int gpx_pin_lodging = 0x7f0800c9;
        public static int gpx_pin_military = 0x7f0800ca;
        public static int gpx_pin_museum = 0x7f0800cb;
        public static int gpx_pin_other = 0x7f0800cc;
        public static int gpx_pin_park = 0x7f0800cd;
        public static int gpx_pin_parking = 0x7f0800ce;
        public static int gpx_pin_pharmacy = 0x7f0800cf;
        public static int gpx_pin_phone = 0x7f0800d0;
        public static int gpx_pin_picnic_area = 0x7f0800d1;
        public static int gpx_pin_police = 0x7f0800d2;
        public static int gpx_pin_redflag = 0x7f0800d3;
        public static int gpx_pin_repair = 0x7f0800d4;
        public static int gpx_pin_residential = 0x7f0800d5;
        public static int gpx_pin_restaurant = 0x7f0800d6;
        public static int gpx_pin_restricted = 0x7f0800d7;
        public static int gpx_pin_restrooms = 0x7f0800d8;
        public static int gpx_pin_rv_camping = 0x7f0800d9;
        public static int gpx_pin_scenic = 0x7f0800da;
        public static int gpx_pin_shopping = 0x7f0800db;
        public static int gpx_pin_slow_down = 0x7f0800dc;
        public static int gpx_pin_summit = 0x7f0800dd;
        public static int gpx_pin_swim = 0x7f0800de;
        public static int gpx_pin_water_crossing = 0x7f0800df;
        public static int gpx_pin_waterdrink = 0x7f0800e0;
        public static int gpx_pin_waypoint = 0x7f0800e1;
        public static int gpx_track_start_end = 0x7f0800e2;
        public static int gpx_warn_slope = 0x7f0800e3;
        public static int gpx_warn_unpaved = 0x7f0800e4;
        public static int ic_battery = 0x7f0800e6;
        public static int ic_cloud = 0x7f0800ef;
        public static int ic_dashboard = 0x7f0800f0;
        public static int ic_devices = 0x7f0800f1;
        public static int ic_dialog_warning = 0x7f0800f2;
        public static int ic_follow = 0x7f0800f5;
        public static int ic_gps = 0x7f0800f6;
        public static int ic_gpx = 0x7f0800f7;
        public static int ic_groups = 0x7f0800f8;
        public static int ic_home = 0x7f0800f9;
        public static int ic_hub_launcher_foreground = 0x7f0800fa;
        public static int ic_launcher_background = 0x7f0800fc;
        public static int ic_launcher_foreground = 0x7f0800fd;
        public static int ic_launcher_foreground_blue = 0x7f0800fe;
        public static int ic_locations = 0x7f0800ff;
        public static int ic_lock = 0x7f080100;
        public static int ic_map = 0x7f080104;
        public static int ic_notification = 0x7f08010a;
        public static int ic_pause = 0x7f08010b;
        public static int ic_play = 0x7f08010c;
        public static int ic_poi_activity_park = 0x7f08010d;
        public static int ic_poi_atm = 0x7f08010e;
        public static int ic_poi_attraction = 0x7f08010f;
        public static int ic_poi_beach_swim = 0x7f080110;
        public static int ic_poi_bike_repair = 0x7f080111;
        public static int ic_poi_campground = 0x7f080112;
        public static int ic_poi_car_repair = 0x7f080113;
        public static int ic_poi_coffe_bar = 0x7f080114;
        public static int ic_poi_convinience_store = 0x7f080115;
        public static int ic_poi_entertainment = 0x7f080116;
        public static int ic_poi_ev_charging = 0x7f080117;
        public static int ic_poi_food = 0x7f080118;
        public static int ic_poi_gas_station = 0x7f080119;
        public static int ic_poi_hospital = 0x7f08011a;
        public static int ic_poi_lodging_hotel = 0x7f08011b;
        public static int ic_poi_museum_tourist = 0x7f08011c;
        public static int ic_poi_natural_park = 0x7f08011d;
        public static int ic_poi_parking = 0x7f08011e;
        public static int ic_poi_pharmacy = 0x7f08011f;
        public static int ic_poi_picnic_rest = 0x7f080120;
        public static int ic_poi_police = 0x7f080121;
        public static int ic_poi_proximity_dot = 0x7f080122;
        public static int ic_poi_renting = 0x7f080123;
        public static int ic_poi_transport = 0x7f080124;
        public static int ic_poi_viewpoint = 0x7f080125;
        public static int ic_poi_water_drink_refill = 0x7f080126;
        public static int ic_qa_app_theme = 0x7f080127;
        public static int ic_qa_auto_zoom = 0x7f080128;
        public static int ic_qa_camera = 0x7f080129;
        public static int ic_qa_camera_all = 0x7f08012a;
        public static int ic_qa_circles = 0x7f08012b;
        public static int ic_qa_close = 0x7f08012c;
        public static int ic_qa_device_home = 0x7f08012d;
        public static int ic_qa_fam_devices = 0x7f08012e;
        public static int ic_qa_fam_map = 0x7f08012f;
        public static int ic_qa_fam_media = 0x7f080130;
        public static int ic_qa_fam_navigation = 0x7f080131;
        public static int ic_qa_fam_safety = 0x7f080132;
        public static int ic_qa_fam_save = 0x7f080133;
        public static int ic_qa_fam_system = 0x7f080134;
        public static int ic_qa_fam_trip = 0x7f080135;
        public static int ic_qa_fire_danger = 0x7f080136;
        public static int ic_qa_gauge = 0x7f080137;
        public static int ic_qa_gpx_rec = 0x7f080138;
        public static int ic_qa_group = 0x7f080139;
        public static int ic_qa_hillshade = 0x7f08013a;
        public static int ic_qa_invert = 0x7f08013b;
        public static int ic_qa_map_theme = 0x7f08013c;
        public static int ic_qa_nav_stop = 0x7f08013d;
        public static int ic_qa_new_track = 0x7f08013e;
        public static int ic_qa_next_track = 0x7f08013f;
        public static int ic_qa_no_ride = 0x7f080140;
        public static int ic_qa_offline = 0x7f080141;
        public static int ic_qa_play_pause = 0x7f080142;
        public static int ic_qa_precip = 0x7f080143;
        public static int ic_qa_route_fork = 0x7f080144;
        public static int ic_qa_satellite = 0x7f080145;
        public static int ic_qa_save_pin = 0x7f080146;
        public static int ic_qa_section_swap = 0x7f080147;
        public static int ic_qa_skip_point = 0x7f080148;
        public static int ic_qa_sos = 0x7f080149;
        public static int ic_qa_speed_warn = 0x7f08014a;
        public static int ic_qa_tilt = 0x7f08014b;
        public static int ic_qa_touch_lock = 0x7f08014c;
        public static int ic_qa_trip_reset = 0x7f08014d;
        public static int ic_qa_trip_switch = 0x7f08014e;
        public static int ic_qa_voice = 0x7f08014f;
        public static int ic_qa_waypoint = 0x7f080150;
        public static int ic_quick_actions = 0x7f080151;
        public static int ic_reset = 0x7f080152;
        public static int ic_roadbook = 0x7f080153;
        public static int ic_roadbook_arrow = 0x7f080154;
        public static int ic_settings = 0x7f080156;
        public static int ic_swap = 0x7f080157;
        public static int ic_tpms_sensor = 0x7f080158;
        public static int ic_weather = 0x7f080159;
        public static int places_pin_accomodation = 0x7f0801a3;
        public static int places_pin_blue_flag = 0x7f0801a4;
        public static int places_pin_camera = 0x7f0801a5;
        public static int places_pin_camping = 0x7f0801a6;
        public static int places_pin_fence = 0x7f0801a7;
        public static int places_pin_fuel = 0x7f0801a8;
        public static int places_pin_home = 0x7f0801a9;
        public static int places_pin_mountains = 0x7f0801aa;
        public static int places_pin_park = 0x7f0801ab;
        public static int places_pin_picnic = 0x7f0801ac;
        public static int places_pin_red_pin = 0x7f0801ad;
        public static int places_pin_restaurant = 0x7f0801ae;
        public static int places_pin_river = 0x7f0801af;
        public static int places_pin_ruins = 0x7f0801b0;
        public static int places_pin_swim = 0x7f0801b1;
        public static int places_pin_tree = 0x7f0801b2;
        public static int places_pin_water = 0x7f0801b3;
        public static int places_pin_work = 0x7f0801b4;
        public static int status_bar_lock_icon = 0x7f0801b5;

        private drawable() {
        }
    }

    public static final class font {
        public static int apotek_comp = 0x7f090000;

        private font() {
        }
    }

    public static final class id {
        public static int bottomMenu = 0x7f0a0067;
        public static int contentRoot = 0x7f0a0089;
        public static int home_minimal_card_title = 0x7f0a00e3;
        public static int main = 0x7f0a0105;
        public static int menuSection1 = 0x7f0a011f;
        public static int menuSection2 = 0x7f0a0120;
        public static int menuSection3 = 0x7f0a0121;
        public static int panel1 = 0x7f0a0170;
        public static int panel2 = 0x7f0a0171;
        public static int panel3 = 0x7f0a0172;
        public static int panel4 = 0x7f0a0173;
        public static int panel_header_toggle_anchor = 0x7f0a0174;
        public static int panelsContainer = 0x7f0a0175;
        public static int pipNavBanner = 0x7f0a0181;
        public static int pipNavDistance = 0x7f0a0182;
        public static int pipNavInstructionIcon = 0x7f0a0183;
        public static int pipNavOverlay = 0x7f0a0184;
        public static int pipNavRoot = 0x7f0a0185;
        public static int skip_input_overlay = 0x7f0a01b7;
        public static int topBar = 0x7f0a01fd;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int layout_content = 0x7f0d002f;
        public static int pip_navigation = 0x7f0d006b;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_hub_launcher = 0x7f0f0000;
        public static int ic_hub_launcher_round = 0x7f0f0001;
        public static int ic_launcher = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
        public static int ic_launcher_stable = 0x7f0f0004;
        public static int ic_launcher_stable_round = 0x7f0f0005;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int dtc_status_stored = 0x7f100000;
        public static int gpx_bulk_color_applies_routes = 0x7f100001;
        public static int gpx_bulk_color_applies_tracks = 0x7f100002;
        public static int gpx_large_files_hidden_message = 0x7f100003;
        public static int gpx_summary_routes = 0x7f100004;
        public static int gpx_summary_tracks = 0x7f100005;
        public static int gpx_summary_waypoints = 0x7f100006;
        public static int offline_maps_pending_routing = 0x7f100008;
        public static int planner_summary_stops = 0x7f100009;
        public static int profile_sync_profile_count = 0x7f10000a;

        private plurals() {
        }
    }

    public static final class string {
        public static int active_layers_close = 0x7f12001b;
        public static int active_layers_note = 0x7f12001c;
        public static int active_layers_title = 0x7f12001d;
        public static int active_layers_unregistered = 0x7f12001e;
        public static int adv_apply = 0x7f12001f;
        public static int adv_avoid = 0x7f120020;
        public static int adv_curvy = 0x7f120021;
        public static int adv_ignore_barriers = 0x7f120022;
        public static int adv_max_downhill = 0x7f120023;
        public static int adv_max_uphill = 0x7f120024;
        public static int adv_more_paved = 0x7f120025;
        public static int adv_more_unpaved = 0x7f120026;
        public static int adv_prefer_flat = 0x7f120027;
        public static int adv_prefer_rivers = 0x7f120028;
        public static int adv_reset = 0x7f120029;
        public static int adv_road_priority = 0x7f12002a;
        public static int adv_scenic = 0x7f12002b;
        public static int adv_smoothness = 0x7f12002c;
        public static int adv_surface_pref = 0x7f12002d;
        public static int adv_terrain = 0x7f12002e;
        public static int adv_title = 0x7f12002f;
        public static int adv_track_grades = 0x7f120030;
        public static int apk_notice_close = 0x7f120032;
        public static int apk_notice_enter_key = 0x7f120033;
        public static int apk_notice_message = 0x7f120034;
        public static int apk_notice_play = 0x7f120035;
        public static int apk_notice_title = 0x7f120036;
        public static int app_language_follow_system = 0x7f120037;
        public static int app_language_follow_system_desc = 0x7f120038;
        public static int app_language_follow_system_summary = 0x7f120039;
        public static int app_language_restart_note = 0x7f12003a;
        public static int app_list_title = 0x7f12003b;
        public static int app_name = 0x7f12003c;
        public static int app_picker_clear = 0x7f12003d;
        public static int app_picker_title = 0x7f12003e;
        public static int app_settings_apk_notice = 0x7f12003f;
        public static int app_settings_apk_notice_desc = 0x7f120040;
        public static int app_settings_audio = 0x7f120041;
        public static int app_settings_audio_desc = 0x7f120042;
        public static int app_settings_background = 0x7f120043;
        public static int app_settings_background_desc = 0x7f120044;
        public static int app_settings_dev_device_off = 0x7f120045;
        public static int app_settings_dev_device_on = 0x7f120046;
        public static int app_settings_display = 0x7f120047;
        public static int app_settings_display_desc = 0x7f120048;
        public static int app_settings_language = 0x7f120049;
        public static int app_settings_language_desc = 0x7f12004a;
        public static int app_settings_license = 0x7f12004b;
        public static int app_settings_license_desc = 0x7f12004c;
        public static int app_settings_localizations = 0x7f12004d;
        public static int app_settings_localizations_desc = 0x7f12004e;
        public static int app_settings_menu_speedo = 0x7f12004f;
        public static int app_settings_menu_speedo_desc = 0x7f120050;
        public static int app_settings_report_issue = 0x7f120051;
        public static int app_settings_report_issue_desc = 0x7f120052;
        public static int app_settings_sections = 0x7f120053;
        public static int app_settings_sections_desc = 0x7f120054;
        public static int app_settings_theme = 0x7f120055;
        public static int app_settings_theme_desc = 0x7f120056;
        public static int app_settings_title = 0x7f120057;
        public static int app_settings_update = 0x7f120058;
        public static int app_settings_update_available = 0x7f120059;
        public static int app_settings_update_checking = 0x7f12005a;
        public static int app_settings_update_desc = 0x7f12005b;
        public static int app_settings_update_error = 0x7f12005c;
        public static int app_settings_update_up_to_date = 0x7f12005d;
        public static int app_shortcuts_tap_to_add = 0x7f12005e;
        public static int app_shortcuts_view_all = 0x7f12005f;
        public static int asset_statements = 0x7f120061;
        public static int audio_media_volume = 0x7f120062;
        public static int audio_media_volume_desc = 0x7f120063;
        public static int audio_test_voice = 0x7f120064;
        public static int audio_test_voice_phrase = 0x7f120065;
        public static int audio_title = 0x7f120066;
        public static int audio_voice_volume = 0x7f120067;
        public static int audio_voice_volume_desc = 0x7f120068;
        public static int audio_volume_value = 0x7f120069;
        public static int auto_poi_clear_slot = 0x7f12006a;
        public static int auto_poi_desc = 0x7f12006b;
        public static int auto_poi_enable = 0x7f12006c;
        public static int auto_poi_extend_if_none = 0x7f12006d;
        public static int auto_poi_extend_if_none_desc = 0x7f12006e;
        public static int auto_poi_hide_beyond = 0x7f12006f;
        public static int auto_poi_hide_beyond_always = 0x7f120070;
        public static int auto_poi_hide_beyond_desc = 0x7f120071;
        public static int auto_poi_icon_size = 0x7f120072;
        public static int auto_poi_icon_size_desc = 0x7f120073;
        public static int auto_poi_layout_horizontal = 0x7f120074;
        public static int auto_poi_layout_vertical = 0x7f120075;
        public static int auto_poi_mode_ahead = 0x7f120076;
        public static int auto_poi_mode_around = 0x7f120077;
        public static int auto_poi_mode_track = 0x7f120078;
        public static int auto_poi_no_results = 0x7f120079;
        public static int auto_poi_pick_category = 0x7f12007a;
        public static int auto_poi_radius = 0x7f12007b;
        public static int auto_poi_radius_desc = 0x7f12007c;
        public static int auto_poi_slot_empty = 0x7f12007d;
        public static int auto_poi_title = 0x7f12007e;
        public static int auto_poi_view_all = 0x7f12007f;
        public static int auto_poi_view_all_title = 0x7f120080;
        public static int auto_record_ignore_10km = 0x7f120081;
        public static int auto_record_ignore_1km = 0x7f120082;
        public static int auto_record_ignore_5km = 0x7f120083;
        public static int auto_record_ignore_if = 0x7f120084;
        public static int auto_zoom_blocked_message = 0x7f120085;
        public static int bg_activity_intro = 0x7f120086;
        public static int bg_activity_recognition_desc = 0x7f120087;
        public static int bg_activity_recognition_title = 0x7f120088;
        public static int bg_activity_title = 0x7f120089;
        public static int bg_fn_group_ride = 0x7f12008a;
        public static int bg_fn_navigation = 0x7f12008b;
        public static int bg_fn_recording = 0x7f12008c;
        public static int bg_fn_recording_armed = 0x7f12008d;
        public static int bg_fn_trip_meter = 0x7f12008e;
        public static int bg_gpx_recorder_desc = 0x7f12008f;
        public static int bg_gpx_recorder_title = 0x7f120090;
        public static int bg_group_riding_desc = 0x7f120091;
        public static int bg_group_riding_title = 0x7f120092;
        public static int bg_pip_always_desc = 0x7f120093;
        public static int bg_pip_always_title = 0x7f120094;
        public static int bg_pip_auto_desc = 0x7f120095;
        public static int bg_pip_auto_title = 0x7f120096;
        public static int bg_pip_never_desc = 0x7f120097;
        public static int bg_pip_never_title = 0x7f120098;
        public static int bg_pip_section = 0x7f120099;
        public static int bg_trip_computer_desc = 0x7f12009a;
        public static int bg_trip_computer_title = 0x7f12009b;
        public static int bg_voice_progress_desc = 0x7f12009c;
        public static int bg_voice_progress_title = 0x7f12009d;
        public static int cancel = 0x7f1200aa;
        public static int catalunya_avisos_closures = 0x7f1200ab;
        public static int catalunya_avisos_danger_legend_note = 0x7f1200ac;
        public static int catalunya_avisos_danger_map = 0x7f1200ad;
        public static int catalunya_avisos_incidents = 0x7f1200ae;
        public static int catalunya_avisos_intro = 0x7f1200af;
        public static int catalunya_avisos_map_note = 0x7f1200b0;
        public static int catalunya_avisos_master = 0x7f1200b1;
        public static int catalunya_avisos_master_note = 0x7f1200b2;
        public static int catalunya_avisos_section_map = 0x7f1200b3;
        public static int catalunya_avisos_section_module = 0x7f1200b4;
        public static int catalunya_avisos_sources = 0x7f1200b5;
        public static int catalunya_avisos_sources_weather = 0x7f1200b6;
        public static int catalunya_avisos_startup_brief = 0x7f1200b7;
        public static int catalunya_avisos_title = 0x7f1200b8;
        public static int catalunya_brief_closures_body_nearest = 0x7f1200b9;
        public static int catalunya_brief_closures_label = 0x7f1200ba;
        public static int catalunya_brief_closures_title = 0x7f1200bb;
        public static int catalunya_brief_in_closure_body = 0x7f1200bc;
        public static int catalunya_brief_in_closure_title = 0x7f1200bd;
        public static int catalunya_brief_no_closures_body = 0x7f1200be;
        public static int catalunya_brief_no_closures_title = 0x7f1200bf;
        public static int catalunya_brief_title = 0x7f1200c0;
        public static int catalunya_brief_weather_label = 0x7f1200c1;
        public static int catalunya_brief_weather_more = 0x7f1200c2;
        public static int catalunya_brief_weather_title = 0x7f1200c3;
        public static int catalunya_closure_body_many = 0x7f1200c4;
        public static int catalunya_closure_body_one = 0x7f1200c5;
        public static int catalunya_closure_here_body = 0x7f1200c6;
        public static int catalunya_closure_here_title = 0x7f1200c7;
        public static int catalunya_closure_title = 0x7f1200c8;
        public static int catalunya_incident_body = 0x7f1200c9;
        public static int catalunya_incident_title = 0x7f1200ca;
        public static int catalunya_level_2 = 0x7f1200cb;
        public static int catalunya_level_3 = 0x7f1200cc;
        public static int catalunya_level_4 = 0x7f1200cd;
        public static int continent_africa = 0x7f1200e4;
        public static int continent_asia = 0x7f1200e5;
        public static int continent_canada = 0x7f1200e6;
        public static int continent_europe = 0x7f1200e7;
        public static int continent_middle_america = 0x7f1200e8;
        public static int continent_middle_east = 0x7f1200e9;
        public static int continent_oceania = 0x7f1200ea;
        public static int continent_russia = 0x7f1200eb;
        public static int continent_south_america = 0x7f1200ec;
        public static int continent_usa = 0x7f1200ed;
        public static int country_modules_catalunya = 0x7f1200ee;
    }
}
