/*
 * Holds one serializable day entry of image, title, artists and shows strings, filled through the
 * four-argument constructor (note its image, title, artists, shows order) and read through
 * getters. With no setters, the no-argument constructor leaves every field null.
 */
package co.fennofen.pit.norrolia.objects;

import java.io.Serializable;

public class DayRecord implements Serializable{

    private String artists;
    private String image;
    private String shows;
    private String title;

    public DayRecord() {
    }

    public DayRecord(String image, String title, String artists, String shows) {
        this.image = image;
        this.title = title;
        this.artists = artists;
        this.shows = shows;
    }

    public String getArtists() {
        return artists;
    }

    public String getImage() {
        return image;
    }

    public String getShows() {
        return shows;
    }

    public String getTitle() {
        return title;
    }
}
