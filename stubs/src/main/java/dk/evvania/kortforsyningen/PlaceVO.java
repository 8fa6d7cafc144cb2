/*
 * Stand-in for the older geo-key web service's value object PlaceVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class PlaceVO {
    String placeCategory;
    String placeName;
    BoundingBoxVO placeLocation;

    public String getPlaceCategory() {
        return placeCategory;
    }

    public String getPlaceName() {
        return placeName;
    }

    public BoundingBoxVO getPlaceLocation() {
        return placeLocation;
    }
}
