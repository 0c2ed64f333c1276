package com.eldevo.smartseeker;

/**
 * One row of a list of posts: the post's name, its type and the URL of its first image.
 */
public class Ad1 {
    private String name, type, img;

    public Ad1(String name, String type, String img) {
        this.name = name;
        this.type = type;
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getImg() {
        return img;
    }
}
