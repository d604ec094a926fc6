/*
 * Static helpers shared by the cart screens, working on shared state rather than on instances.
 * They keep a product-id-to-image lookup, switch the app bar cart icon between red and plain from
 * the number of cart lines, size a list view to its rows, and check whether an id is already in
 * CartFragment.sItems. refreshCartQuantity rebuilds HelperShopifyBuy._cart and IsRequireShipment
 * from CartFragment.sItems, so sItems must be filled first. addOrdersToSite then reads the same
 * _cart to send the bought product ids to the back office.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.shopify.buy.model.CartLineItem;
import com.shopify.buy.model.ProductVariant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HelperCart {
    //contains read orders by user
    public static String[] OrdersUser = null;
    //contains courses already in Cart for any refresh
    public static ArrayList<String> TmpCourseCart = new ArrayList<String>();

    //contiene mappatura ID PRODOTTO - IMMAGINE
    public static List<HashMap<String,String>> mappingPrIdToImg = new ArrayList<>();
    /**
     * Each call adds a new one-entry map without checking for the id, so an id added twice gives
     * two entries.
     */
    public static void addPrIdToImg(String PrId,String imgUrl){
        //add to list
        HashMap<String,String> appo = new HashMap<String, String>();
        appo.put(PrId,imgUrl);
        mappingPrIdToImg.add(appo);
    }
    /**
     * Scans the entries in insertion order and returns the first match, so with duplicates the
     * image added first wins; an unknown id gives "".
     */
    public static String getImgFromPrId(String PrId){
        //find element
        for (HashMap<String, String> o : mappingPrIdToImg){
            for (HashMap.Entry<String, String> param : o.entrySet()) {
                String sPrId = param.getKey();
                if (sPrId.equals(PrId)){
                    return param.getValue();
                }
            }
        }
        return "";
    }

    public static void resetMappingPrIdToImg(){
        mappingPrIdToImg.clear();
    }

    //carica icona App bar red
    public static void loadIconAppBarCartRed(){
        // Assumes the cart action is item 0 of the menu; before the menu exists (m_menu null) the
        // call does nothing.
        if (MainActivity.m_menu!=null)
            MainActivity.m_menu.getItem(0).setIcon(MainActivity._main.getResources().getDrawable(R.drawable.ic_shopping_cart_red));
    }
    //carica icona App Bar classic
    public static void loadIconAppBarCartClassic(){
        if (MainActivity.m_menu!=null)
            MainActivity.m_menu.getItem(0).setIcon(MainActivity._main.getResources().getDrawable(R.drawable.ic_shopping_cart));
    }

    //modifica icona carrello in U menu dipendente dallo stato
    public static void refreshCartIcon(){
        // Shows the red icon when the cart has at least one line; any exception, such as a null
        // _cart, falls back to the plain icon.
        try{
            if (HelperShopifyBuy._cart.getLineItems().size()>0){
                //load red Image
                HelperCart.loadIconAppBarCartRed();
            } else {
                //load infact
                HelperCart.loadIconAppBarCartClassic();
            }
        }catch (Exception ex){
            HelperCart.loadIconAppBarCartClassic();
        }
    }

    /**
     * Shows a modal, title-less confirmation built from dialog_itemaddtocart, closed only by its
     * dismiss button.
     */
    public static void showAddedItem(){
        final Dialog dialog = new Dialog(MainActivity._main);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_itemaddtocart);
        Button btn = (Button) dialog.findViewById(R.id.dismiss);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close dialog
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //expand List View
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean isEditEnabled) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // Every row counts as 280 px whatever its content, so 3 rows with a 2 px divider give
        // 3*280 + 2*2 = 844 px.
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        // fixed height per row
        int px = 280;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight += px;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Fixing the height lets the whole list be shown at once, for example inside a scrolling
        // parent, without the list scrolling on its own.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    //verify if course already in cart
    public static boolean LwCourseIsinCart(String PrId){
        // Compares PrId with getId() of each item in CartFragment.sItems and stops at the first
        // match; a null or empty list gives false.
        Log.e("LWCourseIsIncart","verifica");
        if (CartFragment.sItems!=null){
            if (CartFragment.sItems.size()>0){
                for(int k=0; k< CartFragment.sItems.size(); k++){
                    //get ID Variant of this object
                    String id = CartFragment.sItems.get(k).getId();
                    Log.e("VERIFICA",PrId+"-"+id);
                    //item already in cart
                    if (id.equals(PrId)){
                        return true;
                    }
                }
            }
        }
        Log.e("LWCourseIsIncart","non c'è");
        return false;
    }

    //log my cart
    public static void LogMyCart(){
        // Logs variant id, product id and title for each cart line, then the shipping flag; _cart
        // must not be null.
        for (int k = 0; k < HelperShopifyBuy._cart.getLineItems().size(); k++) {
            CartLineItem lineItem=HelperShopifyBuy._cart.getLineItems().get(k);
            ProductVariant item=lineItem.getVariant();
            Log.e("MYCARTLOG",item.getId()+"-"+item.getProductId()+"-"+lineItem.getTitle());
        }
        Log.e("RICHIEDE SPEDIZIONE ",""+HelperShopifyBuy.IsRequireShipment);
    }

    //QUANDO CARICO LA FRAGMENT CART UNA VOLTA, RICONTROLLO TUTTO PER VEDERE CHE è A POSTO
    public static void refreshCartQuantity(){
        // Empties _cart and re-adds every variant from CartFragment.sItems with its quantity, so
        // the cart matches the list shown on screen; sItems must not be null.
        Log.e("REFRESHCARTQUANTITY","LANCIO IL REFRESH visivo");
        //recupero carrello
        HelperShopifyBuy._cart.clear();
        //reset shipping, recomputed below
        HelperShopifyBuy.IsRequireShipment = false;
        //REFRESH ALL DATA
        for(int k=0; k< CartFragment.sItems.size(); k++){
            //Retreive product Variant
            ProductVariant p = CartFragment.sItems.get(k).getVariant();
            Log.e("REFRESHCARTQUANTITY",p.getProductId()+"-"+p.getProductTitle());
            //add variant to Cart
            HelperShopifyBuy._cart.addVariant(p);
            // Quantity is cast to int before being set on the re-added variant.
            HelperShopifyBuy._cart.setVariantQuantity(p,(int) CartFragment.sItems.get(k).getQuantity());
            //set variant require shipping
            HelperShopifyBuy.IsRequireShipment = HelperShopifyBuy.IsRequireShipment || p.isRequiresShipping();
        }
        // The logs also read _checkout, so it must already exist when this runs.
        Log.e("Oggetti nel carrello",""+HelperShopifyBuy._cart.getLineItems().size());
        Log.e("Prezzo Sub Total",""+HelperShopifyBuy._cart.getSubtotal());
        Log.e("Qt checkout",""+HelperShopifyBuy._checkout.getTotalQuantity());
        Log.e("PREZZO TOTALE",HelperShopifyBuy._checkout.getTotalPrice());
        refreshCartIcon();
    }

    //add orders to Site
    public static void addOrdersToSite(){
        // Joins the product ids of the cart lines with "|", so ids 11, 22 and 33 give "11|22|33";
        // an empty cart gives "" and no request is sent.
        String orders = "";
        for (int i=0;i<HelperShopifyBuy._cart.getLineItems().size();i++){
            //add to string
            if (i>0){
                orders+="|"+HelperShopifyBuy._cart.getLineItems().get(i).getVariant().getProductId();
            }else{
                orders=""+HelperShopifyBuy._cart.getLineItems().get(i).getVariant().getProductId();
            }

        }
        //log Orders
        Log.e("ADD ORDERS SITE",orders);
        if (!orders.equals("")){
            //send orders to backoffice
            Ion.with(MainActivity._main)
                    .load(MainActivity._main.getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", MainActivity._main.getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", "AddOrderToUser")
                    .setBodyParameter("email", StoragePreferences.getPreferences(HelperShopifyBuy._context, "username"))
                    .setBodyParameter("orders",orders)
                            //asString on JsonObject
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            try {
                                // Any code other than 200, and any exception such as a null or
                                // non-JSON reply, opens NoInternetFragment, since the order was
                                // not recorded.
                                JSONObject json = new JSONObject(result);
                                String _Rstatus = json.getString("status");
                                int _rCode = json.getInt("code");
                                // The order was not recorded: the back office refused it.
                                if (_rCode != 200)
                                    MainActivity._main.open(new NoInternetFragment(), true);
                            }catch (Exception ex){
                                ex.printStackTrace();
                                // No answer, or not one the back office gives: the order was not recorded.
                                MainActivity._main.open(new NoInternetFragment(), true);
                            }
                        }
                    });
        }
    }

}
