/*
 * Shows a purchased course in a WebView and offers a contact form that posts to the back office.
 * onCreateView takes the "titleId" argument, opens a modal loading dialog and calls getLink.
 * getLink asks the back office, with the stored username, for the course page address and loads it
 * into the WebView. The dialog is dismissed on every path of getLink, including the offline case
 * and any exception while reading the reply. doContactUS sends the form fields and shows the
 * server's verdict in the error text view, or switches to NoInternetFragment when offline.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getArguments() must carry a "titleId" string, since onCreateView reads it straight away.
 */
public class FollowCourseFragment extends Fragment {
    TextView txtError;
    View rootView;
    ProgressDialog mDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        txtError = (TextView) rootView.findViewById(R.id.errorMessage);
        //get title Id
        String TitleId = getArguments().getString("titleId");
        //set Dialog
        mDialog = new ProgressDialog(MainActivity._main);
        mDialog.setMessage("Loading...");
        // Not cancelable, so the screen stays blocked until getLink dismisses the dialog.
        mDialog.setCancelable(false);
        //show Dialog
        mDialog.show();
        //download link in async
        getLink(TitleId,rootView);
        return rootView;
    }

    /**
     * Posts email, subject and message as form body parameters along with the API token and the
     * "contactRequest" request name; the reply is handled on the callback, not here.
     */
    public void doContactUS(View v){
        EditText txtEmail = (EditText) rootView.findViewById(R.id.contactus_email);
        EditText txtSubject = (EditText) rootView.findViewById(R.id.contactus_subject);
        EditText txtMessage = (EditText) rootView.findViewById(R.id.contactus_message);
        //get value
        String mail = txtEmail.getText().toString();
        String subject = txtSubject.getText().toString();
        String message = txtMessage.getText().toString();
        // Only when the network check passes is a request made; otherwise the content area is
        // swapped for NoInternetFragment and put on the back stack, so Back returns here.
        if (HelperShopifyBuy.isInternetAvailable()) {
            //send contact request
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", "contactRequest")
                    .setBodyParameter("email", mail)
                    .setBodyParameter("subject", subject)
                    .setBodyParameter("message", message)
                            //asString on JsonObject
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The screen may be gone by the time the answer arrives.
                            if (getActivity() == null) {
                                return;
                            }
                            // A null result means the request produced no body, which is reported
                            // as a missing connection.
                            if (result == null) {
                                txtError.setText(getString(R.string.nointernet_message));
                                txtError.setVisibility(View.VISIBLE);
                                return;
                            }
                            try {
                                // The reply must hold "status" and "code"; code 202 shows the 202
                                // message and 200 the success message, any other code shows
                                // nothing, and a malformed reply is only printed.
                                JSONObject json = new JSONObject(result);
                                String _Rstatus = json.getString("status");
                                int _rCode = json.getInt("code");
                                //set result verification
                                if (_rCode == 202) {
                                    txtError.setText(getString(R.string.contactus_error202));
                                    txtError.setVisibility(View.VISIBLE);
                                } else if (_rCode == 200) {
                                    txtError.setText(getString(R.string.contactus_success));
                                    txtError.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        } else {
            //open No more Internet
            final Fragment fragment = new NoInternetFragment();
            //attach to Activity
            fragment.onAttach(MainActivity._main);
            // Adding data in Arguments
            Bundle bundle = new Bundle();
            // The empty bundle still gives the new fragment non-null arguments.
            fragment.setArguments(bundle);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }


    }

    /**
     * Requests "getCourseData" for the given course id and expects JSON with "status", "code" and
     * "data", where "data" is the page address to open.
     */
    private void getLink(String TitleId,final View frRootView){
        // With no network or no stored username no request is sent and the dialog is closed at
        // once, leaving the WebView empty.
        if (HelperShopifyBuy.isInternetAvailable() && !StoragePreferences.getPreferences(MainActivity._main, "username").equals(""))
        {
            Ion.with(MainActivity._main)
                    .load(MainActivity._main.getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", MainActivity._main.getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", "getCourseData")
                    .setBodyParameter("email", StoragePreferences.getPreferences(HelperShopifyBuy._context, "username"))
                    .setBodyParameter("idcourses", TitleId)
                            //asString on JsonObject
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            try {
                                // getString and getInt throw JSONException when "status", "code"
                                // or "data" is missing, so such a reply goes to the catch below
                                // and nothing is loaded.
                                if (!result.equals(null)){
                                    Log.e("STRINGRESULT",result);
                                    JSONObject json = new JSONObject(result);
                                    String _Rstatus = json.getString("status");
                                    int _rCode = json.getInt("code");
                                    String _dataUrl = json.getString("data");
                                    //download link in Web View
                                    WebView myWebView = (WebView) frRootView.findViewById(R.id.webview);
                                    // Setting a WebViewClient keeps link clicks inside this
                                    // WebView instead of handing them to a browser app.
                                    myWebView.setWebViewClient(new WebViewClient());
                                    // Wide viewport with overview mode fits the page to the screen
                                    // width; built-in zoom with hidden on-screen controls leaves
                                    // pinch zoom.
                                    myWebView.getSettings().setUseWideViewPort(true);
                                    myWebView.getSettings().setLoadWithOverviewMode(true);
                                    myWebView.getSettings().setSupportZoom(true);
                                    myWebView.getSettings().setBuiltInZoomControls(true);
                                    myWebView.getSettings().setDisplayZoomControls(false);
                                    // Clearing cache and history makes each visit fetch the course
                                    // page fresh, and Back has no earlier page to return to.
                                    myWebView.clearCache(true);
                                    myWebView.clearHistory();
                                    myWebView.getSettings().setJavaScriptEnabled(true);
                                    myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                    myWebView.loadUrl(_dataUrl);
                                    mDialog.dismiss();
                                }
                            }catch (Exception ex){
                                // Any failure while reading the reply or setting up the WebView
                                // still dismisses the loading dialog, so the screen is not left
                                // blocked.
                                mDialog.dismiss();
                            }
                        }
                    });
        } else {
            mDialog.dismiss();
        }
    }
}
