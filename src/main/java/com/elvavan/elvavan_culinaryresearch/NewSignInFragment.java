/*
 * Sign-in screen offering Google sign-in plus buttons for email sign-in, registration and
 * skipping. The Google button connects a GoogleApiClient; onConnected reads the current Plus
 * person and account name, stores them as preferences and registers them with the back office
 * under a fixed password from resources. Registration codes 200, 203 and 204 lead to _intLogin,
 * which on code 200 stores the username and password and reloads the navigation menu. A connection
 * failure that has a resolution is resolved with request code RC_SIGN_IN once the user has
 * clicked, and onActivityResult reconnects on RESULT_OK. handleSignInResult runs the same
 * registration for a GoogleSignInResult.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NewSignInFragment extends Fragment
implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener
{
    /**
     * One request code for both the sign-in intent and the error resolution, so onActivityResult
     * handles both the same way.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Built in onCreateView, connected when the Google button is clicked, disconnected in
     * onDestroyView.
     */
    private GoogleApiClient mGoogleApiClient;
    View rootView;
    SignInButton sign_in_button;
    Button skipInit,btnSignIn,btnRegister;
    TextView txtError;

    /**
     * True from a click on the Google button until onConnected; only while it is true does
     * onConnectionFailed start a resolution.
     */
    private boolean mSignInClicked;
    /**
     * The last failure that offered a resolution, read by resolveSignInError.
     */
    private ConnectionResult mConnectionResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_newsignin,container, false);

        // Publishes this instance in the static MainActivity.fragment field.
        MainActivity.fragment = this;

        txtError = (TextView) rootView.findViewById(R.id.errorMessage);
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .build();
        // Registers this fragment for both the connected and failed callbacks; the client is not
        // connected until the button is clicked.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        SignInButton btnappo = (SignInButton) rootView.findViewById(R.id.sign_in_button);
        btnappo.setScopes(new Scope[] { new Scope("https://www.googleapis.com/auth/plus.login") });
        // An empty string blanks the label of the button's inner TextView.
        setGooglePlusButtonText(btnappo, "");


        btnappo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sign_in_button:
                        Log.e("SIGNIN", "setOnClickListener");
                        mSignInClicked = true;
                        // Clearing the default account and disconnecting first means a repeated
                        // click starts over instead of reusing the connected account.
                        if (mGoogleApiClient.isConnected()) {
                            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                            mGoogleApiClient.disconnect();
                        }
                        // connect is asynchronous; the outcome arrives in onConnected or
                        // onConnectionFailed.
                        mGoogleApiClient.connect();
                        break;
                }
            }
        });

        btnSignIn = (Button) rootView.findViewById(R.id.btnSignIn);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signin replaces the content frame and goes on the back stack, so Back returns to
                // this screen; the register button below does the same with RegisterFragment.
                Fragment fragment = new Signin();
                fragment.onAttach(MainActivity._main);
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });


        btnRegister = (Button) rootView.findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new RegisterFragment();
                fragment.onAttach(MainActivity._main);
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        skipInit = (Button) rootView.findViewById(R.id.btnSkip);
        skipInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("PURCHASEFRAGMENT",""+MainActivity._isPurchaseFragment);
                // When flagged as coming from a purchase, skipping just goes back; otherwise it
                // opens LWCoursesFragment.
                if(MainActivity._isPurchaseFragment)
                {
                    MainActivity._main.onBackPressed();
                }
                else {
                    Fragment fragment = new LWCoursesFragment();
                    fragment.onAttach(MainActivity._main);
                    Bundle bundle = new Bundle();
                    fragment.setArguments(bundle);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The client is built with the view and holds this screen as its listener.
        mGoogleApiClient.disconnect();
    }

    /**
     * Sets the text of the first TextView child and returns at once; a button with no TextView
     * child is left unchanged.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                signInButton.getWidth();
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }

    /**
     * Launches the GoogleSignInApi intent under RC_SIGN_IN, so its result reaches
     * onActivityResult.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("SIGNIN", "onActivityResult");
        // Results with other request codes are ignored here.
        if (requestCode == RC_SIGN_IN) {
            // A resolved connection error (resolveSignInError) comes back with this code too:
            // connect again to finish the sign-in.
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            }
            // The result is parsed whatever the result code; handleSignInResult acts only when it
            // reports success.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.e("SIGNIN", "pippo");

        // toString is wrapped so a failure while logging the result is itself only logged.
        try {
            Log.e("SIGNIN", "handleSignInResult " + result.toString());
        } catch (Exception exResult)
        {
            Log.e("SIGNIN", "erro " +exResult.toString());
        }


        // A failed sign-in changes nothing on screen.
        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();
            String personName = acct.getDisplayName();
            String email = acct.getEmail();
            // Name and email are stored under the "shipping-firstname" and "checkout-email" keys
            // before the back office answers.
            StoragePreferences.setPreference(HelperShopifyBuy._context, "shipping-firstname", personName);
            StoragePreferences.setPreference(HelperShopifyBuy._context, "checkout-email", email);

            // Registers the account with the email as both username and email, a single space as
            // last name and the gp_password resource as password, the same for every Google
            // account.
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", "registerUser")
                    .setBodyParameter("username", email)
                    .setBodyParameter("firstname", personName)
                    .setBodyParameter("lastname", " ")
                    .setBodyParameter("email", email)
                    .setBodyParameter("pass", getResources().getString(R.string.gp_password))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The screen may be gone by the time the answer arrives.
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(result);
                                json.getString("status");
                                int _rCode = json.getInt("code");
                                // Code 202 shows the registration error; 203, 204 and 200 all go
                                // on to log in with the same email and password; any other code
                                // does nothing.
                                if(_rCode==202){
                                    txtError.setText(getString(R.string.register_error202));
                                    txtError.setVisibility(View.VISIBLE);
                                }else if(_rCode==203){
                                    _intLogin(email, getResources().getString(R.string.gp_password));
                                }else if(_rCode==204){
                                    _intLogin(email, getResources().getString(R.string.gp_password));
                                }else if(_rCode==200){
                                    _intLogin(email, getResources().getString(R.string.gp_password));
                                    // The message is read after _intLogin has already started, so
                                    // a missing "message" key falls into the catch while the login
                                    // request still runs.
                                    Log.d("RESPNSE",json.getString("message"));

                                }

                            }catch (Exception ex)
                            {
                                // No answer (a null result) or one that cannot be read.
                                ex.printStackTrace();
                                txtError.setText(getString(R.string.register_error202));
                                txtError.setVisibility(View.VISIBLE);
                            }
                        }
                    });


        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("SIGNIN", "onConnected");

    // Reset so later connection failures store their result without starting a resolution unasked.
    mSignInClicked = false;

    // Get user's information

        getProfileInformation();


}

    /**
     * Fetches the user's name and email and registers them with the back office.
     * */
    private void getProfileInformation() {
        try {

            Log.e("SIGNIN", "getProfileInformation");
            // getCurrentPerson returns null when no profile is available; then only a log line is
            // written.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                String personName = currentPerson.getDisplayName();
                currentPerson.getNickname();
                if (currentPerson.getImage() != null) {
                    currentPerson.getImage().getUrl();
                }
                currentPerson.getUrl();
                // The account name serves as the email for both the preferences and the back
                // office.
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);


                StoragePreferences.setPreference(HelperShopifyBuy._context, "shipping-firstname", personName);
                StoragePreferences.setPreference(HelperShopifyBuy._context, "checkout-email", email);

                // The same registerUser request and code handling as in handleSignInResult.
                Ion.with(getActivity())
                        .load(getResources().getString(R.string.backofficeurl))
                        .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                        .setBodyParameter("rquest", "registerUser")
                        .setBodyParameter("username", email)
                        .setBodyParameter("firstname", personName)
                        .setBodyParameter("lastname", " ")
                        .setBodyParameter("email", email)
                        .setBodyParameter("pass", getResources().getString(R.string.gp_password))
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                // The screen may be gone by the time the answer arrives.
                                if (getActivity() == null) {
                                    return;
                                }
                                try {
                                    JSONObject json = new JSONObject(result);
                                    json.getString("status");
                                    int _rCode = json.getInt("code");
                                    // Example: code 203 calls _intLogin with the account name and
                                    // the gp_password resource.
                                    if(_rCode==202){
                                        txtError.setText(getString(R.string.register_error202));
                                        txtError.setVisibility(View.VISIBLE);
                                    }else if(_rCode==203){
                                        _intLogin(email, getResources().getString(R.string.gp_password));
                                    }else if(_rCode==204){
                                        _intLogin(email, getResources().getString(R.string.gp_password));
                                    }else if(_rCode==200){
                                        _intLogin(email, getResources().getString(R.string.gp_password));
                                        Log.d("RESPNSE",json.getString("message"));

                                    }

                                }catch (Exception ex)
                                {
                                    // No answer (a null result) or one that cannot be read.
                                    ex.printStackTrace();
                                    txtError.setText(getString(R.string.register_error202));
                                    txtError.setVisibility(View.VISIBLE);
                                }
                            }
                        });


            } else {
                Log.e("SIGNIN", "null");
            }

        } catch(Exception e){
            // Any exception from the Plus calls or from building the request is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Logs in with the authLogin request; on success the credentials become the stored "username"
     * and "pass" preferences, the same "username" that MaterialsFragment sends as its email.
     */
    private void _intLogin(final String username, final String password)
    {

        Log.e("SIGNIN", "Dentro _intLogin: " + username);
        // Offline, no request is sent and NoInternetFragment replaces the content frame on the
        // back stack.
        if(HelperShopifyBuy.isInternetAvailable()) {
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", "authLogin")
                    .setBodyParameter("name", username)
                    .setBodyParameter("pass", password)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The screen may be gone by the time the answer arrives.
                            if (getActivity() == null) {
                                return;
                            }
                            // A failed request gives a null result: the no-internet screen says so.
                            if (result == null) {
                                // Opened through MainActivity._main.open rather than a local
                                // transaction.
                                MainActivity._main.open(new NoInternetFragment(), true);
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(result);
                                json.getString("status");
                                int _rCode = json.getInt("code");
                                // Code 202 shows the sign-in error, 200 shows success and stores
                                // the credentials; other codes leave the screen as it is.
                                if(_rCode==202){
                                    txtError.setText(getString(R.string.signin_error202));
                                    txtError.setVisibility(View.VISIBLE);
                                }else if(_rCode==200){
                                    txtError.setText(getString(R.string.signin_success));
                                    txtError.setVisibility(View.VISIBLE);

                                    StoragePreferences.setPreference(getActivity(), "username", username);
                                    StoragePreferences.setPreference(getActivity(), "pass", password);

                                    // The menu is reloaded after the preferences are written, so
                                    // it is rebuilt with the stored user.
                                    MainActivity._main.reloadNavigationMenu(true);
                                }


                            }catch (JSONException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });


        }
        else
        {
            Fragment fragment = new NoInternetFragment();
            fragment.onAttach(MainActivity._main);
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }


    }

@Override
public void onConnectionSuspended(int i) {
        // A suspension is only logged; nothing here reconnects.
        Log.e("SIGNIN", "onConnectionSuspended");

        }

@Override
public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("SIGNIN", "onConnectionFailed");

        // Without a resolution, an error dialog for the error code is shown with request code 0;
        // with one, the result is kept and resolved only if the user clicked.
        if (!connectionResult.hasResolution()) {
        GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(),0).show();
        } else {
        mConnectionResult = connectionResult;
        if (mSignInClicked) {
        resolveSignInError();
        }
        }
        }

private void resolveSignInError() {
        Log.e("SIGIN", "resolveSignInError");

        // The resolution is started from MainActivity._main with RC_SIGN_IN; if its intent cannot
        // be sent, the client simply tries to connect again.
        if (mConnectionResult.hasResolution()) {
        try {
                Log.e("SIGIN", "resolveSignInError hasResolution");
        mConnectionResult.startResolutionForResult(MainActivity._main, RC_SIGN_IN);
        } catch (IntentSender.SendIntentException e) {
                Log.e("SIGIN", "resolveSignInError exception "+e.toString());
        mGoogleApiClient.connect();
        }
        }
        }

}
