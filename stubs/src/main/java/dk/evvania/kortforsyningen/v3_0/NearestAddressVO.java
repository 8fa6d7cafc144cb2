/*
 * Stand-in for the geo-key web service's value object NearestAddressVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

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
