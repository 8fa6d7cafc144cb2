/*
 * Stand-in for the licensed PDF renderer's logging.StreamHandler (outside code that no registry
 * serves): writes log messages, one a line, to a stream.
 */
package ibex4.logging;

import java.io.OutputStream;
import java.io.PrintStream;

public class StreamHandler
{
  private final PrintStream out;

  public StreamHandler(OutputStream out)
  {
    this.out = (out instanceof PrintStream) ? (PrintStream) out : new PrintStream(out, true);
  }

  void publish(String message)
  {
    out.println(message);
    out.flush();
  }

  /** Flushes the stream; System.out and System.err are never closed. */
  void close()
  {
    if (out == System.out || out == System.err)
      out.flush();
    else
      out.close();
  }
}
