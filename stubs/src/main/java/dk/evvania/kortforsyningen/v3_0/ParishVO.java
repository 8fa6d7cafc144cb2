/*
 * Stand-in for the geo-key web service's value object ParishVO (outside code that no registry
 * serves), as the local service of IGeoKeysFacadeServiceLocator fills it.
 */
package dk.evvania.kortforsyningen.v3_0;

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
