/*
 * Holds a course's title, image address and id, all fixed at construction.
 */
package com.elvavan.elvavan_culinaryresearch.dummy;

/**
 * A dummy item representing a piece of content.
 */
public class LWCourseContent {

    private String imgUrl;
    private String titleCourse;
    private String id;

    /**
     * The constructor takes the title first and the image address second, the reverse of the field
     * order.
     */
    public LWCourseContent(String titleCourse, String imgUrl, String id){
        this.id = id;
        this.imgUrl = imgUrl;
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
