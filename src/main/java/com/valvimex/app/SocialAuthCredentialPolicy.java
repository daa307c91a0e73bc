package com.valvimex.app;

import java.util.function.Supplier;

/** Decides what a provider's answer means for the call. */
final class SocialAuthCredentialPolicy {
    enum KakaoTalkAction { RESOLVE, CANCEL, FALLBACK, INVALID_CREDENTIAL }

    enum KakaoAccountAction { RESOLVE, CANCEL, UNAVAILABLE, INVALID_CREDENTIAL, FAILED }

    static final class InvalidCredentialException extends Exception {
        InvalidCredentialException(Throwable cause) {
            super(cause);
        }
    }

    private SocialAuthCredentialPolicy() {}

    /** Reads the token only from a custom credential of the expected type. */
    static String extractGoogleIdToken(
        boolean isCustomCredential,
        String type,
        String expectedType,
        Supplier<String> idToken
    ) throws InvalidCredentialException {
        if (!isCustomCredential || !expectedType.equals(type)) throw new InvalidCredentialException(null);
        try {
            return idToken.get();
        } catch (Exception parsingError) {
            // Kotlin code may throw checked exceptions, such as the token's parsing exception.
            throw new InvalidCredentialException(parsingError);
        }
    }

    /** A KakaoTalk error other than a cancellation falls back to Kakao account login. */
    static KakaoTalkAction decideKakaoTalk(String accessToken, boolean hasError, boolean cancelled) {
        if (hasError) return cancelled ? KakaoTalkAction.CANCEL : KakaoTalkAction.FALLBACK;
        return isPresent(accessToken) ? KakaoTalkAction.RESOLVE : KakaoTalkAction.INVALID_CREDENTIAL;
    }

    static KakaoAccountAction decideKakaoAccount(
        String accessToken,
        boolean hasError,
        boolean cancelled,
        boolean unavailable
    ) {
        if (hasError) {
            if (cancelled) return KakaoAccountAction.CANCEL;
            return unavailable ? KakaoAccountAction.UNAVAILABLE : KakaoAccountAction.FAILED;
        }
        return isPresent(accessToken) ? KakaoAccountAction.RESOLVE : KakaoAccountAction.INVALID_CREDENTIAL;
    }

    private static boolean isPresent(String token) {
        return token != null && !token.isBlank();
    }
}
