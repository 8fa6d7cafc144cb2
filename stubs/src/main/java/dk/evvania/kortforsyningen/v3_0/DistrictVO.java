/*
 * Stand-in for the geo-key web service's value object DistrictVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class DistrictVO {
    String districtName;
    String postCodeIdentifier;
    BoundingBoxVO districtLocation;

    public String getDistrictName() {
        return districtName;
    }

    public String getPostCodeIdentifier() {
        return postCodeIdentifier;
    }

    public BoundingBoxVO getDistrictLocation() {
        return districtLocation;
    }
}
