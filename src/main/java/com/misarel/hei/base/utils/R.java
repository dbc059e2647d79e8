package com.misarel.hei.base.utils;

public final class R {
	private R() {
	}

	public static final class style {
		public static final int SpinKitView = 2131427330;

		private style() {
		}
	}

	public static final class layout {
		public static final int misarel_view_loading = 2131230720;

		private layout() {
		}
	}

	public static final class id {
		public static final int he_view_loading = 2131099684;

		private id() {
		}
	}

	public static final class attr {
		public static final int SpinKitViewStyle = 2130771968;

		private attr() {
		}
	}
}
