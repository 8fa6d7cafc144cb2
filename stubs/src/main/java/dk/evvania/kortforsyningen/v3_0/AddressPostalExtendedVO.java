/*
 * Stand-in for the geo-key web service's value object AddressPostalExtendedVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class AddressPostalExtendedVO {
    AddressPostalVO addressPostal;
    PointVO addressAccessLocation;

    public AddressPostalVO getAddressPostal() {
        return addressPostal;
    }

    public PointVO getAddressAccessLocation() {
        return addressAccessLocation;
    }
}
