package com.elvavan.elvavan_culinaryresearch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elvavan.elvavan_culinaryresearch.adapter.LWCoursesListViewAdapter;
import com.elvavan.elvavan_culinaryresearch.dummy.LWCourseContent;
import com.elvavan.elvavan_culinaryresearch.dummy.OffSiteCourseContent;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The off-site courses from the back office (getOffSiteCourseList), page after page until an
 * empty one. A tap opens OffSiteSingleCourseFragment with the course id. The rows are shown by
 * the online courses' adapter and layouts.
 */
public class OffSiteCoursesFragment extends Fragment implements AdapterView.OnItemClickListener {

    private List<OffSiteCourseContent> sCourses;
    private List<LWCourseContent> sRows;
    private LWCoursesListViewAdapter sAdapter;
    private LinearLayout containerList;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cView = inflater.inflate(R.layout.fragment_lwcourses, container, false);
        containerList = (LinearLayout) cView.findViewById(R.id.containerList);
        containerList.setVisibility(View.GONE);
        progressBar = (ProgressBar) cView.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        sCourses = new ArrayList<>();
        sRows = new ArrayList<>();
        sAdapter = new LWCoursesListViewAdapter(getActivity(), R.layout.fragment_lwcourses_list, sRows);
        ListView sListView = (ListView) cView.findViewById(android.R.id.list);
        sListView.setAdapter(sAdapter);
        sListView.setDivider(null);
        sListView.setOnItemClickListener(this);

        getOffSiteCourses(1);
        return cView;
    }

    private void getOffSiteCourses(final int pageNum) {
        Ion.with(getActivity())
                .load(getResources().getString(R.string.backofficeurl))
                .setBodyParameter("token", getResources().getString(R.string.lecreaapi_token))
                .setBodyParameter("rquest", "getOffSiteCourseList")
                .setBodyParameter("pageNum", "" + pageNum)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            JSONArray _dataArray = new JSONObject(result).getJSONArray("data");
                            for (int i = 0; i < _dataArray.length(); i++) {
                                JSONObject _data = _dataArray.getJSONObject(i);
                                OffSiteCourseContent course = new OffSiteCourseContent(
                                        _data.getString("title"),
                                        _data.getString("photo"),
                                        _data.getString("id"));
                                sCourses.add(course);
                                sRows.add(new LWCourseContent(course.getTitleCourse(), course.getImgUrl(), course.getId()));
                            }
                            sAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.INVISIBLE);
                            containerList.setVisibility(View.VISIBLE);
                            if (_dataArray.length() > 0) {
                                getOffSiteCourses(pageNum + 1);
                            }
                        } catch (Exception ex) {
                            MainActivity._main.open(new NoInternetFragment(), true);
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("id", sCourses.get(position).getId());
        Fragment fragment = new OffSiteSingleCourseFragment();
        fragment.setArguments(bundle);
        MainActivity._main.open(fragment, true);
    }
}
