// Stand-in for Google Play services' SignInCredential: the account chosen in the sign-in
// stand-in, reduced to the Google ID token DriverLoginView reads.
package com.google.android.gms.auth.api.identity;

public final class SignInCredential {
    private final String googleIdToken;

    SignInCredential(String googleIdToken) {
        this.googleIdToken = googleIdToken;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
