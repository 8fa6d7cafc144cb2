/*
 * Stand-in for the geo-key web service's value object AddressSpecificVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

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
