/*
 * Stand-in for the geo-key web service's value object PlaceVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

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
