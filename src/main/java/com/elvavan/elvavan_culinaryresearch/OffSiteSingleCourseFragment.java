/*
 * Shows one off-site course and takes reservations for it. onCreateView binds the views, shows a
 * progress bar, puts a YouTube player fragment into the video frame and posts the course request;
 * that request's callback fills the text fields, loads the photo and, when the video value holds
 * an "=", swaps the photo for the player. The course id lives in a static field that onCreateView
 * sets from the "id" argument and that every request reads. onCreateView relies on mActivity,
 * which onAttach sets first in the fragment lifecycle. signInOffsiteCourse posts the form values
 * and shows the server's answer in the error text view, and onDestroyView removes the player
 * fragment that onCreateView added.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.elvavan.elvavan_culinaryresearch.dummy.CustomNumberPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffSiteSingleCourseFragment extends Fragment {

    private View fView;
    /**
     * Static, so all instances of this class share one value; the last onCreateView to run decides
     * which course the next request names.
     */
    public static String id;
    private TextView titleCourse;
    private TextView bodyCourse;
    private ImageView imageCourse;
    private TextView priceCourse;
    private TextView dateCourse;
    private TextView locationCourse;
    private TextView availabilityCourse;
    /**
     * Starts at 1 in onCreateView; signInOffsiteCourse sends its value as the spot count.
     */
    private CustomNumberPicker number_spot;
    private FragmentActivity mActivity;
    private Button buttonCourse;
    private String prHandle;
    private ProgressBar progressBar;
    private ScrollView scrollView1;
    TextView txtError;
    /**
     * Holds the raw videoUrl from the response, then only the part after the first "=" when there
     * is one; the player listener reads it when loading.
     */
    private String paramYouTube;
    private FrameLayout youTubeFrame;
    /**
     * Created anew in each onCreateView and removed again in onDestroyView.
     */
    private YouTubePlayerSupportFragment youTubePlayerFragment;
    /**
     * Set only when the player initializes without a restored state.
     */
    private YouTubePlayer YPlayer;

    /**
     * Posts the course request with language fixed to "en". If the request fails, the body is not
     * JSON, or any read key is missing, the catch block opens the no-internet screen in its place
     * (unless this screen was left meanwhile).
     */
    private void getSingleCourse(){
        String rquest = "getSingleOffSiteCourse";
        String language = "en";
        Ion.with(this.getActivity())
                .load(getResources().getString(R.string.backofficeurl))
                .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                .setBodyParameter("rquest", rquest)
                .setBodyParameter("language", language)
                .setBodyParameter("courseId", this.id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Neither value is compared, so any status or code counts as success
                            // as long as data holds every key read below.
                            json.getString("status");
                            json.getInt("code");
                            JSONObject _data = json.getJSONObject("data");
                            // Fields are filled one by one, so a missing key further down leaves
                            // earlier fields set, hidden behind the no-internet screen.
                            priceCourse.setText(_data.getString("price"));
                            // The photo value from the response is a path appended to the image
                            // base setting.
                            String realUrlImg = getResources().getString(R.string.image_base_url)+_data.getString("photo");
                            Transformation transformation = new Transformation() {
                                @Override
                                public Bitmap transform(Bitmap source) {

                                    //Ancho de la imagen asignada y tamaño de pantalla del dispositivo.
                                    int desiredWidth = imageCourse.getWidth();

                                    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);

                                    //Primero calculamos la proporción con el alto y ancho original del bitmap.
                                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();

                                    //Segundo obtenemos la altura conociendo la proporción y el ancho.
                                    int finalHeight = (int) (desiredWidth * aspectRatio);

                                    //La altura final es un tercio de la altura de pantalla.
                                    finalHeight = (int) (size.y / 3.0);

                                    //Creamos un bitmap con las nuevas especificaciones
                                    Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, finalHeight, false);
                                    if (result != source) {
                                        source.recycle();
                                    }
                                    return result;
                                }

                                @Override
                                public String key() {
                                    return "transformation desiredWidth";
                                }
                            };

                            // One placeholder drawable covers loading, an empty URL and failure;
                            // resetViewBeforeLoading clears the old image first, and RGB_565
                            // stores two bytes per pixel instead of the four of ARGB_8888.
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .showImageOnLoading(R.drawable.lecreabgloading)
                                    .showImageForEmptyUri(R.drawable.lecreabgloading)
                                    .showImageOnFail(R.drawable.lecreabgloading)
                                    .cacheOnDisk(true)
                                    .resetViewBeforeLoading(true)
                                    .imageScaleType(ImageScaleType.NONE_SAFE)
                                    .considerExifParams(true)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();

                            // The loader singleton must have been initialised with a configuration
                            // before displayImage is called.
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            imageLoader.displayImage(realUrlImg, imageCourse, options);
                            titleCourse.setText(_data.getString("title"));
                            // The description arrives as HTML and is rendered as styled text.
                            bodyCourse.setText(Html.fromHtml(_data.getString("description")));
                            // Both dates are joined with " - ", so fromDate "A" and toDate "B"
                            // show as "A - B".
                            dateCourse.setText(_data.getString("fromDate")+" - "+_data.getString("toDate"));
                            locationCourse.setText(_data.getString("location"));
                            availabilityCourse.setText(_data.getString("availability"));
                            // The videoUrl key must be present even when there is no video; an
                            // empty value keeps the photo shown.
                            paramYouTube = _data.getString("videoUrl");
                            // For example "watch?v=abc" splits into "watch?v" and "abc", and "abc"
                            // is passed to the player.
                            if (paramYouTube.length() > 0) {
                                // Keep only the video id after "="
                                String[] spl = paramYouTube.split("=");
                                // A value without "=" keeps its full text, leaves the video frame
                                // hidden and the photo shown.
                                if (spl.length > 1) {
                                    paramYouTube = spl[1];
                                    // Runs before the content is revealed, and once per response.
                                    _initYouTubeVideo();
                                }
                            }
                            Log.e("YOUTUBE_URL", paramYouTube);
                            // Reached only when every key above was read; the content and the
                            // purchase button appear together as the progress bar goes.
                            progressBar.setVisibility(View.INVISIBLE);
                            scrollView1.setVisibility(View.VISIBLE);
                            buttonCourse.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (isAdded()) {
                                MainActivity._main.open(new NoInternetFragment(), true);
                            }
                        }
                    }
                });
    }


    /**
     * Posts the equipment request for the course in id and fills the layoutEquipment container: a
     * bold header, then a title text and an image for each entry of the data array. An empty array
     * hides the container instead. Failures are only printed, unlike getSingleCourse, so the
     * container keeps whatever views were added before the failing entry.
     */
    private void getEquipmentCourse(){
        Log.e("APIRETURN", "getEquipmentCourse");
        String rquest = "getEquipmentCourse";
        Ion.with(this.getActivity())
                .load(getResources().getString(R.string.backofficeurl))
                .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                .setBodyParameter("rquest", rquest)
                .setBodyParameter("courseId", this.id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            json.getString("status");
                            json.getInt("code");
                            JSONArray _dataArray = json.getJSONArray("data");
                            TextView txtEquipTitle;
                            ImageView imgEquip;

                            // Views are appended and never cleared, so each call adds another
                            // header and another set of entries.
                            ViewGroup layoutEquip = (ViewGroup) fView.findViewById(R.id.layoutEquipment);
                            // The header is added once, ahead of the loop, so it sits above all
                            // entries.
                            if(_dataArray.length() >0 ){
                                //If have a equip
                                TextView tv = new TextView(OffSiteSingleCourseFragment.this.getActivity());
                                ViewGroup.LayoutParams tvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                                tv.setLayoutParams(tvParams);
                                tv.setText(getResources().getString(R.string.label_equipment));
                                tv.setTypeface(null, Typeface.BOLD);
                                layoutEquip.addView(tv);
                            }else{
                                layoutEquip.setVisibility(View.GONE);

                            }
                            for (int i = 0; i < _dataArray.length(); i++) {


                                // Each entry must hold "title" and "img_src"; a missing key stops
                                // the loop at that entry.
                                JSONObject _data = _dataArray.getJSONObject(i);
                                txtEquipTitle = new TextView(OffSiteSingleCourseFragment.this.getActivity());
                                ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                txtEquipTitle.setLayoutParams(titleParams);
                                txtEquipTitle.setText(_data.getString("title"));
                                Log.e("APIRETURN",_data.getString("title") );
                                layoutEquip.addView(txtEquipTitle);

                                imgEquip = new ImageView(OffSiteSingleCourseFragment.this.getActivity());
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


                                imgEquip.setLayoutParams(params);
                                // img_src is loaded as a full URL, not joined to the image base
                                // setting as the course photo is.
                                String realUrlImg = _data.getString("img_src");

                                Log.e("APIRETURN",realUrlImg);
                                layoutEquip.addView(imgEquip);
                                // Picasso loads asynchronously into the view that is already in
                                // the container.
                                Picasso.with(OffSiteSingleCourseFragment.this.getActivity()).load(realUrlImg).into(imgEquip);

                                Log.e("APIRETURN",_data.toString() );
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must carry an "id" string; with no arguments getArguments returns null and
        // this line throws.
        this.id = getArguments().getString("id");
        this.fView = inflater.inflate(R.layout.offsite_singlecourse, container, false);
        scrollView1 = (ScrollView)this.fView.findViewById(R.id.scrollView1);
        // Content stays hidden and the progress bar shown until the course callback reveals them.
        scrollView1.setVisibility(View.GONE);
        progressBar = (ProgressBar)this.fView.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
        titleCourse = (TextView) this.fView.findViewById(R.id.titleSingleCourse);
        bodyCourse = (TextView) this.fView.findViewById(R.id.textBody);
        imageCourse = (ImageView) this.fView.findViewById(R.id.imageSingleCourse);
        // The photo is shown by default; _initYouTubeVideo hides it when a video id is found.
        imageCourse.setVisibility(View.VISIBLE);
        priceCourse = (TextView) this.fView.findViewById(R.id.productPrice);
        dateCourse = (TextView) this.fView.findViewById(R.id.textDate);
        locationCourse = (TextView) this.fView.findViewById(R.id.textLocation);
        availabilityCourse = (TextView) this.fView.findViewById(R.id.textAvailability);
        number_spot = (CustomNumberPicker) this.fView.findViewById(R.id.number_spot);
        number_spot.setValue(1);

        txtError = (TextView) this.fView.findViewById(R.id.errorMessage);
        buttonCourse = (Button) this.fView.findViewById(R.id.btnPurchaseOnlineCourses);

        youTubeFrame = (FrameLayout)this.fView.findViewById(R.id.youtube_view);
        // The frame stays hidden until a video id is found in the response.
        youTubeFrame.setVisibility(View.GONE);
        youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
        // The player is a support fragment while this class is a framework Fragment, so it goes
        // through the host activity's support manager; mActivity must already be set by onAttach.
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.youtube_view, youTubePlayerFragment).commit();

        // Started last, so every view field the callback touches is already bound.
        getSingleCourse();

        return this.fView;
    }

    /**
     * Replaces the photo with the video frame and initializes the player with the API key from
     * resources. paramYouTube must already hold the id, because the listener reads the field when
     * it fires.
     */
    private void _initYouTubeVideo(){
        imageCourse.setVisibility(View.GONE);
        youTubeFrame.setVisibility(View.VISIBLE);

        youTubePlayerFragment.initialize(getString(R.string.youtube_android_apikey),
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                        // The flag is wasRestored; a restored player keeps its own video, so a
                        // video is loaded only into a fresh player.
                        if (!b) {
                            YPlayer = youTubePlayer;
                            YPlayer.loadVideo(paramYouTube);
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        // Failure is only logged; the frame stays visible and the photo hidden.
                        Log.e("YOUTUBE_ERROR", youTubeInitializationResult.toString());
                    }
                });
    }

    /**
     * The player was added to the activity's support manager, so it is removed with this view;
     * the next onCreateView adds a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // commitAllowingStateLoss lets the removal go through after the activity has saved its
        // state, where commit would throw.
        mActivity.getSupportFragmentManager().beginTransaction().remove(youTubePlayerFragment).commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity, otherwise this cast throws ClassCastException.
        this.mActivity = (FragmentActivity) activity;
    }
    /**
     * Reads the name, email, phone and spot count from the form and posts a reservation for the
     * course in id; the answer is shown in txtError. Nothing is checked locally, so empty fields
     * are sent as empty strings.
     */
    public void signInOffsiteCourse(View v){
        EditText txtName = (EditText)fView.findViewById(R.id.offsitecourse_name);
        EditText txtEmail = (EditText)fView.findViewById(R.id.offsitecourse_email);
        EditText txtPhone = (EditText)fView.findViewById(R.id.offsitecourse_phone);
        CustomNumberPicker txtNumber = (CustomNumberPicker)fView.findViewById(R.id.number_spot);

        String name = txtName.getText().toString();
        String email = txtEmail.getText().toString();
        String phone = txtPhone.getText().toString();
        // The picker value becomes text, so 3 is sent as "3".
        String number = txtNumber.getValue() + "";
        String courseId = this.id.toString();

        Ion.with(this.getActivity())
                .load(getResources().getString(R.string.backofficeurl))
                .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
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
                        // response complete
                        // A screen left before the answer has no message to show.
                        if (!isAdded()) {
                            return;
                        }
                        // A null result means the request itself failed, so the no-internet text
                        // is shown instead of parsing.
                        if (result == null) {
                            txtError.setText(getString(R.string.nointernet_message));
                            txtError.setVisibility(View.VISIBLE);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            json.getString("status");
                            int _rCode = json.getInt("code");
                            // 202 shows the error text and 200 the success text; any other code,
                            // or a body that is not JSON, leaves txtError unchanged.
                            if(_rCode == 202)
                            {
                                txtError.setText(getString(R.string.contactus_error202));
                                txtError.setVisibility(View.VISIBLE);

                            }
                            else  if(_rCode == 200)
                            {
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
