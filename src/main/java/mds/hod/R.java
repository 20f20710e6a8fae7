package mds.hod;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int tablet_layout_width=0x7f050000;
    }
    public static final class drawable {
        public static final int arenaa55=0x7f020000;
        public static final int arenab55=0x7f020001;
        public static final int arenatab=0x7f020002;
        public static final int castlea55=0x7f020003;
        public static final int castleb55=0x7f020004;
        public static final int castletab=0x7f020005;
        public static final int close=0x7f020006;
        public static final int facebook_icon=0x7f020007;
        public static final int homea55=0x7f020008;
        public static final int homeb55=0x7f020009;
        public static final int hometab=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int questa55=0x7f02000d;
        public static final int questb55=0x7f02000e;
        public static final int questtab=0x7f02000f;
        public static final int rankinga55=0x7f020010;
        public static final int rankingb55=0x7f020011;
        public static final int rankingtab=0x7f020012;
        public static final int start=0x7f020013;
        public static final int tabs=0x7f020014;
    }
    public static final class id {
        public static final int imageview=0x7f060003;
        public static final int kontener=0x7f060000;
        public static final int progressBar=0x7f060002;
        public static final int tab=0x7f060001;
        public static final int textview=0x7f060005;
        public static final int webview=0x7f060004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int splash=0x7f030001;
        public static final int web=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040007;
        public static final int billing_not_supported_message=0x7f040009;
        public static final int billing_not_supported_title=0x7f040008;
        public static final int cannot_connect_message=0x7f04000b;
        public static final int cannot_connect_title=0x7f04000a;
        public static final int facebook_appid=0x7f040002;
        public static final int facebook_base_image_url=0x7f040006;
        public static final int facebook_caption=0x7f040005;
        public static final int facebook_link=0x7f040003;
        public static final int facebook_title=0x7f040004;
        public static final int help_url=0x7f04000d;
        public static final int host=0x7f040000;
        public static final int learn_more=0x7f04000c;
        public static final int tapjoy_id=0x7f04000e;
        public static final int tapjoy_secret=0x7f04000f;
        public static final int url_sufix=0x7f040001;
    }
}
