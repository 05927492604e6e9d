/*
 * Holds one entry of the track list as RingListAdapter shows it. Every value, including ids, dates
 * and rating figures, is kept as a string and copied unchanged from the constructor arguments, in
 * the order they are passed.
 */
package com.valletor.amharic_music;

public class RingListClass {

    public String id;
    public String title;
    public String description;
    public String ringtonePath;
    public String categoryID,dateTime;
    public String imagePath;
    public String categoryName;
    public String avg_rate,total_rate;



    public RingListClass(String id, String title, String description,
                         String ringtonePath, String categoryID,String dateTime,String imagePath,String categoryName,String avg_rate,String total_rate) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.ringtonePath = ringtonePath;
        this.categoryID = categoryID;
        this.dateTime = dateTime;
        this.imagePath=imagePath;
        this.categoryName=categoryName;
        this.avg_rate=avg_rate;
        this.total_rate=total_rate;


    }


}
