package com.example.par;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int sampling_points = 0x7f030000;
    }

    public static final class attr {
        private attr() {}

        public static int allEditBackgroundColor = 0x7f04002e;

        public static int allEditCornerRadius = 0x7f04002f;

        public static int allTextColor = 0x7f040030;
    }

    public static final class color {
        private color() {}


        public static int add_gray = 0x7f06001b;

        public static int circle_deep_green = 0x7f060030;

        public static int circle_green = 0x7f060031;

        public static int dialog_bg_color = 0x7f060058;

        public static int folder_color = 0x7f06005f;

        public static int gray_semi = 0x7f060062;

        public static int line_gray = 0x7f060065;

        public static int par_black = 0x7f0602f6;

        public static int par_btn_gray = 0x7f0602f7;

        public static int par_gray = 0x7f0602f8;

        public static int par_green = 0x7f0602f9;

        public static int par_light_black = 0x7f0602fa;

        public static int par_light_black_translucent = 0x7f0602fb;

        public static int par_light_green = 0x7f0602fc;

        public static int par_title_gray = 0x7f0602fd;

        public static int par_white = 0x7f0602fe;

        public static int switch_thumb_color = 0x7f06030d;

        public static int switch_track_color = 0x7f060314;

        public static int tab_text_color = 0x7f060315;
    }

    public static final class dimen {
        private dimen() {}

        public static int device_status_size = 0x7f07008f;

        public static int return_btn_size = 0x7f07031d;

        public static int status_dot_size = 0x7f07031e;
    }

    public static final class drawable {
        private drawable() {}

        public static int baseline_close_24 = 0x7f080083;

        public static int bg_add_new_wavelength = 0x7f080084;

        public static int bg_dialog_white_rounded = 0x7f080085;

        public static int bg_edit_border = 0x7f080086;

        public static int bg_gray_rounded = 0x7f080087;

        public static int bg_green_rounded = 0x7f080088;

        public static int bg_item_rounded_gray = 0x7f080089;

        public static int bg_item_rounded_normal = 0x7f08008a;

        public static int bg_item_rounded_selected = 0x7f08008b;

        public static int bg_popup_card = 0x7f08008c;

        public static int bg_std_pro_tabs = 0x7f08008d;

        public static int bg_wavelength_container = 0x7f08008e;

        public static int bg_white_rounded = 0x7f08008f;

        public static int bluetooth_icon = 0x7f080090;

        public static int cell_bg_orange = 0x7f080099;

        public static int circle_background = 0x7f08009a;

        public static int circle_bg = 0x7f08009b;

        public static int dli_input_bg = 0x7f0800a1;

        public static int edit_icon = 0x7f0800a2;

        public static int general_btn = 0x7f0800a3;

        public static int general_btn_nouse = 0x7f0800a4;

        public static int gradient_divider = 0x7f0800a5;

        public static int ic_drag_handle = 0x7f0800af;

        public static int ic_launcher_background = 0x7f0800b1;

        public static int ic_launcher_foreground = 0x7f0800b2;

        public static int icon = 0x7f0800bb;

        public static int index_circle = 0x7f0800bd;

        public static int indicator_std_pro = 0x7f0800be;

        public static int info_icon = 0x7f0800bf;

        public static int is_lancu = 0x7f0800c0;

        public static int item_background = 0x7f0800c1;

        public static int language_icon = 0x7f0800c2;

        public static int measurement_icon = 0x7f0800d8;

        public static int par_maps_btn = 0x7f08010c;

        public static int par_maps_btn_nouse = 0x7f08010d;

        public static int par_progress_green = 0x7f08010e;

        public static int pro_item_icon = 0x7f08010f;

        public static int records_btn = 0x7f080110;

        public static int records_btn_nouse = 0x7f080111;

        public static int remove_icon = 0x7f080112;

        public static int reset_icon = 0x7f080113;

        public static int return_btn = 0x7f080114;

        public static int setting_btn = 0x7f080115;

        public static int setting_btn_nouse = 0x7f080116;

        public static int spectrum_bg1 = 0x7f080117;

        public static int specturm_bg = 0x7f080118;

        public static int status_dot_green = 0x7f080119;

        public static int status_dot_red = 0x7f08011a;

        public static int tab_std_pro_bg = 0x7f08011b;

        public static int utils_icon = 0x7f08011f;

        public static int xpar_icon = 0x7f080120;
    }

    public static final class font {
        private font() {}

        public static int icomoon = 0x7f090000;

        public static int icomoon2 = 0x7f090001;
    }

    public static final class id {
        private id() {}

        public static int DLI_textview = 0x7f0a0004;

        public static int DLI_textview_value = 0x7f0a0005;

        public static int DLI_unit = 0x7f0a0006;

        public static int Relative_Spectrum_textview = 0x7f0a000a;

        public static int Relative_Spectrum_textview_value = 0x7f0a000b;

        public static int add_file_btn = 0x7f0a004d;

        public static int advanced_layout = 0x7f0a004e;

        public static int advanced_measurement_advanced_measurement_title_layout = 0x7f0a004f;

        public static int advanced_measurement_setting_page_title_layout = 0x7f0a0050;

        public static int advanced_measurement_title_layout = 0x7f0a0051;

        public static int advanced_measurement_utils_title_layout = 0x7f0a0052;

        public static int advanced_pfd_textview = 0x7f0a0053;

        public static int advanced_pfd_textview_unit = 0x7f0a0054;

        public static int advanced_pfd_textview_value = 0x7f0a0055;

        public static int advanced_pfd_wavelength_textview = 0x7f0a0056;

        public static int automode_page_title_layout = 0x7f0a0069;

        public static int bluetooth_devices_recycler = 0x7f0a0072;

        public static int bluetooth_label = 0x7f0a0073;

        public static int bluetooth_switch = 0x7f0a0074;

        public static int bluetooth_switch_row = 0x7f0a0075;

        public static int btc_title = 0x7f0a007b;

        public static int btc_title_layout = 0x7f0a007c;

        public static int btn_cancel = 0x7f0a007d;

        public static int btn_delete = 0x7f0a007e;

        public static int btn_edit = 0x7f0a007f;

        public static int btn_line = 0x7f0a0080;

        public static int btn_save = 0x7f0a0081;

        public static int button_container = 0x7f0a0083;

        public static int button_layout = 0x7f0a0084;

        public static int c_0_0 = 0x7f0a0085;

        public static int c_0_1 = 0x7f0a0086;

        public static int c_0_2 = 0x7f0a0087;

        public static int c_0_3 = 0x7f0a0088;

        public static int c_0_4 = 0x7f0a0089;

        public static int c_1_0 = 0x7f0a008a;

        public static int c_1_1 = 0x7f0a008b;

        public static int c_1_2 = 0x7f0a008c;

        public static int c_1_3 = 0x7f0a008d;

        public static int c_1_4 = 0x7f0a008e;

        public static int c_2_0 = 0x7f0a008f;

        public static int c_2_1 = 0x7f0a0090;

        public static int c_2_2 = 0x7f0a0091;

        public static int c_2_3 = 0x7f0a0092;

        public static int c_2_4 = 0x7f0a0093;

        public static int c_3_0 = 0x7f0a0094;

        public static int c_3_1 = 0x7f0a0095;

        public static int c_3_2 = 0x7f0a0096;

        public static int c_3_3 = 0x7f0a0097;

        public static int c_3_4 = 0x7f0a0098;

        public static int c_4_0 = 0x7f0a0099;

        public static int c_4_1 = 0x7f0a009a;

        public static int c_4_2 = 0x7f0a009b;

        public static int c_4_3 = 0x7f0a009c;

        public static int c_4_4 = 0x7f0a009d;

        public static int cancel_btn = 0x7f0a00a0;

        public static int capture_btn = 0x7f0a00a2;

        public static int choose_btn = 0x7f0a00ae;

        public static int clear_btn = 0x7f0a00b1;

        public static int close_btn = 0x7f0a00b6;

        public static int compatibility_textview = 0x7f0a00b9;

        public static int content_container = 0x7f0a00c0;

        public static int custom_wavelength_switch = 0x7f0a00ca;

        public static int data_recycle_layout_layout = 0x7f0a00cc;

        public static int default_mode_radio = 0x7f0a00d2;

        public static int delete_btn = 0x7f0a00d3;

        public static int delete_file_btn = 0x7f0a00d4;

        public static int delete_file_file_btn = 0x7f0a00d5;

        public static int delete_icon = 0x7f0a00d6;

        public static int detail_fragment_container = 0x7f0a00de;

        public static int detail_guideline = 0x7f0a00df;

        public static int detail_title = 0x7f0a00e0;

        public static int detail_title_layout = 0x7f0a00e1;

        public static int device_arrow = 0x7f0a00e2;

        public static int device_name = 0x7f0a00e3;

        public static int device_name_text = 0x7f0a00e4;

        public static int device_prefix = 0x7f0a00e5;

        public static int device_status = 0x7f0a00e6;

        public static int dialog_btn_cancel = 0x7f0a00e7;

        public static int dialog_btn_confirm = 0x7f0a00e8;

        public static int dialog_button = 0x7f0a00e9;

        public static int dialog_content_container = 0x7f0a00ea;

        public static int dialog_message = 0x7f0a00eb;

        public static int dialog_title = 0x7f0a00ec;

        public static int dli1_24h_name_editview = 0x7f0a00f4;

        public static int dli1_24h_name_editview_layout = 0x7f0a00f5;

        public static int dli1_24h_name_textview_layout = 0x7f0a00f6;

        public static int dli_analog_text = 0x7f0a00f7;

        public static int dli_input_container = 0x7f0a00f8;

        public static int dli_layout = 0x7f0a00f9;

        public static int dragHandle = 0x7f0a00fe;

        public static int edit_dli_hours = 0x7f0a0109;

        public static int edit_pfd_name = 0x7f0a010a;

        public static int edit_wavelength_end = 0x7f0a010d;

        public static int edit_wavelength_name = 0x7f0a010e;

        public static int edit_wavelength_start = 0x7f0a010f;

        public static int eppfd_circle_layout = 0x7f0a0116;

        public static int eppfd_textview = 0x7f0a0117;

        public static int eppfd_textview_unit = 0x7f0a0118;

        public static int eppfd_textview_value = 0x7f0a0119;

        public static int file_checkbox = 0x7f0a011f;

        public static int file_info = 0x7f0a0120;

        public static int file_layout = 0x7f0a0121;

        public static int file_list_container = 0x7f0a0122;

        public static int file_management_page_title = 0x7f0a0123;

        public static int file_management_page_title_layout = 0x7f0a0124;

        public static int file_name = 0x7f0a0125;

        public static int file_name_edittext = 0x7f0a0126;

        public static int file_name_edittext_layout = 0x7f0a0127;

        public static int file_name_input = 0x7f0a0128;

        public static int file_name_textview_layout = 0x7f0a0129;

        public static int file_page_layout = 0x7f0a012a;

        public static int file_spectrum_chart = 0x7f0a012b;

        public static int file_spinner = 0x7f0a012c;

        public static int file_time_end = 0x7f0a012d;

        public static int file_time_start = 0x7f0a012e;

        public static int floating_progress = 0x7f0a013b;

        public static int folder_recycler = 0x7f0a013c;

        public static int folder_recycler_layout = 0x7f0a013d;

        public static int general_btn = 0x7f0a0142;

        public static int graph_layout = 0x7f0a0147;

        public static int guideline_center = 0x7f0a014c;

        public static int guideline_center2 = 0x7f0a014d;

        public static int home_tab_content_container = 0x7f0a0153;

        public static int input_name = 0x7f0a0161;

        public static int itemMainText = 0x7f0a0165;

        public static int itemSubText = 0x7f0a0166;

        public static int itemValue = 0x7f0a0167;

        public static int label_avg_ppfd = 0x7f0a016b;

        public static int label_uniformity = 0x7f0a016c;

        public static int main = 0x7f0a0178;

        public static int main_button_layout = 0x7f0a0179;

        public static int maps_layout = 0x7f0a017a;

        public static int measurement_interval_editview = 0x7f0a0194;

        public static int measurement_interval_editview_layout = 0x7f0a0195;

        public static int measurement_interval_textview_layout = 0x7f0a0196;

        public static int measurement_mode_page_layout = 0x7f0a0197;

        public static int measurement_mode_page_main_layout = 0x7f0a0198;

        public static int measurement_page_title = 0x7f0a0199;

        public static int menu_grid = 0x7f0a019a;

        public static int metric_avg_ppfd = 0x7f0a019c;

        public static int metric_uniformity = 0x7f0a019d;

        public static int mode_radio_group = 0x7f0a01a0;

        public static int new_save_btn = 0x7f0a01ca;

        public static int nm_suffix = 0x7f0a01cb;

        public static int number_of_measurements_editview = 0x7f0a01d4;

        public static int number_of_measurements_editview_layout = 0x7f0a01d5;

        public static int number_of_measurements_textview_layout = 0x7f0a01d6;

        public static int open_file_btn = 0x7f0a01da;

        public static int option_check = 0x7f0a01e9;

        public static int option_name = 0x7f0a01ea;

        public static int option_root = 0x7f0a01eb;

        public static int option_wavelength = 0x7f0a01ec;

        public static int par_maps_btn = 0x7f0a01f1;

        public static int par_maps_layout = 0x7f0a01f2;

        public static int par_progress = 0x7f0a01f3;

        public static int par_progress_layout = 0x7f0a01f4;

        public static int param_text = 0x7f0a01f6;

        public static int parameter_textview = 0x7f0a01f7;

        public static int parmaps_page_title = 0x7f0a01fc;

        public static int parmaps_page_title_layout = 0x7f0a01fd;

        public static int pfd_b_textview = 0x7f0a0203;

        public static int pfd_b_textview_value = 0x7f0a0204;

        public static int pfd_b_unit = 0x7f0a0205;

        public static int pfd_etx_layout = 0x7f0a0206;

        public static int pfd_g_textview = 0x7f0a0207;

        public static int pfd_g_textview_value = 0x7f0a0208;

        public static int pfd_g_unit = 0x7f0a0209;

        public static int pfd_r_textview = 0x7f0a020a;

        public static int pfd_r_textview_unit = 0x7f0a020b;

        public static int pfd_r_textview_value = 0x7f0a020c;

        public static int pfdb_layout = 0x7f0a020d;

        public static int pfdg_layout = 0x7f0a020e;

        public static int pfdr_layout = 0x7f0a020f;

        public static int popup_root = 0x7f0a0211;

        public static int ppfd_dli_layout = 0x7f0a0214;

        public static int ppfd_grid = 0x7f0a0215;

        public static int ppfd_layout = 0x7f0a0216;

        public static int ppfd_meter_view = 0x7f0a0217;

        public static int ppfd_textview = 0x7f0a0218;

        public static int ppfd_textview_unit = 0x7f0a0219;

        public static int ppfd_textview_value = 0x7f0a021a;

        public static int pro_recyclerView = 0x7f0a021c;

        public static int project_name_editview = 0x7f0a021f;

        public static int project_name_editview_layout = 0x7f0a0220;

        public static int project_name_textview_layout = 0x7f0a0221;

        public static int records_btn = 0x7f0a0224;

        public static int release_date_textview = 0x7f0a0226;

        public static int researcher_mode_radio = 0x7f0a0228;

        public static int restore_btn = 0x7f0a0229;

        public static int restore_default_setting_descrip_layout = 0x7f0a022a;

        public static int restore_default_setting_descrip_textview = 0x7f0a022b;

        public static int restore_default_setting_descrip_textview_abondon = 0x7f0a022c;

        public static int restore_default_setting_page_layout = 0x7f0a022d;

        public static int restore_default_setting_page_title = 0x7f0a022e;

        public static int restore_default_setting_page_title_layout = 0x7f0a022f;

        public static int restore_default_setting_tip_textview = 0x7f0a0230;

        public static int restore_default_setting_tip_textview_layout = 0x7f0a0231;

        public static int result_textview = 0x7f0a0232;

        public static int return_btn = 0x7f0a0233;

        public static int return_folder_list_btn = 0x7f0a0234;

        public static int save_btn = 0x7f0a023c;

        public static int save_button_layout = 0x7f0a023d;

        public static int save_page_cancel_btn = 0x7f0a0240;

        public static int save_page_layout = 0x7f0a0241;

        public static int save_page_save_btn = 0x7f0a0242;

        public static int save_page_title_layout = 0x7f0a0243;

        public static int scan_btn = 0x7f0a0246;

        public static int scan_btn_invalid = 0x7f0a0247;

        public static int scan_btn_invalid_text = 0x7f0a0248;

        public static int setting_btn = 0x7f0a025c;

        public static int setting_divider = 0x7f0a025d;

        public static int setting_itemIcon = 0x7f0a025e;

        public static int setting_itemText = 0x7f0a025f;

        public static int setting_page_item_layout = 0x7f0a0260;

        public static int setting_page_title = 0x7f0a0261;

        public static int setting_page_title_layout = 0x7f0a0262;

        public static int setting_recyclerView = 0x7f0a0263;

        public static int softwave_name_textview = 0x7f0a0272;

        public static int sp_sampling = 0x7f0a0274;

        public static int spectrum_chart = 0x7f0a0277;

        public static int spectrum_chart_layout = 0x7f0a0278;

        public static int standard_pro_tab_layout = 0x7f0a0283;

        public static int standard_pro_viewpagers = 0x7f0a0284;

        public static int status_indicator = 0x7f0a028b;

        public static int status_top_layout = 0x7f0a028c;

        public static int status_top_layout_guideline = 0x7f0a028d;

        public static int std_btn_layout = 0x7f0a028e;

        public static int std_main_btn_layout = 0x7f0a028f;

        public static int stop_scan_btn = 0x7f0a0291;

        public static int storage_folder_spinner_layout = 0x7f0a0292;

        public static int storage_folder_textview_layout = 0x7f0a0293;

        public static int sub_avg_ppfd = 0x7f0a0295;

        public static int sub_uniformity = 0x7f0a0296;

        public static int switch_dli = 0x7f0a029a;

        public static int text_add_new = 0x7f0a02b0;

        public static int text_wavelength_name = 0x7f0a02b4;

        public static int text_wavelength_range = 0x7f0a02b5;

        public static int top_btn_layout = 0x7f0a02c3;

        public static int total_measurement_time_textview = 0x7f0a02c4;

        public static int total_measurement_time_textview_layout = 0x7f0a02c5;

        public static int total_measurement_time_value_textview_layout = 0x7f0a02c6;

        public static int tv_device_name = 0x7f0a02d3;

        public static int tv_pair_unpair = 0x7f0a02d4;

        public static int tv_progress_percent = 0x7f0a02d5;

        public static int tv_rename_action = 0x7f0a02d6;

        public static int tv_sampling_label = 0x7f0a02d7;

        public static int utils_page_layout = 0x7f0a02dd;

        public static int utils_page_main_layout = 0x7f0a02de;

        public static int utils_title = 0x7f0a02df;

        public static int utils_title_layout = 0x7f0a02e0;

        public static int value_avg_ppfd = 0x7f0a02e1;

        public static int value_layout = 0x7f0a02e2;

        public static int value_text = 0x7f0a02e3;

        public static int value_uniformity = 0x7f0a02e4;

        public static int version_details_layout_layout = 0x7f0a02e5;

        public static int version_page_layout = 0x7f0a02e6;

        public static int version_textview = 0x7f0a02e7;

        public static int version_tip_textview = 0x7f0a02e8;

        public static int version_tip_textview_layout = 0x7f0a02e9;

        public static int wavelength_container = 0x7f0a02f5;

        public static int wavelength_name_textview = 0x7f0a02f6;

        public static int wavelength_naming_editview = 0x7f0a02f7;

        public static int wavelength_naming_editview_layout = 0x7f0a02f8;

        public static int wavelength_naming_textview_layout = 0x7f0a02f9;

        public static int wavelength_range_editview = 0x7f0a02fa;

        public static int wavelength_range_editview_layout = 0x7f0a02fb;

        public static int wavelength_range_textview_layout = 0x7f0a02fc;

        public static int wavelength_recyclerView = 0x7f0a02fd;

        public static int wavelength_textview = 0x7f0a02fe;

        public static int wavelength_textview_value = 0x7f0a02ff;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0d001c;

        public static int dialog_add_pfd_measurement = 0x7f0d002d;

        public static int dialog_add_wavelength = 0x7f0d002e;

        public static int dialog_all = 0x7f0d002f;

        public static int dialog_custom_confirm = 0x7f0d0030;

        public static int dialog_delete_confirm = 0x7f0d0031;

        public static int dialog_file_add = 0x7f0d0032;

        public static int dialog_white_bg = 0x7f0d0033;

        public static int dialog_white_bg_input = 0x7f0d0034;

        public static int floating_window = 0x7f0d0035;

        public static int fragment_advanced_measurement_setting = 0x7f0d0036;

        public static int fragment_auto_mode = 0x7f0d0037;

        public static int fragment_bluetooth_connection = 0x7f0d0038;

        public static int fragment_device_detail = 0x7f0d0039;

        public static int fragment_file_management = 0x7f0d003a;

        public static int fragment_home = 0x7f0d003b;

        public static int fragment_home_tab = 0x7f0d003c;

        public static int fragment_language = 0x7f0d003d;

        public static int fragment_measurement_mode = 0x7f0d003e;

        public static int fragment_par_maps = 0x7f0d003f;

        public static int fragment_pro_tab_fragment = 0x7f0d0040;

        public static int fragment_restore_default_setting = 0x7f0d0041;

        public static int fragment_save = 0x7f0d0042;

        public static int fragment_setting = 0x7f0d0043;

        public static int fragment_standard_tab_fragment = 0x7f0d0044;

        public static int fragment_utils = 0x7f0d0045;

        public static int fragment_version_information = 0x7f0d0046;

        public static int item_add_new_wavelength = 0x7f0d0049;

        public static int item_add_pfd_measurement = 0x7f0d004a;

        public static int item_bluetooth_device = 0x7f0d004b;

        public static int item_folder = 0x7f0d004c;

        public static int item_meter_option = 0x7f0d004d;

        public static int item_wavelength = 0x7f0d004e;

        public static int param_result_item = 0x7f0d0088;

        public static int pro_recycleview_item = 0x7f0d0089;

        public static int setting_recycleview_item = 0x7f0d008d;

        public static int spectrum_chart = 0x7f0d008e;

        public static int spinner_dropdown_item_white = 0x7f0d008f;

        public static int spinner_item = 0x7f0d0090;

        public static int spinner_item_white = 0x7f0d0091;

        public static int view_meter_popup_menu = 0x7f0d0093;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_foreground = 0x7f0f0001;

        public static int ic_launcher_round = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int DLI_initial_value = 0x7f110000;

        public static int DLI_textview = 0x7f110001;

        public static int DLI_unit = 0x7f110002;

        public static int Y_unit = 0x7f110003;

        public static int advanced_measurement_setting = 0x7f11001f;

        public static int app_name_115200 = 0x7f110021;

        public static int app_name_380380 = 0x7f110022;

        public static int app_name_380380_115200 = 0x7f110023;

        public static int app_name_380380_256000 = 0x7f110024;

        public static int app_name_380380_380380 = 0x7f110025;

        public static int app_name_380380_460800 = 0x7f110026;

        public static int app_name_380380_921600 = 0x7f110027;

        public static int auto_mode_setting = 0x7f110029;

        public static int dli_1_24h = 0x7f11003b;

        public static int drag_handle = 0x7f11003c;

        public static int eppfd = 0x7f11003d;

        public static int file_management = 0x7f110043;

        public static int file_name = 0x7f110044;

        public static int file_saving = 0x7f110045;

        public static int hello_blank_fragment = 0x7f110046;

        public static int ico_1 = 0x7f110048;

        public static int ico_10 = 0x7f110049;

        public static int ico_11 = 0x7f11004a;

        public static int ico_12 = 0x7f11004b;

        public static int ico_13 = 0x7f11004c;

        public static int ico_14 = 0x7f11004d;

        public static int ico_15 = 0x7f11004e;

        public static int ico_16 = 0x7f11004f;

        public static int ico_17 = 0x7f110050;

        public static int ico_18 = 0x7f110051;

        public static int ico_19 = 0x7f110052;

        public static int ico_2 = 0x7f110053;

        public static int ico_20 = 0x7f110054;

        public static int ico_21 = 0x7f110055;

        public static int ico_22 = 0x7f110056;

        public static int ico_23 = 0x7f110057;

        public static int ico_24 = 0x7f110058;

        public static int ico_25 = 0x7f110059;

        public static int ico_26 = 0x7f11005a;

        public static int ico_27 = 0x7f11005b;

        public static int ico_28 = 0x7f11005c;

        public static int ico_29 = 0x7f11005d;

        public static int ico_3 = 0x7f11005e;

        public static int ico_30 = 0x7f11005f;

        public static int ico_4 = 0x7f110060;

        public static int ico_5 = 0x7f110061;

        public static int ico_6 = 0x7f110062;

        public static int ico_7 = 0x7f110063;

        public static int ico_8 = 0x7f110064;

        public static int ico_9 = 0x7f110065;

        public static int ico_neg_11 = 0x7f110066;

        public static int ico_neg_12 = 0x7f110067;

        public static int ico_neg_13 = 0x7f110068;

        public static int ico_neg_14 = 0x7f110069;

        public static int ico_neg_15 = 0x7f11006a;

        public static int ico_neg_16 = 0x7f11006b;

        public static int ico_neg_17 = 0x7f11006c;

        public static int ico_neg_18 = 0x7f11006d;

        public static int ico_neg_19 = 0x7f11006e;

        public static int ico_neg_20 = 0x7f11006f;

        public static int icon_22_New = 0x7f110070;

        public static int icon_33_New = 0x7f110071;

        public static int icon_Bell_1_New = 0x7f110072;

        public static int icon_Bell_New = 0x7f110073;

        public static int icon_Button_10_New = 0x7f110074;

        public static int icon_Button_11_New = 0x7f110075;

        public static int icon_Button_12_New = 0x7f110076;

        public static int icon_Button_13_New = 0x7f110077;

        public static int icon_Button_1_New = 0x7f110078;

        public static int icon_Button_2_New = 0x7f110079;

        public static int icon_Button_3_New = 0x7f11007a;

        public static int icon_Button_4_New = 0x7f11007b;

        public static int icon_Button_5_New = 0x7f11007c;

        public static int icon_Button_6_New = 0x7f11007d;

        public static int icon_Button_7_New = 0x7f11007e;

        public static int icon_Button_8_New = 0x7f11007f;

        public static int icon_Button_9_New = 0x7f110080;

        public static int icon_Button_Md_New = 0x7f110081;

        public static int icon_Button_New = 0x7f110082;

        public static int icon_Buttons_New = 0x7f110083;

        public static int icon_Group_19_New = 0x7f110084;

        public static int icon_Group_20_New = 0x7f110085;

        public static int icon_Group_36_New = 0x7f110086;

        public static int icon_Group_40_New = 0x7f110087;

        public static int icon_Group_53_1_New = 0x7f110088;

        public static int icon_Group_53_New = 0x7f110089;

        public static int icon_Group_54_1_New = 0x7f11008a;

        public static int icon_Group_54_New = 0x7f11008b;

        public static int icon_Group_55_1_New = 0x7f11008c;

        public static int icon_Group_55_New = 0x7f11008d;

        public static int icon_Group_56_1_New = 0x7f11008e;

        public static int icon_Group_56_New = 0x7f11008f;

        public static int icon_Tabs_1_New = 0x7f110090;

        public static int icon_Tabs_New = 0x7f110091;

        public static int icon_Toggle_1_New = 0x7f110092;

        public static int icon_Toggle_New = 0x7f110093;

        public static int icon_Users_Group_Two_Rounded_1_New = 0x7f110094;

        public static int icon_Users_Group_Two_Rounded_2_New = 0x7f110095;

        public static int icon_Users_Group_Two_Rounded_New = 0x7f110096;

        public static int icon_Vector_1_New = 0x7f110097;

        public static int icon_Vector_New = 0x7f110098;

        public static int icon_x_New = 0x7f11009a;

        public static int index_title = 0x7f11009b;

        public static int measurement_interval = 0x7f1100c3;

        public static int measurement_mode = 0x7f1100c4;

        public static int number_of_measurements = 0x7f110103;

        public static int pfd = 0x7f110109;

        public static int pfd_B_initial_value = 0x7f11010a;

        public static int pfd_G_initial_value = 0x7f11010b;

        public static int pfd_R_initial_value = 0x7f11010c;

        public static int pfd_b_textview = 0x7f11010d;

        public static int pfd_g_textview = 0x7f11010e;

        public static int pfd_r_textview = 0x7f11010f;

        public static int pfd_rgb_unit = 0x7f110110;

        public static int ppfd_initial_value = 0x7f110111;

        public static int ppfd_textview = 0x7f110112;

        public static int ppfd_unit = 0x7f110113;

        public static int project_name = 0x7f110114;

        public static int restore_default_setting = 0x7f110115;

        public static int storage_folder = 0x7f11011d;

        public static int system_setting = 0x7f11011e;

        public static int tab_pro_string = 0x7f11011f;

        public static int tab_standard_string = 0x7f110120;

        public static int total_measurement_time = 0x7f110121;

        public static int wavelength_naming = 0x7f110122;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_PAR = 0x7f120078;

        public static int CellEdit = 0x7f120123;

        public static int CustomDialogTheme = 0x7f120124;

        public static int SpinnerPopupTheme = 0x7f120196;

        public static int StandardProTabTextSize = 0x7f120197;

        public static int TabTextStyle = 0x7f120198;

        public static int Theme_PAR = 0x7f12027a;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] AllEditView = { 0x7f04002e, 0x7f04002f };

        public static int[] AllTextView = { 0x7f040030 };

        public static int AllEditView_allEditBackgroundColor = 0;

        public static int AllEditView_allEditCornerRadius = 1;

        public static int AllTextView_allTextColor = 0;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;

        public static int data_extraction_rules = 0x7f140001;
    }
}
