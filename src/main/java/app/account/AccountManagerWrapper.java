/*
 * Holds an AccountManager, given directly, where checkNotNull makes a null argument throw, or
 * looked up from a Context.
 */
package app.account;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.util.Preconditions;

public final class AccountManagerWrapper {
    private final AccountManager accountManager;

    public AccountManagerWrapper(AccountManager accountManager) {
        this.accountManager = Preconditions.checkNotNull(accountManager);
    }

    public AccountManagerWrapper(Context context) {
        this(AccountManager.get(context));
    }
}
