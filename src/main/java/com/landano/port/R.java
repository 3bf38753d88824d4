package com.landano.port;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7F030000;
        public static final int ic_launcher_round = 0x7F030001;
    }

    public static final class font {
        public static final int pressstart2p = 0x7F020000;
    }

    public static final class drawable {
        public static final int btn_a = 0x7F010000;
        public static final int btn_a_full = 0x7F010001;
        public static final int btn_b = 0x7F010002;
        public static final int btn_b_full = 0x7F010003;
        public static final int btn_l = 0x7F010004;
        public static final int btn_r = 0x7F010005;
        public static final int btn_x = 0x7F010006;
        public static final int btn_x_full = 0x7F010007;
        public static final int btn_y = 0x7F010008;
        public static final int btn_y_full = 0x7F010009;
        public static final int btn_zl = 0x7F01000A;
        public static final int btn_zr = 0x7F01000B;
        public static final int splash_bg = 0x7F01000C;
        public static final int stick_base = 0x7F01000D;
        public static final int stick_thumb = 0x7F01000E;
        public static final int tele = 0x7F01000F;
        public static final int tele_pressed = 0x7F010010;
    }
}
