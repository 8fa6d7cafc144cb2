/*
 * Stand-in for the geo-key web service's value object RealPropertyVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class RealPropertyVO {
    String kmsValuationPropertyIdentifier;
    String realPropertyNumber;
    MinorLandRegistryVO landRegistry;

    public String getKmsValuationPropertyIdentifier() {
        return kmsValuationPropertyIdentifier;
    }

    public String getRealPropertyNumber() {
        return realPropertyNumber;
    }

    public MinorLandRegistryVO getLandRegistry() {
        return landRegistry;
    }
}
