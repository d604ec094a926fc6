/*
 * Shows a registration form and sends it to the backend. onCreateView inflates the layout, binds
 * the error text and progress bar, and records this instance in MainActivity's static fragment
 * field. doRegister reads the form from rootView, so it needs onCreateView to have run first. It
 * checks that the two password fields match, posts the form and maps the response code to a
 * message; on success it stores the username in preferences and asks MainActivity to reload the
 * navigation menu.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    TextView errMessage;
    View rootView;
    ProgressBar progressBar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // Publishes this instance through MainActivity's static field.
        MainActivity.fragment = this;

        errMessage = (TextView) rootView.findViewById(R.id.errorMessage);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar1);


        return rootView;
    }

    /**
     * Shows the progress bar and hides any earlier message, then either posts the form or, when
     * the passwords differ, shows the mismatch message without sending a request.
     */
    public void doRegister(View v){

        progressBar.setVisibility(View.VISIBLE);
        errMessage.setVisibility(View.GONE);
        String rquest = "registerUser";
        // Final so the callback can read it; the stored username is the field's text when the
        // answer arrives, not when the form was sent.
        final EditText txtUsername = (EditText)rootView.findViewById(R.id.registerusername);
        EditText txtFirstname = (EditText)rootView.findViewById(R.id.registerfirstname);
        EditText txtLastname = (EditText)rootView.findViewById(R.id.registerlastname);
        EditText txtMail = (EditText)rootView.findViewById(R.id.registeremail);
        EditText txtPass = (EditText)rootView.findViewById(R.id.registerpassword);
        EditText txtCPass = (EditText)rootView.findViewById(R.id.registercpassword);

        // Exact text comparison, so two empty password fields pass this check.
        if(txtCPass.getText().toString().equals(txtPass.getText().toString())) {
            Ion.with(this.getActivity())
                    .load(getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", rquest)
                    .setBodyParameter("username", txtUsername.getText().toString())
                    .setBodyParameter("firstname", txtFirstname.getText().toString())
                    .setBodyParameter("lastname", txtLastname.getText().toString())
                    .setBodyParameter("email", txtMail.getText().toString())
                    .setBodyParameter("pass", txtPass.getText().toString())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // response complete; the screen may be gone by then
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                // Hidden before parsing, so the progress bar goes away on every
                                // outcome inside the try, including the catch.
                                progressBar.setVisibility(View.GONE);
                                JSONObject json = new JSONObject(result);
                                json.getString("status");
                                int _rCode = json.getInt("code");
                                // Each of 202, 203, 204 and 200 shows its own string; any other
                                // code leaves the message hidden, as set at the start of
                                // doRegister.
                                if(_rCode == 202)
                                {
                                    errMessage.setText( getString(R.string.register_error202));
                                    errMessage.setVisibility(View.VISIBLE);

                                }
                                else if(_rCode == 203)
                                {
                                    errMessage.setText( getString(R.string.register_nameused));
                                    errMessage.setVisibility(View.VISIBLE);
                                }
                                else if(_rCode == 204)
                                {
                                    errMessage.setText( getString(R.string.register_emailused));
                                    errMessage.setVisibility(View.VISIBLE);
                                }
                                else  if(_rCode == 200)
                                {
                                    errMessage.setText(getString(R.string.register_success));
                                    errMessage.setVisibility(View.VISIBLE);
                                    Log.d("RESPNSE",json.getString("message") );
                                    // Stored under the "username" key, with the main activity as
                                    // context.
                                    StoragePreferences.setPreference(MainActivity._main,
                                            "username",
                                            txtUsername.getText().toString()
                                            );
                                    // Runs after the preference is written, so the reloaded menu
                                    // can read the new username.
                                    MainActivity._main.reloadNavigationMenu(true);
                                }
                            }
                            catch (Exception ex) {
                                // No answer (a null result) or one that cannot be read.
                                ex.printStackTrace();
                                errMessage.setText( getString(R.string.register_error202));
                                errMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
        else{
            // Mismatched passwords end here: the message is shown and the progress bar hidden,
            // with no request sent.
            errMessage.setText( getString(R.string.register_password_error));
            errMessage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    }
}
