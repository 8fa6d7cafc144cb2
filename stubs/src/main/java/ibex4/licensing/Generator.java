/*
 * Stand-in for the licensed PDF renderer's licence check, licensing.Generator (outside code that
 * no registry serves). It always refuses: no runtime key is accepted, so the program's ibex path
 * stops here with an exception, which its callers pass on as the request's error. The FOP
 * formatter of the print handler is the path that renders.
 */
package ibex4.licensing;

public class Generator
{
  /**
   * Refuses every runtime key; a null key (dropping a key) changes nothing.
   */
  public static void setRuntimeKey(String key) throws Exception
  {
    if (key != null)
      throw new Exception("The PDF renderer's runtime key was refused: this installation has no licence for it; use the FOP formatter");
  }
}
