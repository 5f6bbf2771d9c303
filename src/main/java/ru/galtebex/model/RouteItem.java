/*
 * One route point with title, latitude and longitude, filled by Order.updateRoute.
 */
package ru.galtebex.model;

public class RouteItem {
    public String dest;
    public double lat, lon;

    public RouteItem(String s, double la, double lo) {
        dest = s;
        lat = la;
        lon = lo;
    }
}
