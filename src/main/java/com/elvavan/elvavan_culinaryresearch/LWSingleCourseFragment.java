/*
 * Shows one course. The host activity must attach first, because onAttach stores mActivity and
 * onCreateView uses it to size the image. onCreateView copies the "id" argument into the static
 * id, inflates the layout with the content hidden behind a progress bar, wires the purchase and
 * follow buttons, then calls getSingleCourse. That method posts to the backoffice URL, fills
 * price, image, title and description from the JSON reply, picks a button from HelperCart state,
 * and asks the Shopify buy client for the product, whose callback finally swaps the progress bar
 * for the scroll view. getEquipmentCourse and signInOffsiteCourse send their own requests and
 * write into views found in fView, so they need onCreateView to have run.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Product;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LWSingleCourseFragment extends Fragment {

	private TextView locationCourse;

	private TextView bodyCourse;

	private TextView titleCourse;

	private ImageView imageCourse;

	private ProgressBar progressBar;

	private TextView availabilityCourse;

	/**
	 * Static, so every instance shares one value: each onCreateView overwrites it, and the request
	 * callbacks read it later rather than a copy taken when they were sent.
	 */
	public static String id;

	private TextView priceCourse;

	private TextView dateCourse;

	private Button buttonCourse;
	private Button buttonFollow;

	private Product selectedProduct;

	/**
	 * Both come from the course reply. ShopifyId is parsed as a long to fetch the product and is
	 * the key the cart uses. TitleId goes to FollowCourseFragment in its arguments.
	 */
	private String ShopifyId, TitleId;

	/**
	 * Root view inflated in onCreateView, kept so click handlers and later callbacks can look up
	 * views inside it.
	 */
	private View fView;

	private ScrollView scrollView1;

	private String prHandle;

	/**
	 * Set in onAttach, which runs before onCreateView, so the screen size lookup there and in the
	 * image transformation can use it.
	 */
	private FragmentActivity mActivity;

	private YouTubePlayer YPlayer;

	private String paramYouTube, realUrlImg;

	private FrameLayout youTubeFrame;

	private YouTubePlayerSupportFragment youTubePlayerFragment;

	TextView txtError;

	/**
	 * Becomes true only when the user's orders list the course id and the course is not in the
	 * cart.
	 */
	private boolean IsBought = false;


	/**
	 * Sends the request for the course in id, with the language fixed to "en". Everything after it
	 * happens in the callback, on the reply.
	 */
	private void getSingleCourse() {
		String language = "en";
		Log.e("GETSINGLECOURSE", "Recupero singolo corso: " + LWSingleCourseFragment.id);

		Ion
				.with(this.getActivity())
				.load(this.getResources().getString(
						R.string.backofficeurl))
				.setBodyParameter(
						"token",
						this.getResources().getString(
								R.string.lecreaapi_token))
				.setBodyParameter("rquest", "getSingleLWCourse")
				.setBodyParameter("language", language)
				.setBodyParameter("courseId", LWSingleCourseFragment.id)
				.asString().setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						// Any exception in this block, including one from a null or non-JSON result
						// after a network error, opens the no-internet screen in place of the
						// course (unless this screen was left meanwhile).
						try {
							JSONObject json = new JSONObject(result);
							String _status = json.getString("status");
							int _rCode = json.getInt("code");
							JSONObject _data = json.getJSONObject("data");
							// The flag is compared as the string "1". With currency "EUR" and
							// discountPrice "19.90" the label reads "EUR 19.90"; any other flag
							// value shows the full price the same way.
							if (_data.getString("discountFlag").equals("1")) {
								LWSingleCourseFragment.this.priceCourse.setText(_data
										.getString("currency") + " " + _data.getString("discountPrice"));
							} else {
								LWSingleCourseFragment.this.priceCourse.setText(_data
										.getString("currency") + " " + _data.getString("price"));
							}

							realUrlImg = _data.getString("imgUrl");

							ShopifyId = _data.getString("shopify_product_id");

							TitleId = _data.getString("titleId");

							// A null or empty orders array, or one without this course id, shows
							// the purchase button. Only a match on the course id (not ShopifyId)
							// shows the follow button.
							if (HelperCart.OrdersUser!=null) {
								if (HelperCart.OrdersUser.length>0 && Arrays.asList(HelperCart.OrdersUser).contains(id)) {
									buttonFollow.setVisibility(View.VISIBLE);
									buttonCourse.setVisibility(View.GONE);
									IsBought = true;
								} else {
									buttonFollow.setVisibility(View.GONE);
									buttonCourse.setVisibility(View.VISIBLE);
									IsBought = false;
								}
							} else {
								buttonFollow.setVisibility(View.GONE);
								buttonCourse.setVisibility(View.VISIBLE);
								IsBought = false;
							}

							// Runs after the order check and overrides it: a course already in the
							// cart, looked up by ShopifyId, hides both buttons, even one already
							// bought.
							if (HelperCart.LwCourseIsinCart(ShopifyId)) {
								buttonFollow.setVisibility(View.GONE);
								buttonCourse.setVisibility(View.GONE);
								IsBought = false;
							}

							// Scales the bitmap to the image view's current width and to a third
							// of the screen height, the same height onCreateView gives the view.
							// On a 1920-pixel-tall screen the target is 1920 / 3.0 = 640 pixels.
							Transformation transformation = new Transformation() {
					         
					                @Override 
					                public Bitmap transform(Bitmap source) {
					                    int targetWidth = imageCourse.getWidth();
										WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
										Display display = wm.getDefaultDisplay();
										Point size = new Point();
										display.getSize(size);
					         
					                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
					                    int i = (int) (targetWidth*aspectRatio);
					                    int targetHeight = (int) (size.y / 3.0);

										Log.e("WxH",targetHeight+" - "+targetWidth);
					                    // Passing false turns off bilinear filtering, so scaling
					                    // is faster but coarser.
					                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
					                    if (result != source) {
					                        // Same bitmap is returned if sizes are the same
					                        source.recycle();
					                    }
					                    return result;
					                } 
					         
					                @Override 
					                public String key() {
					                    return "transformation" + " desiredWidth"; 
					                }
					            };

							// One placeholder covers loading, an empty URI and a failed load.
							// RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, at the
							// cost of alpha.
							DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.lecreabgloading)
									.showImageForEmptyUri(R.drawable.lecreabgloading)
									.showImageOnFail(R.drawable.lecreabgloading)
									.cacheOnDisk(true)
									.resetViewBeforeLoading(true)
									.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
									.considerExifParams(true)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.build();
							ImageLoader imageLoader = ImageLoader.getInstance();
							// Loads asynchronously: the view shows the placeholder at once and the
							// downloaded image later.
							imageLoader.displayImage(realUrlImg, LWSingleCourseFragment.this.imageCourse, options);

							LWSingleCourseFragment.this.titleCourse.setText(_data
									.getString("title"));

							// The description is HTML, so its tags become styled text rather than
							// showing as raw markup.
							LWSingleCourseFragment.this.bodyCourse.setText(Html.fromHtml(_data.getString("description")));
							// Must run before _buyClient is used for the product lookup below.
							HelperShopifyBuy._initBuyClient();
							Callback<Product> callback = new Callback<Product>() {
								@Override
								public void success(Product product) {
									Log.e("GETSINGLECOURSE", "prodotto recuperato ");
									selectedProduct = product;
									// This success path reveals the course content. Failure reveals
									// it without the buy button, and says the shop can't be reached.
									LWSingleCourseFragment.this.progressBar.setVisibility(View.INVISIBLE);
									LWSingleCourseFragment.this.scrollView1.setVisibility(View.VISIBLE);
								}

								@Override
								public void failure(BuyClientError retrofitError) {
									Log.e("GETSINGLECOURSE", "ERRORE " + retrofitError.getMessage());
									LWSingleCourseFragment.this.progressBar.setVisibility(View.INVISIBLE);
									LWSingleCourseFragment.this.scrollView1.setVisibility(View.VISIBLE);
									// Without a product the purchase button could not add anything
									// to the cart, so it is hidden. The follow button keeps
									// whatever state the order check gave it.
									buttonCourse.setVisibility(View.GONE);
									txtError.setText(R.string.nointernet_message);
									txtError.setVisibility(View.VISIBLE);
								}
							};
							Log.e("GETSINGLECOURSE", "Recupero product da ShopifyID " + ShopifyId);
							// A non-numeric Shopify id makes parseLong throw
							// NumberFormatException, which the catch below handles, and no product
							// is requested.
							HelperShopifyBuy._buyClient.getProduct(Long.parseLong(ShopifyId), callback);

						} catch (Exception e1) {
							e1.printStackTrace();
							// If the fragment is no longer attached, opening the error screen
							// would replace whatever the user moved to, so it is skipped.
							if (isAdded()) {
								MainActivity._main.open(new NoInternetFragment(), true);
							}
						}
					}
				});
	}

	/**
	 * Builds the equipment list into layoutEquipment. A bold label heads the list only when the
	 * reply has entries; an empty list hides the whole layout. Each entry then adds its title and
	 * an image loaded by Picasso. A parse error partway leaves the views added so far in place.
	 */
	private void getEquipmentCourse() {
		Log.e("APIRETURN", "getEquipmentCourse");
		Ion
				.with(LWSingleCourseFragment.this.getActivity())
				.load(LWSingleCourseFragment.this.getResources().getString(
						R.string.backofficeurl))
				.setBodyParameter(
						"token",
						LWSingleCourseFragment.this.getResources().getString(
								R.string.lecreaapi_token))
				.setBodyParameter("rquest", "getEquipmentCourse")
				.setBodyParameter("courseId", LWSingleCourseFragment.id)
				.asString().setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception arg0, String data) {
						try {
							JSONObject json = new JSONObject(data);
							String _status = json.getString("status");
							int _rCode = json.getInt("code");
							JSONArray _dataArray = json.getJSONArray("data");
							ViewGroup layoutEquip = (ViewGroup)fView.findViewById(R.id.layoutEquipment);
							if (_dataArray.length()>0) {
								TextView tv = new TextView(LWSingleCourseFragment.this.getActivity());
								tv.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));
								tv.setText(getResources().getString(R.string.label_equipment));
								tv.setTypeface(null, Typeface.BOLD);
								layoutEquip.addView(tv);
							} else {
								layoutEquip.setVisibility(View.GONE);
							}
							for (int i=0; i<_dataArray.length(); i++) {
								JSONObject _data = _dataArray.getJSONObject(i);
								TextView txtEquipTitle = new TextView(LWSingleCourseFragment.this.getActivity());

								txtEquipTitle.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));
								txtEquipTitle.setText(_data.getString("title"));
								Log.e("APIRETURN",_data.getString("title"));
								layoutEquip.addView(txtEquipTitle);

								ImageView imgEquip = new ImageView(LWSingleCourseFragment.this.getActivity());
								imgEquip.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT));
								// This local shadows the field, so the course image URL that the
								// purchase button records stays unchanged.
								String realUrlImg = _data.getString("img_src");
								Log.e("APIRETURN", realUrlImg);
								layoutEquip.addView(imgEquip);
								Picasso
										.with(LWSingleCourseFragment.this.getActivity())
										.load(realUrlImg).into(imgEquip)
								;
								Log.e("APIRETURN", _data.toString());
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				})
		;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Needs the arguments bundle with "id"; a fragment built without arguments fails here with
		// NullPointerException.
		LWSingleCourseFragment.id = getArguments().getString("id");

		fView = inflater.inflate(R.layout.shopify_singlecourse, container, false);

		scrollView1 = (ScrollView) fView.findViewById(R.id.scrollView1);
		// Stays hidden until the Shopify product callback, success or failure, shows it.
		scrollView1.setVisibility(View.GONE);

		progressBar = (ProgressBar) fView.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);

		titleCourse = (TextView) fView.findViewById(R.id.titleSingleCourse);

		bodyCourse = (TextView) fView.findViewById(R.id.textBody);

		imageCourse = (ImageView) fView.findViewById(R.id.imageSingleCourse);
		imageCourse.setVisibility(View.VISIBLE);

		// Image takes a third of the screen height
		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The cast truncates: a 1000-pixel-tall screen gives 333.
		int targetHeight = (int) (size.y / 3.0);
		imageCourse.getLayoutParams().height = targetHeight;

		priceCourse = (TextView) fView.findViewById(R.id.productPrice);

		buttonCourse = (Button) fView.findViewById(R.id.btnPurchaseOnlineCourses);
		buttonCourse.setOnClickListener(new View.OnClickListener() {

			// Reading the title of a still-null product throws, which the catch turns into a log
			// line, so a click before the product loads logs and does nothing else.
			public void onClick(View v) {
				Log.e("buyProduct", id + " " + ShopifyId);
				try {
					Log.e("buyProduct", "prodotto: " + selectedProduct.getTitle());
				} catch (Exception e) {
					Log.e("buyProduct", "prodotto null");
				}

				// The cart changes only when the product has loaded and _prepareCheckout left
				// _isFault false. Only then is the success alert shown and the purchase button
				// hidden, so this screen no longer offers it.
				if (selectedProduct != null) {
					HelperShopifyBuy._prepareCheckout(selectedProduct);
					if (!HelperShopifyBuy._isFault) {
						// Show some success alert
						HelperCart.showAddedItem();

						// Update storica prodotti corso
						HelperCart.TmpCourseCart.add(ShopifyId);
						// Passes the course image URL to HelperCart under ShopifyId.
						HelperCart.addPrIdToImg(ShopifyId, realUrlImg);
						// hide buy button
						((Button) fView.findViewById(R.id.btnPurchaseOnlineCourses)).setVisibility(View.GONE);
						// show cart
						HelperCart.refreshCartIcon();

					}
				}
			}

		});
		// Both buttons start hidden; getSingleCourse decides which one, if either, to show.
		buttonCourse.setVisibility(View.GONE);

		buttonFollow = (Button) fView.findViewById(R.id.btnFollowCourse);
		buttonFollow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Fragment fragment = new FollowCourseFragment();
				fragment.onAttach(MainActivity._main);
				Bundle bundle = new Bundle();
				// getSingleCourse stores TitleId before it can make this button visible, so the
				// bundle carries the value from the reply.
				bundle.putString("titleId", TitleId);
				fragment.setArguments(bundle);

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.content_frame, fragment);
				// Adding to the back stack lets Back return to this course screen.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

			}

		});
		buttonFollow.setVisibility(View.GONE);

		txtError = (TextView)fView.findViewById(R.id.errorMessage);

		//GET COURSE
		getSingleCourse();

		return fView;
	}

	/**
	 * Hides the course image and plays paramYouTube in youTubeFrame, so youTubeFrame,
	 * youTubePlayerFragment and paramYouTube must be set before the call. A restored player keeps
	 * its state, and no video is loaded again. An init failure is only logged.
	 */
	private void _initYouTubeVideo() {

		imageCourse.setVisibility(View.GONE);
		youTubeFrame.setVisibility(View.VISIBLE);
		youTubePlayerFragment.initialize(getString(R.string.youtube_android_apikey), new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
				if (!wasRestored) {
					YPlayer = player;
					YPlayer.loadVideo(paramYouTube);
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
				Log.e("YOUTUBE_ERROR", errorReason.toString());
			}
		});

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host is a FragmentActivity.
		mActivity = (FragmentActivity) activity;

	}

	/**
	 * Posts a reserveASpot request with the name, email and phone typed in, the NumberPicker value
	 * as a string (3 becomes "3") and the static course id, which must be set. The reply sets
	 * txtError's text.
	 */
	public void signInOffsiteCourse(View v) {
		EditText txtName = (EditText) fView.findViewById(R.id.offsitecourse_name);
		EditText txtEmail = (EditText) fView.findViewById(R.id.offsitecourse_email);
		EditText txtPhone = (EditText) fView.findViewById(R.id.offsitecourse_phone);
		NumberPicker txtNumber = (NumberPicker) fView.findViewById(R.id.number_spot);

		String name = txtName.getText().toString();
		String email = txtEmail.getText().toString();
		String phone = txtPhone.getText().toString();
		String number = "" + txtNumber.getValue();
		String courseId = id.toString();

		Ion.with(LWSingleCourseFragment.this.getActivity())
				.load(this.getResources().getString(R.string.backofficeurl))
				.setBodyParameter("token", this.getResources().getString(R.string.lecreaapi_token))
				.setBodyParameter("rquest", "reserveASpot")
				.setBodyParameter("name", name)
				.setBodyParameter("email", email)
				.setBodyParameter("phone", phone)
				.setBodyParameter("number", number)
				.setBodyParameter("courseId", courseId)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						// A screen left before the answer has no message to show.
						if (!isAdded()) {
							return;
						}
						if (result == null) {
							txtError.setText(getString(R.string.nointernet_message));
							txtError.setVisibility(View.VISIBLE);
							return;
						}
						try {
							JSONObject json = new JSONObject(result);
							String _status = json.getString("status");
							int _rCode = json.getInt("code");

							// Codes 202 and 200 each put their message in txtError and show it.
							// Any other code leaves txtError unchanged. A failed request (null
							// result) shows the no-internet message above.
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
	}

}
