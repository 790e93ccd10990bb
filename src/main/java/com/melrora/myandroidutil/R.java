package com.melrora.myandroidutil;

public final class R {
	private R() {
	}

	public static final class anim {
		private anim() {
		}

		public static final int zxm_bottom2top = 2130771981;

		public static final int zxm_top2bottom = 2130771982;
	}

	public static final class animator {
		private animator() {
		}

		public static final int zxm_selector_btn_press = 2130837504;
	}

	public static final class attr {
		private attr() {
		}

		public static final int cardBackgroundColor = 2130968643;

		public static final int cardCornerRadius = 2130968644;

		public static final int cardElevation = 2130968645;

		public static final int cardMaxElevation = 2130968646;

		public static final int cardPreventCornerOverlap = 2130968647;

		public static final int cardUseCompatPadding = 2130968648;

		public static final int color = 2130968655;

		public static final int contentPadding = 2130968672;

		public static final int contentPaddingBottom = 2130968673;

		public static final int contentPaddingLeft = 2130968674;

		public static final int contentPaddingRight = 2130968675;

		public static final int contentPaddingTop = 2130968676;

		public static final int folderImage = 2130968696;

		public static final int icon = 2130968703;

		public static final int leftAlpha = 2130968711;

		public static final int leftScale = 2130968712;

		public static final int otherFileImage = 2130968732;

		public static final int position = 2130968742;

		public static final int radius = 2130968749;

		public static final int reachColor = 2130968753;

		public static final int reachHeight = 2130968754;

		public static final int rightPadding = 2130968755;

		public static final int rightScale = 2130968756;

		public static final int text = 2130968784;

		public static final int textColor = 2130968793;

		public static final int textOffset = 2130968796;

		public static final int textSize = 2130968797;

		public static final int text_size = 2130968798;

		public static final int unreachColor = 2130968822;

		public static final int unreachHeight = 2130968823;

		public static final int visibleHint = 2130968824;

		public static final int visibleHintColor = 2130968825;

		public static final int visibleHintSize = 2130968826;
	}

	public static final class color {
		private color() {
		}

		public static final int cardview_dark_background = 2131099686;

		public static final int cardview_light_background = 2131099687;

		public static final int cardview_shadow_end_color = 2131099688;

		public static final int cardview_shadow_start_color = 2131099689;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int activity_horizontal_margin = 2131165257;

		public static final int cardview_compat_inset_shadow = 2131165258;

		public static final int cardview_default_elevation = 2131165259;

		public static final int cardview_default_radius = 2131165260;

		public static final int default_textsize = 2131165261;

		public static final int picker_dir_item_height = 2131165286;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int btn_radio_on_holo = 2131230803;

		public static final int dropdown_ic_arrow_pressed_holo_light = 2131230804;

		public static final int zxm_divider = 2131231350;

		public static final int zxm_gray_dot = 2131231351;

		public static final int zxm_ic_16_alert = 2131231352;

		public static final int zxm_ic_2_arrow_1_down = 2131231353;

		public static final int zxm_ic_2_arrow_1_right = 2131231354;

		public static final int zxm_ic_2_arrow_2_down = 2131231355;

		public static final int zxm_ic_2_arrow_3_left = 2131231356;

		public static final int zxm_ic_3_checkbox_1_check = 2131231357;

		public static final int zxm_ic_3_checkbox_1_uncheck = 2131231358;

		public static final int zxm_ic_3_checkbox_2_check = 2131231359;

		public static final int zxm_ic_3_checkbox_2_uncheck = 2131231360;

		public static final int zxm_ic_7_no_img = 2131231361;

		public static final int zxm_ic_7_no_img_available = 2131231362;

		public static final int zxm_ic_8_progress = 2131231363;

		public static final int zxm_red_dot = 2131231364;

		public static final int zxm_selector_checkbox = 2131231365;

		public static final int zxm_selector_tcolor_51c329_55000000 = 2131231366;

		public static final int zxm_selector_tcolor_cfcfcf_818384 = 2131231367;

		public static final int zxm_shape_bgcolor_1aad19 = 2131231368;

		public static final int zxm_shape_bgcolor_f7f7f7 = 2131231369;

		public static final int zxm_wheel_background = 2131231370;

		public static final int zxm_wheel_foreground = 2131231371;
	}

	public static final class id {
		private id() {
		}

		public static final int actionbar = 2131296281;

		public static final int actionbarLeftBtn = 2131296282;

		public static final int actionbarRightBtn = 2131296283;

		public static final int actionbarTitle = 2131296284;

		public static final int area = 2131296295;

		public static final int arrow = 2131296296;

		public static final int back = 2131296297;

		public static final int bottom_layout = 2131296302;

		public static final int center = 2131296319;

		public static final int check_text = 2131296325;

		public static final int checkbox = 2131296326;

		public static final int child_title = 2131296327;

		public static final int city = 2131296330;

		public static final int day = 2131296338;

		public static final int dir_first_image = 2131296346;

		public static final int dir_img_count = 2131296347;

		public static final int dir_name = 2131296348;

		public static final int gridview = 2131296431;

		public static final int group_title = 2131296432;

		public static final int id_item_image = 2131296440;

		public static final int id_item_select = 2131296441;

		public static final int image = 2131296443;

		public static final int image2 = 2131296444;

		public static final int is_checked = 2131296453;

		public static final int last_refresh_time = 2131296464;

		public static final int layout = 2131296465;

		public static final int left_bottom = 2131296468;

		public static final int left_top = 2131296469;

		public static final int line = 2131296472;

		public static final int listview = 2131296479;

		public static final int month = 2131296501;

		public static final int popupwindow_ok = 2131296544;

		public static final int popupwindow_title = 2131296545;

		public static final int preview = 2131296547;

		public static final int progress = 2131296550;

		public static final int province = 2131296553;

		public static final int right_bottom = 2131296748;

		public static final int right_top = 2131296751;

		public static final int submit = 2131296794;

		public static final int tip = 2131296807;

		public static final int title = 2131296809;

		public static final int viewpager = 2131296858;

		public static final int web_progress = 2131296861;

		public static final int webview = 2131296862;

		public static final int x = 2131296867;

		public static final int year = 2131296868;
	}

	public static final class integer {
		private integer() {
		}

		public static final int gridview_columns_count = 2131361795;
	}

	public static final class layout {
		private layout() {
		}

		public static final int zxm_actionbar = 2131427534;

		public static final int zxm_activity_local_img_loader = 2131427535;

		public static final int zxm_activity_preview_img = 2131427536;

		public static final int zxm_expandablelistview_item_child = 2131427537;

		public static final int zxm_expandablelistview_item_group = 2131427538;

		public static final int zxm_fragment_webview = 2131427539;

		public static final int zxm_gridview_item_load_img = 2131427540;

		public static final int zxm_listview_footer_layout = 2131427541;

		public static final int zxm_listview_header_layout = 2131427542;

		public static final int zxm_popupwindow_picker_date = 2131427543;

		public static final int zxm_popupwindow_picker_dir = 2131427544;

		public static final int zxm_popupwindow_picker_dir_item = 2131427545;

		public static final int zxm_popupwindow_picker_province = 2131427546;

		public static final int zxm_popupwindow_picker_province_city = 2131427547;

		public static final int zxm_popupwindow_picker_region = 2131427548;

		public static final int zxm_popupwindow_picker_x = 2131427549;
	}

	public static final class raw {
		private raw() {
		}

		public static final int gestures = 2131623941;

		public static final int zxm_city = 2131623942;

		public static final int zxm_ringer = 2131623943;
	}

	public static final class string {
		private string() {
		}

		public static final int all_pictures = 2131689511;

		public static final int app_name = 2131689513;

		public static final int background_update = 2131689516;

		public static final int cancel = 2131689526;

		public static final int complete = 2131689551;

		public static final int confirm = 2131689554;

		public static final int day = 2131689572;

		public static final int dialog_default_title = 2131689583;

		public static final int i_know = 2131689616;

		public static final int last_update = 2131689626;

		public static final int loading = 2131689635;

		public static final int loosen_refresh = 2131689647;

		public static final int max_upload_pictures_count = 2131689650;

		public static final int month = 2131689660;

		public static final int no_data = 2131689678;

		public static final int no_picture = 2131689679;

		public static final int no_thanks = 2131689680;

		public static final int piece = 2131689711;

		public static final int please_wait = 2131689713;

		public static final int preview = 2131689716;

		public static final int pull_refresh = 2131689722;

		public static final int quest_dial = 2131689727;

		public static final int quest_update = 2131689730;

		public static final int refreshing = 2131689996;

		public static final int reload = 2131690004;

		public static final int report_compareLatestVersionInfo_fail = 2131690010;

		public static final int report_createSdcardPath_fail = 2131690011;

		public static final int report_downloadLatestApk_fail = 2131690012;

		public static final int report_getLatestVersionInfo_fail = 2131690016;

		public static final int report_installLatestApk_fail = 2131690020;

		public static final int report_latestVersion_already = 2131690021;

		public static final int report_net_error = 2131690028;

		public static final int report_unavailable_sdcard = 2131690040;

		public static final int request_select = 2131690063;

		public static final int request_select_date = 2131690064;

		public static final int request_select_region = 2131690065;

		public static final int update = 2131690207;

		public static final int updating = 2131690210;

		public static final int year = 2131690250;
	}

	public static final class style {
		private style() {
		}

		public static final int AppBaseTheme = 2131755012;

		public static final int AppTheme = 2131755013;

		public static final int CardView = 2131755166;

		public static final int CardView_Dark = 2131755167;

		public static final int CardView_Light = 2131755168;

		public static final int CustomCheckboxTheme = 2131755169;

		public static final int popwindow_anim_style = 2131755384;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int ArcMenu_position = 0;

		public static final int ArcMenu_radius = 1;

		public static final int[] ArcMenu = { 2130968742, 2130968749 };

		public static final int CardView_cardBackgroundColor = 0;

		public static final int CardView_cardCornerRadius = 1;

		public static final int CardView_cardElevation = 2;

		public static final int CardView_cardMaxElevation = 3;

		public static final int CardView_cardPreventCornerOverlap = 4;

		public static final int CardView_cardUseCompatPadding = 5;

		public static final int CardView_contentPadding = 6;

		public static final int CardView_contentPaddingBottom = 7;

		public static final int CardView_contentPaddingLeft = 8;

		public static final int CardView_contentPaddingRight = 9;

		public static final int CardView_contentPaddingTop = 10;

		public static final int[] CardView = { 2130968643, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648,
				2130968672, 2130968673, 2130968674, 2130968675, 2130968676 };

		public static final int FileBrowser_folderImage = 0;

		public static final int FileBrowser_otherFileImage = 1;

		public static final int[] FileBrowser = { 2130968696, 2130968732 };

		public static final int GradientIconTextView_color = 0;

		public static final int GradientIconTextView_icon = 1;

		public static final int GradientIconTextView_text = 2;

		public static final int GradientIconTextView_text_size = 3;

		public static final int[] GradientIconTextView = { 2130968655, 2130968703, 2130968784, 2130968798 };

		public static final int HintEditText_visibleHint = 0;

		public static final int HintEditText_visibleHintColor = 1;

		public static final int HintEditText_visibleHintSize = 2;

		public static final int[] HintEditText = { 2130968824, 2130968825, 2130968826 };

		public static final int HorizontalProgressbar_reachColor = 0;

		public static final int HorizontalProgressbar_reachHeight = 1;

		public static final int HorizontalProgressbar_textColor = 2;

		public static final int HorizontalProgressbar_textOffset = 3;

		public static final int HorizontalProgressbar_textSize = 4;

		public static final int HorizontalProgressbar_unreachColor = 5;

		public static final int HorizontalProgressbar_unreachHeight = 6;

		public static final int[] HorizontalProgressbar = { 2130968753, 2130968754, 2130968793, 2130968796, 2130968797,
				2130968822, 2130968823 };

		public static final int RoundProgressBar_radius = 0;

		public static final int[] RoundProgressBar = { 2130968749 };

		public static final int SlidingMenu_leftAlpha = 0;

		public static final int SlidingMenu_leftScale = 1;

		public static final int SlidingMenu_rightPadding = 2;

		public static final int SlidingMenu_rightScale = 3;

		public static final int[] SlidingMenu = { 2130968711, 2130968712, 2130968755, 2130968756 };
	}
}
