/*
 * Stand-in for the geo-key web service's value object AddressAccessVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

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
