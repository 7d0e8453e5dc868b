// Stand-in for the carrier one-key sign-in SDK (not served by any registry): the sign-in page's
// look. The stand-in shows no page, so the settings are taken and not kept.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {

    public static class Builder {
        public Builder setCheckboxHidden(boolean hidden) { return this; }
        public Builder setLogoHidden(boolean hidden) { return this; }
        public Builder setSloganHidden(boolean hidden) { return this; }
        public Builder setStatusBarHidden(boolean hidden) { return this; }
        public Builder setLogBtnToastHidden(boolean hidden) { return this; }
        public Builder setNavText(String text) { return this; }
        public Builder setNavReturnImgPath(String path) { return this; }
        public Builder setDialogWidth(int width) { return this; }
        public Builder setDialogHeight(int height) { return this; }
        public Builder setNumFieldOffsetY_B(int offset) { return this; }
        public Builder setLogBtnOffsetY_B(int offset) { return this; }
        public Builder setSwitchOffsetY_B(int offset) { return this; }
        public Builder setPrivacyOffsetY_B(int offset) { return this; }
        public Builder setSwitchAccTextColor(int color) { return this; }
        public Builder setSwitchAccText(String text) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNavTextSize(int size) { return this; }
        public Builder setLogBtnTextSize(int size) { return this; }
        public Builder setAppPrivacyColor(int baseColor, int protocolColor) { return this; }

        /**
         * create() gives a config holding none of the values set above, unlike the SDK, whose
         * built config carries them to its sign-in page.
         */
        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
