/*
 * Stand-in for the geo-key web service's value object CadastralDistrictVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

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
