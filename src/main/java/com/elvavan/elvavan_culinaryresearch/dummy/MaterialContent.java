package com.elvavan.elvavan_culinaryresearch.dummy;

/**
 * A dummy item representing a piece of content.
 */
public class MaterialContent {

    private String title;
    private String path;

    /**
     * Both title and path are stored unchanged and cannot be modified later.
     */
    public MaterialContent(String title, String path){
        this.title = title;
        this.path= path;
    }
    public String getTitle(){
        return this.title;
    }
    public String getPath(){
        return this.path;
    }

}
