/*
 * Stand-in for the older geo-key web service's value object RealPropertyVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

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
