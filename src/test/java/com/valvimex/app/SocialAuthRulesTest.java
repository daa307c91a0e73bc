/*
 * Checks SocialAuthOperationLifecycle and SocialAuthCredentialPolicy directly. Each settlement
 * Runnable records its name in settled, so the order of settlements and any duplicates can be
 * asserted.
 */
package com.valvimex.app;

import static org.junit.Assert.*;

import com.valvimex.app.SocialAuthCredentialPolicy.KakaoAccountAction;
import com.valvimex.app.SocialAuthCredentialPolicy.KakaoTalkAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on, where the Bridge cannot reach them. */
public class SocialAuthRulesTest {
    private final List<String> settled = new ArrayList<>();
    private final SocialAuthOperationLifecycle lifecycle = new SocialAuthOperationLifecycle();

    private Runnable settle(String name) {
        return () -> settled.add(name);
    }

    @Test
    public void anOperationSettlesOnceAndDestroyCancelsOnlyACancellableOne() {
        SocialAuthOperationLifecycle.Operation first = lifecycle.beginNonCancellable(settle("busy"));
        lifecycle.complete(first, settle("first"));
        // first is no longer active after its completion, so this call is ignored, and so is stale
        // below.
        lifecycle.complete(first, settle("again"));
        SocialAuthOperationLifecycle.Operation google = lifecycle.beginCancellable(settle("cancel"), settle("cancelled"), settle("busy"));
        lifecycle.complete(first, settle("stale"));
        // Runs google's cancel action and then its cancelled settlement, which leaves nothing
        // active, so late below is ignored.
        lifecycle.destroy();
        lifecycle.complete(google, settle("late"));
        // After destroy, begin returns null without running the busy settlement.
        assertNull(lifecycle.beginNonCancellable(settle("busy")));
        assertEquals(List.of("first", "cancel", "cancelled"), settled);
    }

    @Test
    public void aGoogleLaunchThatThrowsSettlesAsAFailure() {
        SocialAuthOperationLifecycle.Operation google = lifecycle.beginCancellable(settle("cancel"), settle("cancelled"), settle("busy"));
        // The outer lambda returns a launch that throws. The call still reports true and settles
        // as failed.
        assertTrue(SocialAuthPlugin.setupAndLaunchGoogleIfActive(lifecycle, google, () -> () -> {
            throw new IllegalStateException("no activity");
        }, settle("failed")));
        // Adds nothing to settled, which shows the failure already completed the operation instead
        // of leaving it active.
        lifecycle.destroy();
        assertEquals(List.of("failed"), settled);
    }

    @Test
    public void kakaoAnswersWithoutATokenAreInvalid() {
        // A blank or null token without an error is invalid on both Kakao paths.
        assertEquals(KakaoTalkAction.INVALID_CREDENTIAL, SocialAuthCredentialPolicy.decideKakaoTalk(" ", false, false));
        assertEquals(KakaoAccountAction.INVALID_CREDENTIAL, SocialAuthCredentialPolicy.decideKakaoAccount(null, false, false, false));
    }
}
