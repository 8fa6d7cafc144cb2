/*
 * Stand-in for the shapefile library's ShapefileException (outside code that no registry serves).
 */
package uk.ac.ralvinex.ccg.shapefile;

public class ShapefileException extends Exception
{
    public ShapefileException(String message)
    {
        super(message);
    }
}
