/*
 * Runs the checkout screen. It loads the saved shipping and billing addresses from preferences,
 * copies them into the in-memory cart through HelperShopifyBuy, and shows the cart totals. When
 * HelperShopifyBuy.IsRequireShipment is false, the shipping views are hidden. Otherwise a
 * checkbox, stored as the "shipping-billing" preference ("1" or "0"), collapses the billing area
 * when billing matches shipping. Payment runs as a chain of AsyncTasks: PaymentTask, then
 * checkoutCompleting, then checkCheckoutCompleting. Each one waits in the background until
 * HelperShopifyBuy._needToWait clears, then reads HelperShopifyBuy._isFault on the UI thread and
 * either shows an error or starts the next step.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.shopify.buy.model.Address;

public class CheckoutFragment extends Fragment {

	TextView txtShippingAddress, txtBillingAddress;
	View rootView;
	ProgressDialog mDialog;

	LinearLayout layoutBilling;
	CheckBox cbxBilling;
	/**
	 * Static, so every instance shares it. Each onCreateView binds it to the newest view's error
	 * text, and the payment and discount tasks write to it after their background wait.
	 */
	public static TextView errMessage;
	RelativeLayout rLError;
	
	EditText txtPromoCode;

	/**
	 * Kept by onAttach so the last payment step can still hand an activity to the completion
	 * fragment after the async chain.
	 */
	private Activity mActivity;
	
	Button btnFinalCheckout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_checkout, container,
				false);
		// Publishes this instance through MainActivity's static field before any view setup.
		MainActivity.fragment = this;

		rLError = (RelativeLayout) rootView.findViewById(R.id.rLayouErr);
		rLError.setVisibility(View.GONE);

		
		txtShippingAddress = (TextView) rootView
				.findViewById(R.id.checkout_edit_shipping_address_field);
		// Every field comes from a "shipping-..." preference key. Throughout this method an empty
		// first name means no shipping address has been saved.
		Address shipping = getAddress("shipping");

		TextView txtAddShipping = (TextView) rootView
				.findViewById(R.id.checkout_edit_shipping_address_button);
		String textAddress = "";
		// The shipping address is copied into the cart and summarised only when shipment is
		// required and a first name exists. Example: Ann, Lee, 1 Main St, Rome, RM, 00100 gives
		// "Ann Lee, 1 Main St Rome RM, 00100".
		if (HelperShopifyBuy.IsRequireShipment && !shipping.getFirstName().equals(""))
		// there is already this information under preferences of the app?
		{			
			txtAddShipping.setText(R.string.cart_edit);
			// re-fill information inside the object type "cart" only on RAM,
			// lost between sessions		
			HelperShopifyBuy._setShippingInformation(shipping,
					StoragePreferences.getPreferences(
							HelperShopifyBuy._context,
							"checkout-email"));
			textAddress = shipping.getFirstName() + " " + shipping.getLastName()
					+ ", " + shipping.getAddress1() + " " + shipping.getCity()
					+ " " + shipping.getProvince() + ", " + shipping.getZip();
			
		}
		txtShippingAddress.setText(textAddress);
		
		// Without shipment, the shipping label, field and same-as-billing checkbox are hidden, and
		// the shipping cost shows the promocode_shipping string instead of a rate.
		if (!HelperShopifyBuy.IsRequireShipment) {
			TextView lblShippingAddress = (TextView) rootView
					.findViewById(R.id.lblShippingAddress);
			lblShippingAddress.setVisibility(View.GONE);
			
			LinearLayout layoutShippingAddress = (LinearLayout) rootView
					.findViewById(R.id.layoutShippingAddress);
			layoutShippingAddress.setVisibility(View.GONE);
						
			LinearLayout layoutCheckboxBilling = (LinearLayout) rootView
					.findViewById(R.id.layoutCheckboxBilling);
			layoutCheckboxBilling.setVisibility(View.GONE);

			TextView shipping_cost = (TextView) rootView.findViewById(R.id.shipping_cost);
			shipping_cost.setText(getResources().getString(R.string.promocode_shipping));

			txtShippingAddress.setText("");
			// INVISIBLE keeps the button's space in the layout, unlike the GONE views above.
			txtAddShipping.setVisibility(View.INVISIBLE);

		}
		
		txtAddShipping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				addShippingAddress();

			}
		});

		txtBillingAddress = (TextView) rootView
				.findViewById(R.id.checkout_edit_billing_address_field);
		
		Address billing = getAddress("billing");
		String textBillingAddress = "";
		
		// Billing follows the same rule as shipping, but it is not gated on IsRequireShipment, so
		// it is copied into the cart whenever a first name was saved.
		if (!billing.getFirstName().equals("")) {
			TextView txtAddBilling = (TextView) rootView
					.findViewById(R.id.checkout_edit_billing_address_button);
			txtAddBilling.setText(R.string.cart_edit);
			
			// re-fill information inside the object type "cart" only on RAM,
			// lost between sessions
			HelperShopifyBuy._setBillingInformation(billing, StoragePreferences
					.getPreferences(HelperShopifyBuy._context,
							"checkout-email"));
			
			textBillingAddress = billing.getFirstName() + " " + billing.getLastName() + ", " + billing.getAddress1() + " " + billing.getCity() + " " + billing.getProvince() + ", " + billing.getZip();
						
		}


		TextView btnAddBilling = (TextView) rootView
				.findViewById(R.id.checkout_edit_billing_address_button);
		

		btnAddBilling.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				addBillingAddress();

			}
		});

		// Runs after a 5-second delay and dismisses mDialog. The dialog is created just below, and
		// that is in time because the posted Runnable runs on this same thread only after
		// onCreateView returns.
		refreshCartInformation(shipping.getFirstName());

		mDialog = new ProgressDialog(MainActivity._main);
		mDialog.setMessage("Loading...");
		mDialog.setCancelable(false);
		mDialog.show();
				
		// this set always the BILLING ADDRESS
		txtBillingAddress.setText(textBillingAddress);

		// error message area
		errMessage = (TextView) rootView.findViewById(R.id.errorMessageCheckout);

		layoutBilling = (LinearLayout) rootView
				.findViewById(R.id.billing_address_area);
		cbxBilling = (CheckBox) rootView
				.findViewById(R.id.checkout_edit_billing_address_checkbox);

		// The listener is attached before the setChecked calls further down, so those calls also
		// fire it whenever they change the state, and the stored preference is rewritten to match.
		// A height of 0 hides the billing area but keeps it in the hierarchy.
		cbxBilling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean on) {

				if (!on) {
					StoragePreferences.setPreference(
							HelperShopifyBuy._context, "shipping-billing", "0");
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutBilling.setLayoutParams(params);
				}

				else {
					StoragePreferences.setPreference(
							HelperShopifyBuy._context, "shipping-billing", "1");
					layoutBilling
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 0));

				}

			}
		});

		String isTheSameAddress = StoragePreferences.getPreferences(
				HelperShopifyBuy._context, "shipping-billing");
		Log.e("CHECKOUT CHECKBOX", isTheSameAddress);

		// With no shipment the billing area is always shown, whatever the preference holds.
		if(!HelperShopifyBuy.IsRequireShipment) {
			isTheSameAddress="0";
			Log.e("CHECKOUT","Non richiede spedizione");
		}

		// Three cases. If shipping is saved and the preference is "1", billing is collapsed and
		// the box is checked. If shipping is saved and the preference is anything else, billing is
		// expanded and the box is unchecked. If no shipping is saved, billing is collapsed and the
		// preference is forced to "1".
		if (HelperShopifyBuy.IsRequireShipment) {
			// shipping address YES
			if (!shipping.getFirstName().equals("")) {

				if (isTheSameAddress.equals("1")) {

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0);
					layoutBilling.setLayoutParams(params);
					cbxBilling.setChecked(true);

				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutBilling.setLayoutParams(params);
					cbxBilling.setChecked(false);
				}

			}
			// No shipping address, only Billing address
			else {

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0);
				layoutBilling.setLayoutParams(params);
				cbxBilling.setChecked(true);
				StoragePreferences.setPreference(
						HelperShopifyBuy._context,
						"shipping-billing", "1");

			}
		} else {

			// NO SHIPMENT, draw billing information
			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutBilling.setLayoutParams(params);
		}

		// These totals are drawn now and drawn again by refreshCartInformation once the delay
		// ends.
		TextView txtTotalCart = (TextView) rootView.findViewById(R.id.subtotal);
		txtTotalCart.setText(HelperShopifyBuy.getCartRAMTotal());

		TextView txtShippingPrice = (TextView) rootView
				.findViewById(R.id.shipping_cost);
		// Any exception from the rate lookup is swallowed, and the shipping cost keeps the text it
		// already had.
		if (HelperShopifyBuy.IsRequireShipment) {
			try {
				String shippingPrice = HelperShopifyBuy.getShipmentRatePrice();
				txtShippingPrice.setText(shippingPrice);
			} catch (Exception ex) {}
		}
		
		TextView txtTotalTax = (TextView) rootView
				.findViewById(R.id.total_before_tax);
		txtTotalTax.setText(HelperShopifyBuy.getCartTax());

		TextView txtTotalToPay = (TextView) rootView
				.findViewById(R.id.total_to_pay);
		txtTotalToPay.setText(HelperShopifyBuy.getCartTotal());
		
		
		btnFinalCheckout = (Button) rootView
				.findViewById(R.id.checkout_final_button);
		// Each tap starts a new payment chain.
		btnFinalCheckout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				PaymentTask payTask = new PaymentTask();
				payTask.execute();

			}
		});
		
		TextView btnCredit = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_button);
		btnCredit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {	
				
				CreditCardFragment fragment = new CreditCardFragment();
				fragment.onAttach(MainActivity._main);
				Bundle bundle = new Bundle();
				// The fragment gets an empty arguments bundle. The card details it collects are
				// read back later from CreditCardFragment's static fields in
				// refreshCartInformation.
				fragment.setArguments(bundle);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				ft.replace(R.id.content_frame, fragment);

				ft.addToBackStack(null);
				ft.commit();
			}
		});

		TextView btnPromo = (TextView) rootView.findViewById(R.id.promo_button);
		btnPromo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				addPromoToCart();

			}
		});

		return rootView;

	}
	
	/**
	 * Sets the static MainActivity.addressType before opening the address form. The transaction
	 * goes on the back stack, so Back returns to this screen.
	 */
	public void addShippingAddress() {

		MainActivity.addressType = "shipping";

		CheckoutAddressFragment fragment = new CheckoutAddressFragment();
		fragment.onAttach(MainActivity._main);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(R.id.content_frame, fragment);

		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Same as addShippingAddress, but it sets addressType to "billing" first.
	 */
	public void addBillingAddress() {

		MainActivity.addressType = "billing";

		CheckoutAddressFragment fragment = new CheckoutAddressFragment();
		fragment.onAttach(MainActivity._main);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(R.id.content_frame, fragment);

		ft.addToBackStack(null);
		ft.commit();
	}
	
	
	/**
	 * Each key is the type plus a suffix: "billing" reads "billing-firstname" through
	 * "billing-countrycode". The country code is loaded into the Address but is not part of the
	 * on-screen summaries.
	 */
	private Address getAddress(String type) {
		
		Address address = new Address();
		address.setFirstName(StoragePreferences.getPreferences(
				HelperShopifyBuy._context, type + "-firstname"));
		address.setLastName(StoragePreferences.getPreferences(
				HelperShopifyBuy._context, type + "-lastname"));
		address.setAddress1(StoragePreferences.getPreferences(
				HelperShopifyBuy._context, type + "-address1"));
		address.setCity(StoragePreferences.getPreferences(
				HelperShopifyBuy._context, type + "-city"));
		address.setProvince(StoragePreferences.getPreferences(
				HelperShopifyBuy._context, type + "-province"));
		address.setZip(StoragePreferences.getPreferences(
				HelperShopifyBuy._context, type + "-zipcode"));
		address.setCountryCode(StoragePreferences.getPreferences(
				HelperShopifyBuy._context, type + "-countrycode"));
		
		return address;
		
	}
	
/**
 * After 5000 ms on this thread's looper, the subtotal is redrawn. Shipping, tax and total are
 * redrawn only when shipment is required and shippingFirst is not empty. The card summary is drawn
 * when CreditCardFragment.NameCC is not empty. Finally the loading dialog is dismissed.
 */
public void refreshCartInformation(final String shippingFirst) {

		
		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() { 
	        	 
	        	 TextView txtTotalCart = (TextView) rootView
							.findViewById(R.id.subtotal);
					txtTotalCart.setText(HelperShopifyBuy.getCartRAMTotal());
					
					// shippingFirst is captured as final so the delayed Runnable can read the
					// first name that onCreateView loaded.
					if (HelperShopifyBuy.IsRequireShipment && !shippingFirst.equals("")) {					
						TextView txtShippingPrice = (TextView) rootView
								.findViewById(R.id.shipping_cost);
						try {
					
							if (HelperShopifyBuy.IsRequireShipment) {
								String shippingPrice = HelperShopifyBuy.getShipmentRatePrice();
								txtShippingPrice.setText(shippingPrice);
							}
						} catch (Exception ex) {}
						
						TextView txtTotalTax = (TextView) rootView
								.findViewById(R.id.total_before_tax);
						txtTotalTax.setText(HelperShopifyBuy.getCartTax());

						TextView txtTotalToPay = (TextView) rootView
								.findViewById(R.id.total_to_pay);
						txtTotalToPay.setText(HelperShopifyBuy.getCartTotal());
					
					}				

					// The card summary shows name, number and date on three lines, taken from
					// CreditCardFragment's static fields.
					if (!CreditCardFragment.NameCC.toString().equals("")) {
						TextView creditCard = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_field);
						creditCard.setText(CreditCardFragment.NameCC + "\n" + CreditCardFragment.NumberCC + "\n" + CreditCardFragment.DateCC);
			
					}
					
					// This is where the non-cancelable dialog shown in onCreateView is dismissed.
					mDialog.dismiss();
	              
	         } 
	    }, 5000);
		
		
	}

/**
 * Hides any earlier error, then opens a promo-code dialog sized from the activity's visible
 * display frame.
 */
public void addPromoToCart() {

	Log.e("CLICK PROMO", "cliccato su add promo");

	rLError.setVisibility(View.GONE);

	final Dialog dialog = new Dialog(MainActivity._main);
	dialog.setTitle(R.string.promocode);
	
	Rect displayRectangle = new Rect();
	Window window = MainActivity._main.getWindow();
	window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	LayoutInflater inflater = (LayoutInflater) MainActivity._main
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View layout = inflater.inflate(R.layout.dialog_promocode, null);

	// The minimum size is 90% of the width and 30% of the height: a 1080x1920 frame gives at least
	// 972x576.
	layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
	layout.setMinimumHeight((int) (displayRectangle.height() * 0.3f));

	dialog.setContentView(layout);

	Button btn = (Button) dialog.findViewById(R.id.btn1);
	btn.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			txtPromoCode = (EditText) dialog
					.findViewById(R.id.promo_code);
			
			// The trimmed code is stored in the cart before CheckDiscount starts. The dialog
			// closes at once, without waiting for the result.
			HelperShopifyBuy._setDiscountCode(txtPromoCode.getText().toString().trim());
			
			CheckDiscount cmdDiscount = new CheckDiscount();
			cmdDiscount.execute();

			dialog.dismiss();

		}
	});

	dialog.show();
	
}

/**
 * Runs the first payment step. doInBackground only waits for the pending Shopify call, and
 * onPostExecute on the UI thread turns the fault flag into either an error or the next step.
 */
private class PaymentTask extends AsyncTask<Void, Void, String> {
	
	  @Override
	    protected String doInBackground(Void... params) {
	                
			_checkCallingShopify();	
			
	      return null;
	    }
		

	    @Override
	    protected void onPostExecute(String result) {    	
	    	
	    	if (HelperShopifyBuy._isFault) {
	    		// getString needs the fragment to be attached, so a detached fragment returns
	    		// without showing the error.
	    		if (!isAdded()) return;
	    		errMessage.setText(getString(R.string.card_declined));
				errMessage.setVisibility(View.VISIBLE);		    		
	    	} else {
	    		Log.e("_setCreditCard", "TUTTO OK");
	    		errMessage.setVisibility(View.GONE);
				// _completeCheckout is started here, and the checkoutCompleting task then waits
				// for it to finish.
				HelperShopifyBuy._completeCheckout();
				checkoutCompleting cmpTask = new checkoutCompleting();
				cmpTask.execute();
				
			}
	    	
	    }
}

/**
 * Waits for the discount call started by _setDiscountCode. On a fault the stored code is cleared
 * so it is not kept in the cart, and the error area is shown.
 */
private class CheckDiscount extends AsyncTask<Void, Void, String> {
	
	  @Override
	    protected String doInBackground(Void... params) {
	                
			_checkCallingShopify();	
			
	      return null;
	    }
		

	    @Override
	    protected void onPostExecute(String result) {    	
	    	
	    	if (HelperShopifyBuy._isFault) {
	    		Log.e("SETDISCOUNTCODE", HelperShopifyBuy._error);
	    		HelperShopifyBuy._setDiscountCode(""); //reset the field discount
	    		if (!isAdded()) return;
	    		errMessage.setVisibility(View.VISIBLE);
	    		errMessage.setText(getString(R.string.discount_error));		
	    		rLError.setVisibility(View.VISIBLE);
	    	} else {
	    		Log.e("SETDISCOUNTCODE", "TUTTO OK");	 
	    		rLError.setVisibility(View.GONE);
			}
	    	
	    }
}

/**
 * Waits for _completeCheckout. On success it starts pollCheckoutCompletionStatus and hands off to
 * checkCheckoutCompleting, which waits for that poll.
 */
private class checkoutCompleting extends AsyncTask<Void, Void, String> {
	
	  @Override
	    protected String doInBackground(Void... params) {
	                
			_checkCallingShopify();	
			
	      return null;
	    }
		

	    @Override
	    protected void onPostExecute(String result) {    	
	    	
	    	if (HelperShopifyBuy._isFault) {
	    		Log.e("_completeCheckout", HelperShopifyBuy._error);
	    		if (!isAdded()) return;
	    		errMessage.setText(getString(R.string.card_declined));
	    		errMessage.setVisibility(View.VISIBLE);
	    		
	    	} else {
	    		
	    		Log.e("_completeCheckout", "TUTTO OK");	    		
	    		errMessage.setVisibility(View.GONE);
	    		
				HelperShopifyBuy.pollCheckoutCompletionStatus();
				
				checkCheckoutCompleting checkTask = new checkCheckoutCompleting();
				checkTask.execute();
				
			}
	    	
	    }
}

/**
 * Last step of the payment chain. On success it records the order, refreshes the user info, and
 * empties both HelperShopifyBuy._cart and CartFragment.sItems before updating the cart icon.
 */
private class checkCheckoutCompleting extends AsyncTask<Void, Void, String> {
	
	  @Override
	    protected String doInBackground(Void... params) {
	                
			_checkCallingShopify();	
			
	      return null;
	    }
		

	    @Override
	    protected void onPostExecute(String result) {    	
		          
	    	if (HelperShopifyBuy._isFault) {
	    		Log.e("_checkCheckoutComp", HelperShopifyBuy._error);
	    		if (!isAdded()) return;
	    		errMessage.setText(getString(R.string.card_declined));
	    		errMessage.setVisibility(View.VISIBLE);		    		
	    	} else {
	    		
	    		errMessage.setVisibility(View.GONE);
	    		
	    		Log.e("_checkCheckoutComp", "TUTTO OK");
	    		
	    		// saving the order into the website
	    		HelperCart.addOrdersToSite();
	    		MainActivity.retrieveMyInfo();
	    		
	    		// RESET THE CART	  
				
				HelperShopifyBuy._cart.clear();					
				CartFragment.sItems.clear();
								
				HelperCart.refreshCartIcon();
	    		
				// Left during payment: the order is saved and the cart emptied all the same, the
				// user stays where they went.
				if (!isAdded()) return;
				PaymentCompleteFragment fragment = new PaymentCompleteFragment();
				// Uses the activity saved in onAttach instead of one looked up now.
				fragment.onAttach(mActivity);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				ft.replace(R.id.content_frame, fragment);

				ft.addToBackStack(null);
				ft.commit();
				
				
			}
	    		    	
			// The fault branch above has already shown the error, unless it returned early because
			// the fragment was detached.
			if (HelperShopifyBuy._isFault) errMessage.setVisibility(View.VISIBLE);
	    }
}

/**
 * Keeps a reference to the activity so that work finishing after the async chain can still reach
 * it.
 */
@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    // save in a instance your activity
    mActivity = activity;
}

// blocks until the pending Shopify call has finished
private void _checkCallingShopify() 
{
	// Meant to run only on a background thread, from doInBackground. It checks the flag every 150
	// ms and returns as soon as the flag is false, at once if it is already false. An interrupt is
	// printed, and the loop keeps waiting.
	while(HelperShopifyBuy._needToWait) 
	{
    	try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}

}
