/*
 * Stand-in for the geo-key web service's value object PlaceCategoryVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class PlaceCategoryVO {
    String placeCategory;

    public String getPlaceCategory() {
        return placeCategory;
    }
}
