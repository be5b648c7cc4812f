/*
 * Holds the current stream's details and some UI state in one process-wide object reached through
 * getInstance. Code such as the notification service writes stream fields through the setters, and
 * observers added with addPropertyChangeListener receive a PropertyChangeEvent from the setters
 * that fire one. Some setters, such as setLabel, setShows and setArtists, only assign and fire
 * nothing. Firing setters send the event before storing the value, so a listener that calls the
 * getter during the event still sees the old value and must take the new one from the event.
 */
package co.fennofen.pit.norrolia.helper;

import android.app.Activity;
import android.view.MenuItem;

import co.fennofen.pit.norrolia.musicplayer.MusicService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class AppState {

    /** Enables debug logging. */
    public static boolean logEnabled = true;

    public Activity activity;
    public String currentFragmentName;
    public String tagValue;
    public String md5Id;
    public MusicService.State playState;
    public boolean localSaved;
    public String crdate, id, streamUrl, extraInfo;
    public String streamSize, streamName, artists, shows, streamDay, sessions;
    public String dbCrdate;
    public String label, extra, source;
    public String favorites;
    public MenuItem menuItem;
    private static AppState instance;

    /**
     * Dispatches the setters' events. PropertyChangeSupport skips an event when the old and new
     * values are equal and non-null, so setting a field to its current value notifies no one.
     */
    PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);


    /**
     * Synchronized, so two threads calling this at the same moment cannot each build an instance.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }


    public String getArtists() {
        return artists;
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }


    /**
     * The event name is "mState", not the field name. Listeners that filter by property name must
     * use these exact strings, as with "localsafed", "streamday" and "mCurentFragmentname" below.
     */
    public void setPlayState(MusicService.State playState) {
        propertySupport.firePropertyChange("mState", this.playState, playState);
        this.playState = playState;
    }


    /**
     * Removing before adding means a repeated call with the same object leaves it registered once,
     * so it receives each event only once.
     */
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        this.propertySupport.removePropertyChangeListener(propertyChangeListener);
        this.propertySupport.addPropertyChangeListener(propertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        this.propertySupport.removePropertyChangeListener(propertyChangeListener);
    }

    public void setArtists(String artists) {
        this.artists = artists;
    }


    /**
     * The boolean overload fires only when the value flips, for example from false to true;
     * setting true twice sends one event.
     */
    public void setLocalSaved(boolean localSaved) {
        propertySupport.firePropertyChange("localsafed", this.localSaved, localSaved);
        this.localSaved = localSaved;
    }


    public String getCrdate() {
        return crdate;
    }


    public void setCrdate(String crdate) {
        propertySupport.firePropertyChange("crdate", this.crdate, crdate);
        this.crdate = crdate;
    }


    public String getId() {
        return id;
    }


    public void setFavorites(String favorites) {
        // No old value: each call is a change, also when the same value is set again.
        propertySupport.firePropertyChange("favorites", null, favorites);
        this.favorites = favorites;
    }


    public String getMd5Id() {
        return md5Id;
    }


    public void setId(String id) {
        propertySupport.firePropertyChange("id", this.id, id);
        this.id = id;
    }


    public String getLabel() {
        return label;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public String getExtra() {
        return extra;
    }


    public void setExtra(String extra) {
        this.extra = extra;
    }


    public String getExtraInfo() {
        return extraInfo;
    }


    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }


    public String getDbCrdate() {
        return dbCrdate;
    }


    /**
     * Unlike the other setters, this returns the value it stored and fires no event.
     */
    public String setDbCrdate(String dbCrdate) {
        return this.dbCrdate = dbCrdate;
    }


    public String getSessions() {
        return sessions;
    }


    public void setSessions(String sessions) {
        propertySupport.firePropertyChange("sessions", this.sessions, sessions);
        this.sessions = sessions;
    }


    public String getShows() {
        return shows;
    }


    public void setShows(String shows) {
        this.shows = shows;
    }


    public String getStreamDay() {
        return streamDay;
    }


    public void setStreamDay(String streamDay) {
        propertySupport.firePropertyChange("streamday", this.streamDay, streamDay);
        this.streamDay = streamDay;
    }


    public String getStreamName() {
        return streamName;
    }


    public void setStreamName(String streamName) {
        propertySupport.firePropertyChange("streamname", this.streamName, streamName);
        this.streamName = streamName;
    }


    public String getStreamSize() {
        return streamSize;
    }


    public void setStreamSize(String streamSize) {
        propertySupport.firePropertyChange("streamsize", this.streamSize, streamSize);
        this.streamSize = streamSize;
    }


    public String getStreamUrl() {
        return streamUrl;
    }


    public void setStreamUrl(String streamUrl) {
        propertySupport.firePropertyChange("streamurl", this.streamUrl, streamUrl);
        this.streamUrl = streamUrl;
    }


    public Activity getActivity() {
        return activity;
    }


    public void setCurrentFragmentName(String currentFragmentName) {
        propertySupport.firePropertyChange("mCurentFragmentname", this.currentFragmentName, currentFragmentName);
        this.currentFragmentName = currentFragmentName;
    }


    public String getCurrentFragmentName() {
        return currentFragmentName;
    }


    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }


    public String getTagValue() {
        return tagValue;
    }


    public void setSource(String source) {
        this.source = source;
    }


    public String getSource() {
        return source;
    }


    public MenuItem getMenuItem() {
        return menuItem;
    }
}
