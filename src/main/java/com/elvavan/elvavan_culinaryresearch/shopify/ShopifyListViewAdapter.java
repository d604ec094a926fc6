/*
 * Fills each row of a list of ShopifyCourseContent items. getView inflates a row or reuses a
 * recycled one, keeping its child views in a ViewHolder stored as the view's tag. It then sets the
 * title, sizes the image from the screen height, and either hands the URL to Universal Image
 * Loader or, when the URL is the text "nessuna", shows a bundled drawable.
 */
package com.elvavan.elvavan_culinaryresearch.shopify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.R;
import com.elvavan.elvavan_culinaryresearch.dummy.ShopifyCourseContent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ShopifyListViewAdapter extends ArrayAdapter<ShopifyCourseContent> {
    Context context;

    /**
     * The resourceId goes only to ArrayAdapter; getView inflates its own fixed layout instead.
     */
    public ShopifyListViewAdapter(Context context, int resourceId,
                              List<ShopifyCourseContent> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /*private view holder class*/
    private class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtImgUrl;
    }

    /**
     * Shared field overwritten at the start of every getView call, so it only ever refers to the
     * row currently being bound.
     */
    ViewHolder holder = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShopifyCourseContent rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.shopify_list_single_equipment, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.shopifylistcoursetext1);
            holder.imageView = (ImageView) convertView.findViewById(R.id.shopifylistcourseimage1);
            // Storing the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        holder.txtTitle.setText(rowItem.getTitleCourse());

        // Image height is screen height / 3.5 minus the title height. A 1920 px screen gives
        // 548.57, and minus 60 px of text that is 488.57, which the int cast truncates to 488.
        double realHeight = size.y/ 3.5;
        // getHeight returns 0 until the text view has been laid out, so a freshly inflated row
        // subtracts nothing and gets the full screen fraction.
        int textHeight= holder.txtTitle.getHeight();
        Log.e("TEXTHEIGHT", ""+textHeight);
        int targetHeight=(int) (realHeight - textHeight);
holder.imageView.getLayoutParams().height=targetHeight;
        // only if != nessuna
        if(!rowItem.getImgUrl().equals("nessuna")) {
            // A download starts only when the view has no tag or a tag other than this URL; a view
            // already tagged with the same URL keeps its current image.
            if (holder.imageView.getTag() == null || !holder.imageView.getTag().equals(rowItem.getImgUrl())) {
                // get Image to put in holder Imageview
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
                // The options show the same loading drawable while loading, for an empty URI and
                // on failure, clear the view first, cache on disk and decode as RGB_565 scaled
                // exactly to the target size.
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(rowItem.getImgUrl(), holder.imageView, options);
            }
        } else {
            // A URL equal to "nessuna" gets a bundled drawable and no download; a download still
            // pending for the row's earlier item is cancelled so it cannot replace the drawable.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            holder.imageView.setImageResource(R.drawable.noimagecourses);
        }
        return convertView;
    }
}
