/*
 * Plain public-field holder for one favorite stream's data; every field starts null, including the
 * boxed Boolean localsafed.
 */
package co.fennofen.pit.norrolia.objects;

public class FavoritesObject {
    public String id;
    public String streamurl;
    public String streamname;
    public String streamsize;
    public String streamday;
    public String shows;
    public String artists;
    public String sessions;
    public String crdate;
    public Boolean localsafed;
}
