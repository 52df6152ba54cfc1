package com.DralaZo.PoolakiSdkAdjustments;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int staticSplashScreenBackgroundColor = 2131034320;
        public static int windowSplashScreenAnimatedIconColor = 2131034333;
        public static int windowSplashScreenIconBackgroundColor = 2131034334;
    }

    public static final class id {
        private id() {}

        public static int unitySurfaceView = 2131296701;
    }

    public static final class string {
        private string() {}

        public static int FreeformWindowOrientation_landscape = 2131689472;
        public static int FreeformWindowOrientation_portrait = 2131689473;
        public static int FreeformWindowSize_maximize = 2131689474;
        public static int FreeformWindowSize_phone = 2131689475;
        public static int FreeformWindowSize_tablet = 2131689476;
        public static int app_name = 2131689505;
        public static int game_view_content_description = 2131689546;
    }

    public static final class style {
        private style() {}

        public static int BaseUnityGameActivityTheme = 2131755232;
        public static int BaseUnityGameActivityTheme_Translucent = 2131755233;
        public static int BaseUnityTheme = 2131755234;
        public static int UnityThemeSelector = 2131755522;
        public static int UnityThemeSelector_Translucent = 2131755523;
    }
}
