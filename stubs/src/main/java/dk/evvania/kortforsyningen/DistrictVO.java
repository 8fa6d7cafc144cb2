/*
 * Stand-in for the older geo-key web service's value object DistrictVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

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
