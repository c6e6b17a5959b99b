package com.valteza.qwertyuiopasdfghjklz;

public final class R {
	public static final class anim {
		public static final int fade = 0x7f01001c;
		public static final int hold = 0x7f01001e;
		public static final int hyperspace_in = 0x7f01001f;
		public static final int hyperspace_out = 0x7f010020;
		public static final int my_alpha_action = 0x7f010030;
		public static final int my_scale_action = 0x7f010031;
		public static final int push_left_in = 0x7f010032;
		public static final int push_left_in2 = 0x7f010033;
		public static final int push_left_out = 0x7f010034;
		public static final int push_left_out2 = 0x7f010035;
		public static final int push_up_in = 0x7f010036;
		public static final int push_up_out = 0x7f010037;
		public static final int scale_rotate = 0x7f010038;
		public static final int scale_translate = 0x7f010039;
		public static final int scale_translate_rotate = 0x7f01003a;
		public static final int slide_down_out = 0x7f01003b;
		public static final int slide_left = 0x7f01003c;
		public static final int slide_right = 0x7f01003d;
		public static final int slide_up_in = 0x7f01003e;
		public static final int wave_scale = 0x7f01003f;
		public static final int zoom_enter = 0x7f010040;
		public static final int zoom_exit = 0x7f010041;
	}
	public static final class color {
		public static final int H000000 = 0x7f050000;
		public static final int H00000000 = 0x7f050001;
		public static final int H10000000 = 0x7f050002;
		public static final int H28aed4 = 0x7f050003;
		public static final int H50c4e5 = 0x7f050004;
		public static final int He5e5e5 = 0x7f050005;
		public static final int Hf0eff4 = 0x7f050006;
		public static final int Hffffff = 0x7f050007;
		public static final int capture_text_cover_bg = 0x7f050033;
		public static final int colorAccent = 0x7f050038;
		public static final int colorBackground = 0x7f050039;
		public static final int colorButtonNormal = 0x7f05003a;
		public static final int colorControlActivated = 0x7f05003b;
		public static final int colorControlHighlight = 0x7f05003c;
		public static final int colorControlNormal = 0x7f05003d;
		public static final int colorForeground = 0x7f05003e;
		public static final int colorPrimary = 0x7f05003f;
		public static final int colorPrimaryDark = 0x7f050040;
		public static final int contents_text = 0x7f050041;
		public static final int encode_view = 0x7f05006c;
		public static final int navigationBarColor = 0x7f0503ac;
		public static final int possible_result_points = 0x7f0503af;
		public static final int result_minor_text = 0x7f0503b8;
		public static final int result_points = 0x7f0503b9;
		public static final int result_text = 0x7f0503ba;
		public static final int result_view = 0x7f0503bb;
		public static final int seek_bar_text = 0x7f0503c2;
		public static final int statusBarColor = 0x7f0503c3;
		public static final int status_text = 0x7f0503c4;
		public static final int textColor = 0x7f0503cb;
		public static final int textColorPrimary = 0x7f0503cc;
		public static final int textColorPrimaryDisableOnly = 0x7f0503cd;
		public static final int transparent = 0x7f0503d0;
		public static final int viewfinder_laser = 0x7f0503d1;
		public static final int viewfinder_mask = 0x7f0503d2;
		public static final int windowBackground = 0x7f0503d3;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060051;
		public static final int activity_vertical_margin = 0x7f060052;
	}
	public static final class drawable {
		public static final int ic_launcher_background = 0x7f07009f;
		public static final int scan_flashlight = 0x7f070101;
		public static final int seekbar_bg = 0x7f070102;
		public static final int seekbar_style = 0x7f070103;
		public static final int ui_app_tab_clicks = 0x7f070112;
		public static final int ui_app_tab_clicks_select = 0x7f070113;
		public static final int ui_app_tab_clicks_unselect = 0x7f070114;
		public static final int ui_clicks_00 = 0x7f070115;
		public static final int ui_clicks_00_select = 0x7f070116;
		public static final int ui_clicks_00_unselect = 0x7f070117;
		public static final int ui_progressbar = 0x7f070118;
	}
	public static final class id {
		public static final int auto_focus = 0x7f08005b;
		public static final int capture_flashlight = 0x7f08006f;
		public static final int capture_frame = 0x7f080070;
		public static final int capture_preview_view = 0x7f080071;
		public static final int capture_scan_back = 0x7f080072;
		public static final int capture_top_hint = 0x7f080073;
		public static final int capture_viewfinder_view = 0x7f080074;
		public static final int decode = 0x7f08009b;
		public static final int decode_failed = 0x7f08009c;
		public static final int decode_succeeded = 0x7f08009d;
		public static final int encode_failed = 0x7f0800c3;
		public static final int encode_succeeded = 0x7f0800c4;
		public static final int launch_product_query = 0x7f080103;
		public static final int quit = 0x7f080187;
		public static final int restart_preview = 0x7f08018d;
		public static final int return_scan_result = 0x7f08018f;
		public static final int search_book_contents_failed = 0x7f0801a4;
		public static final int search_book_contents_succeeded = 0x7f0801a5;
		public static final int ui_downlist2_background = 0x7f08020d;
		public static final int ui_downlist_bar = 0x7f08020e;
		public static final int ui_downlist_delete = 0x7f08020f;
		public static final int ui_downlist_list = 0x7f080210;
		public static final int ui_downlist_listitem_Progressbar1 = 0x7f080211;
		public static final int ui_downlist_listitem_icon = 0x7f080212;
		public static final int ui_downlist_listitem_sele = 0x7f080213;
		public static final int ui_downlist_listitem_sele_view = 0x7f080214;
		public static final int ui_downlist_listitem_status_d = 0x7f080215;
		public static final int ui_downlist_listitem_status_icon = 0x7f080216;
		public static final int ui_downlist_listitem_status_s = 0x7f080217;
		public static final int ui_downlist_listitem_status_t = 0x7f080218;
		public static final int ui_downlist_listitem_status_title = 0x7f080219;
		public static final int ui_downlist_listitem_status_view = 0x7f08021a;
		public static final int ui_downlist_listitem_title = 0x7f08021b;
		public static final int ui_downlist_listitem_view = 0x7f08021c;
		public static final int ui_downlist_nof = 0x7f08021d;
		public static final int ui_downlist_seleall = 0x7f08021e;
		public static final int ui_downlist_seletitle = 0x7f08021f;
		public static final int ui_downlist_top = 0x7f080220;
		public static final int ui_downlist_top_2 = 0x7f080221;
		public static final int ui_downlist_view = 0x7f080222;
		public static final int ui_run_mian_mian = 0x7f080223;
		public static final int ui_run_mian_view = 0x7f080224;
		public static final int ui_web_view = 0x7f080225;
		public static final int ui_web_wv = 0x7f080226;
		public static final int ui_webview_imageView1 = 0x7f080227;
		public static final int ui_webview_top = 0x7f080228;
	}
	public static final class layout {
		public static final int activity_main = 0x7f0b001c;
		public static final int ui_capture = 0x7f0b006e;
		public static final int ui_downlist = 0x7f0b006f;
		public static final int ui_downlist_listitem = 0x7f0b0070;
		public static final int ui_run_mian = 0x7f0b0071;
		public static final int ui_webview = 0x7f0b0072;
	}
	public static final class mipmap {
		public static final int ic_launcher = 0x7f0d0001;
		public static final int ic_launcher_round = 0x7f0d0002;
		public static final int img_back_g = 0x7f0d0003;
		public static final int img_delete = 0x7f0d0004;
		public static final int img_down_go = 0x7f0d0005;
		public static final int img_down_inst = 0x7f0d0006;
		public static final int img_down_ok = 0x7f0d0007;
		public static final int img_down_open = 0x7f0d0008;
		public static final int img_down_select_all = 0x7f0d0009;
		public static final int img_down_select_no = 0x7f0d000a;
		public static final int img_down_select_off = 0x7f0d000b;
		public static final int img_down_stop = 0x7f0d000c;
		public static final int img_iapp = 0x7f0d000d;
		public static final int img_ing = 0x7f0d000e;
		public static final int img_list_img = 0x7f0d000f;
		public static final int img_list_mp3 = 0x7f0d0010;
		public static final int img_list_mp4 = 0x7f0d0011;
		public static final int img_list_myu = 0x7f0d0012;
		public static final int img_list_object = 0x7f0d0013;
		public static final int img_list_txt = 0x7f0d0014;
		public static final int img_list_xml = 0x7f0d0015;
		public static final int img_list_zip = 0x7f0d0016;
		public static final int img_menu = 0x7f0d0017;
		public static final int scan_corner_bottom_left = 0x7f0d0018;
		public static final int scan_corner_bottom_right = 0x7f0d0019;
		public static final int scan_corner_top_left = 0x7f0d001a;
		public static final int scan_corner_top_right = 0x7f0d001b;
		public static final int scan_flashlight_normal = 0x7f0d001c;
		public static final int scan_flashlight_pressed = 0x7f0d001d;
		public static final int scan_laser = 0x7f0d001e;
		public static final int thumb_unfocus = 0x7f0d001f;
	}
	public static final class raw {
		public static final int beep = 0x7f0f0000;
		public static final int realm_properties = 0x7f0f0001;
	}
	public static final class string {
		public static final int app_name = 0x7f10001c;
		public static final int description = 0x7f10002e;
	}
	public static final class style {
		public static final int AppBaseTheme0S = 0x7f11000c;
		public static final int AppBaseTheme1All = 0x7f11000d;
		public static final int AppBaseTheme1S = 0x7f11000e;
		public static final int AppBaseTheme2All = 0x7f11000f;
		public static final int AppBaseTheme2S = 0x7f110010;
		public static final int AppBaseiAppTheme0 = 0x7f110011;
		public static final int AppBaseiAppTheme1 = 0x7f110012;
		public static final int AppBaseiAppTheme2 = 0x7f110013;
		public static final int AppTheme = 0x7f110014;
		public static final int logoAppTheme = 0x7f1104d7;
	}
	public static final class xml {
		public static final int aya_config = 0x7f130000;
		public static final int file_provider = 0x7f130001;
		public static final int network_config = 0x7f130006;
	}
}
