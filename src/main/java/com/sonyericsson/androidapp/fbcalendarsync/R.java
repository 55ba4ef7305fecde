package com.sonyericsson.androidapp.fbcalendarsync;

public final class R {
    public static final class string {
        public static final int app_name_txt = 0x7f040000;
        public static final int cal_fbi_app_name_txt = 0x7f040004;
        public static final int cal_fbi_birthday_title_txt = 0x7f040002;
        public static final int cal_fbi_divorced_txt = 0x7f04000d;
        public static final int cal_fbi_engaged_txt = 0x7f040009;
        public static final int cal_fbi_fb_calendar_name_txt = 0x7f040001;
        public static final int cal_fbi_in_a_relationship_txt = 0x7f040007;
        public static final int cal_fbi_in_an_open_relationship_txt = 0x7f040008;
        public static final int cal_fbi_its_complicated_txt = 0x7f04000e;
        public static final int cal_fbi_married_txt = 0x7f04000a;
        public static final int cal_fbi_relation_title_txt = 0x7f040005;
        public static final int cal_fbi_semc_fb_account_type_txt = 0x7f040003;
        public static final int cal_fbi_separated_txt = 0x7f04000c;
        public static final int cal_fbi_settings_calendar_description = 0x7f040010;
        public static final int cal_fbi_settings_calendar_title = 0x7f04000f;
        public static final int cal_fbi_settings_contacts_description = 0x7f040012;
        public static final int cal_fbi_settings_contacts_title = 0x7f040011;
        public static final int cal_fbi_single_txt = 0x7f040006;
        public static final int cal_fbi_widowed_txt = 0x7f04000b;
    }

    public static final class xml {
        public static final int contacts = 0x7f030000;
        public static final int syncadapter_calendar = 0x7f030001;
        public static final int syncadapter_contacts = 0x7f030002;
    }

    public static final class drawable {
        public static final int app_icon = 0x7f020000;
    }

    public static final class attr {
    }
}
