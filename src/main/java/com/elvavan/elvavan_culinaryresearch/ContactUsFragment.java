/*
 * Contact form screen. doContactUS reads the email, subject and message fields. When internet is
 * available, it posts them with an API token and the "contactRequest" action to the back-office
 * URL through Ion, and the "code" in the JSON reply chooses the message shown in txtError. When it
 * is not available, NoInternetFragment replaces this screen in content_frame and goes on the back
 * stack. rootView and txtError are set in onCreateView, so doContactUS must run after the view
 * exists.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment {
	
	View rootView;
	TextView txtError;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_contactus,
				container, false);

		txtError = (TextView) rootView.findViewById(R.id.errorMessage);
	
		return rootView;
	}
	
	/**
	 * The View parameter is not read. All input comes from the fields in rootView.
	 */
	public void doContactUS(View v) {
		
		EditText txtEmail = (EditText) rootView.findViewById(R.id.contactus_email);
		EditText txtSubject = (EditText) rootView.findViewById(R.id.contactus_subject);
		EditText txtMessage = (EditText) rootView.findViewById(R.id.contactus_message);
	
		
		final String mail = txtEmail.getText().toString();
		final String subject = txtSubject.getText().toString();
		final String message = txtMessage.getText().toString();
		
		if (HelperShopifyBuy.isInternetAvailable()){
			
			String theURL = getResources().getString(R.string.backofficeurl);
	    	Ion.with(getActivity())
	        .load(theURL)
	        .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
	        .setBodyParameter("rquest", "contactRequest")
	        .setBodyParameter("email", mail)
	        .setBodyParameter("subject", subject)
	        .setBodyParameter("message", message)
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
	            		MainActivity._main.open(new NoInternetFragment(), true);
	            		return;
	            	}
	            	
	            	try {
	                	
	            		 JSONObject json = new JSONObject(result);
	                     // The value is unused, but getString throws if "status" is missing, and the
	                     // error message is shown then.
	                     json.getString("status");
	                     // Code 202 shows contactus_error202, and 200 shows contactus_success. Any
	                     // other code leaves txtError as it was. A body that does not parse, or
	                     // lacks "status" or "code", shows the 202 message.
	                     int _rCode = json.getInt("code");
	                     
	                     if (_rCode == 202) {
	                     	txtError.setText(getString(R.string.contactus_error202));
	                     	txtError.setVisibility(View.VISIBLE);
	                     } else if (_rCode == 200) {
	                     	txtError.setText(getString(R.string.contactus_success));
	                     	txtError.setVisibility(View.VISIBLE);	                    	 
	                     }
	                     
	                	} catch (JSONException je) {
	                		je.printStackTrace();		                		
	                		txtError.setText(getString(R.string.contactus_error202));
	                		txtError.setVisibility(View.VISIBLE);
	                	}
	            		            	
	            
	            	}
	        	});
	    	
		} else {
			// Offline case: the request is never sent.
			NoInternetFragment fragment = new NoInternetFragment();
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
	
}
