/*
 * Stand-in for the older geo-key web service's value object ParishVO (outside code that no
 * registry serves), with the values the 2.1 functions read.
 */
package dk.evvania.kortforsyningen;

public class ParishVO {
    String parishCode;
    String parishName;
    BoundingBoxVO parishLocation;

    public String getParishCode() {
        return parishCode;
    }

    public String getParishName() {
        return parishName;
    }

    public BoundingBoxVO getParishLocation() {
        return parishLocation;
    }
}
