// Stand-in for Google Play services' SignInClient (Google sign-in on the device), answering as one
// Google account. getSignInIntent gives a PendingIntent for the account chooser; its intent already
// holds that account's ID token, minted for the requested server client id. The chooser's answer
// is an activity result: RESULT_OK with that intent as data means the account was chosen, and
// getSignInCredentialFromIntent reads the token back from it. A result without a token (nothing
// chosen) is ApiException 16, CANCELED. The ID token is an unsigned JWT ("alg":"none") whose
// payload the Auth stand-in reads.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class SignInClient {
    static final String ACTION_CHOOSE_ACCOUNT = "stubs.google.signin.CHOOSE_ACCOUNT";
    static final String EXTRA_ID_TOKEN = "stubs.google.signin.ID_TOKEN";
    private static final String SUBJECT = "google-driver-1";
    private static final String EMAIL = "driver.google@gmail.example";
    private static final String NAME = "Google Driver";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<PendingIntent> getSignInIntent(GetSignInIntentRequest request) {
        try {
            Intent chooser = new Intent(ACTION_CHOOSE_ACCOUNT)
                    .setPackage(activity.getPackageName())
                    .putExtra(EXTRA_ID_TOKEN, idToken(request.serverClientId));
            return new Task<>(PendingIntent.getActivity(activity, 0, chooser,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), null);
        } catch (Exception error) {
            return new Task<>(null, error);
        }
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String token = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (token == null || token.isEmpty()) throw new ApiException(16);
        return new SignInCredential(token);
    }

    private static String idToken(String audience) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", audience)
                .put("sub", SUBJECT)
                .put("email", EMAIL)
                .put("email_verified", true)
                .put("name", NAME)
                .put("iat", now)
                .put("exp", now + 3600);
        return part(header) + "." + part(payload) + ".";
    }

    private static String part(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
