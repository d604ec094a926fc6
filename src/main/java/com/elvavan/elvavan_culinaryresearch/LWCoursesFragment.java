/*
 * Fetches a paged list of courses from a back-office URL with Ion and shows them in a ListView
 * that loads the next page when scrolled to the bottom. Each reply's "data" array is parsed into
 * LWCourseContent items and appended to sCourses, which backs the adapter. An empty page turns off
 * further loading, and the _istLoading flag keeps scroll events from starting a second request
 * while one is running. With no connection, a reply that cannot be parsed, or a failed request,
 * the fragment replaces itself with NoInternetFragment on the back stack. A tapped course's id
 * goes to the host activity, which must implement OnFragmentInteractionListener.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.elvavan.elvavan_culinaryresearch.adapter.LWCoursesListViewAdapter;
import com.elvavan.elvavan_culinaryresearch.dummy.LWCourseContent;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.shopify.buy.dataprovider.BuyClientError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class LWCoursesFragment extends Fragment implements AdapterView.OnItemClickListener {

    private Boolean isFetching = false;
    private Integer numberPageRichieste = 1;
    private Integer numberObject = -1;

    /**
     * Stays true while the last page returned at least one item; an empty page sets it false and
     * stops scroll-triggered loads.
     */
    private boolean _needLoading = true;
    /**
     * Set when a request starts and cleared only after a reply is parsed, so scrolling cannot
     * queue a second request meanwhile.
     */
    private boolean _istLoading = false;
    /**
     * Static, so every instance shares it. Each new view starts again from page 1, since its list
     * starts empty.
     */
    public static Integer pageNum = 1;
    /**
     * Cleared right after the first request is sent, not when its reply arrives; until then
     * _istLoading holds off scroll loads.
     */
    private boolean _firstLoading = true;

    private View cView;
    private LinearLayout containerList;
    private ProgressBar progressBar;
    private List<LWCourseContent> sCourses;
    private LWCoursesListViewAdapter sAdapter;
    ListView sListView;


    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    private ListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Failures are ignored here; getLWCourse repeats the call and logs any error.
        try{
            MainActivity.retrieveMyInfo();

        }catch (Exception e){

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        cView = inflater.inflate(R.layout.fragment_lwcourses, container, false);
        containerList = (LinearLayout)cView.findViewById(R.id.containerList);
        // The list stays hidden behind the progress bar until the first page arrives.
        containerList.setVisibility(View.GONE);
        progressBar = (ProgressBar)cView.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        sCourses  = new ArrayList<>();
        sAdapter = new LWCoursesListViewAdapter(getActivity(), R.layout.fragment_lwcourses_list, sCourses);

        sListView = (ListView)cView.findViewById(android.R.id.list);
        sListView.setAdapter(sAdapter);
        sListView.setDivider(null);
        sListView.setOnItemClickListener(this);
        sListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load More Course
                if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0){
                    if (_needLoading && !_istLoading && !_firstLoading) {

                        _istLoading = true;
                        // The request reads pageNum when it is built, so the page number is
                        // advanced first.
                        pageNum++;
                        getLWCourse();

                    }
                }
            }
        });


        isFetching = true;
        // Reset because pageNum is static and may still hold a later page from a previous view.
        pageNum = 1;
        _firstLoading = true;
        getLWCourse();
        _firstLoading = false;
        return cView;
    }

    private void getLWCourse(){
        // Set here as well, so the first load, which does not go through onScroll, is also
        // guarded.
        _istLoading = true;
        try{
            MainActivity.retrieveMyInfo();
        }catch (Exception eMyInfo){
            Log.e("ERR MY INFO", eMyInfo.toString());
        }

        Log.e("APIRETURN", "getLWCourse");
        Log.e("LOADEQUIPMENT", pageNum.toString());
        if(HelperShopifyBuy.isInternetAvailable()) {


            // Sends a form POST carrying the API token, the "rquest" name and the page number; the
            // reply is taken as a string and handled on the callback.
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", "getLWCourseList")
                    .setBodyParameter("pageNum", pageNum.toString())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // A screen left before the answer drops it; it asks again when shown.
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                if(!result.equals(null)) {
                                    Log.e("STRINGRESULT", result);
                                    JSONObject json = new JSONObject(result);
                                    // getString and getInt throw when a key is missing, and the
                                    // catch below then shows the no-connection screen.
                                    String _status = json.getString("status");
                                    int _code = json.getInt("code");
                                    JSONArray _dataArray = json.getJSONArray("data");
                                    // An empty array marks the last page.
                                    if(_dataArray.length() > 0){
                                        _needLoading = true;
                                    }else{
                                        _needLoading = false;
                                    }

                                    for (int i = 0; i < _dataArray.length(); i++) {
                                        JSONObject _data = _dataArray.getJSONObject(i);
                                        Log.e("IMGURL", _data.getString("imgUrl"));
                                        LWCourseContent sContent = new LWCourseContent(
                                                _data.getString("title"),
                                                _data.getString("imgUrl"),
                                                _data.getString("id"));
                                        // Items are appended rather than replacing the list, so
                                        // pages accumulate in the order they arrive.
                                        sCourses.add(sContent);
                                    }

                                    // The progress bar and list visibility are switched on every
                                    // page, though only the first page changes anything.
                                    sAdapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.INVISIBLE);
                                    containerList.setVisibility(View.VISIBLE);
                                    _istLoading = false;
                                }else{
                                    Fragment fragment = new NoInternetFragment();
                                    fragment.onAttach(MainActivity._main);
                                    Bundle bundle = new Bundle();
                                    fragment.setArguments(bundle);
                                    FragmentManager fm = getFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.content_frame, fragment);
                                    // Kept on the back stack so Back returns here, which rebuilds
                                    // the view and loads again from page 1.
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }

                            } catch (Exception xe) {
                                // When the request fails, result is null, so calling equals on it
                                // throws and control lands here; JSON errors land here too.
                                Fragment fragment = new NoInternetFragment();
                                fragment.onAttach(MainActivity._main);
                                Bundle bundle = new Bundle();
                                fragment.setArguments(bundle);
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.content_frame, fragment);
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        }
                    });
        }else{


            // Checked before sending, so an offline device goes straight to the no-connection
            // screen without a request.
            Fragment fragment = new NoInternetFragment();
            fragment.onAttach(MainActivity._main);
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }

    }


    @Override
    public void onResume() {
        super.onResume();

    }


    protected void onError(final BuyClientError errorMessage) {
        // Only logs the error body; the screen is not changed.
        Log.e("ERR_SHOP", "Error: " + errorMessage.getRetrofitErrorBody());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that does not implement the listener fail at attach time with
            // a clear message instead of later on a click.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detaching reach no stale activity; onItemClick checks for null.
        mListener = null;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes sCourses directly, and the course's id string is what gets passed
        // on.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(sCourses.get(position).getId());
        }
    }


    public void setEmptyText(CharSequence emptyText) {
        // Sets the text only when the list's empty view is a TextView; any other empty view, or
        // none, is left unchanged.
        View emptyView = sListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

}
