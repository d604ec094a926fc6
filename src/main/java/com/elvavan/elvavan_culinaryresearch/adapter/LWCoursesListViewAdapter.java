/*
 * Binds course entries to list rows made of a title and an image. On each bind it measures the
 * title and subtracts its height from the screen height divided by 3.5. It sets the result as the
 * image height, so title plus image come to that share of the screen. It then loads the course
 * image through Universal Image Loader, or shows a fixed placeholder when the URL is "nessuna".
 */
package com.elvavan.elvavan_culinaryresearch.adapter;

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
import com.elvavan.elvavan_culinaryresearch.dummy.LWCourseContent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Transformation;

import java.util.List;

public class LWCoursesListViewAdapter extends ArrayAdapter<LWCourseContent> {
    /**
     * Holder of the row being bound; getView reassigns it on every call.
     */
    ViewHolder holder = null;

    /*private view holder class*/
    private class ViewHolder {
        TextView txtImgUrl;
        TextView txtTitle;
        ImageView imageView;

    }

    Context context;

    public LWCoursesListViewAdapter(Context context, int resourceId,
                                  List<LWCourseContent> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final LWCourseContent rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.shopify_list_single_course, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.shopifylistcoursetext1);
            holder.imageView = (ImageView) convertView.findViewById(R.id.shopifylistcourseimage1);
            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }



        // Screen size in pixels, read on every bind, e.g. a 1280 pixel tall screen gives 1280 /
        // 3.5 ≈ 365.71 for the row.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        holder.txtTitle.setText(rowItem.getTitleCourse());

        double realHeight = size.y/3.5;

        // getHeight() is 0 until the view has been laid out, and a recycled row's is the previous
        // title's, so every row measures its own title here, on one line.
        holder.txtTitle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int textHeight = holder.txtTitle.getMeasuredHeight();

        Log.e("TEXTHEIGHT", ""+textHeight);



        // The int cast truncates, e.g. 548.57 - 60 = 488.57 gives 488.
        int targetHeight = (int) (realHeight - textHeight);

        // Changes the image's layout params in place, so the new height applies at the row's next
        // layout pass.
        holder.imageView.getLayoutParams().height = targetHeight;


        // Any URL other than "nessuna" is loaded; the comparison is case-sensitive.
        if (rowItem.getImgUrl().equals("nessuna") == false)
        {
            Log.e("IMGURL",rowItem.getImgUrl());
            Transformation transformation = new Transformation() {

                @Override
                public Bitmap transform(Bitmap source)
                {



                    int targetWidth = holder.imageView.getWidth();

                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);


                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                    int scaledHeight = (int) (targetWidth * aspectRatio);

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
                    return "transformation" + " desiredWidth";
                }
            };


             // Loads only when the image view's tag is unset or differs from this URL.
             if (holder.imageView.getTag() == null || !((holder.imageView.getTag().equals(rowItem.getImgUrl())))) {

                 // One placeholder covers loading, an empty URI and a failed load. Images are
                 // cached on disk and decoded as RGB_565 at 2 bytes per pixel.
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
            // Rows with no image URL show the bundled course placeholder at the computed height.
            holder.imageView.setImageResource(R.drawable.noimagecourses);


        }


        return convertView;
    }
}
