/*
 * Serializable stream entry that a list can show either as a data row or as a group header row.
 * The header constructor stores its text in crdate, blanks the other strings and sets
 * isGroupHeader. checkYear and getYear both turn a yyyy-MM-dd date into its year, returning 0 for
 * null, empty or "NA".
 */
package co.fennofen.pit.norrolia.objects;

import android.support.v7.widget.GridLayoutManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ItemRecord extends GridLayoutManager.SpanSizeLookup implements Serializable {

    private final String TAG = ItemRecord.class.getSimpleName();
    private String id;
    private String streamurl;
    public String crdate;
    private String streamsize;
    private String streamname;
    private String artists;
    private String shows;
    private String streamday;
    private String sessions;
    public Boolean localsafed;

    private boolean isGroupHeader = false;

    public ItemRecord() {
    }

    /**
     * The header is the third argument, so it lands in crdate; id, streamurl and the other strings
     * become empty, and localsafed stays null.
     */
    public ItemRecord(String header) {
        this("", "", header, "","","","","","");
        isGroupHeader = true;
    }

    public ItemRecord(String id, String streamurl, String crdate, String streamsize, String streamname, String artists, String shows, String streamday, String sessions) {
        this.id = id;
        this.streamurl = streamurl;
        this.crdate = crdate;
        this.streamsize = streamsize;
        this.streamname = streamname;
        this.artists = artists;
        this.shows = shows;
        this.streamday = streamday;
        this.sessions = sessions;
    }

    /**
     * Reads the year from the crdate field, so "2015-03-07" gives 2015; a string whose start
     * cannot be parsed as yyyy-MM-dd throws ParseException.
     */
    public int checkYear() throws ParseException {
        // Calling equals on the literal lets a null crdate reach the null check instead of
        // throwing.
        if(!"NA".equals(crdate)){
            if(crdate == null || crdate.isEmpty()) return 0;
        }else return 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date checkdate = dateFormat.parse(crdate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(checkdate);
        return cal.get(Calendar.YEAR);
    }

    public String getArtists() {
        return artists;
    }

    public String getCrdate() {
        return crdate;
    }

    public String getId() {
        return id;
    }

    public Boolean getLocalsafed() {
        return localsafed;
    }

    public String getSessions() {
        return sessions;
    }

    public String getShows() {
        return shows;
    }

    public String getStreamday() {
        return streamday;
    }

    public String getStreamname() {
        return streamname;
    }

    public String getStreamsize() {
        return streamsize;
    }

    public String getStreamurl() {
        return streamurl;
    }

    /**
     * Same 0 rule as checkYear but for the passed string, found by splitting on '-' and parsing
     * the first part, so "2015-03-07" gives 2015; a non-numeric first part throws
     * NumberFormatException.
     */
    public int getYear(String crdate) {
        if(!"NA".equals(crdate)){
            if(crdate == null || crdate.isEmpty()) return 0;
        }else return 0;
        String tmparray[] = crdate.split("-");
        return Integer.parseInt(tmparray[0]);
    }

    public boolean isGroupHeader() {
        return isGroupHeader;
    }

    public void setGroupHeader(boolean isGroupHeader) {
        this.isGroupHeader = isGroupHeader;
    }

    @Override
    public int getSpanSize(int position) {
        return 0;
    }
}
