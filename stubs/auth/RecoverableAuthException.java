/* Stand-in for the Google API client's user-recoverable auth IOException (not served: it comes with Play services' token service): carries the intent that lets the user grant access. */
package auth;

import android.content.Intent;

import java.io.IOException;

public class RecoverableAuthException extends IOException {
    private final Intent intent;

    public RecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
