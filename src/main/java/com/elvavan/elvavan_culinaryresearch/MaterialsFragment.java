/*
 * Shows a list of downloadable materials fetched from the back office, with a spinner until the
 * answer arrives. onCreateView builds an empty list and adapter, then getMaterials posts a token,
 * a request name and the stored "username" preference through Ion. The callback parses a JSON
 * object whose "data" array of name/link entries is appended to sCourses and shown, or replaces
 * the content frame with NoInternetFragment when there is no network, no answer or an unreadable
 * one. Item taps pass the entry's path to the host activity, which onAttach requires to implement
 * OnFragmentInteractionListener. The static helpers OpenLink and showPdf hand a link or a PDF file
 * to another app through MainActivity._main.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.elvavan.elvavan_culinaryresearch.adapter.MaterialListViewAdapter;
import com.elvavan.elvavan_culinaryresearch.dummy.MaterialContent;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;
import com.shopify.buy.dataprovider.BuyClientError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activities containing this fragment MUST implement the {@link MaterialsFragment.OnFragmentInteractionListener}
 * interface.
 */
public class MaterialsFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    ListView sListView;
    private MaterialListViewAdapter sAdapter;
    /**
     * Handed to sAdapter when the view is created; the callback appends rows here and then calls
     * notifyDataSetChanged so the list shows them.
     */
    private List<MaterialContent> sCourses;
    private View cView;
    private ProgressBar progressBar;
    private LinearLayout containerList;
    public static Integer pageNum = 1;
    private Boolean isFetching = false;
    private Integer numberPageRichieste = 1;
    private Integer numberObject =-1;
    /**
     * Set true when the last answer's data array had entries and false when it was empty.
     */
    private boolean _needLoading = true;
    /**
     * Set true as each request starts; only a successfully parsed answer sets it back to false.
     */
    private boolean _istLoading = false;
    private boolean _firstLoading = true;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private ListAdapter mAdapter;

    /**
     * Set in onAttach and cleared in onDetach, so onItemClick checks it for null before use.
     */
    private OnFragmentInteractionListener mListener;

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction(String path);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        cView = inflater.inflate(R.layout.fragment_materials, container, false);

        containerList = (LinearLayout) cView.findViewById(R.id.containerList);
        // The list stays hidden and the spinner shown until the callback swaps them after a parsed
        // answer.
        containerList.setVisibility(View.GONE);

        progressBar = (ProgressBar) cView.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        // A fresh list on each view creation, and each creation fetches again, so returning to
        // this screen does not duplicate rows.
        sCourses = new ArrayList<>();
        sAdapter = new MaterialListViewAdapter(getActivity(), R.layout.fragment_materials_list, sCourses);
        sListView = (ListView) cView.findViewById(android.R.id.list);
        sListView.setAdapter(sAdapter);
        sListView.setDivider(null);
        sListView.setOnItemClickListener(this);

        // getMaterials only starts an asynchronous request, so _firstLoading is false again before
        // any answer arrives; it covers only the synchronous part of the call.
        isFetching = true;
        _firstLoading =true;
        getMaterials();
        _firstLoading = false;
        return cView;
    }


    private void getMaterials()
    {
        _istLoading = true;
        Log.e("APIRETURN", "retrieveMyMaterials");
        // The offline check comes first; without a connection the else branch swaps in
        // NoInternetFragment and no request is made.
        if(HelperShopifyBuy.isInternetAvailable()) {
            // Sends the token and request name from resources, plus the stored "username"
            // preference as the email, as form body parameters to the back-office URL.
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.backofficeurl))
                    .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                    .setBodyParameter("rquest", "retrieveMyMaterials")
                    .setBodyParameter("email", StoragePreferences.getPreferences(HelperShopifyBuy._context, "username"))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // A screen left before the answer drops it; it asks again when shown.
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                // Ion gives a null result when the request itself failed (e holds
                                // the cause); that case shows NoInternetFragment below.
                                if (result != null) {
                                    Log.e("STRINGRESULT", result);
                                    JSONObject json = new JSONObject(result);
                                    // Status and code are read only for their presence: a missing
                                    // key throws and the catch shows the no-internet screen.
                                    json.getString("status");
                                    json.getInt("code");
                                    JSONArray _dataArray = json.getJSONArray("data");
                                    // For example, a data array of three entries sets _needLoading
                                    // to true and appends three rows.
                                    if (_dataArray.length() > 0) {
                                        _needLoading = true;
                                    } else {
                                        _needLoading = false;
                                    }
                                    for (int i = 0; i < _dataArray.length(); i++) {
                                        JSONObject _data = _dataArray.getJSONObject(i);
                                        Log.e("IMGURL", _data.getString("name"));

                                        // Each entry needs "name" and "link" strings; a missing
                                        // key throws mid-loop, entries added before it stay in
                                        // sCourses, and the catch replaces the screen.
                                        MaterialContent sContent = new MaterialContent(_data.getString("name"), _data.getString("link"));
                                        sCourses.add(sContent);
                                    }

                                    // Notified once after all appends, so the list redraws a
                                    // single time.
                                    sAdapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.INVISIBLE);
                                    containerList.setVisibility(View.VISIBLE);
                                    _istLoading=false;
                                } else {
                                    Fragment fragment = new NoInternetFragment();
                                    fragment.onAttach(MainActivity._main);
                                    Bundle bundle = new Bundle();
                                    fragment.setArguments(bundle);
                                    FragmentManager fm = getFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.content_frame, fragment);
                                    // On the back stack, so Back returns to this list screen,
                                    // whose view is rebuilt and fetches again.
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }

                            } catch (Exception ex) {
                                // Any parse failure or missing key lands here and gets the same
                                // screen swap as a null answer.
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
        }
        else
        {
            // This branch runs synchronously inside onCreateView, so the replacement is committed
            // while this view is still being created.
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

    protected void onError(BuyClientError errorMessage) {
        Log.e("ERR_SHOP", "Error: " + errorMessage);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host does not implement the interface; it is rethrown with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes sCourses, whose order matches the adapter's rows; taps after onDetach
        // are ignored.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(sCourses.get(position).getPath());
        }
    }

    /**
     * Static and based on MainActivity._main, so it works without a fragment instance; ACTION_VIEW
     * lets the system choose an app for the URI, such as a browser for an http link.
     */
    public static void OpenLink(String link)
    {
        Log.e("LINK TO OPEN", link);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity._main.startActivity(browserIntent);
    }
    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // With no empty view set, the instanceof test is false and nothing changes.
        View emptyView = sListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public static void showPdf(String filename) {
        // For a filename "guide.pdf" the path is the external storage root followed by
        // "/pdf/guide.pdf"; the file is not checked for existence.
        File file = new File(Environment.getExternalStorageDirectory() + "/pdf/" + filename);
        Log.e("FILE PDF 2", file.getAbsolutePath());
        Log.e("READ PDF", filename);
        PackageManager packageManager = MainActivity._main.getPackageManager();
        // This intent carries only a MIME type and serves to ask the package manager which
        // activities can view PDF files.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        // Without an app that views PDF files there is nothing to open it with.
        if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The real intent pairs the file URI with the PDF type so the chosen viewer opens that
        // file.
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        MainActivity._main.startActivity(intent);
    }
}
