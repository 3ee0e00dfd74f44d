package jjyy.android;

public final class R {
    public static final class color {
        public static final int contents_text=0x7f050000;
        public static final int encode_view=0x7f050001;
        public static final int help_button_view=0x7f050002;
        public static final int help_view=0x7f050003;
        public static final int possible_result_points=0x7f050004;
        public static final int result_image_border=0x7f050005;
        public static final int result_minor_text=0x7f050006;
        public static final int result_points=0x7f050007;
        public static final int result_text=0x7f050008;
        public static final int result_view=0x7f050009;
        public static final int sbc_header_text=0x7f05000a;
        public static final int sbc_header_view=0x7f05000b;
        public static final int sbc_layout_view=0x7f05000d;
        public static final int sbc_list_item=0x7f05000c;
        public static final int sbc_page_number_text=0x7f05000e;
        public static final int sbc_snippet_text=0x7f05000f;
        public static final int share_text=0x7f050010;
        public static final int status_text=0x7f050012;
        public static final int status_view=0x7f050011;
        public static final int transparent=0x7f050013;
        public static final int viewfinder_frame=0x7f050014;
        public static final int viewfinder_laser=0x7f050015;
        public static final int viewfinder_mask=0x7f050016;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02006d;
    }
    public static final class id {
        public static final int preview_view=0x7f090027;
        public static final int status_view=0x7f090029;
        public static final int viewfinder_view=0x7f090028;
    }
    public static final class layout {
        public static final int jjyy_android_zxing_capture=0x7f030009;
    }
    public static final class raw {
        public static final int beep=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int no_network_check=0x7f060001;
        public static final int scan_core=0x7f060002;
        public static final int scan_core_=0x7f060003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
