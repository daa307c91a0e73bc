package com.valvimex.app;

/**
 * The keys the plugin signs in with. A key counts as configured once an app has put its own value
 * in place of the shipped YOUR_… placeholder.
 */
record SocialAuthConfiguration(String googleServerClientId, String kakaoAppKey) {
    boolean isGoogleConfigured() {
        return isConfigured(googleServerClientId);
    }

    boolean isKakaoConfigured() {
        return isConfigured(kakaoAppKey);
    }

    private static boolean isConfigured(String value) {
        return value != null && !value.isBlank() && !value.startsWith("YOUR_");
    }
}
