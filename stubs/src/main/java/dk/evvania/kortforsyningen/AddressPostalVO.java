/*
 * Stand-in for the older geo-key web service's value object AddressPostalVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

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
