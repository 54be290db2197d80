package com.renvaren.dmdplayground;

/**
 * Holds the nested string resource constants, which map localisation keys to
 * their resource identifiers.
 */
public final class R {

    public static final class string {
        public static int loc_filter_no_tags = 0x7f120874;

        public static int loc_filter_show_favorites = 0x7f120875;

        public static int loc_filter_tags = 0x7f120876;

        public static int loc_filter_vehicle = 0x7f120877;

        public static int loc_filter_vehicle_adventure = 0x7f120878;

        public static int loc_filter_vehicle_atv = 0x7f120879;

        public static int loc_filter_vehicle_car = 0x7f12087a;

        public static int loc_filter_vehicle_enduro = 0x7f12087b;

        public static int loc_filter_vehicle_road = 0x7f12087c;

        public static int loc_filter_vehicle_ssv = 0x7f12087d;

        public static int loc_filter_vehicle_van = 0x7f12087e;

        public static int loc_sort = 0x7f12087f;

        public static int loc_sort_alpha = 0x7f120880;

        public static int loc_sort_closest = 0x7f120881;

        public static int loc_sort_date_newest = 0x7f120882;

        public static int loc_sort_date_oldest = 0x7f120883;

        public static int loc_sort_default = 0x7f120884;

        public static int localizations_12hour = 0x7f120885;

        public static int localizations_12hour_desc = 0x7f120886;

        public static int localizations_24hour = 0x7f120887;

        public static int localizations_24hour_desc = 0x7f120888;

        public static int localizations_altitude = 0x7f120889;

        public static int localizations_altitude_feet = 0x7f12088a;

        public static int localizations_altitude_feet_desc = 0x7f12088b;

        public static int localizations_altitude_meters = 0x7f12088c;

        public static int localizations_altitude_meters_desc = 0x7f12088d;

        public static int localizations_celsius = 0x7f12088e;

        public static int localizations_celsius_desc = 0x7f12088f;

        public static int localizations_distance = 0x7f120890;

        public static int localizations_fahrenheit = 0x7f120891;

        public static int localizations_fahrenheit_desc = 0x7f120892;

        public static int localizations_imperial = 0x7f120893;

        public static int localizations_imperial_desc = 0x7f120894;

        public static int localizations_metric = 0x7f120895;

        public static int localizations_metric_desc = 0x7f120896;

        public static int localizations_pressure = 0x7f120897;

        public static int localizations_pressure_bar = 0x7f120898;

        public static int localizations_pressure_bar_desc = 0x7f120899;

        public static int localizations_pressure_kpa = 0x7f12089a;

        public static int localizations_pressure_kpa_desc = 0x7f12089b;

        public static int localizations_pressure_psi = 0x7f12089c;

        public static int localizations_pressure_psi_desc = 0x7f12089d;

        public static int localizations_speed = 0x7f12089e;

        public static int localizations_speed_kmh = 0x7f12089f;

        public static int localizations_speed_kmh_desc = 0x7f1208a0;

        public static int localizations_speed_mph = 0x7f1208a1;

        public static int localizations_speed_mph_desc = 0x7f1208a2;

        public static int localizations_temperature = 0x7f1208a3;

        public static int localizations_time_format = 0x7f1208a4;

        public static int localizations_title = 0x7f1208a5;

        public static int lora_open_mode_active = 0x7f1208a6;

        public static int lora_open_mode_off = 0x7f1208a7;

        public static int map_3d_buildings = 0x7f1208b9;

        public static int map_3d_buildings_desc = 0x7f1208ba;

        public static int map_3d_buildings_enable = 0x7f1208bb;

        public static int map_3d_buildings_enable_desc = 0x7f1208bc;

        public static int map_3d_buildings_shadows = 0x7f1208bd;

        public static int map_3d_buildings_shadows_desc = 0x7f1208be;

        public static int map_3d_buildings_title = 0x7f1208bf;

        public static int map_downloads_paused_message = 0x7f1208c0;

        public static int map_downloads_paused_title = 0x7f1208c1;

        public static int map_high_contrast = 0x7f1208c2;

        public static int map_high_contrast_desc = 0x7f1208c3;

        public static int map_labels = 0x7f1208c4;

        public static int map_labels_desc = 0x7f1208c5;

        public static int map_lang_de = 0x7f1208c6;

        public static int map_lang_en = 0x7f1208c7;

        public static int map_lang_es = 0x7f1208c8;

        public static int map_lang_fr = 0x7f1208c9;

        public static int map_lang_local = 0x7f1208ca;

        public static int map_language = 0x7f1208cb;

        public static int map_language_desc = 0x7f1208cc;

        public static int map_nudge_downloading = 0x7f1208cd;

        public static int map_nudge_fetching = 0x7f1208ce;

        public static int map_nudge_tap = 0x7f1208cf;

        public static int map_nudge_tap_generic = 0x7f1208d0;

        public static int map_nudge_title = 0x7f1208d1;

        public static int map_other_elements = 0x7f1208d2;

        public static int map_other_elements_altitude_lines = 0x7f1208d3;

        public static int map_other_elements_altitude_lines_desc = 0x7f1208d4;

        public static int map_other_elements_auto_curve_above = 0x7f1208d5;

        public static int map_other_elements_auto_curve_at_speed = 0x7f1208d6;

        public static int map_other_elements_auto_curve_stopped = 0x7f1208d7;

        public static int map_other_elements_auto_curve_up_to = 0x7f1208d8;

        public static int map_other_elements_auto_tilt_range = 0x7f1208d9;

        public static int map_other_elements_auto_tilt_range_desc = 0x7f1208da;

        public static int map_other_elements_auto_tilt_value = 0x7f1208db;

        public static int map_other_elements_auto_zoom = 0x7f1208dc;

        public static int map_other_elements_auto_zoom_curve_between = 0x7f1208dd;

        public static int map_other_elements_auto_zoom_desc = 0x7f1208de;

        public static int map_other_elements_auto_zoom_in_delay = 0x7f1208df;

        public static int map_other_elements_auto_zoom_in_delay_desc = 0x7f1208e0;

        public static int map_other_elements_auto_zoom_in_delay_off = 0x7f1208e1;

        public static int map_other_elements_auto_zoom_in_delay_value = 0x7f1208e2;

        public static int map_other_elements_auto_zoom_pause = 0x7f1208e3;

        public static int map_other_elements_auto_zoom_pause_desc = 0x7f1208e4;

        public static int map_other_elements_auto_zoom_range = 0x7f1208e5;

        public static int map_other_elements_auto_zoom_range_desc = 0x7f1208e6;

        public static int map_other_elements_auto_zoom_range_desc_scale = 0x7f1208e7;

        public static int map_other_elements_auto_zoom_reset = 0x7f1208e8;

        public static int map_other_elements_auto_zoom_reset_button = 0x7f1208e9;

        public static int map_other_elements_auto_zoom_reset_confirm = 0x7f1208ea;

        public static int map_other_elements_auto_zoom_reset_desc = 0x7f1208eb;

        public static int map_other_elements_auto_zoom_same_rung = 0x7f1208ec;

        public static int map_other_elements_auto_zoom_scale_value = 0x7f1208ed;

        public static int map_other_elements_auto_zoom_speed_range = 0x7f1208ee;

        public static int map_other_elements_auto_zoom_top_speed = 0x7f1208ef;

        public static int map_other_elements_auto_zoom_top_speed_desc = 0x7f1208f0;

        public static int map_other_elements_auto_zoom_use_current = 0x7f1208f1;

        public static int map_other_elements_auto_zoom_use_current_desc = 0x7f1208f2;

        public static int map_other_elements_desc = 0x7f1208f3;

        public static int map_other_elements_disable_3d = 0x7f1208f4;

        public static int map_other_elements_disable_3d_desc = 0x7f1208f5;

        public static int map_other_elements_disable_north_up = 0x7f1208f6;

        public static int map_other_elements_disable_north_up_desc = 0x7f1208f7;

        public static int map_other_elements_hide_zoom_buttons = 0x7f1208f8;

        public static int map_other_elements_hide_zoom_buttons_desc = 0x7f1208f9;

        public static int map_other_elements_show_scale = 0x7f1208fa;

        public static int map_other_elements_show_scale_desc = 0x7f1208fb;

        public static int map_other_elements_skip_follow_north = 0x7f1208fc;

        public static int map_other_elements_skip_follow_north_desc = 0x7f1208fd;

        public static int map_other_elements_title = 0x7f1208fe;

        public static int map_other_elements_turn_preview = 0x7f1208ff;

        public static int map_other_elements_turn_preview_desc = 0x7f120900;

        public static int map_other_elements_turn_preview_distance = 0x7f120901;

        public static int map_other_elements_turn_preview_distance_at_speed = 0x7f120902;

        public static int map_other_elements_turn_preview_distance_desc = 0x7f120903;

        public static int map_other_elements_turn_preview_zoom_out = 0x7f120904;

        public static int map_other_elements_turn_preview_zoom_out_desc = 0x7f120905;

        public static int map_other_elements_turn_preview_zoom_out_effective = 0x7f120906;

        public static int map_other_elements_turn_preview_zoom_out_tilt_only = 0x7f120907;

        public static int map_other_elements_turn_preview_zoom_out_tilt_only_line = 0x7f120908;

        public static int map_other_elements_turn_preview_zoom_out_value = 0x7f120909;

        public static int map_other_elements_use_magnetic_sensor = 0x7f12090a;

        public static int map_other_elements_use_magnetic_sensor_desc = 0x7f12090b;

        public static int map_overlay_action_cam_sync = 0x7f12090c;

        public static int map_overlay_active_group_shortcut = 0x7f12090d;

        public static int map_overlay_align_center = 0x7f12090e;

        public static int map_overlay_align_left = 0x7f12090f;

        public static int map_overlay_align_right = 0x7f120910;

        public static int map_overlay_altitude = 0x7f120911;

        public static int map_overlay_auto_arrange = 0x7f120912;

        public static int map_overlay_avg_speed = 0x7f120913;

        public static int map_overlay_bmw_ambient = 0x7f120914;

        public static int map_overlay_bmw_coolant = 0x7f120915;

        public static int map_overlay_bmw_gear = 0x7f120916;

        public static int map_overlay_bmw_rpm = 0x7f120917;

        public static int map_overlay_bmw_throttle = 0x7f120918;

        public static int map_overlay_bmw_tpms = 0x7f120919;

        public static int map_overlay_camera_battery = 0x7f12091a;

        public static int map_overlay_camera_not_connected = 0x7f12091b;

        public static int map_overlay_clock = 0x7f12091c;

        public static int map_overlay_dmd_tpms = 0x7f12091d;

        public static int map_overlay_fuel_simulator = 0x7f12091e;

        public static int map_overlay_grow_back = 0x7f12091f;

        public static int map_overlay_grow_center = 0x7f120920;

        public static int map_overlay_grow_down = 0x7f120921;

        public static int map_overlay_grow_left = 0x7f120922;

        public static int map_overlay_grow_locked = 0x7f120923;

        public static int map_overlay_grow_right = 0x7f120924;

        public static int map_overlay_grow_up = 0x7f120925;

        public static int map_overlay_heading = 0x7f120926;

        public static int map_overlay_hide_all_notice_disable = 0x7f120927;

        public static int map_overlay_hide_all_notice_message = 0x7f120928;

        public static int map_overlay_hide_all_notice_title = 0x7f120929;

        public static int map_overlay_locked_align_center = 0x7f12092a;

        public static int map_overlay_locked_align_left = 0x7f12092b;

        public static int map_overlay_locked_align_right = 0x7f12092c;

        public static int map_overlay_media_player = 0x7f12092d;

        public static int map_overlay_nav_road_info = 0x7f12092e;

        public static int map_overlay_obd_empty = 0x7f12092f;

        public static int map_overlay_obd_sensors = 0x7f120930;

        public static int map_overlay_opt_lock = 0x7f120931;

        public static int map_overlay_opt_no_label = 0x7f120932;

        public static int map_overlay_opt_remove = 0x7f120933;

        public static int map_overlay_opt_reset = 0x7f120934;

        public static int map_overlay_opt_resize = 0x7f120935;

        public static int map_overlay_opt_setup = 0x7f120936;

        public static int map_overlay_placement_done = 0x7f120937;

        public static int map_overlay_placement_mode = 0x7f120938;

        public static int map_overlay_position_elements = 0x7f120939;

        public static int map_overlay_progress = 0x7f12093a;

        public static int map_overlay_recorder = 0x7f12093b;

        public static int map_overlay_recorder_stopped = 0x7f12093c;

        public static int map_overlay_road_name = 0x7f12093d;

        public static int map_overlay_selected_hint = 0x7f12093e;

        public static int map_overlay_settings_title = 0x7f12093f;

        public static int map_overlay_speed = 0x7f120940;

        public static int map_overlay_stop_time = 0x7f120941;

        public static int map_overlay_title_active_group_shortcut = 0x7f120942;

        public static int map_overlay_title_follow_button = 0x7f120943;

        public static int map_overlay_title_zoom_buttons = 0x7f120944;

        public static int map_overlay_total_time = 0x7f120945;

        public static int map_overlay_travel_time = 0x7f120946;

        public static int map_overlay_trip_distance = 0x7f120947;

        public static int map_point_info_add_to_planner = 0x7f120948;

        public static int map_point_info_amenity = 0x7f120949;

        public static int map_point_info_close = 0x7f12094a;

        public static int map_point_info_close_dialog = 0x7f12094b;

        public static int map_point_info_coordinates = 0x7f12094c;

        public static int map_point_info_coords_actions_title = 0x7f12094d;

        public static int map_point_info_coords_copied = 0x7f12094e;

        public static int map_point_info_coords_copy = 0x7f12094f;

        public static int map_point_info_coords_copy_url = 0x7f120950;

        public static int map_point_info_coords_open_failed = 0x7f120951;

        public static int map_point_info_coords_open_gmaps = 0x7f120952;

        public static int map_point_info_coords_open_osm = 0x7f120953;

        public static int map_point_info_coords_open_streetview = 0x7f120954;

        public static int map_point_info_coords_url_copied = 0x7f120955;

        public static int map_point_info_cuisine = 0x7f120956;

        public static int map_point_info_distance = 0x7f120957;

        public static int map_point_info_highway = 0x7f120958;

        public static int map_point_info_lanes = 0x7f120959;

        public static int map_point_info_latitude = 0x7f12095a;

        public static int map_point_info_loading = 0x7f12095b;

        public static int map_point_info_longitude = 0x7f12095c;

        public static int map_point_info_maxspeed = 0x7f12095d;

        public static int map_point_info_more = 0x7f12095e;

        public static int map_point_info_name = 0x7f12095f;

        public static int map_point_info_navigate = 0x7f120960;

        public static int map_point_info_no_data = 0x7f120961;

        public static int map_point_info_oneway = 0x7f120962;

        public static int map_point_info_open_with = 0x7f120963;

        public static int map_point_info_open_with_failed = 0x7f120964;

        public static int map_point_info_open_with_mode_navigate = 0x7f120965;

        public static int map_point_info_open_with_mode_show = 0x7f120966;

        public static int map_point_info_open_with_more = 0x7f120967;

        public static int map_point_info_open_with_no_guidance = 0x7f120968;

        public static int map_point_info_open_with_none = 0x7f120969;

        public static int map_point_info_open_with_searching = 0x7f12096a;

        public static int map_point_info_open_with_title = 0x7f12096b;

        public static int map_point_info_opening_hours = 0x7f12096c;

        public static int map_point_info_phone = 0x7f12096d;

        public static int map_point_info_poi = 0x7f12096e;

        public static int map_point_info_ref = 0x7f12096f;

        public static int map_point_info_report_problem = 0x7f120970;

        public static int map_point_info_road = 0x7f120971;

        public static int map_point_info_save = 0x7f120972;

        public static int map_point_info_search_near = 0x7f120973;

        public static int map_point_info_share = 0x7f120974;

        public static int map_point_info_share_chooser = 0x7f120975;

        public static int map_point_info_shop = 0x7f120976;

        public static int map_point_info_smoothness = 0x7f120977;

        public static int map_point_info_speed_limit = 0x7f120978;

        public static int map_point_info_surface = 0x7f120979;

        public static int map_point_info_title = 0x7f12097a;

        public static int map_point_info_tourism = 0x7f12097b;

        public static int map_point_info_tracktype = 0x7f12097c;

        public static int map_point_info_unknown_poi = 0x7f12097d;

        public static int map_point_info_unknown_road = 0x7f12097e;

        public static int map_point_info_website = 0x7f12097f;

        public static int map_pois = 0x7f120980;

        public static int map_pois_desc = 0x7f120981;

        public static int map_pois_hide = 0x7f120982;

        public static int map_pois_reset_defaults = 0x7f120983;

        public static int map_pois_title = 0x7f120984;

        public static int map_reset_confirm_message = 0x7f120985;

        public static int map_reset_confirm_title = 0x7f120986;

        public static int map_roads = 0x7f120987;

        public static int map_roads_desc = 0x7f120988;

        public static int map_roads_hide = 0x7f120989;

        public static int map_roads_reset_defaults = 0x7f12098a;

        public static int map_roads_title = 0x7f12098b;

        public static int map_scale = 0x7f12098c;

        public static int map_scale_desc = 0x7f12098d;

        public static int map_scale_restart_notice = 0x7f12098e;

        public static int map_search_hub_locations = 0x7f12098f;

        public static int map_search_hub_services = 0x7f120990;

        public static int map_search_save_location = 0x7f120991;

        public static int map_settings_country_modules = 0x7f120992;

        public static int map_settings_country_modules_desc = 0x7f120993;

        public static int map_settings_gpx = 0x7f120994;

        public static int map_settings_gpx_desc = 0x7f120995;

        public static int map_settings_gpx_recorder = 0x7f120996;

        public static int map_settings_offline_maps = 0x7f120997;

        public static int map_settings_offline_maps_desc = 0x7f120998;

        public static int map_settings_offline_maps_loaded = 0x7f120999;

        public static int map_settings_offline_maps_none = 0x7f12099a;

        public static int map_settings_online_layers = 0x7f12099b;

        public static int map_settings_online_layers_desc = 0x7f12099c;

        public static int map_settings_overlays = 0x7f12099d;

        public static int map_settings_overlays_desc = 0x7f12099e;

        public static int map_settings_title = 0x7f12099f;

        public static int map_settings_trip_reset = 0x7f1209a0;

        public static int map_settings_trip_reset_desc = 0x7f1209a1;

        public static int map_settings_trips = 0x7f1209a2;

        public static int map_settings_trips_desc = 0x7f1209a3;

        public static int map_setup = 0x7f1209a4;

        public static int map_setup_desc = 0x7f1209a5;

        public static int map_setup_title = 0x7f1209a6;

        public static int map_snap_to_north = 0x7f1209a7;

        public static int map_theme = 0x7f1209a8;

        public static int map_theme_app = 0x7f1209a9;

        public static int map_theme_auto = 0x7f1209aa;

        public static int map_theme_dark = 0x7f1209ab;

        public static int map_theme_desc = 0x7f1209ac;

        public static int map_theme_light = 0x7f1209ad;

        public static int measure_between_points = 0x7f1209c4;

        public static int measure_clear_points = 0x7f1209c5;

        public static int measure_distances_title = 0x7f1209c6;

        public static int measure_not_on_line = 0x7f1209c7;

        public static int measure_point_to_end = 0x7f1209c8;

        public static int measure_point_to_start = 0x7f1209c9;

        public static int measure_point_to_user = 0x7f1209ca;

        public static int measure_single_point_mode = 0x7f1209cb;

        public static int measure_start_to_user = 0x7f1209cc;

        public static int measure_tap_any_point = 0x7f1209cd;

        public static int measure_tap_first_point = 0x7f1209ce;

        public static int measure_tap_second_point = 0x7f1209cf;

        public static int measure_total_length = 0x7f1209d0;

        public static int measure_two_point_mode = 0x7f1209d1;

        public static int measure_user_to_end = 0x7f1209d2;

        public static int media_no_media = 0x7f1209d3;

        public static int media_no_media_playing = 0x7f1209d4;

        public static int media_no_notification_access = 0x7f1209d5;

        public static int media_open_app = 0x7f1209d6;

        public static int media_unknown = 0x7f1209d7;

        public static int memory_guard_block_message = 0x7f1209d8;

        public static int memory_guard_block_title = 0x7f1209d9;

        public static int memory_guard_warn_message = 0x7f1209da;

        public static int memory_guard_warn_title = 0x7f1209db;

        public static int menu_speedo_intro = 0x7f1209dc;

        public static int menu_speedo_opt_altitude = 0x7f1209dd;

        public static int menu_speedo_opt_bearing = 0x7f1209de;

        public static int menu_speedo_opt_bearing_cardinal = 0x7f1209df;

        public static int menu_speedo_opt_bmw_rpm = 0x7f1209e0;

        public static int menu_speedo_opt_bmw_tpms = 0x7f1209e1;

        public static int menu_speedo_opt_obd_coolant = 0x7f1209e2;

        public static int menu_speedo_opt_obd_rpm = 0x7f1209e3;

        public static int menu_speedo_opt_speed = 0x7f1209e4;

        public static int menu_speedo_opt_tpms = 0x7f1209e5;

        public static int menu_speedo_opt_trip = 0x7f1209e6;

        public static int menu_speedo_title = 0x7f1209e7;

        public static int menu_speedo_warn_away = 0x7f1209e8;

        public static int menu_speedo_warn_away_desc = 0x7f1209e9;

        public static int menu_speedo_warn_speed_cam = 0x7f1209ea;

        public static int menu_speedo_warn_speed_cam_desc = 0x7f1209eb;

        public static int menu_speedo_warn_speed_limit = 0x7f1209ec;

        public static int menu_speedo_warn_speed_limit_desc = 0x7f1209ed;

        public static int menu_speedo_warn_tpms = 0x7f1209ee;

        public static int menu_speedo_warn_tpms_desc = 0x7f1209ef;

        public static int menu_speedo_warn_wp_prox = 0x7f1209f0;

        public static int menu_speedo_warn_wp_prox_desc = 0x7f1209f1;

        public static int menu_speedo_warn_wrong_dir = 0x7f1209f2;

        public static int menu_speedo_warn_wrong_dir_desc = 0x7f1209f3;

        public static int menu_speedo_warnings_header = 0x7f1209f4;

        public static int menu_speedo_warnings_intro = 0x7f1209f5;

        public static int migration_choice_clean = 0x7f1209f6;

        public static int migration_choice_clean_recommended = 0x7f1209f7;

        public static int migration_choice_message = 0x7f1209f8;

        public static int migration_choice_message_beta = 0x7f1209f9;

        public static int migration_choice_migrate = 0x7f1209fa;

        public static int migration_choice_title = 0x7f1209fb;

        public static int migration_clean_done = 0x7f1209fc;

        public static int migration_finished_title = 0x7f1209fd;

        public static int migration_gpx_imported = 0x7f1209fe;

        public static int migration_locations_imported = 0x7f1209ff;

        public static int migration_maps_cleaned = 0x7f120a00;

        public static int migration_maps_free_orphans = 0x7f120a01;

        public static int migration_maps_later = 0x7f120a02;

        public static int migration_maps_message_mobile = 0x7f120a03;

        public static int migration_maps_message_wifi = 0x7f120a04;

        public static int migration_maps_title = 0x7f120a05;

        public static int migration_maps_update = 0x7f120a06;

        public static int migration_profile_conflict_keep_device = 0x7f120a07;

        public static int migration_profile_conflict_line = 0x7f120a08;

        public static int migration_profile_conflict_message = 0x7f120a09;

        public static int migration_profile_conflict_slot = 0x7f120a0a;

        public static int migration_profile_conflict_title = 0x7f120a0b;

        public static int migration_profile_conflict_use_hub = 0x7f120a0c;

        public static int migration_roadbooks_imported = 0x7f120a0d;

        public static int migration_started = 0x7f120a0e;

        public static int nav_acquiring_gps = 0x7f120a51;

        public static int nav_add_to_current = 0x7f120a52;

        public static int nav_adv_avoid_cities = 0x7f120a53;

        public static int nav_adv_avoid_ferries = 0x7f120a54;

        public static int nav_adv_avoid_private = 0x7f120a55;

        public static int nav_adv_prefer_forest = 0x7f120a56;
    }
}
