/*
 * Maps drawable resource names to the int ids that Android resource calls take, so other code can
 * refer to an image, shape or selector by a named constant instead of a bare number. Nothing here
 * changes at run time: every field is a public static final int set from a literal, and a private
 * constructor blocks instances. There are 668 entries, listed in name order, and their values
 * climb by one per row from 2131230761 to 2131231428. Callers pass a value to calls such as
 * Context.getDrawable or View.setBackgroundResource, which look it up in the app's packaged
 * resources.
 */
package com.galsatro.app;

/**
 * Final, so no subclass can add or hide entries. The dollar sign is an ordinary identifier
 * character here. Even so, this package cannot also hold a class R with a nested class drawable,
 * because both would compile to a class file named R$drawable. Other code reaches these fields as
 * R$drawable.name; a reference spelled R.drawable.name would need that nested class instead.
 */
public final class R$drawable {
    /**
     * Each field is a compile-time constant because it is static, final, of type int and set from
     * a literal. javac therefore copies the number itself into every class that reads the field,
     * and the field can serve as a case label in a switch. A changed value reaches a caller only
     * after that caller is compiled again; a caller built earlier keeps using the old number.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230761;
    public static final int abc_action_bar_item_background_material = 2131230762;
    /**
     * No field can be reassigned, since all are final: any statement that assigns to one fails to
     * compile. The mapping from name to number is therefore fixed once the class is loaded, and
     * every reader sees the same value.
     */
    public static final int abc_btn_borderless_material = 2131230763;
    public static final int abc_btn_check_material = 2131230764;
    public static final int abc_btn_check_material_anim = 2131230765;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230766;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230767;
    public static final int abc_btn_colored_material = 2131230768;
    public static final int abc_btn_default_mtrl_shape = 2131230769;
    public static final int abc_btn_radio_material = 2131230770;
    public static final int abc_btn_radio_material_anim = 2131230771;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230772;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230773;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230774;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230775;
    /**
     * Any entry's value is the first value, 2131230761, plus the number of rows it sits below the
     * first entry. This row is 15 below, so it holds 2131230761 + 15 = 2131230776. The same sum
     * checks any other row.
     */
    public static final int abc_cab_background_internal_bg = 2131230776;
    public static final int abc_cab_background_top_material = 2131230777;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230778;
    public static final int abc_control_background_material = 2131230779;
    public static final int abc_dialog_material_background = 2131230780;
    public static final int abc_edit_text_material = 2131230781;
    public static final int abc_ic_ab_back_material = 2131230782;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230783;
    public static final int abc_ic_clear_material = 2131230784;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230785;
    public static final int abc_ic_go_search_api_material = 2131230786;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230787;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230788;
    public static final int abc_ic_menu_overflow_material = 2131230789;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230790;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230791;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230792;
    public static final int abc_ic_search_api_material = 2131230793;
    public static final int abc_ic_voice_search_api_material = 2131230794;
    /**
     * The dark and light entries on this line and the next are two unrelated ids, 2131230795 and
     * 2131230796. This class has no code that picks between them, so any choice based on the
     * current look is made by the caller.
     */
    public static final int abc_item_background_holo_dark = 2131230795;
    public static final int abc_item_background_holo_light = 2131230796;
    public static final int abc_list_divider_material = 2131230797;
    public static final int abc_list_divider_mtrl_alpha = 2131230798;
    public static final int abc_list_focused_holo = 2131230799;
    public static final int abc_list_longpressed_holo = 2131230800;
    public static final int abc_list_pressed_holo_dark = 2131230801;
    public static final int abc_list_pressed_holo_light = 2131230802;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230803;
    public static final int abc_list_selector_background_transition_holo_light = 2131230804;
    public static final int abc_list_selector_disabled_holo_dark = 2131230805;
    public static final int abc_list_selector_disabled_holo_light = 2131230806;
    public static final int abc_list_selector_holo_dark = 2131230807;
    public static final int abc_list_selector_holo_light = 2131230808;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230809;
    public static final int abc_popup_background_mtrl_mult = 2131230810;
    public static final int abc_ratingbar_indicator_material = 2131230811;
    public static final int abc_ratingbar_material = 2131230812;
    public static final int abc_ratingbar_small_material = 2131230813;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230814;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230815;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230816;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230817;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230818;
    public static final int abc_seekbar_thumb_material = 2131230819;
    public static final int abc_seekbar_tick_mark_material = 2131230820;
    public static final int abc_seekbar_track_material = 2131230821;
    public static final int abc_spinner_mtrl_am_alpha = 2131230822;
    public static final int abc_spinner_textfield_background_material = 2131230823;
    public static final int abc_star_black_48dp = 2131230824;
    public static final int abc_star_half_black_48dp = 2131230825;
    public static final int abc_switch_thumb_material = 2131230826;
    public static final int abc_switch_track_mtrl_alpha = 2131230827;
    public static final int abc_tab_indicator_material = 2131230828;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230829;
    public static final int abc_text_cursor_material = 2131230830;
    public static final int abc_text_select_handle_left_mtrl = 2131230831;
    public static final int abc_text_select_handle_middle_mtrl = 2131230832;
    public static final int abc_text_select_handle_right_mtrl = 2131230833;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230834;
    public static final int abc_textfield_default_mtrl_alpha = 2131230835;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230836;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230837;
    public static final int abc_textfield_search_material = 2131230838;
    public static final int abc_vector_test = 2131230839;
    /**
     * Names sort by plain character order, so the last abc_ entry is followed by this one because
     * c comes before o. The value sequence carries on without a gap: 2131230839 on the line above,
     * 2131230840 here.
     */
    public static final int about_us = 2131230840;
    public static final int account_active = 2131230841;
    public static final int account_logout = 2131230842;
    public static final int account_normal = 2131230843;
    public static final int account_password = 2131230844;
    public static final int account_unset = 2131230845;
    public static final int add_money_bg = 2131230846;
    public static final int alipay_logo = 2131230847;
    /**
     * The d1 and d2 entries get neighbouring values, 2131230848 and 2131230849, only because their
     * names sort next to each other. Nothing in this class links them, so a caller that needs both
     * must name both constants.
     */
    public static final int animate_loading_d1 = 2131230848;
    public static final int animate_loading_d2 = 2131230849;
    public static final int app_acceleration_mode_bg = 2131230850;
    public static final int app_acceleration_segment_bg = 2131230851;
    public static final int app_list_back_arr = 2131230852;
    public static final int app_list_search_bg = 2131230853;
    /**
     * A name that is a prefix of a longer name sorts first, so apply comes before apply2. By the
     * same rule apply2 comes before apply2_nochange_text, and that comes before apply2_text
     * because n sorts before t. Each of the four keeps its own value.
     */
    public static final int apply = 2131230854;
    public static final int apply2 = 2131230855;
    public static final int apply2_nochange_text = 2131230856;
    public static final int apply2_text = 2131230857;
    public static final int avd_hide_password = 2131230858;
    public static final int avd_show_password = 2131230859;
    /**
     * The names that begin with bg_ run from here down to bg_web_state_panel: 150 rows with values
     * 2131230860 through 2131231009. The prefix is only part of each name. The class offers no
     * grouping or lookup by prefix, so code that picks among these backgrounds has to name each
     * constant it uses.
     */
    public static final int bg_about_software_version = 2131230860;
    public static final int bg_app_picker_card = 2131230861;
    public static final int bg_app_picker_mode = 2131230862;
    public static final int bg_app_picker_mode_feedback = 2131230863;
    public static final int bg_app_picker_row_feedback = 2131230864;
    public static final int bg_app_picker_row_first = 2131230865;
    public static final int bg_app_picker_row_last = 2131230866;
    public static final int bg_app_picker_row_middle = 2131230867;
    public static final int bg_app_picker_row_single = 2131230868;
    public static final int bg_app_picker_search = 2131230869;
    public static final int bg_app_picker_segments = 2131230870;
    public static final int bg_change_password_visibility = 2131230871;
    public static final int bg_change_pwd_edit = 2131230872;
    public static final int bg_connect_hotspot_page_connected = 2131230873;
    public static final int bg_connect_hotspot_page_primary = 2131230874;
    public static final int bg_connect_hotspot_server_action_button = 2131230875;
    public static final int bg_connect_hotspot_server_mode_button = 2131230876;
    public static final int bg_connect_hotspot_server_mode_group = 2131230877;
    public static final int bg_connect_hotspot_settings_hero = 2131230878;
    public static final int bg_connect_hotspot_settings_meta_chip = 2131230879;
    public static final int bg_connect_hotspot_settings_page = 2131230880;
    public static final int bg_connect_hotspot_settings_section = 2131230881;
    public static final int bg_connect_hotspot_swipe_delete = 2131230882;
    /**
     * The primary, pressed and secondary debug button backgrounds are four separate ids.
     * selector_debug_btn_primary further down is yet another constant, 2131231366. Whether one
     * drawable refers to another is not recorded anywhere in this class.
     */
    public static final int bg_debug_btn_primary = 2131230883;
    public static final int bg_debug_btn_primary_pressed = 2131230884;
    public static final int bg_debug_btn_secondary = 2131230885;
    public static final int bg_debug_btn_secondary_pressed = 2131230886;
    public static final int bg_debug_card = 2131230887;
    public static final int bg_debug_log_area = 2131230888;
    public static final int bg_debug_page = 2131230889;
    public static final int bg_delete_account_notice = 2131230890;
    public static final int bg_dialog_policy_positive_btn = 2131230891;
    public static final int bg_dialog_positive_btn = 2131230892;
    public static final int bg_dialog_reject_btn = 2131230893;
    public static final int bg_fg_help = 2131230894;
    public static final int bg_help_page_chip = 2131230895;
    public static final int bg_help_page_chip_active = 2131230896;
    public static final int bg_help_page_chip_feedback = 2131230897;
    public static final int bg_help_page_chip_normal = 2131230898;
    public static final int bg_help_page_label = 2131230899;
    public static final int bg_help_page_row_first = 2131230900;
    public static final int bg_help_page_row_last = 2131230901;
    public static final int bg_help_page_row_middle = 2131230902;
    public static final int bg_help_page_row_single = 2131230903;
    public static final int bg_home_channel_ipv6 = 2131230904;
    /**
     * The bg_hotspot_ names fill 39 consecutive rows, 2131230905 through 2131230943. Inside that
     * run, the dialog, share and sub entries form smaller blocks only because of their shared next
     * word; their values are still just row positions.
     */
    public static final int bg_hotspot_auth_badge = 2131230905;
    public static final int bg_hotspot_auth_card = 2131230906;
    public static final int bg_hotspot_auth_icon = 2131230907;
    public static final int bg_hotspot_auth_search_cursor = 2131230908;
    public static final int bg_hotspot_connected_button = 2131230909;
    public static final int bg_hotspot_device_card = 2131230910;
    public static final int bg_hotspot_device_icon_badge = 2131230911;
    public static final int bg_hotspot_device_meta_pill = 2131230912;
    public static final int bg_hotspot_device_status_pill = 2131230913;
    public static final int bg_hotspot_device_traffic_panel = 2131230914;
    public static final int bg_hotspot_devices_count_chip = 2131230915;
    public static final int bg_hotspot_devices_hero = 2131230916;
    public static final int bg_hotspot_devices_list_panel = 2131230917;
    public static final int bg_hotspot_dialog_badge = 2131230918;
    public static final int bg_hotspot_dialog_card = 2131230919;
    public static final int bg_hotspot_dialog_info_panel = 2131230920;
    public static final int bg_hotspot_dialog_input = 2131230921;
    public static final int bg_hotspot_dialog_primary_button = 2131230922;
    public static final int bg_hotspot_dialog_secondary_button = 2131230923;
    public static final int bg_hotspot_edit_chip = 2131230924;
    public static final int bg_hotspot_input = 2131230925;
    public static final int bg_hotspot_more_toggle = 2131230926;
    public static final int bg_hotspot_more_toggle_icon = 2131230927;
    public static final int bg_hotspot_outline_button = 2131230928;
    public static final int bg_hotspot_primary_button = 2131230929;
    public static final int bg_hotspot_segment = 2131230930;
    public static final int bg_hotspot_segments = 2131230931;
    public static final int bg_hotspot_share_balance = 2131230932;
    public static final int bg_hotspot_share_card = 2131230933;
    public static final int bg_hotspot_share_choice = 2131230934;
    public static final int bg_hotspot_share_field = 2131230935;
    public static final int bg_hotspot_share_primary = 2131230936;
    public static final int bg_hotspot_share_quiet = 2131230937;
    public static final int bg_hotspot_share_secondary = 2131230938;
    public static final int bg_hotspot_sub_danger = 2131230939;
    public static final int bg_hotspot_sub_field = 2131230940;
    public static final int bg_hotspot_sub_primary = 2131230941;
    public static final int bg_hotspot_sub_tab_active = 2131230942;
    public static final int bg_hotspot_sub_tab_idle = 2131230943;
    public static final int bg_lock_status_locked = 2131230944;
    public static final int bg_lock_status_tag = 2131230945;
    public static final int bg_lock_time_primary = 2131230946;
    public static final int bg_lock_time_secondary = 2131230947;
    public static final int bg_lock_time_stat = 2131230948;
    /**
     * The 14 bg_login_ entries span 2131230949 to 2131230962. The four bg_login_screen_ names form
     * a block inside that range, and bg_login_secondary_button and bg_login_text_cursor follow it
     * because s and t sort after the c of screen's second letter.
     */
    public static final int bg_login_card = 2131230949;
    public static final int bg_login_edit = 2131230950;
    public static final int bg_login_field_modern = 2131230951;
    public static final int bg_login_icon_chip = 2131230952;
    public static final int bg_login_logo_orb = 2131230953;
    public static final int bg_login_nav_chip = 2131230954;
    public static final int bg_login_page_modern = 2131230955;
    public static final int bg_login_primary_button = 2131230956;
    public static final int bg_login_screen_cursor = 2131230957;
    public static final int bg_login_screen_field = 2131230958;
    public static final int bg_login_screen_primary = 2131230959;
    public static final int bg_login_screen_secondary = 2131230960;
    public static final int bg_login_secondary_button = 2131230961;
    public static final int bg_login_text_cursor = 2131230962;
    public static final int bg_mobile_hotspot_action = 2131230963;
    public static final int bg_mobile_hotspot_card = 2131230964;
    public static final int bg_mobile_hotspot_hero = 2131230965;
    public static final int bg_mobile_hotspot_icon = 2131230966;
    public static final int bg_mobile_hotspot_inset = 2131230967;
    public static final int bg_order_card = 2131230968;
    public static final int bg_order_confirm_card = 2131230969;
    public static final int bg_order_confirm_coupon_input = 2131230970;
    public static final int bg_order_confirm_page = 2131230971;
    public static final int bg_order_confirm_pay_btn = 2131230972;
    public static final int bg_order_confirm_payment_item = 2131230973;
    public static final int bg_order_label = 2131230974;
    public static final int bg_order_off_edit = 2131230975;
    public static final int bg_order_vip = 2131230976;
    public static final int bg_refunded_tip = 2131230977;
    public static final int bg_settings_page_card = 2131230978;
    public static final int bg_settings_page_theme_feedback = 2131230979;
    public static final int bg_settings_page_theme_normal = 2131230980;
    public static final int bg_settings_page_theme_selected = 2131230981;
    public static final int bg_state_error_action = 2131230982;
    public static final int bg_state_error_panel = 2131230983;
    /**
     * The eight bg_timed_connection_ entries run from 2131230984 to 2131230991.
     * bg_timed_connection_section comes before bg_timed_connection_section_active because it is a
     * prefix of that name, so the plain and active section backgrounds are one apart without being
     * tied together.
     */
    public static final int bg_timed_connection_action_primary = 2131230984;
    public static final int bg_timed_connection_action_secondary = 2131230985;
    public static final int bg_timed_connection_chip = 2131230986;
    public static final int bg_timed_connection_dialog = 2131230987;
    public static final int bg_timed_connection_hero = 2131230988;
    public static final int bg_timed_connection_picker_panel = 2131230989;
    public static final int bg_timed_connection_section = 2131230990;
    public static final int bg_timed_connection_section_active = 2131230991;
    public static final int bg_upgrade_action_panel = 2131230992;
    public static final int bg_upgrade_action_primary = 2131230993;
    public static final int bg_upgrade_action_secondary = 2131230994;
    public static final int bg_upgrade_chip = 2131230995;
    public static final int bg_upgrade_hero_card = 2131230996;
    public static final int bg_upgrade_info_card = 2131230997;
    public static final int bg_upgrade_logo_container = 2131230998;
    public static final int bg_upgrade_page = 2131230999;
    public static final int bg_user_fg = 2131231000;
    public static final int bg_web_content_card = 2131231001;
    public static final int bg_web_header = 2131231002;
    public static final int bg_web_icon_button = 2131231003;
    public static final int bg_web_loading_dot_primary = 2131231004;
    public static final int bg_web_loading_dot_secondary = 2131231005;
    public static final int bg_web_page = 2131231006;
    public static final int bg_web_progress = 2131231007;
    public static final int bg_web_state_action = 2131231008;
    public static final int bg_web_state_panel = 2131231009;
    /**
     * After the bg_ block the numbering goes on at 2131231010 with no slot left free, here or
     * anywhere else between the first and last value. A new constant given a number inside
     * 2131230761 to 2131231428 would therefore duplicate an existing id and make two names resolve
     * to the same drawable.
     */
    public static final int blue_stroke_narrow = 2131231010;
    public static final int boot_icon = 2131231011;
    public static final int bottom_icon = 2131231012;
    public static final int bottom_sheet_dialog_confirm_ll_bg = 2131231013;
    public static final int bottom_sheet_dialog_help = 2131231014;
    public static final int bottom_sheet_dialog_more_channel = 2131231015;
    public static final int btn_bg = 2131231016;
    public static final int btn_blue_border = 2131231017;
    public static final int btn_cancel_delete_bg = 2131231018;
    public static final int btn_change_pwd_bg = 2131231019;
    /**
     * btn_channel_normal_bg and channel_item_normal_bg further down are different ids, 2131231020
     * and 2131231054. Their difference, 34, matches the number of rows between them, as it does
     * for any two entries here.
     */
    public static final int btn_channel_normal_bg = 2131231020;
    public static final int btn_channel_selected_bg = 2131231021;
    public static final int btn_checkbox_checked_mtrl = 2131231022;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231023;
    public static final int btn_checkbox_unchecked_mtrl = 2131231024;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231025;
    public static final int btn_delete_account_bg = 2131231026;
    public static final int btn_find_pwd_next_ripple_bg = 2131231027;
    public static final int btn_kuang_bg = 2131231028;
    public static final int btn_light_default_bg = 2131231029;
    public static final int btn_noradius_selector = 2131231030;
    public static final int btn_normal_bg = 2131231031;
    public static final int btn_normal_color = 2131231032;
    public static final int btn_primary_color = 2131231033;
    public static final int btn_primary_ripple_bg = 2131231034;
    public static final int btn_radio_off_mtrl = 2131231035;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231036;
    public static final int btn_radio_on_mtrl = 2131231037;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231038;
    public static final int btn_refund_bg = 2131231039;
    public static final int btn_refund_disabled_bg = 2131231040;
    public static final int btn_refund_rule_bg = 2131231041;
    public static final int btn_register_ripple_bg = 2131231042;
    public static final int btn_shop_color = 2131231043;
    public static final int btn_shop_selector = 2131231044;
    /**
     * The three btn_theme_option_ entries, 2131231045 to 2131231047, do not overlap with the
     * ic_theme_auto, ic_theme_dark and ic_theme_light entries at 2131231213 to 2131231215. Passing
     * one set where the other is expected compiles without complaint, because every constant here
     * is a plain int.
     */
    public static final int btn_theme_option_normal = 2131231045;
    public static final int btn_theme_option_selected = 2131231046;
    public static final int btn_theme_option_selector = 2131231047;
    public static final int cancle_text_bg = 2131231048;
    public static final int channel_apply_selector = 2131231049;
    public static final int channel_bg = 2131231050;
    public static final int channel_bottom_sheet_top_line = 2131231051;
    public static final int channel_item_game_bg = 2131231052;
    public static final int channel_item_game_un_select_bg = 2131231053;
    public static final int channel_item_normal_bg = 2131231054;
    public static final int channel_item_selected_bg = 2131231055;
    /**
     * channel_item_selected_free_1_bg sorts before channel_item_selected_free_bg because, after
     * free_, the digit 1 (code 49) comes before the letter b (code 98). The same comparison orders
     * the two selecter entries and the two channel_select_free selectors below.
     */
    public static final int channel_item_selected_free_1_bg = 2131231056;
    public static final int channel_item_selected_free_bg = 2131231057;
    public static final int channel_item_selecter_bg = 2131231058;
    public static final int channel_item_selecter_free_1_bg = 2131231059;
    public static final int channel_item_selecter_free_bg = 2131231060;
    public static final int channel_item_vip_bg = 2131231061;
    public static final int channel_mode_tab_ll_bg = 2131231062;
    public static final int channel_mode_tab_select_bg = 2131231063;
    public static final int channel_select_free_1_selector = 2131231064;
    public static final int channel_select_free_selector = 2131231065;
    public static final int channel_select_game_selector = 2131231066;
    public static final int channel_select_normal_selector = 2131231067;
    public static final int channel_select_pressed_bg = 2131231068;
    public static final int channel_select_vip_selector = 2131231069;
    public static final int channel_selected = 2131231070;
    public static final int channel_selector_dialog_bg = 2131231071;
    public static final int check_circle_fill = 2131231072;
    /**
     * close, close_btn and close_button hold consecutive values 2131231073 to 2131231075. Each one
     * points to its own packaged resource, so swapping one for another changes what is drawn even
     * though the names look alike.
     */
    public static final int close = 2131231073;
    public static final int close_btn = 2131231074;
    public static final int close_button = 2131231075;
    public static final int compat_splash_screen = 2131231076;
    public static final int compat_splash_screen_no_icon_background = 2131231077;
    public static final int confirm_btn = 2131231078;
    public static final int connect_status_btn_connect_bg = 2131231079;
    public static final int connect_status_btn_connected_bg = 2131231080;
    public static final int connect_status_btn_reconnect_bg = 2131231081;
    public static final int connected_inner_bg = 2131231082;
    public static final int custom_button_bg = 2131231083;
    public static final int custom_dialog_bg = 2131231084;
    public static final int design_fab_background = 2131231085;
    public static final int design_ic_visibility = 2131231086;
    public static final int design_ic_visibility_off = 2131231087;
    public static final int design_password_eye = 2131231088;
    public static final int design_snackbar_background = 2131231089;
    public static final int dialog_bg_new = 2131231090;
    public static final int dialog_btn_default_selector = 2131231091;
    public static final int dialog_btn_primary = 2131231092;
    public static final int dialog_btn_secondary = 2131231093;
    public static final int direction_left = 2131231094;
    public static final int disconnected_inner_bg = 2131231095;
    public static final int edittext_bg_selector = 2131231096;
    public static final int empty_icon = 2131231097;
    public static final int error_circle_filled = 2131231098;
    public static final int exit_app = 2131231099;
    public static final int filter = 2131231100;
    public static final int fragment_user_tips_bg = 2131231101;
    /**
     * The four good_item_ entries pair normal and selected backgrounds, each with a _free twin.
     * Because the _free name extends the plain one, it always sits right after it: 2131231102 and
     * 2131231103 for normal, 2131231104 and 2131231105 for selected.
     */
    public static final int good_item_normal_bg = 2131231102;
    public static final int good_item_normal_bg_free = 2131231103;
    public static final int good_item_selected_bg = 2131231104;
    public static final int good_item_selected_bg_free = 2131231105;
    public static final int headset_active = 2131231106;
    public static final int headset_normal = 2131231107;
    public static final int help_category_active_bg = 2131231108;
    public static final int help_category_normal_bg = 2131231109;
    public static final int help_header_bg = 2131231110;
    public static final int help_header_orb_primary_bg = 2131231111;
    public static final int help_header_orb_secondary_bg = 2131231112;
    public static final int help_icon = 2131231113;
    public static final int help_question_arrow_bg = 2131231114;
    public static final int help_question_card_bg = 2131231115;
    public static final int help_question_symbol_bg = 2131231116;
    public static final int help_top_badge_bg = 2131231117;
    public static final int home_gradient_bg = 2131231118;
    public static final int home_gradient_user_bg = 2131231119;
    public static final int home_notify_bg = 2131231120;
    /**
     * The names that begin with ic_ run for 102 rows, from here to ic_web_refresh, with values
     * 2131231121 through 2131231222. The separate icon_ names that follow start at 2131231223, so
     * ic_ and icon_ entries never share a value.
     */
    public static final int ic_about_software_agreement = 2131231121;
    public static final int ic_about_software_privacy = 2131231122;
    public static final int ic_about_software_update = 2131231123;
    public static final int ic_about_software_website = 2131231124;
    public static final int ic_app_list = 2131231125;
    public static final int ic_app_picker_checked = 2131231126;
    public static final int ic_app_picker_search = 2131231127;
    public static final int ic_app_picker_unchecked = 2131231128;
    public static final int ic_arrow_back_black_24 = 2131231129;
    public static final int ic_arrow_down_24dp = 2131231130;
    public static final int ic_arrow_right = 2131231131;
    public static final int ic_call_answer = 2131231132;
    public static final int ic_call_answer_low = 2131231133;
    public static final int ic_call_answer_video = 2131231134;
    public static final int ic_call_answer_video_low = 2131231135;
    public static final int ic_call_decline = 2131231136;
    public static final int ic_call_decline_low = 2131231137;
    public static final int ic_change_password_hidden = 2131231138;
    public static final int ic_change_password_visible = 2131231139;
    public static final int ic_checkbox_checked = 2131231140;
    public static final int ic_checkbox_unchecked = 2131231141;
    public static final int ic_clear_black_24 = 2131231142;
    public static final int ic_clock_black_24dp = 2131231143;
    public static final int ic_delete_account = 2131231144;
    public static final int ic_dialog_close = 2131231145;
    public static final int ic_exit_app = 2131231146;
    public static final int ic_fixed_ip_off = 2131231147;
    public static final int ic_fixed_ip_on = 2131231148;
    public static final int ic_hotspot_backup = 2131231149;
    public static final int ic_hotspot_device = 2131231150;
    public static final int ic_hotspot_edit = 2131231151;
    public static final int ic_hotspot_expand_more = 2131231152;
    public static final int ic_hotspot_filter_toggle_off = 2131231153;
    public static final int ic_hotspot_filter_toggle_on = 2131231154;
    public static final int ic_hotspot_list_collapse = 2131231155;
    public static final int ic_hotspot_list_expand = 2131231156;
    public static final int ic_hotspot_menu_more = 2131231157;
    public static final int ic_hotspot_pin_off = 2131231158;
    public static final int ic_hotspot_pin_on = 2131231159;
    public static final int ic_hotspot_share_choice = 2131231160;
    public static final int ic_keyboard_black_24dp = 2131231161;
    public static final int ic_launcher_background = 2131231162;
    public static final int ic_launcher_foreground = 2131231163;
    public static final int ic_login_back = 2131231164;
    public static final int ic_login_clear = 2131231165;
    public static final int ic_login_code = 2131231166;
    public static final int ic_login_lock = 2131231167;
    public static final int ic_login_phone = 2131231168;
    public static final int ic_login_screen_checked = 2131231169;
    public static final int ic_login_screen_clear = 2131231170;
    public static final int ic_login_screen_unchecked = 2131231171;
    public static final int ic_login_user = 2131231172;
    public static final int ic_m3_chip_check = 2131231173;
    public static final int ic_m3_chip_checked_circle = 2131231174;
    public static final int ic_m3_chip_close = 2131231175;
    public static final int ic_mobile_hotspot = 2131231176;
    public static final int ic_mobile_hotspot_chevron = 2131231177;
    public static final int ic_mobile_hotspot_devices = 2131231178;
    public static final int ic_mobile_hotspot_help = 2131231179;
    public static final int ic_mtrl_checked_circle = 2131231180;
    public static final int ic_mtrl_chip_checked_black = 2131231181;
    public static final int ic_mtrl_chip_checked_circle = 2131231182;
    public static final int ic_mtrl_chip_close_circle = 2131231183;
    /**
     * Each navigation icon is followed by a partner with _active appended. The pairs are therefore
     * one apart: 2131231184 and 2131231185 first, then 2131231190 and 2131231191 for the last
     * pair. Adding one to the plain id gives the active id only because of that sort order, which
     * nothing here enforces.
     */
    public static final int ic_nav_acceleration = 2131231184;
    public static final int ic_nav_acceleration_active = 2131231185;
    public static final int ic_nav_hotspot = 2131231186;
    public static final int ic_nav_hotspot_active = 2131231187;
    public static final int ic_nav_profile = 2131231188;
    public static final int ic_nav_profile_active = 2131231189;
    public static final int ic_nav_wallet = 2131231190;
    public static final int ic_nav_wallet_active = 2131231191;
    public static final int ic_online_desktop = 2131231192;
    public static final int ic_online_devices = 2131231193;
    public static final int ic_online_laptop = 2131231194;
    public static final int ic_online_phone = 2131231195;
    public static final int ic_online_refresh = 2131231196;
    public static final int ic_online_tablet = 2131231197;
    public static final int ic_order_confirm_checked = 2131231198;
    public static final int ic_order_confirm_unchecked = 2131231199;
    public static final int ic_password = 2131231200;
    public static final int ic_ping = 2131231201;
    public static final int ic_search = 2131231202;
    public static final int ic_search_black_24 = 2131231203;
    public static final int ic_settings_outline = 2131231204;
    public static final int ic_settings_page_about = 2131231205;
    public static final int ic_settings_page_apps = 2131231206;
    public static final int ic_settings_page_delete_account = 2131231207;
    public static final int ic_settings_page_exit = 2131231208;
    public static final int ic_settings_page_logout = 2131231209;
    public static final int ic_settings_page_password = 2131231210;
    public static final int ic_settings_page_tune = 2131231211;
    public static final int ic_switch_account = 2131231212;
    public static final int ic_theme_auto = 2131231213;
    public static final int ic_theme_dark = 2131231214;
    public static final int ic_theme_light = 2131231215;
    public static final int ic_tile_wifi = 2131231216;
    public static final int ic_usage_record = 2131231217;
    public static final int ic_usage_refresh = 2131231218;
    public static final int ic_user_help = 2131231219;
    public static final int ic_warning = 2131231220;
    public static final int ic_web_back = 2131231221;
    public static final int ic_web_refresh = 2131231222;
    public static final int icon_account = 2131231223;
    public static final int icon_account_del = 2131231224;
    public static final int icon_arrow_right = 2131231225;
    /**
     * The trailing underscore makes this a different identifier from icon_arrow_right on the line
     * above, and the shorter name sorts first. The two hold 2131231225 and 2131231226 and are easy
     * to mix up when editing by hand.
     */
    public static final int icon_arrow_right_ = 2131231226;
    public static final int icon_back = 2131231227;
    public static final int icon_background = 2131231228;
    public static final int icon_cb_checked = 2131231229;
    public static final int icon_cb_not_checked = 2131231230;
    public static final int icon_eye_close = 2131231231;
    public static final int icon_eye_open = 2131231232;
    public static final int icon_phone_code = 2131231233;
    public static final int icon_pwd = 2131231234;
    public static final int icon_red_dot = 2131231235;
    public static final int js_app_icon = 2131231236;
    public static final int kf_icon = 2131231237;
    public static final int label_bg = 2131231238;
    public static final int loading = 2131231239;
    public static final int loading_corners_bg = 2131231240;
    public static final int lock = 2131231241;
    public static final int log = 2131231242;
    public static final int m3_appbar_background = 2131231243;
    public static final int m3_avd_hide_password = 2131231244;
    public static final int m3_avd_show_password = 2131231245;
    public static final int m3_bottom_sheet_drag_handle = 2131231246;
    public static final int m3_password_eye = 2131231247;
    public static final int m3_popupmenu_background_overlay = 2131231248;
    public static final int m3_radiobutton_ripple = 2131231249;
    public static final int m3_selection_control_ripple = 2131231250;
    public static final int m3_tabs_background = 2131231251;
    public static final int m3_tabs_line_indicator = 2131231252;
    public static final int m3_tabs_rounded_line_indicator = 2131231253;
    public static final int m3_tabs_transparent_background = 2131231254;
    public static final int main_gradient_bg = 2131231255;
    /**
     * From about_us down to this row is 416 rows, and the values differ by the same amount:
     * 2131231256 − 2131230840 = 416. Checking that difference is a quick way to confirm that no
     * row was dropped or duplicated after an edit.
     */
    public static final int material_cursor_drawable = 2131231256;
    public static final int material_ic_calendar_black_24dp = 2131231257;
    public static final int material_ic_clear_black_24dp = 2131231258;
    public static final int material_ic_edit_black_24dp = 2131231259;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231260;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231261;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231262;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231263;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231264;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231265;
    public static final int me_button_box_bg = 2131231266;
    public static final int message = 2131231267;
    public static final int mine_bg = 2131231268;
    public static final int more = 2131231269;
    public static final int mtrl_bottomsheet_drag_handle = 2131231270;
    /**
     * The ten mtrl_checkbox_button entries, 2131231271 through 2131231280, sort by the text after
     * their shared prefix. That is why _checked_unchecked comes before _icon, and why every _icon
     * form comes before the final _unchecked_checked: c sorts before i, and i sorts before u.
     */
    public static final int mtrl_checkbox_button = 2131231271;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131231272;
    public static final int mtrl_checkbox_button_icon = 2131231273;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231274;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231275;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231276;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231277;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231278;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231279;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131231280;
    public static final int mtrl_dialog_background = 2131231281;
    public static final int mtrl_dropdown_arrow = 2131231282;
    public static final int mtrl_ic_arrow_drop_down = 2131231283;
    public static final int mtrl_ic_arrow_drop_up = 2131231284;
    public static final int mtrl_ic_cancel = 2131231285;
    public static final int mtrl_ic_check_mark = 2131231286;
    public static final int mtrl_ic_checkbox_checked = 2131231287;
    public static final int mtrl_ic_checkbox_unchecked = 2131231288;
    public static final int mtrl_ic_error = 2131231289;
    public static final int mtrl_ic_indeterminate = 2131231290;
    public static final int mtrl_navigation_bar_item_background = 2131231291;
    public static final int mtrl_popupmenu_background = 2131231292;
    public static final int mtrl_popupmenu_background_overlay = 2131231293;
    /**
     * The ten mtrl_switch_thumb entries take 2131231294 to 2131231303. The plain name comes first,
     * then the checked, pressed and unchecked groups, each ordered by the words after it.
     * mtrl_switch_track and its decoration follow at 2131231304 and 2131231305.
     */
    public static final int mtrl_switch_thumb = 2131231294;
    public static final int mtrl_switch_thumb_checked = 2131231295;
    public static final int mtrl_switch_thumb_checked_pressed = 2131231296;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131231297;
    public static final int mtrl_switch_thumb_pressed = 2131231298;
    public static final int mtrl_switch_thumb_pressed_checked = 2131231299;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131231300;
    public static final int mtrl_switch_thumb_unchecked = 2131231301;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131231302;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131231303;
    public static final int mtrl_switch_track = 2131231304;
    public static final int mtrl_switch_track_decoration = 2131231305;
    public static final int mtrl_tabs_default_indicator = 2131231306;
    public static final int navigation_empty_icon = 2131231307;
    public static final int no_network = 2131231308;
    /**
     * Twelve notification_ entries run from 2131231309 to 2131231320, followed by
     * notify_panel_notification_icon_bg at 2131231321. That name sorts after notification_ because
     * y comes after i at the fifth letter.
     */
    public static final int notification_action_background = 2131231309;
    public static final int notification_bg = 2131231310;
    public static final int notification_bg_low = 2131231311;
    public static final int notification_bg_low_normal = 2131231312;
    public static final int notification_bg_low_pressed = 2131231313;
    public static final int notification_bg_normal = 2131231314;
    public static final int notification_bg_normal_pressed = 2131231315;
    public static final int notification_icon_background = 2131231316;
    public static final int notification_oversize_large_icon_bg = 2131231317;
    public static final int notification_template_icon_bg = 2131231318;
    public static final int notification_template_icon_low_bg = 2131231319;
    public static final int notification_tile_bg = 2131231320;
    public static final int notify_panel_notification_icon_bg = 2131231321;
    public static final int noting = 2131231322;
    public static final int online_action_bg = 2131231323;
    public static final int online_card_bg = 2131231324;
    public static final int online_hero_bg = 2131231325;
    public static final int online_icon_bg = 2131231326;
    public static final int online_metrics_bg = 2131231327;
    public static final int online_retry_bg = 2131231328;
    public static final int online_status_bg = 2131231329;
    public static final int online_warning_bg = 2131231330;
    public static final int order = 2131231331;
    public static final int outline_bg = 2131231332;
    public static final int package_normal_icon = 2131231333;
    public static final int package_vip_icon = 2131231334;
    public static final int paper_plane = 2131231335;
    public static final int paper_plane_active = 2131231336;
    public static final int paper_plane_normal = 2131231337;
    public static final int payment_bottom = 2131231338;
    public static final int payment_bottom_bitmap = 2131231339;
    public static final int payment_item_bg = 2131231340;
    public static final int payment_item_top_bg = 2131231341;
    public static final int people = 2131231342;
    public static final int power_off_icon = 2131231343;
    /**
     * preference_list_divider_material and abc_list_divider_material are distinct ids, 2131231344
     * and 2131230797. Their difference, 547, equals the number of rows between them, the same rule
     * that holds for every other pair of entries in this list.
     */
    public static final int preference_list_divider_material = 2131231344;
    public static final int profile_free_item_bg = 2131231345;
    public static final int profile_normal_item_bg = 2131231346;
    public static final int profile_vip_item_bg = 2131231347;
    public static final int progress_upgrade = 2131231348;
    public static final int question_bg = 2131231349;
    public static final int question_content_shadow = 2131231350;
    public static final int question_icon = 2131231351;
    public static final int question_item_bg = 2131231352;
    public static final int question_item_title_bg = 2131231353;
    public static final int question_kf = 2131231354;
    public static final int question_tk = 2131231355;
    public static final int question_zx = 2131231356;
    public static final int refreshing = 2131231357;
    public static final int restart_icon = 2131231358;
    public static final int right = 2131231359;
    public static final int search_bg_selector = 2131231360;
    public static final int select_channel = 2131231361;
    public static final int select_channel_bg = 2131231362;
    public static final int select_channel_new = 2131231363;
    public static final int selected_red = 2131231364;
    /**
     * The five selector_ names occupy 2131231365 to 2131231369. Each is a constant in its own
     * right and has no tie to the bg_ or ic_ entries whose names resemble its own, such as
     * bg_debug_btn_primary at 2131230883.
     */
    public static final int selector_cb_policy = 2131231365;
    public static final int selector_debug_btn_primary = 2131231366;
    public static final int selector_debug_btn_secondary = 2131231367;
    public static final int selector_login_screen_policy = 2131231368;
    public static final int selector_toggle_pwd = 2131231369;
    public static final int service_pause = 2131231370;
    public static final int service_start = 2131231371;
    public static final int setting_theme_btn_bg = 2131231372;
    public static final int setting_theme_btn_selected = 2131231373;
    public static final int shadow_02229 = 2131231374;
    /**
     * The eighteen share_app_ entries run from 2131231375 to 2131231392.
     * share_app_tab_item_selected_bg comes right after share_app_tab_item_bg because it extends
     * that name, so the plain and selected tab backgrounds are one apart.
     */
    public static final int share_app_badge_bg = 2131231375;
    public static final int share_app_btn_disabled = 2131231376;
    public static final int share_app_btn_ghost = 2131231377;
    public static final int share_app_btn_primary = 2131231378;
    public static final int share_app_btn_soft = 2131231379;
    public static final int share_app_card_bg = 2131231380;
    public static final int share_app_code_bg = 2131231381;
    public static final int share_app_dot_active_bg = 2131231382;
    public static final int share_app_dot_bg = 2131231383;
    public static final int share_app_hero_bg = 2131231384;
    public static final int share_app_input_bg = 2131231385;
    public static final int share_app_link_bg = 2131231386;
    public static final int share_app_panel_bg = 2131231387;
    public static final int share_app_record_item_bg = 2131231388;
    public static final int share_app_stat_bg = 2131231389;
    public static final int share_app_tab_container_bg = 2131231390;
    public static final int share_app_tab_item_bg = 2131231391;
    public static final int share_app_tab_item_selected_bg = 2131231392;
    public static final int shop_good_info_bg = 2131231393;
    public static final int shopping_cart_active = 2131231394;
    public static final int shopping_cart_normal = 2131231395;
    public static final int small_icon = 2131231396;
    public static final int sort_line_w = 2131231397;
    public static final int splash_bg = 2131231398;
    public static final int splash_screen_bg = 2131231399;
    public static final int state_loading_anim = 2131231400;
    public static final int sure_text_bg = 2131231401;
    public static final int switch_thumb_selector = 2131231402;
    public static final int switch_track_selector = 2131231403;
    public static final int tab_bar_shadow = 2131231404;
    public static final int tab_item_bg = 2131231405;
    public static final int tabs_bg = 2131231406;
    public static final int test_level_drawable = 2131231407;
    public static final int tooltip_frame_dark = 2131231408;
    public static final int tooltip_frame_light = 2131231409;
    public static final int topic_icon = 2131231410;
    public static final int topic_icon2 = 2131231411;
    public static final int tuijian = 2131231412;
    public static final int unselected_red = 2131231413;
    /**
     * The nine usage_ entries fill 2131231414 to 2131231422. usage_daily_progress and
     * usage_progress are different ids, 2131231417 and 2131231421, so code that shows both kinds
     * of progress must use each constant where it belongs.
     */
    public static final int usage_action_bg = 2131231414;
    public static final int usage_badge_bg = 2131231415;
    public static final int usage_card_bg = 2131231416;
    public static final int usage_daily_progress = 2131231417;
    public static final int usage_hero_bg = 2131231418;
    public static final int usage_icon_bg = 2131231419;
    public static final int usage_metrics_bg = 2131231420;
    public static final int usage_progress = 2131231421;
    public static final int usage_warning_bg = 2131231422;
    /**
     * The user_ names run from 2131231423 to 2131231427. Each _icon entry follows the name it
     * extends, so user_normal_icon is 2131231425 and user_vip_icon is 2131231427, while
     * user_normal and user_vip sit one below each.
     */
    public static final int user_default_head = 2131231423;
    public static final int user_normal = 2131231424;
    public static final int user_normal_icon = 2131231425;
    public static final int user_vip = 2131231426;
    public static final int user_vip_icon = 2131231427;
    /**
     * As the last name in sort order this entry holds the largest value, 2131231428, which leaves
     * 16252219 below Integer.MAX_VALUE. Every value in the class is positive, so none equals 0,
     * the id Android reserves as Resources.ID_NULL.
     */
    public static final int weixin_logo = 2131231428;

    /**
     * Private and empty, so no code outside this class can create an instance; with every field
     * static, an instance would hold nothing. No code inside the class calls it either.
     */
    private R$drawable() {
    }
}
