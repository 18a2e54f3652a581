// Stand-in for Google Play services' GetSignInIntentRequest: holds the server client id that the
// sign-in stand-in puts into the ID token's audience.
package com.google.android.gms.auth.api.identity;

public final class GetSignInIntentRequest {
    final String serverClientId;

    private GetSignInIntentRequest(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String serverClientId;

        private Builder() {
        }

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GetSignInIntentRequest build() {
            return new GetSignInIntentRequest(serverClientId);
        }
    }
}
