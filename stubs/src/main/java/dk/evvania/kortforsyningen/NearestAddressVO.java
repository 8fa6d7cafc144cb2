/*
 * Stand-in for the older geo-key web service's value object NearestAddressVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class NearestAddressVO {
    AddressVO address;
    PointVO addressLocation;
    DistanceVO addressDistance;

    public AddressVO getAddress() {
        return address;
    }

    public PointVO getAddressLocation() {
        return addressLocation;
    }

    public DistanceVO getAddressDistance() {
        return addressDistance;
    }
}
