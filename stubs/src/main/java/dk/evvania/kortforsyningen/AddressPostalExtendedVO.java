/*
 * Stand-in for the older geo-key web service's value object AddressPostalExtendedVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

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
