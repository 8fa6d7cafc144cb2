/*
 * Stand-in for the older geo-key web service's value object DistanceVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class DistanceVO {
    Integer distance;

    public Integer getDistance() {
        return distance;
    }
}
