// Stand-in for Play services' Plus: the signed-in person and account name come from the client's device account.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Accounts AccountApi = new Accounts();
    public static final People PeopleApi = new People();

    private Plus() {}

    public static final class Accounts {
        public void clearDefaultAccount(GoogleApiClient client) { client.clearAccount(); }

        /** The account's email, or null when the client has no account. */
        public String getAccountName(GoogleApiClient client) {
            GoogleSignInAccount a = client.getAccount();
            return a == null ? null : a.getEmail();
        }
    }

    public static final class People {
        /** The person of the connected account, or null. */
        public Person getCurrentPerson(GoogleApiClient client) {
            GoogleSignInAccount a = client.isConnected() ? client.getAccount() : null;
            return a == null ? null : new Person(a.getDisplayName());
        }
    }
}
