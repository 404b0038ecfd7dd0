package com.drarivio.android.scanit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int icon = 0x7f020102;
    }
    public static final class layout {
        public static final int capture_default = 0x7f030020;
    }
    public static final class string {
        public static final int app_name = 0x7f0d0028;
        public static final int button_ok = 0x7f0d0097;
        public static final int hello = 0x7f0d00d7;
        public static final int lib_name = 0x7f0d00d6;
        public static final int msg_camera_framework_bug = 0x7f0d00d8;
    }
    public static final class id {
        public static final int auto_focus = 0x7f070037;
        public static final int capture_image = 0x7f070038;
        public static final int decode = 0x7f070039;
        public static final int decode_failed = 0x7f07003b;
        public static final int decode_jpeg = 0x7f07003a;
        public static final int decode_succeeded = 0x7f07003c;
        public static final int dismiss_progress_dialog = 0x7f070047;
        public static final int encode_failed = 0x7f07003d;
        public static final int encode_succeeded = 0x7f07003e;
        public static final int launch_product_query = 0x7f07003f;
        public static final int preview_view = 0x7f070040;
        public static final int quit = 0x7f070041;
        public static final int restart_preview = 0x7f070042;
        public static final int restart_preview_after_capture = 0x7f070043;
        public static final int return_scan_result = 0x7f070044;
        public static final int search_book_contents_failed = 0x7f070045;
        public static final int search_book_contents_succeeded = 0x7f070046;
    }
}
