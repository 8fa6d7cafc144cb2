/*
 * Stand-in for the geo-key web service's value object AddressVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class AddressVO {
    String districtName;
    String districtSubDivisionIdentifier;
    String postCodeIdentifier;
    String streetBuildingIdentifier;
    String streetName;

    public String getDistrictName() {
        return districtName;
    }

    public String getDistrictSubDivisionIdentifier() {
        return districtSubDivisionIdentifier;
    }

    public String getPostCodeIdentifier() {
        return postCodeIdentifier;
    }

    public String getStreetBuildingIdentifier() {
        return streetBuildingIdentifier;
    }

    public String getStreetName() {
        return streetName;
    }
}
