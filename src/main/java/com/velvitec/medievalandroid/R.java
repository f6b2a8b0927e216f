package com.velvitec.medievalandroid;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int kp_close=0x7f020001;
        public static final int kp_notification_bg_portrait=0x7f020002;
        public static final int kp_spinner_bg=0x7f020003;
    }
    public static final class id {
        public static final int mainGameViewArea=0x7f060000;
        public static final int webView=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int arrow=0x7f040000;
        public static final int arrow1=0x7f040001;
        public static final int arrow2=0x7f040002;
        public static final int building_2_final=0x7f040003;
        public static final int building_troops_final=0x7f040004;
        public static final int cannotbuild=0x7f040005;
        public static final int castle=0x7f040006;
        public static final int catapult=0x7f040007;
        public static final int catapultdeath=0x7f040008;
        public static final int death=0x7f040009;
        public static final int death2=0x7f04000a;
        public static final int death3=0x7f04000b;
        public static final int excellent_final=0x7f04000c;
        public static final int explosion=0x7f04000d;
        public static final int flag=0x7f04000e;
        public static final int flame=0x7f04000f;
        public static final int hitting1=0x7f040010;
        public static final int hitting2=0x7f040011;
        public static final int hitting3=0x7f040012;
        public static final int hitting4=0x7f040013;
        public static final int hittingstone=0x7f040014;
        public static final int horse=0x7f040015;
        public static final int lose=0x7f040016;
        public static final int menu=0x7f040017;
        public static final int mustupgrade=0x7f040018;
        public static final int no_gold_final=0x7f040019;
        public static final int no_resources_final=0x7f04001a;
        public static final int robot=0x7f04001b;
        public static final int switch_sound=0x7f04001c;
        public static final int sword1=0x7f04001d;
        public static final int sword2=0x7f04001e;
        public static final int sword3=0x7f04001f;
        public static final int win=0x7f040020;
        public static final int wise_choice_final=0x7f040021;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int button_exit=0x7f050006;
        public static final int error_license_checker_body=0x7f050003;
        public static final int error_license_checker_title=0x7f050002;
        public static final int hello=0x7f050000;
        public static final int unlicensed_dialog_body=0x7f050005;
        public static final int unlicensed_dialog_title=0x7f050004;
    }
}
