package com.dallevex.activity;

public final class R {
    public static final class drawable {
        public static final int ic_vios = 0x7f010000;
        public static final int ic_vios_foreground = 0x7f010001;
        public static final int vios_brand = 0x7f010002;
    }

    public static final class xml {
        public static final int data_extraction_rules = 0x7f040000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
}
