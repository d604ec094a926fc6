package com.elvavan.elvavan_culinaryresearch.dummy;

import com.elvavan.elvavan_culinaryresearch.MainActivity;
import com.elvavan.elvavan_culinaryresearch.R;

/**
 * A dummy item representing a piece of content.
 */
public class OffSiteCourseContent {

    private String imgUrl;
    private String titleCourse;
    private String id;

    public OffSiteCourseContent(String titleCourse, String imgUrl, String id){
        this.id = id;
        // The image value is prefixed with the image base setting. Java string concatenation turns a
        // null into the text "null".
        this.imgUrl = MainActivity._main.getResources().getString(R.string.image_base_url)+imgUrl;
        this.titleCourse = titleCourse;
    }
    public String getTitleCourse(){
        return this.titleCourse;
    }
    public String getImgUrl(){
        return this.imgUrl;
    }
    public String getId(){return this.id;}

}
