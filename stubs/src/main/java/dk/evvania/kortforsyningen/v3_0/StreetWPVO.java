/*
 * Stand-in for the geo-key web service's value object StreetWPVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class StreetWPVO {
    String districtSubDivisionIdentifier;
    String municipalityCode;
    String postCodeIdentifier;
    String streetCode;
    String streetName;
    String streetPresentation1;
    String streetPresentation2;
    String streetPresentation3;
    String streetPresentation4;
    BoundingBoxVO streetLocation;

    public String getDistrictSubDivisionIdentifier() {
        return districtSubDivisionIdentifier;
    }

    public String getMunicipalityCode() {
        return municipalityCode;
    }

    public String getPostCodeIdentifier() {
        return postCodeIdentifier;
    }

    public String getStreetCode() {
        return streetCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getStreetPresentation1() {
        return streetPresentation1;
    }

    public String getStreetPresentation2() {
        return streetPresentation2;
    }

    public String getStreetPresentation3() {
        return streetPresentation3;
    }

    public String getStreetPresentation4() {
        return streetPresentation4;
    }

    public BoundingBoxVO getStreetLocation() {
        return streetLocation;
    }
}
