/*
 * Stand-in for the geo-key web service's value object MinorLandRegistryVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class MinorLandRegistryVO {
    String landRegistryIdentifier;
    String cadastralDistrictIdentifier;
    String cadastralDistrictName;

    public String getLandRegistryIdentifier() {
        return landRegistryIdentifier;
    }

    public String getCadastralDistrictIdentifier() {
        return cadastralDistrictIdentifier;
    }

    public String getCadastralDistrictName() {
        return cadastralDistrictName;
    }
}
