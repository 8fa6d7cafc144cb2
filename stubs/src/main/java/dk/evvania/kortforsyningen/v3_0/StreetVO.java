/*
 * Stand-in for the geo-key web service's value object StreetVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class StreetVO {
    String municipalityCode;
    String streetCode;
    String streetName;
    String districtSubDivisionIdentifier;
    String postCodeIdentifier;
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

    public String getDistrictSubDivisionIdentifier() {
        return districtSubDivisionIdentifier;
    }

    public String getPostCodeIdentifier() {
        return postCodeIdentifier;
    }

    public BoundingBoxVO getStreetLocation() {
        return streetLocation;
    }
}
