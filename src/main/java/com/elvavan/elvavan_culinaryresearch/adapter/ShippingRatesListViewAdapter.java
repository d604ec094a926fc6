/*
 * Renders each shipping rate as a two-column row, with the title on the left. The price goes on
 * the right, prefixed with the currency symbol from HelperShopifyBuy. Rows are recycled, with the
 * two text views kept in a ViewHolder attached as the row's tag.
 */
package com.elvavan.elvavan_culinaryresearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.R;
import com.elvavan.elvavan_culinaryresearch.dummy.ShippingRatesContent;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;

import java.util.List;

public class ShippingRatesListViewAdapter extends ArrayAdapter<ShippingRatesContent> {
    /**
     * Holder of the row being bound; reassigned on every getView call.
     */
    ViewHolder holder = null;

    /*private view holder class*/
    private class ViewHolder {
        TextView txtLeft;
        TextView txtRight;
    }

    Context context;

    public ShippingRatesListViewAdapter(Context context, int resourceId,
                          List<ShippingRatesContent> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ShippingRatesContent rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.shipping_rate_list_item, null);
            holder = new ViewHolder();
            holder.txtLeft = (TextView) convertView.findViewById(R.id.list_item_left_text);
            holder.txtRight = (TextView) convertView.findViewById(R.id.list_item_right_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String txtLeft = rowItem.getTitle();
        // The symbol is read from the helper on every bind and a space separates it from the
        // price, e.g. "€" and "5.00" give "€ 5.00".
        String txtRight = HelperShopifyBuy.getSymbolCurrency()+" "+rowItem.getPrice();

        // Both texts are set on every bind, so a recycled row drops the previous rate.
        holder.txtLeft.setText(txtLeft);
        holder.txtRight.setText(txtRight);

        return convertView;
    }
}
