/*
 * Bridges a web-side signIn call to native Google or Kakao sign-in and answers it with a provider
 * name and token, or with a rejection carrying a SOCIAL_AUTH_* code and a fixed message. Each
 * attempt is registered with one shared SocialAuthOperationLifecycle: a begin call yields an
 * Operation or null, launches run through the lifecycle's if-active helpers, and outcomes are
 * settled through complete. Google uses Credential Manager with a cancellation signal. Kakao tries
 * the KakaoTalk app first and can fall back to account login within the same operation.
 * SocialAuthCredentialPolicy maps raw SDK results to outcomes.
 */
package com.valvimex.app;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.UserApiClient;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@CapacitorPlugin(name = "SocialAuth")
public class SocialAuthPlugin extends Plugin {
    private static final String PROVIDER_GOOGLE = "google";
    private static final String PROVIDER_KAKAO = "kakao";
    private static final String MESSAGE_BUSY = "Another social login is still in progress.";
    private static final String MESSAGE_NOT_CONFIGURED = "Social login is not configured.";
    private static final String MESSAGE_CANCELLED = "Social login was cancelled.";
    private static final String MESSAGE_UNAVAILABLE = "Social login is unavailable.";
    private static final String MESSAGE_INVALID_CREDENTIAL = "Social login returned an invalid credential.";
    private static final String MESSAGE_FAILED = "Social login failed.";

    /**
     * Shared by every sign-in, so a call arriving while another operation is held can be refused
     * with the busy rejection it hands to begin.
     */
    private final SocialAuthOperationLifecycle operationLifecycle = new SocialAuthOperationLifecycle();
    /**
     * Set in load; the sign-in methods read it, so they rely on load having run first.
     */
    private SocialAuthConfiguration configuration;

    @Override
    public void load() {
        configuration = new SocialAuthConfiguration(
            "YOUR_GOOGLE_SERVER_CLIENT_ID",
            "YOUR_KAKAO_APP_KEY"
        );
        // The Kakao SDK setup needs the configuration just built, so it must follow the assignment
        // above.
        KakaoSdkInitialization.initializeIfConfigured(getContext(), configuration);
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        // A missing provider becomes "", and normalising with Locale.ROOT keeps case mapping
        // independent of the device locale, so " Google " selects the Google branch.
        String provider = call.getString("provider", "").trim().toLowerCase(Locale.ROOT);
        if (PROVIDER_GOOGLE.equals(provider)) {
            signInWithGoogle(call);
        } else if (PROVIDER_KAKAO.equals(provider)) {
            signInWithKakao(call);
        } else {
            // Unknown or empty providers never reach the lifecycle, so they cannot collide with a
            // running operation.
            reject(call, "SOCIAL_AUTH_INVALID_CREDENTIAL", MESSAGE_INVALID_CREDENTIAL);
        }
    }

    private void signInWithGoogle(PluginCall call) {
        // The signal is both handed to the lifecycle as the cancel hook and passed to
        // getCredentialAsync, which lets the lifecycle abort the pending Credential Manager
        // request.
        CancellationSignal cancellationSignal = new CancellationSignal();
        SocialAuthOperationLifecycle.Operation operation = operationLifecycle.beginCancellable(
            cancellationSignal::cancel,
            () -> reject(call, "SOCIAL_AUTH_CANCELLED", MESSAGE_CANCELLED),
            () -> reject(call, "SOCIAL_AUTH_BUSY", MESSAGE_BUSY)
        );
        // A null operation means begin did not admit this call, and the busy path supplied above
        // is the lifecycle's to run, so nothing more happens here.
        if (operation == null) return;
        // The configuration check runs after begin, so an unconfigured provider still goes through
        // complete and releases the operation it took.
        if (!configuration.isGoogleConfigured()) {
            operationLifecycle.complete(
                operation,
                () -> reject(call, "SOCIAL_AUTH_NOT_CONFIGURED", MESSAGE_NOT_CONFIGURED)
            );
            return;
        }
        // The option and request are built inside prepareLaunch rather than before it, so a
        // RuntimeException from the builders is caught and settled as SOCIAL_AUTH_FAILED instead
        // of escaping with the operation still held.
        setupAndLaunchGoogleIfActive(
            operationLifecycle,
            operation,
            () -> {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(configuration.googleServerClientId())
                    .build();
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
                // The callback runs on the main executor, and both result paths go through
                // complete, so the lifecycle sees the operation end however Credential Manager
                // answers.
                return () -> CredentialManager.create(getContext()).getCredentialAsync(
                    getActivity(),
                    request,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(getContext()),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            operationLifecycle.complete(operation, () -> resolveGoogleCredential(call, result.getCredential()));
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            operationLifecycle.complete(operation, () -> {
                                // A user dismissal maps to CANCELLED; provider setup, unsupported
                                // devices and no matching credential map to UNAVAILABLE; anything
                                // else maps to FAILED.
                                if (error instanceof GetCredentialCancellationException) {
                                    reject(call, "SOCIAL_AUTH_CANCELLED", MESSAGE_CANCELLED);
                                } else if (error instanceof GetCredentialProviderConfigurationException
                                    || error instanceof GetCredentialUnsupportedException
                                    || error instanceof NoCredentialException) {
                                    reject(call, "SOCIAL_AUTH_UNAVAILABLE", MESSAGE_UNAVAILABLE);
                                } else {
                                    reject(call, "SOCIAL_AUTH_FAILED", MESSAGE_FAILED);
                                }
                            });
                        }
                    }
                );
            },
            () -> reject(call, "SOCIAL_AUTH_FAILED", MESSAGE_FAILED)
        );
    }

    /**
     * Splits preparation from launch: prepareLaunch builds what is needed and returns the Runnable
     * that starts the request.
     */
    interface GoogleLaunchSetup {
        Runnable prepareLaunch();
    }

    /**
     * Static and package-visible so the guard-and-catch logic can be exercised without a live
     * plugin; returns whatever continueIfActive reports about whether the block ran.
     */
    static boolean setupAndLaunchGoogleIfActive(
        SocialAuthOperationLifecycle lifecycle,
        SocialAuthOperationLifecycle.Operation operation,
        GoogleLaunchSetup launchSetup,
        Runnable setupFailureSettlement
    ) {
        return lifecycle.continueIfActive(operation, () -> {
            try {
                // Both preparation and the returned launch run inside the try, so an exception
                // from either settles the operation with setupFailureSettlement.
                launchSetup.prepareLaunch().run();
            } catch (RuntimeException setupError) {
                lifecycle.complete(operation, setupFailureSettlement);
            }
        });
    }

    private void resolveGoogleCredential(PluginCall call, Credential credential) {
        try {
            // The type check inputs and a deferred token supplier go to the policy, which decides
            // whether to call createFrom; a rejected credential surfaces as
            // InvalidCredentialException.
            String token = SocialAuthCredentialPolicy.extractGoogleIdToken(
                credential instanceof CustomCredential,
                credential.getType(),
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                () -> GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken()
            );
            // A blank extracted token is still caught by resolve and turned into an
            // invalid-credential rejection.
            resolve(call, PROVIDER_GOOGLE, token);
        } catch (SocialAuthCredentialPolicy.InvalidCredentialException ignored) {
            reject(call, "SOCIAL_AUTH_INVALID_CREDENTIAL", MESSAGE_INVALID_CREDENTIAL);
        }
    }

    private void signInWithKakao(PluginCall call) {
        // Kakao has no cancel hook, so the non-cancellable begin takes only the busy rejection.
        SocialAuthOperationLifecycle.Operation operation = operationLifecycle.beginNonCancellable(
            () -> reject(call, "SOCIAL_AUTH_BUSY", MESSAGE_BUSY)
        );
        if (operation == null) return;
        if (!configuration.isKakaoConfigured()) {
            operationLifecycle.complete(
                operation,
                () -> reject(call, "SOCIAL_AUTH_NOT_CONFIGURED", MESSAGE_NOT_CONFIGURED)
            );
            return;
        }
        launchKakaoIfActive(
            operationLifecycle,
            operation,
            () -> {
                UserApiClient api = UserApiClient.getInstance();
                // When the KakaoTalk app cannot be used, account login starts directly and reuses
                // the same operation.
                if (api.isKakaoTalkLoginAvailable(getContext())) {
                    api.loginWithKakaoTalk(getContext(), kakaoTalkCallback(call, operation));
                } else {
                    signInWithKakaoAccount(call, operation);
                }
            },
            () -> reject(call, "SOCIAL_AUTH_FAILED", MESSAGE_FAILED)
        );
    }

    /**
     * Mirrors setupAndLaunchGoogleIfActive for Kakao: a RuntimeException thrown while starting the
     * login completes the operation with failureSettlement.
     */
    static boolean launchKakaoIfActive(
        SocialAuthOperationLifecycle lifecycle,
        SocialAuthOperationLifecycle.Operation operation,
        Runnable launch,
        Runnable failureSettlement
    ) {
        return lifecycle.launchNonCancellableIfActive(operation, () -> {
            try {
                launch.run();
            } catch (RuntimeException ignored) {
                lifecycle.complete(operation, failureSettlement);
            }
        });
    }

    private Function2<OAuthToken, Throwable, Unit> kakaoTalkCallback(
        PluginCall call,
        SocialAuthOperationLifecycle.Operation operation
    ) {
        return (token, error) -> {
            // A callback for an operation the lifecycle no longer treats as active is ignored, so
            // a late SDK answer cannot settle the call twice.
            if (!operationLifecycle.isActive(operation)) return Unit.INSTANCE;
            String accessToken = token == null ? null : token.getAccessToken();
            // The policy receives the access token, whether any error occurred, and whether it was
            // a user cancellation, and returns RESOLVE, CANCEL, FALLBACK or another action handled
            // as an invalid credential.
            SocialAuthCredentialPolicy.KakaoTalkAction action = SocialAuthCredentialPolicy.decideKakaoTalk(
                accessToken,
                error != null,
                isKakaoCancelled(error)
            );
            if (action == SocialAuthCredentialPolicy.KakaoTalkAction.RESOLVE) {
                operationLifecycle.complete(operation, () -> resolve(call, PROVIDER_KAKAO, accessToken));
            } else if (action == SocialAuthCredentialPolicy.KakaoTalkAction.CANCEL) {
                operationLifecycle.complete(operation, () -> reject(call, "SOCIAL_AUTH_CANCELLED", MESSAGE_CANCELLED));
            } else if (action == SocialAuthCredentialPolicy.KakaoTalkAction.FALLBACK) {
                // The fallback keeps the same operation, so account login continues it rather than
                // beginning a new one that the held operation would refuse.
                boolean started = operationLifecycle.continueIfActive(
                    operation,
                    () -> signInWithKakaoAccount(call, operation)
                );
                // Release the operation when the account fallback could not be started.
                if (!started) {
                    operationLifecycle.complete(operation, () -> {});
                }
            } else {
                operationLifecycle.complete(operation, () ->
                    reject(call, "SOCIAL_AUTH_INVALID_CREDENTIAL", MESSAGE_INVALID_CREDENTIAL)
                );
            }
            return Unit.INSTANCE;
        };
    }

    private void signInWithKakaoAccount(
        PluginCall call,
        SocialAuthOperationLifecycle.Operation operation
    ) {
        launchKakaoIfActive(
            operationLifecycle,
            operation,
            () -> UserApiClient.getInstance().loginWithKakaoAccount(
                getContext(),
                (token, error) -> {
            // Same guard as the KakaoTalk callback: results for an inactive operation are dropped.
            if (!operationLifecycle.isActive(operation)) return Unit.INSTANCE;
            String accessToken = token == null ? null : token.getAccessToken();
            // The action is computed before complete so the settlement block only branches on it;
            // NotSupported errors make UNAVAILABLE possible here.
            SocialAuthCredentialPolicy.KakaoAccountAction action = SocialAuthCredentialPolicy.decideKakaoAccount(
                accessToken,
                error != null,
                isKakaoCancelled(error),
                isKakaoUnavailable(error)
            );
            // Every branch of the account result, including unknown actions, settles through
            // complete, so the operation is released whatever the SDK returns.
            operationLifecycle.complete(operation, () -> {
                if (action == SocialAuthCredentialPolicy.KakaoAccountAction.RESOLVE) {
                    resolve(call, PROVIDER_KAKAO, accessToken);
                } else if (action == SocialAuthCredentialPolicy.KakaoAccountAction.CANCEL) {
                    reject(call, "SOCIAL_AUTH_CANCELLED", MESSAGE_CANCELLED);
                } else if (action == SocialAuthCredentialPolicy.KakaoAccountAction.UNAVAILABLE) {
                    reject(call, "SOCIAL_AUTH_UNAVAILABLE", MESSAGE_UNAVAILABLE);
                } else if (action == SocialAuthCredentialPolicy.KakaoAccountAction.INVALID_CREDENTIAL) {
                    reject(call, "SOCIAL_AUTH_INVALID_CREDENTIAL", MESSAGE_INVALID_CREDENTIAL);
                } else {
                    reject(call, "SOCIAL_AUTH_FAILED", MESSAGE_FAILED);
                }
            });
            return Unit.INSTANCE;
        }),
            () -> reject(call, "SOCIAL_AUTH_FAILED", MESSAGE_FAILED)
        );
    }

    /**
     * A null error fails the instanceof test, so a successful callback reports not cancelled.
     */
    private static boolean isKakaoCancelled(Throwable error) {
        return error instanceof ClientError && ((ClientError) error).getReason() == ClientErrorCause.Cancelled;
    }

    private static boolean isKakaoUnavailable(Throwable error) {
        return error instanceof ClientError && ((ClientError) error).getReason() == ClientErrorCause.NotSupported;
    }

    @Override
    protected void handleOnDestroy() {
        // The lifecycle is shut down before Capacitor's own teardown runs.
        operationLifecycle.destroy();
        super.handleOnDestroy();
    }

    private static void resolve(PluginCall call, String provider, String token) {
        // Whitespace-only tokens count as empty after trim, so "  " is rejected as an invalid
        // credential rather than resolved.
        if (token == null || token.trim().isEmpty()) {
            reject(call, "SOCIAL_AUTH_INVALID_CREDENTIAL", MESSAGE_INVALID_CREDENTIAL);
            return;
        }
        // The resolved object has exactly two keys, provider and token, for either provider.
        JSObject result = new JSObject();
        result.put("provider", provider);
        result.put("token", token);
        call.resolve(result);
    }

    private static void reject(PluginCall call, String code, String message) {
        // Capacitor's reject takes the message first and the code second, the reverse of this
        // helper's parameters.
        call.reject(message, code);
    }
}
