package com.umeng.message.push;

/**
 * 资源ID
 */
public final class R {

	/**
	 * id
	 */
	public static final class id {
        public static int um_interstitial_bottom = 0x7f0800c1;
        public static int um_interstitial_btn_detail = 0x7f0800c2;
        public static int um_interstitial_content = 0x7f0800c3;
        public static int um_interstitial_frame = 0x7f0800c4;
        public static int um_interstitial_iv_close = 0x7f0800c5;
        public static int um_interstitial_iv_logo = 0x7f0800c6;
        public static int um_interstitial_mark = 0x7f0800c7;
        public static int um_interstitial_tv_content = 0x7f0800c8;
        public static int um_interstitial_tv_title = 0x7f0800c9;
        public static int umeng_fi_close = 0x7f0800ca;
        public static int umeng_fi_img = 0x7f0800cb;
        public static int umeng_fi_mark = 0x7f0800cc;
		
		public static int upush_notification_banner = 0x7f0800d1;
		public static int upush_notification_app_name = 0x7f0800d0;
		public static int upush_notification_content = 0x7f0800d2;
		public static int upush_notification_content_layout = 0x7f0800d3;
		public static int upush_notification_date = 0x7f0800d4;
		public static int upush_notification_large_iv = 0x7f0800d5;
		public static int upush_notification_shade_iv = 0x7f0800d6;
		public static int upush_notification_small_icon = 0x7f0800d7;
		public static int upush_notification_title = 0x7f0800d8;
		public static int upush_notification_top_layout = 0x7f0800d9;

		private id() {
		}
	}

	/**
	 * layout
	 */
	public static final class layout {
		public static int umeng_p_fi_layout = 0x7f0b0029;
        public static int umeng_p_interstitial_btm_layout = 0x7f0b002a;
        public static int umeng_p_interstitial_layout = 0x7f0b002b;
        public static int upush_notification_banner_layout = 0x7f0b002c;
        public static int upush_notification_shade_layout = 0x7f0b002d;

		private layout() {
		}
	}

	/**
	 * color
	 */
	public static final class color {
		public static int upush_notification_content_color = 0x7f050065;
		public static int upush_notification_title_color = 0x7f050066;

		private color() {
		}
	}

	/**
	 * string
	 */
	public static final class string {
        public static int umeng_p_btn_detail = 0x7f0d0088;

		private string() {
		}
	}

	/**
	 * drawable
	 */
	public static final class drawable {
        public static int umeng_p_btn_blue = 0x7f07008a;
        public static int umeng_p_fb_close = 0x7f07008b;
        public static int umeng_p_fb_mark = 0x7f07008c;
        public static int umeng_p_fi_close = 0x7f07008d;
        public static int umeng_p_fi_mark = 0x7f07008e;
        public static int umeng_p_interstitial_mark = 0x7f07008f;
        public static int umeng_p_sound_off = 0x7f070090;
        public static int umeng_p_sound_on = 0x7f070091;

		private drawable() {
		}
	}

	private R() {
	}
}
