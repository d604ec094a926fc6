/*
 * Shows one equipment product and lets the user add it to the cart or share it. onCreateView
 * registers the fragment as MainActivity.fragment, hides the content behind a progress bar and
 * sizes the image to a third of the screen height. It then asks the shared HelperShopifyBuy client
 * for the product with the "id" argument. On success the callback stores the product and its first
 * variant, fills the views, loads the image and reveals the content; on failure it opens
 * NoInternetFragment. buyEquipment, shareFacebookEquipment and nativeSharePrd read fields that
 * success sets, and onDestroy clears the MainActivity reference only if it still points here.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Image;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;

import java.util.List;

public class ShopifySingleEquipmentFragment extends Fragment {

    /**
     * Static, so every instance shares the last id read in onCreateView. The cart calls in
     * buyEquipment also use it.
     */
    public static String id;
    private Activity mActivity;
    private View fView;

    private TextView titleCourse;
    private TextView bodyCourse;
    private ImageView imageCourse;
    private TextView priceCourse;
    private Button buttonCourse;

    private String prHandle;
    /**
     * Stays null until the product callback succeeds. While it is null, buyEquipment does nothing.
     */
    private Product selectedProduct = null;
    private ProductVariant variant;

    private ProgressBar progressBar;
    private ScrollView scrollView1;
    /**
     * The image URL without its query, set in success and passed to HelperCart together with id.
     */
    private String realUrlImg;
    /**
     * Product link built from the handle in success and used as the Facebook share URL.
     */
    private String uriToShare;

    private void getEquipmentCourse() {
        Log.e("APIRETURN","getEquipmentCourse");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {// Inflate the layout for this fragment

        id = getArguments().getString("id");

        // Lets MainActivity reach this instance. onDestroy clears it again.
        MainActivity.fragment = this;

        fView = inflater.inflate(R.layout.shopify_singleequipment, container, false);

        scrollView1 = (ScrollView) fView.findViewById(R.id.scrollView1);
        // The content stays hidden behind the progress bar until success(). failure() shows the
        // no-internet screen instead.
        scrollView1.setVisibility(View.GONE);
        progressBar = (ProgressBar) fView.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        titleCourse = (TextView) fView.findViewById(R.id.titleSingleCourse);
        bodyCourse = (TextView) fView.findViewById(R.id.textBody);
        imageCourse = (ImageView) fView.findViewById(R.id.imageSingleCourse);
        // mActivity is already set here because onAttach runs before onCreateView. A
        // 1920-pixel-tall display gives a targetHeight of 640.
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        targetHeight = (int) (size.y / 3.0);
        // Changes the height on the view's existing layout params, before the first layout pass.
        ViewGroup.LayoutParams params = imageCourse.getLayoutParams();
        params.height = targetHeight;

        priceCourse = (TextView) fView.findViewById(R.id.productPrice);
        buttonCourse = (Button) fView.findViewById(R.id.btnPurchaseOnlineCourses);
        buttonCourse.setVisibility(View.GONE);

        // Called before HelperShopifyBuy._buyClient is read for getProduct below.
        HelperShopifyBuy._initBuyClient();

        Callback<Product> callback = new Callback<Product>() {
            public void success(Product product) {
                selectedProduct = product;
                // get(0) requires the product to have at least one variant.
                variant = product.getVariants().get(0);
                titleCourse.setText(product.getTitle());

                bodyCourse.setText(Html.fromHtml(product.getBodyHtml()));

                prHandle = product.getHandle();
                uriToShare = "http://storefront.example/products/" + prHandle;

                List<ProductVariant> varProd = product.getVariants();
                if (varProd.size() > 0)
                    priceCourse.setText("$ " + varProd.get(0).getPrice());

                List<Image> prImgs = product.getImages();
                // Sentinel value: with no images, "nessuna?" is stripped to "nessuna", and that
                // shows the placeholder drawable.
                String imgUrlFromS = "nessuna?";
                if (prImgs.size() > 0)
                    imgUrlFromS = prImgs.get(0).getSrc();
                realUrlImg = stripQueryFromUrl(imgUrlFromS);
                if (realUrlImg.equals("nessuna"))
                    imageCourse.setImageResource(R.drawable.noimagecourses);
                else {
                    // One loading drawable covers loading, an empty URI and failure. Images are
                    // cached on disk, decoded as RGB_565 and scaled exactly to the view.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.lecreabgloading)
                            .showImageForEmptyUri(R.drawable.lecreabgloading)
                            .showImageOnFail(R.drawable.lecreabgloading)
                            .cacheOnDisk(true)
                            .resetViewBeforeLoading(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .considerExifParams(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(realUrlImg, imageCourse, options);
                    // Tapping the image toggles between normal and double height
                    imageCourse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isImageFitToScreen starts false, so the first tap sets double height
                            // with FIT_XY, for example 640 to 1280. The next tap returns to
                            // targetHeight with CENTER_INSIDE.
                            if(isImageFitToScreen){
                                isImageFitToScreen=false;
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, targetHeight);
                                params1.gravity = Gravity.CENTER_HORIZONTAL;
                                imageCourse.setLayoutParams(params1);
                                imageCourse.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                imageCourse.setScaleType(ScaleType.CENTER_INSIDE);
                            }else{
                                isImageFitToScreen=true;
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, targetHeight*2);
                                params1.gravity = Gravity.CENTER_HORIZONTAL;
                                imageCourse.setLayoutParams(params1);
                                imageCourse.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                imageCourse.setScaleType(ScaleType.FIT_XY);
                            }
                        }
                    });
                }

                // The content replaces the progress bar only on success. failure() swaps the whole
                // screen instead.
                progressBar.setVisibility(View.INVISIBLE);
                scrollView1.setVisibility(View.VISIBLE);
                buttonCourse.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(BuyClientError retrofitError) {
                MainActivity._main.open(new NoInternetFragment(), true);
            }
        };

        // Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
        // escapes onCreateView.
        HelperShopifyBuy._buyClient.getProduct(Long.parseLong(id), callback);

        return fView;
    }

    /**
     * The cart changes, and showAddedItem says so, only when selectedProduct is set and
     * _prepareCheckout leaves _isFault false.
     */
    public void buyEquipment(View v) {
        Log.e("buyEquipment", id + " " + priceCourse);
        if(selectedProduct!=null) {
            HelperShopifyBuy._prepareCheckout(selectedProduct);
            if(!HelperShopifyBuy._isFault) {
                HelperCart.showAddedItem();
                // Records this product's id together with the stripped image URL taken from
                // success.
                HelperCart.addPrIdToImg(id, realUrlImg);
                HelperCart.refreshCartIcon();
            }
        }
    }

    /**
     * Builds the share from the title and plain body text currently shown, the product link set in
     * success, and the logo path appended to image_base_url. It then opens the share dialog on the
     * attached activity.
     */
    public void shareFacebookEquipment() {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentTitle(titleCourse.getText().toString())
                .setContentDescription(bodyCourse.getText().toString())
                .setContentUrl(Uri.parse(uriToShare))
                .setImageUrl(Uri.parse(getResources().getString(R.string.image_base_url) + "template/brand/imgs/logo.png"))
                .build();

        ShareDialog.show(mActivity, shareLinkContent);
    }

    /**
     * Opens the checkout web URL in a new, cleared task, first restricted to this app's own
     * package. If that throws, the package restriction is lifted so any handler can open it, and
     * if that also throws, onCheckoutFailure runs.
     */
    private void launchWebCheckout(Checkout checkout) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(checkout.getWebUrl()));
        try {
            intent.setPackage("com.elvavan.elvavan_culinaryresearch");
            startActivity(intent);
        } catch (Exception e) {
            // Fall back to any app able to open the checkout URL
            try {
                intent.setPackage(null);
                startActivity(intent);
            } catch (Exception e1) {
                onCheckoutFailure();
            }
        }
    }

    private void onCheckoutFailure() {
    }

    public void nativeSharePrd(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The share text is the share_equipment string followed by the product handle that success
        // stored. The same text is used as the chooser title.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_equipment) + prHandle);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_equipment) + prHandle));
    }

    /**
     * Keeps the activity for the display-size lookup in onCreateView and for the Facebook share
     * dialog.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the destroyed screen, its views and its activity go.
        if (MainActivity.fragment == this)
            MainActivity.fragment = null;
    }
    /**
     * Image height in pixels, one third of the display height. It is set in onCreateView and
     * reused by the tap toggle.
     */
    int targetHeight;
    /**
     * True while the image is shown at double height.
     */
    boolean isImageFitToScreen=false;

    /**
     * Cuts at the last '?', so "a?b?c" becomes "a?b".
     */
    private String stripQueryFromUrl(String url) {
        int queryStart = url.lastIndexOf('?');
        // URL without a query string is returned unchanged
        if (queryStart < 0)
            return url;
        return url.substring(0, queryStart);
    }
}
