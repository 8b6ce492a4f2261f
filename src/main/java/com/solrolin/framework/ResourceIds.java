/*
 * Holds int resource identifiers as named public constants in the nested Id class. Nearly all get
 * their value where they are declared, which makes them compile-time constants. left, right and
 * title_text are instead blank finals assigned in a static block, so their values are read at run
 * time when Id is initialized rather than fixed when callers compile.
 */
package com.solrolin.framework;

/**
 * A holder only: the outer class declares no members besides Id.
 */
public final class ResourceIds {

	/**
	 * Read as ResourceIds.Id.name; the class has only static int fields and one static block.
	 */
	public static final class Id {

		static {
			// Java allows assigning a blank final by simple name before its declaration, since
			// only reads count as forward references. Each of the three must be assigned exactly
			// once, and this block is the only place that does it. Because the block comes first
			// in the class, nothing in Id can observe them unassigned.
			left = 2131820568;
			right = 2131820571;
			title_text = 2131820573;
		}

		/**
		 * Fields with an initializer like this are constant variables: the compiler copies the
		 * number into every class that uses it, so changing a value here needs those classes
		 * recompiled, and they can serve as switch case labels.
		 */
		public static final int action0 = 2131821098;
		public static final int action_bar = 2131820654;
		public static final int action_bar_activity_content = 2131820544;
		public static final int action_bar_container = 2131820653;
		public static final int action_bar_root = 2131820649;
		public static final int action_bar_spinner = 2131820545;
		public static final int action_bar_subtitle = 2131820620;
		public static final int action_bar_title = 2131820619;
		public static final int action_container = 2131821095;
		public static final int action_context_bar = 2131820655;
		public static final int action_divider = 2131821102;
		public static final int action_image = 2131821096;
		public static final int action_menu_divider = 2131820546;
		public static final int action_menu_presenter = 2131820547;
		public static final int action_mode_bar = 2131820651;
		public static final int action_mode_bar_stub = 2131820650;
		public static final int action_mode_close_button = 2131820621;
		public static final int action_text = 2131821097;
		public static final int actions = 2131821110;
		public static final int activity_chooser_view_content = 2131820622;
		public static final int add = 2131820586;
		public static final int alertTitle = 2131820642;
		public static final int always = 2131820596;
		public static final int beginning = 2131820593;
		public static final int bottom = 2131820601;
		public static final int buttonPanel = 2131820629;
		public static final int cancel_action = 2131821099;
		public static final int checkbox = 2131820645;
		public static final int chronometer = 2131821107;
		public static final int collapseActionView = 2131820597;
		public static final int contentPanel = 2131820632;
		public static final int custom = 2131820639;
		public static final int customPanel = 2131820638;
		public static final int decor_content_parent = 2131820652;
		public static final int default_activity_button = 2131820625;
		public static final int disableHome = 2131820579;
		public static final int edit_query = 2131820656;
		public static final int end = 2131820594;
		public static final int end_padder = 2131821116;
		public static final int expand_activities_button = 2131820623;
		public static final int expanded_menu = 2131820644;
		public static final int home = 2131820548;
		public static final int homeAsUp = 2131820580;
		public static final int icon = 2131820627;
		public static final int icon_group = 2131821111;
		public static final int ifRoom = 2131820598;
		public static final int image = 2131820624;
		public static final int info = 2131820610;
		public static final int line1 = 2131821112;
		public static final int line3 = 2131821114;
		public static final int listMode = 2131820576;
		public static final int list_item = 2131820626;
		public static final int media_actions = 2131821101;
		public static final int middle = 2131820595;
		public static final int multiply = 2131820587;
		public static final int never = 2131820599;
		public static final int none = 2131820581;
		public static final int normal = 2131820577;
		public static final int notification_background = 2131821108;
		public static final int notification_main_column = 2131821104;
		public static final int notification_main_column_container = 2131821103;
		public static final int parentPanel = 2131820631;
		public static final int progress_circular = 2131820569;
		public static final int progress_horizontal = 2131820570;
		public static final int radio = 2131820647;
		/**
		 * No initializer: the value comes from the static block, so this field is not a constant
		 * expression and cannot be a switch case label, and readers fetch it when Id is
		 * initialized instead of having it copied in.
		 */
		public static final int right;
		public static final int right_icon = 2131821109;
		public static final int right_side = 2131821105;
		public static final int screen = 2131820588;
		public static final int scrollIndicatorDown = 2131820637;
		public static final int scrollIndicatorUp = 2131820633;
		public static final int scrollView = 2131820634;
		public static final int search_badge = 2131820658;
		public static final int search_bar = 2131820657;
		public static final int search_button = 2131820659;
		public static final int search_close_btn = 2131820664;
		public static final int search_edit_frame = 2131820660;
		public static final int search_go_btn = 2131820666;
		public static final int search_mag_icon = 2131820661;
		public static final int search_plate = 2131820662;
		public static final int search_src_text = 2131820663;
		public static final int search_voice_btn = 2131820667;
		public static final int select_dialog_listview = 2131820668;
		public static final int shortcut = 2131820646;
		public static final int showCustom = 2131820582;
		public static final int showHome = 2131820583;
		public static final int showTitle = 2131820584;
		public static final int spacer = 2131820630;
		public static final int split_action_bar = 2131820572;
		public static final int src_atop = 2131820589;
		public static final int src_in = 2131820590;
		public static final int src_over = 2131820591;
		public static final int status_bar_latest_event_content = 2131821100;
		public static final int submenuarrow = 2131820648;
		public static final int submit_area = 2131820665;
		public static final int tabMode = 2131820578;
		public static final int text = 2131821115;
		public static final int text2 = 2131821113;
		public static final int textSpacerNoButtons = 2131820636;
		public static final int textSpacerNoTitle = 2131820635;
		public static final int time = 2131821106;
		public static final int title = 2131820628;
		public static final int titleDividerNoCustom = 2131820643;
		public static final int title_template = 2131820641;
		public static final int top = 2131820602;
		public static final int topPanel = 2131820640;
		public static final int up = 2131820575;
		public static final int useLogo = 2131820585;
		public static final int withText = 2131820600;
		public static final int wrap_content = 2131820592;
		/**
		 * Giving this field an initializer as well would be a compile error, since the static
		 * block already assigns it and a final may be assigned only once.
		 */
		public static final int left;
		/**
		 * Same as left: assigned only in the static block and read at run time.
		 */
		public static final int title_text;

	}

}
