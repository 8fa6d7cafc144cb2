/*
 * Stand-in for the older geo-key web service's value object CadastralDistrictVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class CadastralDistrictVO {
    String cadastralDistrictIdentifier;
    String cadastralDistrictName;
    String municipalityCode;

    public String getCadastralDistrictIdentifier() {
        return cadastralDistrictIdentifier;
    }

    public String getCadastralDistrictName() {
        return cadastralDistrictName;
    }

    public String getMunicipalityCode() {
        return municipalityCode;
    }
}
