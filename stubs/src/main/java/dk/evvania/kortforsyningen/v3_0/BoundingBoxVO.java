/*
 * Stand-in for the geo-key web service's value object BoundingBoxVO (outside code that no
 * registry serves): a box given by two corner points.
 */
package dk.evvania.kortforsyningen.v3_0;

public class BoundingBoxVO {
    private PointVO point1;
    private PointVO point2;

    public PointVO getPoint1() {
        return point1;
    }

    public void setPoint1(PointVO point1) {
        this.point1 = point1;
    }

    public PointVO getPoint2() {
        return point2;
    }

    public void setPoint2(PointVO point2) {
        this.point2 = point2;
    }
}
