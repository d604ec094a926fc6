/*
 * Shows one course product from the store. onCreateView reads the "id" argument into the static id
 * and starts an Ion POST to the back-office URL for the course's equipment. It then inflates the
 * layout, builds a BuyClient and asks it for the product with that id. The two requests run
 * independently: the equipment reply appends title and image rows to layoutEquipment, and the
 * product reply fills the title, HTML body, first variant price and first image, then reveals the
 * purchase button. Both image paths strip the query string before loading.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Image;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.shopify.buy.model.Shop;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopifySingleCourseFragment extends Fragment {

    /**
     * Set from the fragment arguments in onCreateView and read by both the equipment request and
     * getProduct. Because it is static, every instance of this class shares the last value
     * written.
     */
    public static String id;
    private Activity mActivity;
    private View fView;

    private BuyClient buyClient;

    private TextView titleCourse;
    private TextView bodyCourse;
    private ImageView imageCourse;
    private TextView priceCourse;
    private Button buttonCourse;

    private String prHandle;

    /**
     * Posts the token, the request name and courseId as body parameters, then builds the equipment
     * section from the JSON reply. The reply must carry status, code and a data array, since
     * getString, getInt and getJSONArray throw when a key is missing. Any exception, including a
     * null result from a failed request, ends in the catch, which leaves the section as inflated.
     */
    private void getEquipmentCourse() {
        Log.e("APIRETURN","getEquipmentCourse");
        Ion.with(getActivity())
                .load(getResources().getString(R.string.backofficeurl))
                .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                .setBodyParameter("rquest", "getEquipmentCourse")
                .setBodyParameter("courseId",id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        try {
                            JSONObject json = new JSONObject(result);
                            String status= json.getString("status");
                            int code= json.getInt("code");
                            JSONArray _dataArray = json.getJSONArray("data");

                            ViewGroup layoutEquip = (ViewGroup)fView.findViewById(R.id.layoutEquipment);

                            // A non-empty array gets one bold heading row first. An empty array
                            // hides the whole section, and the loop below then adds nothing.
                            if(_dataArray.length()>0) {
                                TextView textViewDynamic = new TextView(getActivity());
                                textViewDynamic.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                textViewDynamic.setText(getResources().getString(R.string.label_equipment));
                                textViewDynamic.setTypeface(null, Typeface.BOLD);
                                layoutEquip.addView(textViewDynamic);
                            } else
                                layoutEquip.setVisibility(View.GONE);

                            // Each entry adds two views in order: its title text, then a
                            // full-width image. The image height follows the bitmap's proportions
                            // through adjustViewBounds with WRAP_CONTENT.
                            for(int i=0;i<_dataArray.length();i++) {
                                JSONObject _data = _dataArray.getJSONObject(i);

                                TextView txtEquipTitle = new TextView(getActivity());
                                txtEquipTitle.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                txtEquipTitle.setText(_data.getString("title"));
                                Log.e("APIRETURN",_data.getString("title"));
                                layoutEquip.addView(txtEquipTitle);

                                ImageView imgEquip = new ImageView(getActivity());
                                imgEquip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                imgEquip.setAdjustViewBounds(true);
                                imgEquip.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                // The query string is removed before loading, so
                                // "imgs/pan.jpg?v=3" becomes "imgs/pan.jpg".
                                String realUrlImg = stripQueryFromUrl(_data.getString("img_src"));
                                Log.e("APIRETURN",realUrlImg);


                                // The view is attached first, and Picasso fills it when the
                                // download finishes.
                                layoutEquip.addView(imgEquip);
                                    Picasso.with(getActivity())
                                            .load(realUrlImg)
                                            .into(imgEquip);

                                Log.e("APIRETURN",_data.toString());
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {// Inflate the layout for this fragment

        // getArguments must hold "id" as a numeric string, because getProduct below parses it with
        // Long.parseLong.
        id = getArguments().getString("id");

        // Only the request is started here. The views it touches are built later in its
        // asynchronous callback.
        getEquipmentCourse();
        fView = inflater.inflate(R.layout.shopify_singlecourse, container, false);

        titleCourse = (TextView) fView.findViewById(R.id.titleSingleCourse);
        bodyCourse = (TextView) fView.findViewById(R.id.textBody);
        imageCourse = (ImageView) fView.findViewById(R.id.imageSingleCourse);
        priceCourse = (TextView) fView.findViewById(R.id.productPrice);
        buttonCourse = (Button) fView.findViewById(R.id.btnPurchaseOnlineCourses);
        // Hidden until the product callback succeeds, so the purchase button appears only once
        // product data is on screen.
        buttonCourse.setVisibility(View.GONE);

        // Must run before getProduct below, which uses the buyClient it assigns. It throws if any
        // required store string is empty.
        initializeBuyClient();

        Callback<Product> callback = new Callback<Product>() {
            // Runs once the product arrives. It fills the views from the product and reveals the
            // purchase button as its last step.
            public void success(Product product) {
                titleCourse.setText(product.getTitle());

                bodyCourse.setText(Html.fromHtml(product.getBodyHtml()));

                prHandle = product.getHandle();

                List<ProductVariant> varProd = product.getVariants();
                // The price shown is the first variant's. With no variants, the price view keeps
                // its layout text.
                if(varProd.size()>0)
                    priceCourse.setText("$ "+varProd.get(0).getPrice());

                List<Image> prImgs = product.getImages();
                // Sentinel value: with no images, "nessuna?" passes through stripQueryFromUrl as
                // "nessuna", and that selects the placeholder drawable.
                String imgUrlFromS = "nessuna?";
                if(prImgs.size()>0)
                    imgUrlFromS = prImgs.get(0).getSrc();
                String realUrlImg = stripQueryFromUrl(imgUrlFromS);
                if(realUrlImg.equals("nessuna"))
                    imageCourse.setImageResource(R.drawable.noimagecourses);
                else {
                    Transformation transformation = new Transformation() {

                        // Scales the downloaded bitmap to the view's current width and to one
                        // third of the display height. On a 1920-pixel-tall display the height is
                        // (int)(1920 / 3.0) = 640. The source is recycled only when a new bitmap
                        // was created.
                        @Override
                        public Bitmap transform(Bitmap source) {
                            int targetWidth = imageCourse.getWidth();
                            WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                            int i = (int) (targetWidth * aspectRatio);
                            int targetHeight = (int) (size.y / 3.0);
                            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                            if (result != source) {
                                // Same bitmap is returned if sizes are the same
                                source.recycle();
                            }
                            return result;
                        }

                        @Override
                        public String key() {
                            // Picasso uses this string in its cache key. It is the same for every
                            // image and every view size.
                            return "transformation" + " desiredWidth";
                        }
                    };
                    Picasso.with(mActivity)
                            .load(realUrlImg)
                            .transform(transformation)
                            .into(imageCourse);
                }


                buttonCourse.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(BuyClientError retrofitError) {
            }
        };

        // Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
        // escapes onCreateView.
        buyClient.getProduct(Long.parseLong(id), callback);
        return fView;
    }

    /**
     * Reads shop_url, shopify_api_key and channel_id from string resources and throws
     * IllegalArgumentException if any of them is empty. It then builds the client and issues a
     * shop request whose callbacks ignore the result.
     */
    private void initializeBuyClient() {
        String shopUrl = getString(R.string.shop_url);
        if (TextUtils.isEmpty(shopUrl)) {
            throw new IllegalArgumentException("You must populate the 'shop_url' entry in strings.xml, in the form '<myshop>.myshopify.com'");
        }

        String shopifyApiKey = getString(R.string.shopify_api_key);
        if (TextUtils.isEmpty(shopifyApiKey)) {
            throw new IllegalArgumentException("You must populate the 'shopify_api_key' entry in strings.xml");
        }

        String channelId = getString(R.string.channel_id);
        if (TextUtils.isEmpty(channelId)) {
            throw new IllegalArgumentException("You must populate the 'channel_id' entry in the strings.xml");
        }

        String applicationName = "com.elvavan.elvavan_culinaryresearch";

        buyClient = new BuyClientBuilder()
                .shopDomain(shopUrl)
                .apiKey(shopifyApiKey)
                .appId(channelId)
                .applicationName(applicationName)
                .build();

        // Retrieve the shop information
        buyClient.getShop(new Callback<Shop>() {
            @Override
            public void success(Shop shop) {
                // Shop loaded
            }

            @Override
            public void failure(BuyClientError error) {
            }
        });
    }

    /**
     * Keeps the activity for the transformation and Picasso calls in the product callback, which
     * can run after onCreateView has returned.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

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
