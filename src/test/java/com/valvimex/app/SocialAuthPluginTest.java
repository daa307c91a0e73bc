/*
 * Drives each sign-in path end to end through Host, which posts signIn as the page does and reads
 * the page's last reply. Answers come from SignInWithGoogleProvider and UserApiClient. Each
 * answers 500 ms later on the main thread, either with a token built from the configured key or
 * with the error a test queued in nextAnswer or nextError. A queued answer is consumed by the next
 * request only, so later calls get the default token again. reply(LATER) idles one second, past
 * that delay, while reply(Duration.ZERO) reads before any answer can arrive.
 */
package com.valvimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.credentials.CustomCredential;
import androidx.credentials.exceptions.*;

import com.google.android.gms.auth.api.identity.SignInWithGoogleProvider;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.UserApiClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job through MainActivity, the real Bridge and the page's postMessage. */
@RunWith(RobolectricTestRunner.class)
public class SocialAuthPluginTest {
    private static final Duration LATER = Duration.ofSeconds(1);
    private static final String GOOGLE = "{\"provider\":\"google\"}", KAKAO = "{\"provider\":\"kakao\"}";
    private static final String GOOGLE_TOKEN = "{\"provider\":\"google\",\"token\":\"google-id-token:web-client\"}";
    private static final String KAKAO_ACCOUNT_TOKEN = "{\"provider\":\"kakao\",\"token\":\"kakao-account-token:kakao-key\"}";

    private static void assertReply(String expected, Host host) {
        String reply = host.reply(LATER);
        // Data replies are matched as the JSON after "data":, and anything else as an error code
        // with the SOCIAL_AUTH_ prefix. For example, CANCELLED must appear as
        // "code":"SOCIAL_AUTH_CANCELLED. The reply itself is the failure message.
        assertTrue(reply, reply.contains(expected.startsWith("{") ? "\"data\":" + expected : "\"code\":\"SOCIAL_AUTH_" + expected));
    }

    @Test
    public void startLoadsThePluginWithThePlaceholderKeys() throws Exception {
        Host host = new Host();
        // Without configure the plugin keeps its YOUR_ placeholder keys, which isConfigured
        // rejects for both providers.
        assertReply("NOT_CONFIGURED", host.signIn(GOOGLE));
        assertReply("NOT_CONFIGURED", host.signIn(KAKAO));
    }

    @Test
    public void googleSignInResolvesTheIdTokenOrRejectsWhatTheProviderAnswers() throws Exception {
        Host host = new Host().configure("web-client", "kakao-key");
        // The provider builds the token as google-id-token: plus the server client id, so
        // configuring web-client yields google-id-token:web-client.
        assertReply(GOOGLE_TOKEN, host.signIn(GOOGLE));
        // Holds the data of a well-formed credential, so the "other" case below fails on its type
        // alone.
        Bundle googleData = new GoogleIdTokenCredential.Builder().setId("user").setIdToken("token").build().getData();
        Object[][] answers = {
            {new GetCredentialCancellationException(), "CANCELLED"},
            {new NoCredentialException(), "UNAVAILABLE"},
            {new GetCredentialUnknownException(), "FAILED"},
            {new CustomCredential("other", googleData), "INVALID_CREDENTIAL"},
            {new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new Bundle()), "INVALID_CREDENTIAL"},
            {new GoogleIdTokenCredential.Builder().setId("user").setIdToken(" ").build(), "INVALID_CREDENTIAL"},
        };
        for (Object[] answer : answers) {
            // The provider resets nextAnswer on each request, so every iteration queues its own
            // answer.
            SignInWithGoogleProvider.nextAnswer = answer[0];
            assertReply((String) answer[1], host.signIn(GOOGLE));
        }
        assertReply("NOT_CONFIGURED", host.configure(null, "kakao-key").signIn(GOOGLE));
    }

    @Test
    public void kakaoSignInTriesKakaoTalkThenTheAccount() throws Exception {
        Host host = new Host().configure("web-client", "kakao-key");
        // No com.kakao.talk package is installed yet, so KakaoTalk login is unavailable. The
        // account login answers with kakao-account-token:kakao-key.
        assertReply(KAKAO_ACCOUNT_TOKEN, host.signIn(KAKAO));
        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = "com.kakao.talk";
        shadowOf(host.activity.get().getPackageManager()).installPackage(kakaoTalk);
        assertReply("{\"provider\":\"kakao\",\"token\":\"kakao-talk-token:kakao-key\"}", host.signIn(KAKAO));
        UserApiClient kakao = UserApiClient.getInstance();
        // An error other than a cancellation falls back to account login. That login finds
        // nextError already cleared and gets a token.
        kakao.nextError = new ClientError(ClientErrorCause.Unknown);
        assertReply(KAKAO_ACCOUNT_TOKEN, host.signIn(KAKAO));
        // A cancellation in KakaoTalk ends the call without trying the account.
        kakao.nextError = new ClientError(ClientErrorCause.Cancelled);
        assertReply("CANCELLED", host.signIn(KAKAO));
        shadowOf(host.activity.get().getPackageManager()).removePackage("com.kakao.talk");
        for (ClientErrorCause cause : ClientErrorCause.values()) {
            kakao.nextError = new ClientError(cause);
            // The array follows ClientErrorCause's declaration order: Cancelled, NotSupported,
            // Unknown. A new cause needs an entry here, or the index runs past the end.
            assertReply(new String[] {"CANCELLED", "UNAVAILABLE", "FAILED"}[cause.ordinal()], host.signIn(KAKAO));
        }
        assertReply("NOT_CONFIGURED", host.configure("web-client", "").signIn(KAKAO));
    }

    @Test
    public void anUnknownProviderIsRejectedAndTheNameIsTrimmed() throws Exception {
        Host host = new Host().configure("web-client", "kakao-key");
        assertReply("INVALID_CREDENTIAL", host.signIn("{}"));
        assertReply("INVALID_CREDENTIAL", host.signIn("{\"provider\":\"apple\"}"));
        // Surrounding spaces and capitals in the provider name are expected to be accepted.
        assertReply(GOOGLE_TOKEN, host.signIn("{\"provider\":\" Google \"}"));
    }

    @Test
    public void aSecondSignInIsBusyWhileTheFirstStillSettles() throws Exception {
        Host host = new Host().configure("web-client", "kakao-key");
        // Both calls are posted before the main looper runs, so Google's answer, 500 ms away, has
        // not arrived yet. The last reply is therefore Kakao's busy rejection.
        String reply = host.signIn(GOOGLE).signIn(KAKAO).reply(Duration.ZERO);
        assertTrue(reply, reply.contains("SOCIAL_AUTH_BUSY"));
        assertReply(GOOGLE_TOKEN, host);
        // Once Google has settled, a new sign-in is accepted again.
        assertReply(KAKAO_ACCOUNT_TOKEN, host.signIn(KAKAO));
    }

    @Test
    public void destroyingTheHostCancelsGoogleAndIgnoresLateResults() throws Exception {
        Host host = new Host().configure("web-client", "kakao-key");
        String busy = host.signIn(KAKAO).signIn(GOOGLE).reply(Duration.ZERO);
        host.activity.destroy();
        // The Kakao answer arrives after destroy and must add no reply, so the last reply stays
        // the busy rejection.
        assertEquals(busy, host.reply(LATER));
        host = new Host().configure("web-client", "kakao-key");
        host.signIn(GOOGLE).activity.destroy();
        // Destroying the activity while Google is pending must settle the call as cancelled.
        assertReply("CANCELLED", host);
    }
}
