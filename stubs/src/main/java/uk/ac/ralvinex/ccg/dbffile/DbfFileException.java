/*
 * Stand-in for the dBase library's DbfFileException (outside code that no registry serves).
 */
package uk.ac.ralvinex.ccg.dbffile;

public class DbfFileException extends Exception
{
    public DbfFileException(String message)
    {
        super(message);
    }
}
