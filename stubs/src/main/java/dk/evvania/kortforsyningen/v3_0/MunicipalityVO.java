/*
 * Stand-in for the geo-key web service's value object MunicipalityVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class MunicipalityVO {
    String regionCode;
    String regionName;
    String municipalityCode;
    String municipalityName;
    BoundingBoxVO municipalityLocation;

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getMunicipalityCode() {
        return municipalityCode;
    }

    public String getMunicipalityName() {
        return municipalityName;
    }

    public BoundingBoxVO getMunicipalityLocation() {
        return municipalityLocation;
    }
}
