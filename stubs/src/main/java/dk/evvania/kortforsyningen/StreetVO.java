/*
 * Stand-in for the older geo-key web service's value object StreetVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class StreetVO {
    String municipalityCode;
    String streetCode;
    String streetName;
    BoundingBoxVO streetLocation;

    public String getMunicipalityCode() {
        return municipalityCode;
    }

    public String getStreetCode() {
        return streetCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public BoundingBoxVO getStreetLocation() {
        return streetLocation;
    }
}
