/*
 * Collects a checkout address, keeps it in StoragePreferences under keys prefixed with the address
 * type, and passes it to HelperShopifyBuy. onCreateView builds two country and state spinner
 * pairs: the first for the address being edited, the second for a separate billing address. It
 * then fills the form from the values saved for MainActivity.addressType. setAddress saves the
 * form and calls the helper. AddressTask, and ShippingRatesTask when shipping is needed, then poll
 * the helper's _needToWait flag off the UI thread. Each either shows an error or opens
 * CheckoutFragment. The country spinners, countryCode, countryCodeB and the preference keys are
 * the state shared across these steps.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.shopify.buy.model.Address;

/**
 * One form serves shipping or billing depending on MainActivity.addressType. A second country and
 * state pair feeds only the separate billing address that setAddress builds.
 */
public class CheckoutAddressFragment extends Fragment {
    /**
     * Kept from onCreateView so setAddress can find the same EditText views again when the form is
     * submitted.
     */
    View rootView;
    ProgressBar progressBar;
    Spinner spinnerCountryrCode,spinnerCountryrCodeB;
    Spinner spinnerStates,spinnerStatesB;
    private Activity mActivity;
    /**
     * Hidden on submit and shown with a stage-tagged message when the helper reports _isFault.
     */
    TextView errMessage;
    /**
     * Country code of the first spinner pair, set by its listener to US, FR or CA. setAddress
     * copies it into the saved and sent address, so it must match the states list the first states
     * spinner shows.
     */
    String countryCode="";
    /**
     * Rebuilt by the country listeners on each country pick, since each country has its own states
     * array.
     */
    ArrayAdapter<CharSequence> dataAdapterStates,dataAdapterStatesB;
    int positionAddressState=0,positionAddressStateB=0;
    /**
     * Country code of the second spinner pair. It is used only for the billing address built in
     * setAddress.
     */
    String countryCodeB="";
    String state="";
    LinearLayout _layoutBilling;
    /**
     * When checked, the billing layout is hidden and setAddress saves no separate billing address.
     */
    CheckBox _ckbBilling;

    /**
     * Builds the form, attaches all listeners, then fills the fields from preferences. Listeners
     * are attached before the saved country is selected, so that selection reaches the country
     * listener, which swaps in that country's states list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //SET THIS FRAGMENT
        MainActivity.fragment = this;

        rootView = inflater
                .inflate(R.layout.fragment_checkoutaddress, container, false);

        errMessage = (TextView)rootView.findViewById(R.id.errorMessage);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar1);

        // add country codes to spinner Countries
        spinnerCountryrCode = (Spinner)rootView.findViewById(R.id.spinnerCountries);
        // Both country spinners use the country_codes array. The listeners assume position 0 is
        // US, 1 is France and 2 is Canada, so reordering that array means changing every switch on
        // position and the switch on the saved code below.
        ArrayAdapter<CharSequence> dataAdapterCountries = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.country_codes, R.layout.spinner_item);
        dataAdapterCountries.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerCountryrCode.setAdapter(dataAdapterCountries);
        //set country code to US (first by default)
        countryCode="US";
        //determine states associated to countryCode
        spinnerStates = (Spinner)rootView.findViewById(R.id.spinnerStates);
        // US states are loaded up front to match the US default, before any listener has run.
        dataAdapterStates = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.us_states, R.layout.spinner_item);
        dataAdapterStates.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerStates.setAdapter(dataAdapterStates);

        spinnerCountryrCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each case swaps the states adapter and sets countryCode together, so the states
                // list and the code always describe the same country. Any position past 2 falls
                // back to the US list and code.
                switch(position){
                    case 0:
                        //Selected US
                        //Populate states spinner with US states
                        dataAdapterStates = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.us_states, R.layout.spinner_item);
                        dataAdapterStates.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStates.setAdapter(dataAdapterStates);
                        //set country code
                        countryCode = "US";
                        break;
                    case 1:
                        //Selected France
                        //Populate states spinner with French states
                        dataAdapterStates = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.france_states, R.layout.spinner_item);
                        dataAdapterStates.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStates.setAdapter(dataAdapterStates);
                        //set country code
                        countryCode = "FR";
                        break;
                    case 2:
                        //Selected Canada
                        //Populate states spinner with Canadian states
                        dataAdapterStates = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.canada_states, R.layout.spinner_item);
                        dataAdapterStates.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStates.setAdapter(dataAdapterStates);
                        //set country code
                        countryCode = "CA";
                        break;
                    default:
                        //default US
                        dataAdapterStates = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.us_states, R.layout.spinner_item);
                        dataAdapterStates.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStates.setAdapter(dataAdapterStates);

                        countryCode = "US";
                        break;
                }

                // Example: France is picked at position 1, the saved country for this address type
                // is FR and the stored index is 4, so the French list shows its fifth entry. With
                // a saved country of US, the French list stays at its first entry.
                try{
                    Log.e("SHIPPINGPOSITION",StoragePreferences.getPreferences(HelperShopifyBuy._context,"shipping-position-state"));
                    // This runs after setAdapter because swapping the adapter resets the states
                    // spinner to its first item. The stored index is reapplied only while the
                    // country is the saved address's one; another country keeps the first item.
                    // A missing value, or one parseInt rejects, ends in the empty catch and keeps
                    // the first item.
                    if (!StoragePreferences.getPreferences(HelperShopifyBuy._context,"shipping-position-state").equals(null)
                            && countryCode.equals(StoragePreferences.getPreferences(HelperShopifyBuy._context, MainActivity.addressType + "-countrycode")))
                    {
                        int spinnerPositionSelected = Integer.parseInt(StoragePreferences.getPreferences(HelperShopifyBuy._context,"shipping-position-state"));
                        //SET POSITION OF DDLSTATES
                        spinnerStates.setSelection(spinnerPositionSelected);
                    }
                }
                catch (Exception ex){}


            }
            // Resets to US and selects position 0, so countryCode stays defined when the spinner
            // reports no selection.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //default US
                countryCode = "US";
                spinnerCountryrCode.setSelection(0);
            }
        });


        spinnerStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                positionAddressState = position;

                // Stored as a decimal string (position 7 becomes "7") that the restore code reads
                // back with Integer.parseInt. The index only means something for the country's
                // array in use when it was stored, which is why the country listener compares
                // countries before reapplying it.
                StoragePreferences.setPreference(HelperShopifyBuy._context, "shipping-position-state", position+"");
                Log.e("SHIPPINGPOSITION","ONCLICK: "+StoragePreferences.getPreferences(HelperShopifyBuy._context,"shipping-position-state"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // add country codes to spinner Countries
        spinnerCountryrCodeB = (Spinner)rootView.findViewById(R.id.spinnerCountries2);
        ArrayAdapter<CharSequence> dataAdapterCountriesB = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.country_codes, R.layout.spinner_item);
        dataAdapterCountriesB.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerCountryrCodeB.setAdapter(dataAdapterCountriesB);
        //set spinner select US (first by default)
        countryCodeB="US";
        // Position 0 matches countryCodeB's starting value of US and the US states loaded next.
        spinnerCountryrCodeB.setSelection(0);
        //determine states associated to countryCode
        spinnerStatesB = (Spinner)rootView.findViewById(R.id.spinnerStates2);
        dataAdapterStatesB = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.us_states, R.layout.spinner_item);
        dataAdapterStatesB.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerStatesB.setAdapter(dataAdapterStatesB);

        spinnerCountryrCodeB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same position-to-country mapping as the first pair. Here the picks for
                // positions 0 to 2 fill dataAdapterStatesB and countryCodeB for the billing
                // address.
                switch(position){
                    case 0:
                        //Selected US
                        //Populate states spinner with US states
                        dataAdapterStatesB = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.us_states, R.layout.spinner_item);
                        dataAdapterStatesB.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStatesB.setAdapter(dataAdapterStatesB);
                        //set country code
                        countryCodeB = "US";
                        break;
                    case 1:
                        //Selected France
                        //Populate states spinner with French states
                        dataAdapterStatesB = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.france_states, R.layout.spinner_item);
                        dataAdapterStatesB.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStatesB.setAdapter(dataAdapterStatesB);
                        //set country code
                        countryCodeB = "FR";
                        break;
                    case 2:
                        //Selected Canada
                        //Populate states spinner with Canadian states
                        dataAdapterStatesB = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.canada_states, R.layout.spinner_item);
                        dataAdapterStatesB.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStatesB.setAdapter(dataAdapterStatesB);
                        //set country code
                        countryCodeB = "CA";
                        break;
                    default:
                        //default US
                        dataAdapterStates = ArrayAdapter.createFromResource(HelperShopifyBuy._context, R.array.us_states, R.layout.spinner_item);
                        dataAdapterStates.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinnerStates.setAdapter(dataAdapterStates);

                        countryCode = "US";
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //default US
                countryCode = "US";
                spinnerCountryrCode.setSelection(0);
            }
        });

        spinnerStatesB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                positionAddressState = position;

                // Written under its own key, so billing state picks never overwrite the shipping
                // index.
                StoragePreferences.setPreference(HelperShopifyBuy._context, "billing-position-state", position+"");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        //get Layout for Billing
        _layoutBilling = (LinearLayout) rootView.findViewById(R.id.layoutBilling);
        //get checkbox for Billing
        _ckbBilling = (CheckBox) rootView.findViewById(R.id.ckbBilling);

        // Only clicks change the billing layout's visibility. Its first visibility comes from the
        // layout file, not from the checkbox's state here.
        _ckbBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    _layoutBilling.setVisibility(View.GONE);
                } else {
                    _layoutBilling.setVisibility(View.VISIBLE);
                }
            }
        });


        /******************************************
         SHIPPING ADDRESS LAYOUT
         *************************************/
        //INIT ADDRESS
        // This loads the values saved for the current addressType under the same keys saveAddress
        // writes.
        Address a = getAddress(MainActivity.addressType);

        //txt
        EditText txtFirstname = (EditText) rootView.findViewById(R.id.addressfirstname);
        EditText txtLastname = (EditText) rootView.findViewById(R.id.addresslastname);
        EditText txtAddress = (EditText) rootView.findViewById(R.id.addressaddress);
        EditText txtCity = (EditText) rootView.findViewById(R.id.addresscity);
        EditText txtZip = (EditText) rootView.findViewById(R.id.addresszip);
        EditText txtEmail = (EditText) rootView.findViewById(R.id.checkoutemail);
        //LOAD ADDRESS
        txtFirstname.setText(a.getFirstName());
        // Text fields take the saved values as stored. The country spinner is set next so that its
        // listener loads the matching states list.
        txtLastname.setText(a.getLastName());
        txtAddress.setText(a.getAddress1());
        txtCity.setText(a.getCity());
        txtZip.setText(a.getZip());
        //determine spinner params
        switch(a.getCountryCode()){
            // Saved codes map to the listener's positions: US to 0, FR to 1, CA to 2. Any other
            // code selects US at 0.
            case "US":
                spinnerCountryrCode.setSelection(0);
                break;
            case "CA":
                spinnerCountryrCode.setSelection(2);
                break;
            case "FR":
                spinnerCountryrCode.setSelection(1);
                break;
            default:
                spinnerCountryrCode.setSelection(0);
                break;
        }
        // Unlike the country listener, this applies the stored index without comparing countries.
        // A missing or non-numeric value ends in the empty catch, and the selection stays as it
        // was.
        try{
            Log.e("SHIPPINGPOSITION",StoragePreferences.getPreferences(HelperShopifyBuy._context, "shipping-position-state"));
            if (!StoragePreferences.getPreferences(HelperShopifyBuy._context, "shipping-position-state").equals(null))
            {
                int spinnerPositionSelected = Integer.parseInt(StoragePreferences.getPreferences(HelperShopifyBuy._context, "shipping-position-state"));
                spinnerStates.setSelection(spinnerPositionSelected);
            }
        }
        catch (Exception ex){}
        // The email uses one key for both address types, so it is the same whichever address is
        // being edited.
        txtEmail.setText(StoragePreferences.getPreferences(HelperShopifyBuy._context,"checkout-email"));


        return rootView;
    }

    /**
     * This reads the form, stores it under the current addressType, hands it to HelperShopifyBuy,
     * then waits on a background task. The UI shows the progress bar and hides any earlier error
     * until that task reports. Province and country always come from the first pair of spinners,
     * whatever addressType is active; the second pair only goes into the billing address saved
     * from the shipping form when the same-address box is unchecked.
     */
    public void setAddress(){
        // Shown before any work so the user sees the wait. Only the tasks' onPostExecute hides it
        // again.
        progressBar.setVisibility(View.VISIBLE);
        errMessage.setVisibility(View.GONE);

        //txt
        EditText txtFirstname = (EditText) rootView.findViewById(R.id.addressfirstname);
        EditText txtLastname = (EditText) rootView.findViewById(R.id.addresslastname);
        EditText txtAddress = (EditText) rootView.findViewById(R.id.addressaddress);
        EditText txtCity = (EditText) rootView.findViewById(R.id.addresscity);
        EditText txtZip = (EditText) rootView.findViewById(R.id.addresszip);
        EditText txtEmail = (EditText) rootView.findViewById(R.id.checkoutemail);
        //SET ADDRESS

        StoragePreferences.setPreference(HelperShopifyBuy._context, "checkout-email", txtEmail.getText().toString().trim());

        // Every text field is trimmed, so surrounding spaces never reach storage or the helper.
        // Province is the visible text of the selected state, not its index.
        Address a = new Address();
        a.setFirstName(txtFirstname.getText().toString().trim());
        a.setLastName(txtLastname.getText().toString().trim());
        a.setAddress1(txtAddress.getText().toString().trim());
        a.setCity(txtCity.getText().toString().trim());
        a.setProvince(spinnerStates.getSelectedItem().toString());
        a.setZip(txtZip.getText().toString().trim());
        a.setCountryCode(countryCode);
        Log.e("SAVE ADDRESS",MainActivity.addressType);
        //SAVE ADDRESS
        saveAddress(a, MainActivity.addressType);
        // Shipping form with the same-address box unchecked: the billing address is this one in
        // the billing country and state, saved before the helper call so that it is not
        // overwritten with the shipping one; CheckoutFragment sends it.
        if (MainActivity.addressType.equals("shipping") && !_ckbBilling.isChecked()) {
            // Reading back what saveAddress just wrote gives a copy of a's name, street, city and
            // zip, and only province and country are then replaced from the second pair. Example:
            // a US shipping address with France picked in the billing pair is saved as billing
            // with countrycode FR and the chosen French state.
            Address b = getAddress(MainActivity.addressType);
            b.setProvince(spinnerStatesB.getSelectedItem().toString());
            b.setCountryCode(countryCodeB);
            saveAddress(b, "billing");
            // Within this file, "shipping-billing" is written only in this branch, set to "0" when
            // a separate billing address has been saved.
            StoragePreferences.setPreference(HelperShopifyBuy._context, "shipping-billing", "0");
        }


        // addressType decides which helper call receives a. Both calls get the same trimmed email.
        if (MainActivity.addressType.equals("shipping")) {
            HelperShopifyBuy._setShippingInformation(a, txtEmail.getText().toString().trim());
        } else {
            HelperShopifyBuy._setBillingInformation(a, txtEmail.getText().toString().trim());
        }
        // AddressTask waits for the helper's _needToWait flag off the UI thread and picks the next
        // screen only once it clears.
        AddressTask cmdCall = new AddressTask();
        cmdCall.execute();
    }

    //WAIT WHILE A SHOPIFY BUY CALL IS IN PROGRESS
    private void _checkCallingShopify(){
        // Polls the flag every 150 ms and blocks the calling thread until it is false, so it must
        // run only from doInBackground, never on the UI thread. An interrupt is printed and the
        // loop keeps polling, so an interrupt alone never ends the wait.
        while(HelperShopifyBuy._needToWait)
        {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * First stage after submit. It waits for the address call, then shows an error, starts the
     * shipping-rates stage, or opens CheckoutFragment.
     */
    private class AddressTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            _checkCallingShopify();
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached during the wait. getString and
            // getFragmentManager below need it attached, so the result is dropped.
            if (!isAdded()) return;

            if (HelperShopifyBuy._isFault){
                // The _1 suffix marks a failure in the address stage and _2 one in the
                // shipping-rates stage, so the shared message still tells which stage failed.
                errMessage.setText(getString(R.string.checkout_address_error)+"_1");
                progressBar.setVisibility(View.GONE);
                errMessage.setVisibility(View.VISIBLE);
            }
            else {

                Log.e("REQUIRE-SHIPMENT", HelperShopifyBuy.IsRequireShipment + "");

                // The soft keyboard is closed before leaving the form so it does not stay open
                // over the next screen.
                View view = MainActivity._main.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) MainActivity._main.getSystemService(MainActivity._main.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Rates are fetched only when the helper says the cart needs shipping. A second
                // task then waits for that fetch before moving on.
                if (HelperShopifyBuy.IsRequireShipment) {
                    HelperShopifyBuy._fetchShippingRates();
                    //Thread Shipping Rates
                    ShippingRatesTask shipTask = new ShippingRatesTask();
                    shipTask.execute();
                } else {

                    progressBar.setVisibility(View.GONE);

                    // Replacing content_frame and adding the transaction to the back stack lets
                    // Back return to this form.
                    Fragment fragment = new CheckoutFragment();
                    fragment.onAttach(mActivity);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame, fragment);
                    ft.addToBackStack(null);
                    ft.commit();

                }
            }
        }
    }


    /**
     * Second stage, started only after the address stage succeeded and shipping is required. It
     * uses the same wait and the same detach guard.
     */
    private class ShippingRatesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            _checkCallingShopify();
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            if (!isAdded()) return;

            if (HelperShopifyBuy._isFault){
                errMessage.setText(getString(R.string.checkout_address_error)+"_2");
                progressBar.setVisibility(View.GONE);
                errMessage.setVisibility(View.VISIBLE);
            }
            else {
                //UPDATE UI
                progressBar.setVisibility(View.GONE);

                Fragment fragment = new CheckoutFragment();
                fragment.onAttach(mActivity);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();

            }
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the CheckoutFragment built in either task can be given this activity.
        this.mActivity = activity;
    }
/**
 * Stockage and Retrieve address
 */

    //SET ADDRESS INFORMATION
    private void saveAddress(Address a, String type){

        // Keys are the type followed by a field suffix, for example shipping-city or
        // billing-zipcode. getAddress reads exactly these keys, so the two lists must stay in
        // step.
        StoragePreferences.setPreference(HelperShopifyBuy._context, type+"-firstname", a.getFirstName());
        StoragePreferences.setPreference(HelperShopifyBuy._context, type+"-lastname", a.getLastName());
        StoragePreferences.setPreference(HelperShopifyBuy._context, type+"-address1", a.getAddress1());
        StoragePreferences.setPreference(HelperShopifyBuy._context, type+"-city", a.getCity());
        StoragePreferences.setPreference(HelperShopifyBuy._context, type+"-province", a.getProvince());
        StoragePreferences.setPreference(HelperShopifyBuy._context, type+"-zipcode", a.getZip());
        StoragePreferences.setPreference(HelperShopifyBuy._context, type+"-countrycode", a.getCountryCode());

    }

    /**
     * Builds an Address from the keys saveAddress writes for type. Nothing is checked, so a field
     * that was never saved comes back as whatever StoragePreferences returns for a missing key.
     */
    private Address getAddress(String type){
        Address a  = new Address();

        a.setFirstName(StoragePreferences.getPreferences(HelperShopifyBuy._context,type+"-firstname"));
        a.setLastName(StoragePreferences.getPreferences(HelperShopifyBuy._context,type+"-lastname"));
        a.setAddress1(StoragePreferences.getPreferences(HelperShopifyBuy._context,type+"-address1"));
        a.setCity(StoragePreferences.getPreferences(HelperShopifyBuy._context,type+"-city"));
        a.setProvince(StoragePreferences.getPreferences(HelperShopifyBuy._context,type+"-province"));
        a.setZip(StoragePreferences.getPreferences(HelperShopifyBuy._context,type+"-zipcode"));
        a.setCountryCode(StoragePreferences.getPreferences(HelperShopifyBuy._context,type+"-countrycode"));

        return a;
    }

}
