/*
 * Shows the shopping cart screen. It builds list rows from the line items of the shared cart in
 * HelperShopifyBuy, shows a subtotal and a fixed shipping figure, and lets the user toggle edit
 * mode, enter a promo code, open the privacy policy or start checkout. Checkout and promo checks
 * each run an AsyncTask whose background step just waits until HelperShopifyBuy._needToWait is
 * false; then HelperShopifyBuy._isFault and _error are read on the UI thread to choose what
 * happens next. While it is showing, the fragment is registered in MainActivity.fragment, and
 * onDestroy clears that field only if it still points here.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.adapter.CartItemListViewAdapter;
import com.elvavan.elvavan_culinaryresearch.dummy.CartItemContent;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.shopify.buy.model.CartLineItem;
import com.shopify.buy.model.ProductVariant;

import java.util.ArrayList;

/**
 * Several layout and address fields here are never assigned in this class; the screen's state
 * lives mostly in the shared HelperShopifyBuy and HelperCart statics.
 */
public class CartFragment extends Fragment {

    View rootView;
    private Activity mActivity;

    // layout elements
    CheckBox _ckbBilling;
    TextView errMessage;
    Button btnCheckout;
    Button btnEditCart;
    EditText txtPromoCode;
    TextView txtAddPromo;
    LinearLayout _layoutBilling;
    ProgressBar progressBar;
    RelativeLayout rLError;
    Spinner spinnerCountryrCode, spinnerCountryrCodeB, spinnerStates, spinnerStatesB;

    // menu
    ArrayAdapter<CharSequence> dataAdapterStates;
    ArrayAdapter<CharSequence> dataAdapterStatesB;

    // address
    String countryCode = "", countryCodeB = "", state = "";
    int positionAddressState = 0, positionAddressStateB = 0;

    // cart
    boolean cartInEditMode = false;

    // list
    public static ArrayList<CartItemContent> sItems;
    private CartItemListViewAdapter sAdapter;
    ListView sListView;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Registers this instance as the current screen before any view exists, so anything that
        // reads MainActivity.fragment during inflation already sees the cart.
        MainActivity.fragment = CartFragment.this;
        rootView = inflater.inflate( R.layout.fragment_cart_list, container, false );

        rLError = (RelativeLayout) rootView.findViewById( R.id.rLayouErr );
        rLError.setVisibility( View.GONE );
        errMessage = (TextView) rootView.findViewById( R.id.errMessage );


        btnCheckout = (Button) rootView.findViewById( R.id.checkout_credit_card );
        btnCheckout.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                // The login flag is stored as a string, so any value other than "true" sends the
                // user to NewSignInFragment, pushed on the back stack so Back returns to the cart.
                if ( StoragePreferences.getPreferences( HelperShopifyBuy._context, "islogged" ).equals( "true" ) ) {
                    // The task never starts checkout itself; it only waits on _needToWait and then
                    // reads _isFault, so InitCheckout has to be called before the task is
                    // executed.
                    HelperShopifyBuy.InitCheckout();
                    InitCheckoutTask cmTask = new InitCheckoutTask();
                    cmTask.execute();

                } else {
                    MainActivity.fragment = new NewSignInFragment();
                    MainActivity.fragment.onAttach( MainActivity._main );
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace( R.id.content_frame, MainActivity.fragment );
                    //the line that will add the statement to the back stack
                    ft.addToBackStack( null );
                    // Commit the change
                    ft.commit();
                }
            }
        } );

        btnEditCart = (Button) rootView.findViewById( R.id.cart_edit_btn );
        btnEditCart.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {

                // Entering edit mode only switches the adapter; leaving it also pushes the edited
                // quantities through HelperCart.refreshCartQuantity and redraws the subtotal, so
                // changes count only when the user presses Done.
                if ( cartInEditMode == false ) {
                    btnEditCart.setText( R.string.cart_edit_done );
                    sAdapter.setEditModeEnabled( true );

                } else {
                    btnEditCart.setText( R.string.cart_edit );
                    sAdapter.setEditModeEnabled( false );
                    HelperCart.refreshCartQuantity();
                    refreshCartView();
                    HelperCart.LogMyCart();
                }
                sAdapter.notifyDataSetChanged();
                // The list is sized to its children, so its height is recalculated after every
                // mode switch because the rows change between modes.
                HelperCart.setListViewHeightBasedOnChildren( sListView, true );
                // The flag is flipped only after the UI update, so the branch above always sees
                // the mode being left.
                cartInEditMode = cartInEditMode ? false : true;
            }
        } );
        // With a null or empty cart there is nothing to edit, so the button is hidden; it is not
        // shown again by later code in this class.
        if ( HelperShopifyBuy._cart == null || HelperShopifyBuy._cart.getSize() == 0 )
            btnEditCart.setVisibility( View.GONE );

        // get cart items
        sItems = new ArrayList<CartItemContent>();
        // The adapter keeps the same sItems list that getItemCart fills, so rows appear once
        // notifyDataSetChanged runs.
        sAdapter = new CartItemListViewAdapter( getActivity(), R.layout.fragment_cart_list,
                sItems );
        sListView = (ListView) rootView.findViewById( android.R.id.list );
        sListView.setAdapter( sAdapter );
        sListView.setDivider( null );
        getItemCart();
        // Sized after getItemCart so the measured height includes every cart row.
        HelperCart.setListViewHeightBasedOnChildren( sListView, false );

        // add totals info
        refreshCartView();

        // add promo
        TextView btnAdd = (TextView) rootView.findViewById( R.id.promo_button );
        btnAdd.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                addPromoToCart();
            }
        } );

        // about policy button
        TextView btnPolicy = (TextView) rootView.findViewById( R.id.policy );
        btnPolicy.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                MainActivity.fragment = new PrivacyPolicyFragment();
                MainActivity.fragment.onAttach( MainActivity._main );
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace( R.id.content_frame, MainActivity.fragment );
                //the line that will add the statement to the back stack
                ft.addToBackStack( null );
                // Commit the change
                ft.commit();
            }
        } );

        return rootView;

    }

    private void getItemCart() {

        if ( HelperShopifyBuy._cart != null ) {
            // Logs the cart's size next to its line item count.
            Log.e( "CART_FRAGMENT", HelperShopifyBuy._cart.getSize() + " - " + HelperShopifyBuy._cart.getLineItems().size() );

            for ( int i = 0; i < HelperShopifyBuy._cart.getLineItems().size(); i++) {

                ProductVariant p = HelperShopifyBuy._cart.getLineItems().get( i ).getVariant();
                CartLineItem c = HelperShopifyBuy._cart.getLineItems().get( i );
                // Concatenating with an empty string turns the product id into the string key used
                // by TmpCourseCart and getImgFromPrId.
                String id_product = p.getProductId() + "";
                String pType = "";
                // Products whose id is in HelperCart.TmpCourseCart are tagged "LW_COURSE"; all
                // others get an empty type.
                if ( HelperCart.TmpCourseCart.contains( id_product ) )
                    pType = "LW_COURSE";

                // The OR only ever raises the flag and this class never lowers it: for three items
                // where only the second needs shipping, it becomes true at the second and stays
                // true.
                HelperShopifyBuy.IsRequireShipment = HelperShopifyBuy.IsRequireShipment || p.isRequiresShipping(); // set to true if at least one item needs shipment

                CartItemContent cartItem = new CartItemContent( p.getProductTitle(), HelperCart.getImgFromPrId( id_product ), id_product, c.getPrice(), c.getQuantity(), p, pType );
                sItems.add( cartItem );
            }
            // One refresh after the loop instead of one per added row.
            sAdapter.notifyDataSetChanged();
        }
    }

    private void refreshCartView() {
        TextView txtTotalCart = (TextView) rootView.findViewById( R.id.subtotal );
        // The subtotal comes ready formatted from HelperShopifyBuy; shipping is always the
        // currency symbol plus " 14.99", whatever the cart holds.
        txtTotalCart.setText( HelperShopifyBuy.getCartRAMTotal() );

        TextView txtShippingCost = (TextView) rootView.findViewById( R.id.shipping_cost );
        txtShippingCost.setText( HelperShopifyBuy.getSymbolCurrency() + " 14.99" );
    }

    private void initShippingRate() {
    }

    public void addPromoToCart() {

        Log.e( "CLICK PROMO", "cliccato su add promo" );

        // Hides any error from an earlier promo attempt before a new one starts.
        rLError.setVisibility( View.GONE );

        final Dialog dialog = new Dialog( MainActivity._main );
        dialog.setTitle( R.string.promocode );

        //We get the screen size of the device.
        Rect displayRectangle = new Rect();
        Window window = MainActivity._main.getWindow();
        // Reads the visible area of the activity window so the dialog can be sized relative to the
        // screen.
        window.getDecorView().getWindowVisibleDisplayFrame( displayRectangle );


        LayoutInflater inflater = (LayoutInflater) MainActivity._main.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate( R.layout.dialog_promocode, null );

        //We have to keep the size of the window.
        layout.setMinimumWidth( (int) ( displayRectangle.width() * 0.9f ) );
        // With a 1080 by 1920 visible frame, the minimum size becomes 972 (1080 × 0.9) by 576
        // (1920 × 0.3).
        layout.setMinimumHeight( (int) ( displayRectangle.height() * 0.3f ) );

        dialog.setContentView( layout );


        Button btn = (Button) dialog.findViewById( R.id.btn1 );

        btn.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {

                // The code is read only when the button is pressed and is trimmed, so a blank
                // field passes an empty string to _setDiscountCode.
                txtPromoCode = (EditText) dialog.findViewById( R.id.promo_code );
                HelperShopifyBuy._setDiscountCode( txtPromoCode.getText().toString().trim() );
                CheckDiscount cmdDiscount = new CheckDiscount();
                cmdDiscount.execute();

                // The dialog closes at once without waiting; the result shows up later in the
                // error panel.
                dialog.dismiss();

            }
        } );

        dialog.show();

    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        mActivity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the destroyed screen, its views and its activity go.
        if ( MainActivity.fragment == this )
            MainActivity.fragment = null;
    }

    /**
     * check if the app is already calling to shopify api, if yos so wait
     */
    private void _checkCallingShopify() {

        // if we have already done a calling to shopify, or we are doing it again wait.
        while ( HelperShopifyBuy._needToWait ) {
            // Runs on the AsyncTask worker thread and checks every 150 ms. An interrupt is printed
            // and the loop keeps going, and there is no upper bound on the wait.
            try {
                Thread.sleep( 150 );
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits for any pending Shopify call, then opens CheckoutFragment if no fault was recorded.
     */
    private class InitCheckoutTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground( Void... params ) {
            _checkCallingShopify();

            return null;
        }

        @Override
        protected void onPostExecute( String result ) {

            // The user may have left the cart while the checkout was being created.
            if ( !isAdded() )
                return;
            // A failed checkout is only logged; the cart stays on screen with no message for the
            // user.
            if ( HelperShopifyBuy._isFault ) {
                Log.e( "INIT CHECKOUT", HelperShopifyBuy._error );
            } else {
                Log.e( "INIT CHECKOUT", "TUTTO OK" );

                // The checkout screen replaces the cart and goes on the back stack, so Back
                // returns to the cart.
                Fragment fragment = new CheckoutFragment();
                fragment.onAttach( MainActivity._main );
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace( R.id.content_frame, fragment );
                //the line that will add the statement to the back stack
                ft.addToBackStack( null );
                // Commit the change; the app may have gone to the background meanwhile.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Waits for the discount call to settle, then shows or hides the cart's error panel depending
     * on _isFault.
     */
    private class CheckDiscount extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground( Void... params ) {
            _checkCallingShopify();

            return null;
        }

        @Override
        protected void onPostExecute( String result ) {

            if ( HelperShopifyBuy._isFault ) {
                Log.e( "SETDISCOUNTCODE", HelperShopifyBuy._error );
                // The rejected code is reset to empty before the isAdded check, so it is dropped
                // even when the screen is already gone.
                HelperShopifyBuy._setDiscountCode( "" );
                // The user may have left the cart while the code was being checked.
                if ( !isAdded() )
                    return;
                // Both the message view and its surrounding panel are made visible, since the
                // panel was hidden when the dialog opened.
                errMessage.setVisibility( View.VISIBLE );
                errMessage.setText( getString( R.string.discount_error ) );
                rLError.setVisibility( View.VISIBLE );
            } else {
                Log.e( "SETDISCOUNTCODE", "TUTTO OK" );
                rLError.setVisibility( View.GONE );
            }
        }
    }

}
