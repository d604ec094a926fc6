// Stand-in for Play services' Plus Person: a device account has a display name but no nickname, photo or profile page.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String displayName;

    public Person(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }

    public String getNickname() { return null; }

    public Image getImage() { return new Image(); }

    public String getUrl() { return null; }

    public static final class Image {
        public String getUrl() { return null; }
    }
}
