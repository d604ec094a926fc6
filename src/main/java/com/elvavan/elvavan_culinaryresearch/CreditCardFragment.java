/*
 * Collects card details on the checkout screen, hands them to HelperShopifyBuy and moves on to the
 * next screen once the Shopify call ends without a fault. onCreateView builds the form and refills
 * it from static fields kept from an earlier accepted entry. doCheckout checks the name, builds a
 * CreditCard, saves display copies in those statics, passes the card to _setCreditCard and starts
 * CreditCardTask. Every task here waits on a background thread until HelperShopifyBuy._needToWait
 * clears, then reads HelperShopifyBuy._isFault on the main thread. The completion tasks chain in
 * order: finish the checkout, poll its status, then show PaymentCompleteFragment.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.dummy.FourDigitCardFormatWatcher;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.shopify.buy.model.CreditCard;

public class CreditCardFragment extends Fragment {
    /**
     * Set in onAttach and later used as the host passed to PaymentCompleteFragment.
     */
    private Activity mActivity;
    /**
     * These statics outlive each fragment instance, so a new form can be refilled from the last
     * entry that passed the name check; NumberCC keeps only a masked number and DateCC a
     * month/year pair for display.
     */
    public static String NumberCC = "";
    public static String RealNumberCC = "";
    public static String NameCC = "";
    public static String DateCC = "";
    public static String MonthCC = "";
    public static String YearCC = "";
    View rootView;
    TextView errMessage;
    ProgressBar progressBar;
    // constructor
    public CreditCardFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_creditcard, container, false);
        //set Fragment to Main
        MainActivity.fragment = this;
        //get text Error
        errMessage = (TextView) rootView.findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        final EditText txtCreditCard = (EditText) rootView.findViewById(R.id.checkout_edit_creditcard);
        // The watcher reformats typing in the number field, so the text read back may contain
        // spaces that doCheckout strips before building the card.
        txtCreditCard.addTextChangedListener(new FourDigitCardFormatWatcher());
        // NameCC is written only by a doCheckout call that passed the two-word name check, so a
        // non-empty value means a full earlier entry exists; the verification code is never stored
        // and stays blank.
        if (!NameCC.equals("")){
            TextView txtNumber = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard);
            txtNumber.setText(RealNumberCC);
            TextView txtName = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_name);
            txtName.setText(NameCC);
            TextView txtMonth = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_month);
            txtMonth.setText(MonthCC);
            TextView txtYear = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_year);
            txtYear.setText(YearCC);
        }
        return rootView;
    }
    /**
     * Reads the five fields, and only when the name has at least two words stores the card and
     * starts the async wait; otherwise it shows the declined message and contacts nothing.
     */
    public void doCheckout(){
        //RESET ERROR MESSAGE
        errMessage.setVisibility(View.GONE);
        //call EditText Field
        TextView txtNumber = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard);
        TextView txtName = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_name);
        TextView txtMonth = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_month);
        TextView txtYear = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_year);
        TextView txtCCV = (TextView) rootView.findViewById(R.id.checkout_edit_creditcard_csv);
        //Get Name and Cognome
        String Name = txtName.getText().toString().trim();
        // Splits on runs of whitespace, so "First Middle Last" gives FirstName "First" and
        // LastName "Middle", and the third word is not sent; an empty field gives one empty
        // element and falls into the error branch.
        String[] splited = Name.split("\\s+");
        String FirstName = splited[0];
        String LastName = "";
        if (splited.length>1){
            LastName = splited[1];
            //Set Credit Card
            CreditCard c = new CreditCard();
            c.setFirstName(FirstName.trim());
            c.setLastName(LastName.trim());
            c.setMonth(txtMonth.getText().toString().trim());
            c.setYear(txtYear.getText().toString().trim());
            c.setVerificationValue(txtCCV.getText().toString().trim());
            // Spaces are removed only for the card sent to Shopify, so "4111 1111 1111 1111" is
            // sent as "4111111111111111", while RealNumberCC below keeps the spaced form for
            // refilling the field.
            c.setNumber(txtNumber.getText().toString().trim().replace(" ", ""));
            //refresh Number
            RealNumberCC = txtNumber.getText().toString().trim();
            NameCC = Name;
            String NumberAppo = txtNumber.getText().toString().trim();
            // Keeps only the last four characters, so "4111 1111 1111 1111" becomes
            // "xxxx-xxxx-xxxx-1111"; the field needs at least four characters or substring throws.
            NumberCC = "xxxx-xxxx-xxxx-"+NumberAppo.substring(NumberAppo.length()-4);
            DateCC = txtMonth.getText().toString().trim()+"/"+txtYear.getText().toString().trim();
            MonthCC = txtMonth.getText().toString().trim();
            YearCC = txtYear.getText().toString().trim();

            //call Set Credit card Asyn
            HelperShopifyBuy._setCreditCard(c);
            //set items Async
            CreditCardTask cmTask = new CreditCardTask();
            // The task reads only _needToWait and _isFault, so the outcome it acts on is whatever
            // state _setCreditCard leaves in those flags.
            cmTask.execute();
        }else{
            //show error
            errMessage.setText(getString(R.string.card_declined));
            errMessage.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Waits off the main thread for the card call to finish, then, if no fault is flagged, hides
     * the keyboard and replaces the content with CheckoutFragment.
     */
    private class CreditCardTask extends AsyncTask<Void , Void , String>{

        @Override
        protected String doInBackground(Void... params) {
            //check calls
            _checkCallingShopify();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The user may have left the card form while the card was being stored.
            if (!isAdded()) return;

            // The isAdded guard above is needed because getFragmentManager and the transaction
            // below need this fragment to still be attached.
            if (!HelperShopifyBuy._isFault){
                // TUTTO OK
                Log.e("_setCreditCard", "TUTTO OK");
                //nascondo la tastiera se c'è
                View view = MainActivity._main.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)MainActivity._main.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The bundle is empty; addToBackStack lets Back return to this card form.
                final Fragment fragment = new CheckoutFragment();
                //attach Activity
                fragment.onAttach(MainActivity._main);
                // Adding data in Arguments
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

    /**
     * Polls the shared flag every 150 ms and blocks the calling thread until it clears, so it is
     * only called from doInBackground; an interrupt is printed and the loop keeps waiting.
     */
    private void _checkCallingShopify(){
        while (HelperShopifyBuy._needToWait){
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * After a completion call, waits for it to end and, with no fault, starts status polling and
     * chains checkCheckoutCompleting to wait for that result; a fault is only logged.
     */
    private class checkoutCompleting extends AsyncTask<Void , Void , String> {

        @Override
        protected String doInBackground(Void... params) {
            //check calls
            _checkCallingShopify();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (!HelperShopifyBuy._isFault) {
                // TUTTO OK
                Log.e("_completeCheckout", "TUTTO OK");
                //poll checkout
                HelperShopifyBuy.pollCheckoutCompletionStatus();
                checkCheckoutCompleting checkTask = new checkCheckoutCompleting();
                checkTask.execute();
            } else {
                //errore
                Log.e("_completeCheckout", HelperShopifyBuy._error);
            }
        }
    }

    /**
     * Waits for the status poll to finish, then shows PaymentCompleteFragment on success or the
     * declined text on a fault.
     */
    private class checkCheckoutCompleting extends AsyncTask<Void , Void , String> {

        @Override
        protected String doInBackground(Void... params) {
            //check calls
            _checkCallingShopify();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The user may have left the card form while the payment was being checked.
            if (!isAdded()) return;

            // The code after this if/else runs in both cases, stopping the progress bar and making
            // the error text view visible.
            if (!HelperShopifyBuy._isFault) {
                // TUTTO OK
                Log.e("_checkCheckoutComp", "TUTTO OK");
                final Fragment fragment = new PaymentCompleteFragment();
                fragment.onAttach(mActivity);
                // create fragment
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            } else {
                //Errore
                Log.e("_checkCheckoutComp", HelperShopifyBuy._error);
                //show error
                errMessage.setText(getString(R.string.card_declined));
            }
            //stopo animazione progressbar
            progressBar.setVisibility(View.GONE);
            //rendo visibile error message
            errMessage.setVisibility(View.VISIBLE);
        }
    }
}
