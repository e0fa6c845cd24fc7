/* Stand-in for Google Sign-In's GoogleSignInClient (not served; sign-in is a Play services service): its sign-in intent already names the local test account, so handing it back as the result signs that account in. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT = "authAccount";
    static final String EXTRA_SCOPES = "scopes";
    static final String LOCAL_ACCOUNT = "local.user@example.com";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_ACCOUNT, LOCAL_ACCOUNT)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }
}
