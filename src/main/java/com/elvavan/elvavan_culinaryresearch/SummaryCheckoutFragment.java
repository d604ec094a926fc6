/*
 * Shows an order summary built from static getters on HelperShopifyBuy and lets the user apply a
 * discount code. The apply button stores the trimmed code on the helper and starts CheckDiscount.
 * Its background step polls the helper's _needToWait flag until it clears, then redraws prices,
 * total and discount on the UI thread. When the helper reports a fault, the code is reset to empty
 * and ClearDiscountTask repeats the wait and redraw. doCreditCard moves on to the card form on the
 * back stack.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;

public class SummaryCheckoutFragment extends Fragment {

 
    /**
     * Views are kept as fields because both tasks update them after onCreateView has returned, so
     * they must be assigned before any task runs.
     */
    TextView errMessage;
ProgressBar progressBar;
    View rootView;
    LinearLayout layoutDiscount;
    Button applyDiscount;
    TextView promocode_type,txtProductPrice,txtShippingRatePrice,txtTotalPrice;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         rootView=inflater.inflate(R.layout.fragment_summarycheckout, container, false);

        TextView txtProductTile=(TextView)rootView.findViewById(R.id.summary_product_title);
        txtProductPrice=(TextView)rootView.findViewById(R.id.summary_product_price);
        TextView txtShippingRateTitle=(TextView)rootView.findViewById(R.id.summary_shipping_rate_title);
        txtShippingRatePrice=(TextView)rootView.findViewById(R.id.summary_shipping_rate_price);
        txtTotalPrice=(TextView)rootView.findViewById(R.id.summary_cart_total);
         promocode_type=(TextView)rootView.findViewById(R.id.promocode_type);

        // These values are read once here; later changes reach the screen only through the tasks'
        // onPostExecute.
        txtProductTile.setText(HelperShopifyBuy.getProductTitle()); //Nome Prodotto
        txtProductPrice.setText(HelperShopifyBuy.getProductPrice()); // Prezzo prodotto
        txtShippingRateTitle.setText(HelperShopifyBuy.getShipmentRateTitle());
        txtShippingRatePrice.setText(HelperShopifyBuy.getShipmentRatePrice());
        txtTotalPrice.setText(HelperShopifyBuy.getCartTotal());

       errMessage = (TextView) rootView.findViewById(R.id.errorMessage);

 
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
            // Publishes this instance through a static field of MainActivity.
            MainActivity.fragment=SummaryCheckoutFragment.this;
     layoutDiscount=(LinearLayout)rootView.findViewById(R.id.layoutDiscount);
      applyDiscount=(Button)rootView.findViewById(R.id.applyDiscount);
     applyDiscount.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

             // Shows progress and hides the old error and discount row, so nothing stale stays on
             // screen while the check waits.
             progressBar.setVisibility(View.VISIBLE);
             errMessage.setVisibility(View.GONE);
             layoutDiscount.setVisibility(View.GONE);
             EditText txtDiscountCode=(EditText)rootView.findViewById(R.id.discountCode);
             // The code is trimmed before it reaches the helper, e.g. " SAVE10 " is stored as
             // "SAVE10".
             HelperShopifyBuy._setDiscountCode(txtDiscountCode.getText().toString().trim());
             // A new task is made per tap, since an AsyncTask instance can be executed only once.
             CheckDiscount cmdDiscount=new   CheckDiscount();
             cmdDiscount.execute();

         }
     });

        return rootView;
    }


    /**
     * Started by CheckDiscount after a fault, once the code has been emptied: it waits for the
     * helper again and then redraws the summary from the helper's values.
     */
    private class ClearDiscountTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            _checkCallingShopify();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // getString needs an attached fragment, so a result arriving after the user has left
            // is dropped.
            if (!isAdded()) return;

            if (HelperShopifyBuy._isFault)
            {
                Log.e("SETDISCOUNTCODE",HelperShopifyBuy._error);
                errMessage.setVisibility(View.VISIBLE);
                errMessage.setText(getString(R.string.discount_error));

            }
            else
            {
                Log.e("SETDISCOUNTCODE","TUTTO OK");

                Log.e("SETDISCOUNTCODE","TUTTO OK");
                // The discount view is not cached as a field, so it is looked up on each redraw.
                TextView summary_cart_discount=(TextView)rootView.findViewById(R.id.summary_cart_discount);
                summary_cart_discount.setText(HelperShopifyBuy.getCartDiscount());


                txtProductPrice.setText(HelperShopifyBuy.getProductPrice()); // Prezzo prodotto

                txtShippingRatePrice.setText(HelperShopifyBuy.getShipmentRatePrice());


                txtTotalPrice.setText(  HelperShopifyBuy.getCartTotal());

                // Any type other than "shipping", "none" included, gets the percentage label; the
                // discount row is shown only when the type is not "none".
                if (HelperShopifyBuy.getDiscountType().equals("shipping"))
                {
                    promocode_type.setText(getString(R.string.promocode_shipping));
                }
                else
                {
                    promocode_type.setText(getString(R.string.promocode_percentage));
                }

                if (!HelperShopifyBuy.getDiscountType().equals("none"))
                {
                    layoutDiscount.setVisibility(View.VISIBLE);
                }



            }
            // Reached on both branches once the fragment is attached, so the spinner started by
            // the tap goes away.
            progressBar.setVisibility(View.GONE);

        }
    }







    /**
     * Runs after the user taps apply. It waits for the helper, then shows the new discount, prices
     * and total, or on a fault clears the code and hands over to ClearDiscountTask.
     */
    private class CheckDiscount extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {



                _checkCallingShopify();


            return null;


        }

        @Override
        protected void onPostExecute(String result) {

            // _isFault and _error are static state on the helper, read only after the wait has
            // ended.
            if (HelperShopifyBuy._isFault)
            {
                Log.e("SETDISCOUNTCODE",HelperShopifyBuy._error);
                progressBar.setVisibility(View.VISIBLE);

                // Clears the rejected code before ClearDiscountTask waits, so the next redraw reflects
                // the cart without it.
                HelperShopifyBuy._setDiscountCode("");
                ClearDiscountTask cmdTask = new ClearDiscountTask();
                cmdTask.execute();
                // Left before the result arrived: the code is cleared all the same, nothing is shown.
                if (!isAdded()) return;
                errMessage.setVisibility(View.VISIBLE);
                errMessage.setText(getString(R.string.discount_error));

            }
            else
            {
                // Same guard as ClearDiscountTask, taken before any getString call.
                if (!isAdded()) return;
                Log.e("SETDISCOUNTCODE","TUTTO OK");
                TextView summary_cart_discount=(TextView)rootView.findViewById(R.id.summary_cart_discount);
                summary_cart_discount.setText(HelperShopifyBuy.getCartDiscount());


                txtProductPrice.setText(HelperShopifyBuy.getProductPrice()); // Prezzo prodotto

                txtShippingRatePrice.setText(HelperShopifyBuy.getShipmentRatePrice());


                txtTotalPrice.setText(  HelperShopifyBuy.getCartTotal());

                if (HelperShopifyBuy.getDiscountType().equals("shipping"))
                {
                    promocode_type.setText(getString(R.string.promocode_shipping));
                }
                else
                {
                    promocode_type.setText(getString(R.string.promocode_percentage));
                }

                if (!HelperShopifyBuy.getDiscountType().equals("none"))
                {
                    layoutDiscount.setVisibility(View.VISIBLE);
                }



            }
            progressBar.setVisibility(View.GONE);

        }
    }




    /**
     * Blocks the calling thread, polling every 150 ms, and returns only once _needToWait is false.
     * Both callers are doInBackground methods, so the UI thread is not held. An interrupt is
     * printed and the loop keeps going.
     */
    private void _checkCallingShopify()
    {
        while (HelperShopifyBuy._needToWait)
        {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Replaces whatever is in content_frame with a new CreditCardFragment, passing an empty
     * arguments bundle. It calls onAttach by hand with MainActivity._main first, and
     * addToBackStack lets the back button return to this summary.
     */
    public void doCreditCard()
    {
   Fragment fragment = new CreditCardFragment();
        fragment.onAttach(MainActivity._main);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

}
