// Stand-in for the Kakao SDK, which no reachable registry serves: it keeps the app key that
// UserApiClient's stand-in makes its tokens from.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    public static String appKey;

    private KakaoSdk() {}

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
    }
}
