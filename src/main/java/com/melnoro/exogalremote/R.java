package com.melnoro.exogalremote;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int lovejoy=0x7f020001;
        public static final int mute=0x7f020002;
        public static final int mute_reduced=0x7f020003;
        public static final int muted=0x7f020004;
        public static final int next_input=0x7f020005;
        public static final int next_output=0x7f020006;
        public static final int powered_off=0x7f020007;
        public static final int powered_on=0x7f020008;
        public static final int volume_decrease=0x7f020009;
        public static final int volume_increase=0x7f02000a;
    }
    public static final class id {
        public static final int ble_connect_progress=0x7f08000b;
        public static final int ble_scan_progress=0x7f08001c;
        public static final int device_controls=0x7f080002;
        public static final int device_info=0x7f08001d;
        public static final int device_name=0x7f080000;
        public static final int input_name=0x7f080008;
        public static final int mute_btn=0x7f080006;
        public static final int next_input_btn=0x7f080007;
        public static final int next_output_btn=0x7f080009;
        public static final int output_name=0x7f08000a;
        public static final int power_btn=0x7f080001;
        public static final int tableLayout1=0x7f08000c;
        public static final int tableRow1_item1=0x7f08000e;
        public static final int tableRow2_item1=0x7f080011;
        public static final int tableRow3_item1=0x7f080014;
        public static final int tableRow4_item1=0x7f080017;
        public static final int tableRow5_item1=0x7f08001a;
        public static final int table_device_name=0x7f08000f;
        public static final int table_input_name=0x7f080012;
        public static final int table_output_name=0x7f080015;
        public static final int table_row1=0x7f08000d;
        public static final int table_row2=0x7f080010;
        public static final int table_row3=0x7f080013;
        public static final int table_row4=0x7f080016;
        public static final int table_row5=0x7f080019;
        public static final int table_sample_rate=0x7f080018;
        public static final int table_version=0x7f08001b;
        public static final int volume_decrease_btn=0x7f080004;
        public static final int volume_increase_btn=0x7f080005;
        public static final int volume_txt=0x7f080003;
    }
    public static final class layout {
        public static final int activity_control=0x7f030000;
        public static final int activity_detail=0x7f030001;
        public static final int activity_list=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bt_not_enabled_warning=0x7f050003;
        public static final int device_info_menu_item=0x7f05000b;
        public static final int device_name=0x7f05000e;
        public static final int device_name_default=0x7f050007;
        public static final int melnoro_not_found=0x7f050005;
        public static final int input=0x7f05000f;
        public static final int input_name_default=0x7f050009;
        public static final int no_ble_warning=0x7f050002;
        public static final int no_bt_warning=0x7f050001;
        public static final int no_devices_found=0x7f050004;
        public static final int output=0x7f050010;
        public static final int output_name_default=0x7f05000a;
        public static final int reset_bt_confirm=0x7f050006;
        public static final int sample_rate=0x7f050011;
        public static final int sample_rate_default=0x7f050013;
        public static final int title_activity_control=0x7f05000c;
        public static final int title_activity_detail=0x7f05000d;
        public static final int version=0x7f050012;
        public static final int version_defualt=0x7f050014;
        public static final int volume_default=0x7f050008;
    }
    public static final class style {
        public static final int ActionBar=0x7f060002;
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
