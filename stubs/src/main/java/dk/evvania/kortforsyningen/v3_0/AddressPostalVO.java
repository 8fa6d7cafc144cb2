/*
 * Stand-in for the geo-key web service's value object AddressPostalVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class AddressPostalVO {
    String districtName;
    String districtSubDivisionIdentifier;
    String floorIdentifier;
    String postCodeIdentifier;
    String streetBuildingIdentifier;
    String streetName;
    String suiteIdentifier;

    public String getDistrictName() {
        return districtName;
    }

    public String getDistrictSubDivisionIdentifier() {
        return districtSubDivisionIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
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

    public String getSuiteIdentifier() {
        return suiteIdentifier;
    }
}
