/* Stand-in for the Google API client's Android account credential (not served: it needs Play services' token service): signs each Drive request for the selected account with a local token. */
package auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccountCredential implements HttpRequestInitializer {
    private final List<String> scopes;
    private Account selectedAccount;

    private AccountCredential(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    public static AccountCredential forScopes(Context context, Collection<String> scopes) {
        return new AccountCredential(scopes);
    }

    public void setSelectedAccount(Account account) {
        selectedAccount = account;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.getHeaders().setAuthorization("Bearer local-token-" + selectedAccount.name);
    }
}
