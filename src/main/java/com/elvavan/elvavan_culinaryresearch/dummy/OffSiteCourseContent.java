package com.elvavan.elvavan_culinaryresearch.dummy;

/**
 * A dummy item representing a piece of content.
 */
public class OffSiteCourseContent {

    private String imgUrl;
    private String titleCourse;
    private String id;

    public OffSiteCourseContent(String titleCourse, String imgUrl, String id){
        this.id = id;
        // The image value is prefixed with a fixed server base. Java string concatenation turns a
        // null into the text "null".
        this.imgUrl = "http://203.0.113.10/new/initcp/"+imgUrl;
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
