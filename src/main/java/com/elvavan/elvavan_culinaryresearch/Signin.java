package com.elvavan.elvavan_culinaryresearch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

/**
 * Sign in with a user name and password at the back office (authLogin), as
 * NewSignInFragment._intLogin does for a Google account.
 */
public class Signin extends Fragment {
    View rootView;
    TextView txtError;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signin, container, false);
        MainActivity.fragment = this;
        txtError = (TextView) rootView.findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        rootView.findViewById(R.id.btnDoSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignIn();
            }
        });
        return rootView;
    }

    private void doSignIn() {
        final String username = ((EditText) rootView.findViewById(R.id.signinusername)).getText().toString().trim();
        final String password = ((EditText) rootView.findViewById(R.id.signinpassword)).getText().toString();
        txtError.setVisibility(View.GONE);
        if (!HelperShopifyBuy.isInternetAvailable()) {
            MainActivity._main.open(new NoInternetFragment(), true);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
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
                        progressBar.setVisibility(View.GONE);
                        if (result == null) {
                            MainActivity._main.open(new NoInternetFragment(), true);
                            return;
                        }
                        try {
                            int code = new JSONObject(result).getInt("code");
                            if (code == 200) {
                                txtError.setText(getString(R.string.signin_success));
                                StoragePreferences.setPreference(getActivity(), "username", username);
                                StoragePreferences.setPreference(getActivity(), "pass", password);
                                MainActivity._main.reloadNavigationMenu(true);
                            } else {
                                txtError.setText(getString(R.string.signin_error202));
                            }
                            txtError.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }
}
