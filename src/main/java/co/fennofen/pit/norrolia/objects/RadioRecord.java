/*
 * Serializable radio station entry used either as a data row or as a group header in a list. Data
 * rows carry bitrate, name, country, stream URL and current song. Header rows reuse the kbps field
 * for their label and are marked by isGroupHeader, which setGroupHeader can change later.
 */
package co.fennofen.pit.norrolia.objects;

import android.support.v7.widget.GridLayoutManager;

import java.io.Serializable;

public class RadioRecord extends GridLayoutManager.SpanSizeLookup implements Serializable {

    private final String TAG = RadioRecord.class.getSimpleName();
    private String country;
    private String currentsong;
    private String kbps;
    private String name;
    private String streamurl;
    private boolean isGroupHeader;


    /**
     * Prefixes the header with "Quality: " and stores it in kbps, so "128" becomes "Quality: 128";
     * every other string is empty.
     */
    public RadioRecord(String header) {
        this("Quality: " + header, "", "", "","");
        isGroupHeader = true;
    }

    public RadioRecord(String kbps, String name, String country, String streamurl, String currentsong) {
        isGroupHeader = false;
        this.kbps = kbps;
        this.name = name;
        this.country = country;
        this.streamurl = streamurl;
        this.currentsong = currentsong;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrentsong() {
        return currentsong;
    }

    public String getKbps() {
        return kbps;
    }

    public String getName() {
        return name;
    }

    public String getStreamurl() {
        return streamurl;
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
