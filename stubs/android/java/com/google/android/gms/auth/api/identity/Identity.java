// Stand-in for Google Play services' Identity entry point: hands out the sign-in stand-in client.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
