/*
 * Stand-in for the licensed PDF renderer's logging.Logger (outside code that no registry serves):
 * the renderer's one logger, which writes messages at or above its level to its handlers.
 */
package ibex4.logging;

import java.util.ArrayList;
import java.util.List;

public class Logger
{
  /** The level of info messages; setLevel(n) keeps messages of level n and above. */
  public static final int INFO = 3;

  private static final Logger LOGGER = new Logger();

  private int level = INFO;
  private final List<StreamHandler> handlers = new ArrayList<StreamHandler>();

  public static Logger getLogger()
  {
    return LOGGER;
  }

  public synchronized Logger setLevel(int level)
  {
    this.level = level;
    return this;
  }

  public synchronized Logger clearHandlers()
  {
    for (StreamHandler h : handlers)
      h.close();
    handlers.clear();
    return this;
  }

  public synchronized Logger addHandler(StreamHandler handler)
  {
    handlers.add(handler);
    return this;
  }

  public synchronized Logger info(String message)
  {
    if (INFO >= level)
      for (StreamHandler h : handlers)
        h.publish(message);
    return this;
  }
}
