package com.elvavan.elvavan_culinaryresearch.dummy;

/**
 * A dummy item representing a piece of content.
 */
public class ShopifyCourseContent {

    private String imgUrl;
    private String titleCourse;
    private String id;

    public ShopifyCourseContent(String titleCourse, String imgUrl, String id){
        this.id = id;
        // The URL is stored without its query part, so getImgUrl returns the bare address.
        this.imgUrl = stripQueryFromUrl(imgUrl);
        this.titleCourse = titleCourse;
    }

    /**
     * Cuts at the last '?', so "a.jpg?v=3" gives "a.jpg". A null url throws NullPointerException.
     */
    private String stripQueryFromUrl(String url){
        int queryStart = url.lastIndexOf('?');
        // no query part: keep the url as it is
        if (queryStart < 0) {
            return url;
        }
        return url.substring(0,queryStart);
    }
    public String getTitleCourse(){
        return this.titleCourse;
    }
    public String getImgUrl(){
        return this.imgUrl;
    }
    public String getId(){return this.id;}

}
