/*
 * Stand-in for the geo-key web service's value object AddressCompleteVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class AddressCompleteVO {
    AddressAccessVO addressAccess;
    AddressPostalVO addressPostal;

    public AddressAccessVO getAddressAccess() {
        return addressAccess;
    }

    public AddressPostalVO getAddressPostal() {
        return addressPostal;
    }
}
