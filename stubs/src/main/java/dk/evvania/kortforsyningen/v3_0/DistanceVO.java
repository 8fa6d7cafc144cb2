/*
 * Stand-in for the geo-key web service's value object DistanceVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

public class DistanceVO {
    Integer distance;

    public Integer getDistance() {
        return distance;
    }
}
