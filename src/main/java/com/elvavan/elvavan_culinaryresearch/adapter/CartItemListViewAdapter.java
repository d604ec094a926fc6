/*
 * Binds cart items to list rows and, in edit mode, lets the user change quantities or remove items
 * in the backing list. Each new row gets a ViewHolder whose buttons write back to the item at
 * holder.position. getView rewrites that position on every bind, so recycled rows act on the item
 * they currently show. The price text joins the helper's currency symbol with the item price.
 * Images load through Universal Image Loader unless the URL is "nessuna".
 */
package com.elvavan.elvavan_culinaryresearch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.R;
import com.elvavan.elvavan_culinaryresearch.dummy.CartItemContent;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CartItemListViewAdapter extends ArrayAdapter<CartItemContent>
{
	Context context;

    /**
     * This is the same list passed to the superclass, so removals through it change the adapter's
     * data.
     */
    private List<CartItemContent> rows;
	/**
	 * Holder of the row last bound. The listeners never read this field; each uses its own
	 * captured holder.
	 */
	ViewHolder holder = null;
	/**
	 * Read on every bind, so visible rows change mode only when getView runs again, e.g. after
	 * notifyDataSetChanged.
	 */
	boolean isEditModeEnabled = false;

	private class ViewHolder {
		TextView txtTitle;
		ImageView imageView;
		TextView txtQuantity;
		TextView txtPrice;
		LinearLayout EditQuantityButtons;
		Button btnPlusQuantity;
		Button btnMinuxQuantity;
		Button btnRemoveItem;

		LinearLayout layerBtnDown;
		LinearLayout layerBtnUp;
		/**
		 * Index of the item this row currently shows, rewritten on each bind.
		 */
		int position;
	}


    public CartItemListViewAdapter(Context context, int resourceId,
                               List<CartItemContent> items) {
        super(context, resourceId, items);
        this.context = context;
        this.rows = items;
    }

    public void setEditModeEnabled (boolean isEditModeEnabled)
    {
        this.isEditModeEnabled = isEditModeEnabled;
    }


    public View getView(final int position, View convertView, final ViewGroup parent) {

        CartItemContent rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cart_item_list_item, null);
            holder = new ViewHolder();
            // Captured as final so each listener keeps its own row's holder, not whatever the
            // shared field later points to.
            final ViewHolder rowHolder = holder;
            holder.txtTitle = (TextView) convertView.findViewById(R.id.cart_item_name);
            holder.imageView = (ImageView) convertView.findViewById(R.id.cart_item_image);
			holder.txtPrice = (TextView)convertView.findViewById((R.id.cart_item_price));
            holder.txtQuantity = (TextView)convertView.findViewById((R.id.cart_item_quantity));



			holder.EditQuantityButtons = (LinearLayout) convertView.findViewById(R.id.cart_edit_quantity_buttons);
			holder.btnPlusQuantity = (Button)convertView.findViewById((R.id.cart_edit_quantity_increase));
			holder.btnMinuxQuantity = (Button)convertView.findViewById((R.id.cart_edit_quantity_decrease));
			holder.btnRemoveItem = (Button)convertView.findViewById((R.id.cart_edit_quantity_delete));

			holder.btnPlusQuantity.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView qt = rowHolder.txtQuantity;
					// The displayed text is the source of the current count, e.g. "3" becomes 4 on
					// the item and on screen; no other view is refreshed.
					int actualQt = Integer.parseInt(qt.getText().toString());
					actualQt++;
					CartItemContent clickItem = rows.get(rowHolder.position);
					clickItem.setQuantity(actualQt);
					qt.setText(""+actualQt);
				}
			});

			holder.btnMinuxQuantity.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView qt = rowHolder.txtQuantity;
					int actualQt = Integer.parseInt(qt.getText().toString());
					// The quantity never drops below 1 here; at 1 the tap does nothing, and
					// removal is left to the delete button.
					if (actualQt > 1)
					{
						actualQt--;
						CartItemContent clickItem = rows.get(rowHolder.position);
						clickItem.setQuantity(actualQt);
						qt.setText(""+actualQt);
					}
				}
			});

			holder.btnRemoveItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removes by index from the backing list; notifyDataSetChanged then rebinds
					// the rows, so each later item moves up one position.
					rows.remove(rowHolder.position);
					notifyDataSetChanged();
				}
			});

			holder.layerBtnDown = (LinearLayout)convertView.findViewById(R.id.layerBtnDown);
			holder.layerBtnUp = (LinearLayout)convertView.findViewById(R.id.layerBtnUp);

			convertView.setTag(holder);


		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set after both branches so a recycled row's listeners point at the new position.
		holder.position = position;
		Log.e("IMMAGINE_CART",rowItem.getImgUrl());




 // if edit mode enabled, show buttons
		if (isEditModeEnabled)
        {
			// Visibility is set in both branches because a recycled row may still carry the other
			// mode's state.
			holder.EditQuantityButtons.setVisibility(View.VISIBLE);
		}
        else
        {
            holder.EditQuantityButtons.setVisibility(View.GONE);
		}


		holder.txtTitle.setText(rowItem.getTitle());
		holder.txtQuantity.setText(""+rowItem.getQuantity());
		holder.txtPrice.setText(HelperShopifyBuy.getSymbolCurrency()+" "+rowItem.getPrice());

		// Rows of type "LW_COURSE" hide both arrow layers and every other type shows them, set
		// both ways for recycled rows.
		if (rowItem.getType().equals("LW_COURSE"))
		{
			holder.layerBtnDown.setVisibility(View.GONE);
			holder.layerBtnUp.setVisibility(View.GONE);
		}
		else
		{
			holder.layerBtnDown.setVisibility(View.VISIBLE);
			holder.layerBtnUp.setVisibility(View.VISIBLE);
		}



		if (!rowItem.getImgUrl().equals("nessuna")) {



			// Reloads unless the image view's tag already equals this URL.
			if (holder.imageView.getTag() == null || !((holder.imageView.getTag().equals(rowItem.getImgUrl())))) {

				// One placeholder covers loading, an empty URI and a failed load. RGB_565 uses 2
				// bytes per pixel instead of 4, and images are cached on disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder()

						.showImageOnLoading(R.drawable.lecreabgloading) // resource or drawable
						.showImageForEmptyUri(R.drawable.lecreabgloading) // resource or drawable
						.showImageOnFail(R.drawable.lecreabgloading) // resource or drawable

						.cacheOnDisk(true)

						.imageScaleType(ImageScaleType.EXACTLY)
						.considerExifParams(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(rowItem.getImgUrl(), holder.imageView, options);


			}

		}
		else
		{
			// Cancels any load still pending for this recycled view, so an earlier row's image
			// cannot replace the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
			holder.imageView.setImageResource(R.drawable.noimagecourses);
		}


        return convertView;
    }



}
