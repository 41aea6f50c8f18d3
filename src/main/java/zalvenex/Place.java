/*
 * Holds one geocoded location: its display address, its coordinates, a map link, and a copy of the
 * address encoded for use in the directions URL.
 */
package zalvenex;

import com.google.maps.model.LatLng;

public class Place { 
    public String address;
    public LatLng latLng;
    public String link;
    public String URLaddress;
    
    public Place(String address, LatLng latLng, String link){
        this.address = address;
        this.latLng = latLng;
        this.link = link;
        // Only spaces and commas are encoded, spaces as + and commas as %2C, so "Rome, Italy"
        // becomes "Rome%2C+Italy". Other reserved characters pass through unchanged.
        URLaddress = address.replace(" ", "+"); 
        URLaddress = URLaddress.replace(",", "%2C");
    }
    
    public Place(String address, double lat, double lng, String link){
        this.address = address;
        latLng = new LatLng(lat, lng);
        this.link = link;
        URLaddress = address.replace(" ", "+"); 
        URLaddress = URLaddress.replace(",", "%2C");
    }
    
    @Override
    public String toString(){
        return address;
    }
}
