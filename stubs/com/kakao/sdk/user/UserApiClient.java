// Stand-in for the Kakao SDK's login client. A login answers later on the main thread, as the
// real one does after its screen, with a token made from the initialized app key, or with the
// error that a test set in nextError.
package com.kakao.sdk.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.model.ClientError;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient INSTANCE = new UserApiClient();

    public ClientError nextError;

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login("talk", callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login("account", callback);
    }

    private void login(String via, Function2<OAuthToken, Throwable, Unit> callback) {
        ClientError error = nextError;
        nextError = null;
        OAuthToken token = error == null ? new OAuthToken("kakao-" + via + "-token:" + KakaoSdk.appKey) : null;
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.invoke(token, error), 500);
    }
}
