/*
 * Stand-in for the older geo-key web service's value object AddressAccessVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class AddressAccessVO {
    String municipalityCode;
    String streetBuildingIdentifier;
    String streetCode;
    PointVO addressAccessLocation;

    public String getMunicipalityCode() {
        return municipalityCode;
    }

    public String getStreetBuildingIdentifier() {
        return streetBuildingIdentifier;
    }

    public String getStreetCode() {
        return streetCode;
    }

    public PointVO getAddressAccessLocation() {
        return addressAccessLocation;
    }
}
