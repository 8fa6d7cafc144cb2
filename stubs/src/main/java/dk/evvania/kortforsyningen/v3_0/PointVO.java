/*
 * Stand-in for the geo-key web service's value object PointVO (outside code that no registry
 * serves): a coordinate pair in a spatial reference system.
 */
package dk.evvania.kortforsyningen.v3_0;

import java.math.BigDecimal;

public class PointVO {
    private BigDecimal x;
    private BigDecimal y;
    private String srs;

    public BigDecimal getX() {
        return x;
    }

    public void setX(BigDecimal x) {
        this.x = x;
    }

    public BigDecimal getY() {
        return y;
    }

    public void setY(BigDecimal y) {
        this.y = y;
    }

    public String getSRS() {
        return srs;
    }

    public void setSRS(String srs) {
        this.srs = srs;
    }
}
