/*
 * Stand-in for the licensed PDF renderer's logging.FileHandler (outside code that no registry
 * serves): appends log messages to a file.
 */
package ibex4.logging;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileHandler extends StreamHandler
{
  public FileHandler(String fileName) throws IOException
  {
    super(new FileOutputStream(fileName, true));
  }
}
