/*
 * Stand-in for the older geo-key web service's value object AddressVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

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
