package co.fennofen.pit.norrolia.objects;

/**
 * Public-field holder pairing an id with a stream URL; both start null.
 */
public class NotificationObject {
    public String id;
    public String streamurl;
}
