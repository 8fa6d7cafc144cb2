/*
 * Stand-in for the older geo-key web service's value object MinorLandRegistryVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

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
