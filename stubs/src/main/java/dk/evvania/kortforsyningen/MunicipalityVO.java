/*
 * Stand-in for the older geo-key web service's value object MunicipalityVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class MunicipalityVO {
    String countyCode;
    String countyName;
    String municipalityCode;
    String municipalityName;
    BoundingBoxVO municipalityLocation;

    public String getCountyCode() {
        return countyCode;
    }

    public String getCountyName() {
        return countyName;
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
