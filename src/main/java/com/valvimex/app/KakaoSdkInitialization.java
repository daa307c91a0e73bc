/*
 * Starts the Kakao SDK with the configured app key. It does nothing while the key is null, blank
 * or a YOUR_ placeholder.
 */
package com.valvimex.app;

import android.content.Context;

import com.kakao.sdk.common.KakaoSdk;

final class KakaoSdkInitialization {
    private KakaoSdkInitialization() {}

    static void initializeIfConfigured(Context context, SocialAuthConfiguration configuration) {
        if (configuration.isKakaoConfigured()) {
            KakaoSdk.init(context, configuration.kakaoAppKey());
        }
    }
}
