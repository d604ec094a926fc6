/*
 * Shows each material entry as a single title line in a list row. Recycled rows are reused through
 * a ViewHolder stored as the row's tag.
 */
package com.elvavan.elvavan_culinaryresearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.R;
import com.elvavan.elvavan_culinaryresearch.dummy.MaterialContent;

import java.util.List;

public class MaterialListViewAdapter extends ArrayAdapter<MaterialContent> {
    ViewHolder holder = null;

    /*private view holder class*/
    private class ViewHolder {
        TextView txtTitle;

    }

    Context context;
    private List<MaterialContent> rows;

    public MaterialListViewAdapter(Context context, int resourceId, List<MaterialContent> items) {
        super(context, resourceId, items);
        this.context = context;
        this.rows = items;

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        MaterialContent rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only new rows pay for the inflate and the view lookup; recycled rows read the holder
        // back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.material_item_list_item, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The title is set on every bind, since a recycled row still shows the previous item's
        // title.
        holder.txtTitle.setText(rowItem.getTitle());

        return convertView;
    }
}
