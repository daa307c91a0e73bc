// Stand-in for Google's sign-in provider (Play services), which these machines cannot have. The
// manifest registers it with Credential Manager as the real provider module registers itself; it
// answers a Sign in with Google request a moment later, as the account picker would.
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.*;
import androidx.credentials.exceptions.*;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class SignInWithGoogleProvider implements CredentialProvider {
    /** A Credential or GetCredentialException that a test wants the next request answered with. */
    public static Object nextAnswer;

    public SignInWithGoogleProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        // This stub reports itself available on every device and checks nothing about Play
        // services on it.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Object result = nextAnswer != null ? nextAnswer : signInWithGoogle(request);
        nextAnswer = null;
        new Handler(Looper.getMainLooper()).postDelayed(() -> executor.execute(() -> {
            if (cancellationSignal.isCanceled()) {
                callback.onError(new GetCredentialCancellationException());
            } else if (result instanceof Credential) {
                callback.onResult(new GetCredentialResponse((Credential) result));
            } else {
                callback.onError((GetCredentialException) result);
            }
        }), 500);
    }

    private static Object signInWithGoogle(GetCredentialRequest request) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                String clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                // The stub makes the ID and token from the server client ID and shows no account.
                // Sign in with Google instead returns a token that Google signs for the account
                // the user picks.
                return new GoogleIdTokenCredential.Builder().setId("user@" + clientId).setIdToken("google-id-token:" + clientId).build();
            }
        }
        return new NoCredentialException();
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException()));
    }
}
