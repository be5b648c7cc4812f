/*
 * Serializable show entry holding image, title, artists, shows and infos strings plus a creation
 * Date, filled through the six-argument constructor and read through getters. Unlike ItemRecord,
 * the date is kept as a Date, not a string. With no setters, the no-argument constructor leaves
 * every field null.
 */
package co.fennofen.pit.norrolia.objects;

import java.io.Serializable;
import java.util.Date;

public class ShowRecord implements Serializable{

    private String artists;
    private Date crdate;
    private String image;
    private String infos;
    private String shows;
    private String title;

    public ShowRecord() {
    }

    public ShowRecord(String image, String title, String artists, String shows, String infos, Date crdate) {
        this.image = image;
        this.title = title;
        this.artists = artists;
        this.shows = shows;
        this.infos = infos;
        this.crdate = crdate;
    }

    public String getArtists() {
        return artists;
    }

    public Date getCrdate() {
        return crdate;
    }

    public String getImage() {
        return image;
    }

    public String getInfos() {
        return infos;
    }

    public String getShows() {
        return shows;
    }

    public String getTitle() {
        return title;
    }
}
