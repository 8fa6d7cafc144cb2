/*
 * Stand-in for the older geo-key web service's value object AddressSpecificVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class AddressSpecificVO {
    String floorIdentifier;
    String municipalityCode;
    String streetBuildingIdentifier;
    String streetCode;
    String suiteIdentifier;

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public String getMunicipalityCode() {
        return municipalityCode;
    }

    public String getStreetBuildingIdentifier() {
        return streetBuildingIdentifier;
    }

    public String getStreetCode() {
        return streetCode;
    }

    public String getSuiteIdentifier() {
        return suiteIdentifier;
    }
}
