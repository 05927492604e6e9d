/*
 * Holds one review as shown by ReviewAdapter. Every field, including the star count, is kept as a
 * string.
 */
package com.valletor.amharic_music;

public class ReviewClass {

    public String id;
    public String name;
    public String comment;
    public  String numStars;
    public String reviewDate;

    public ReviewClass(String id, String name, String comment,String numStars,String reviewDate) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.numStars=numStars;
        this.reviewDate=reviewDate;
    }
}
