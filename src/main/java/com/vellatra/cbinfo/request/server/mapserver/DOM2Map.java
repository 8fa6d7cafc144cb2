package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.jdaf.global.JDAFParam;

import java.io.PrintWriter;

import org.w3c.dom.Document;

/**
 * The oldstyle mapfile generator, for MapServer 5 and older. It writes the mapfile DOM with the
 * generator of DOM2Mapfile2 targeted at the configured MapServer major version, and scales sizes
 * itself only when asked to (when MapServer does not scale by its resolution).
 */
public class DOM2Map
{
  private final PrintWriter pw;
  private final boolean doScale;

  public DOM2Map(PrintWriter pw, boolean doScale)
  {
    this.pw = pw;
    this.doScale = doScale;
  }

  public void echo(JDAFParam param, Document doc, float scale) throws Exception
  {
    DOM2Mapfile2 generator = new DOM2Mapfile2("", param, pw, doScale ? scale : 1, MapServerUtils.mapserverVersionMajor());
    generator.dump(doc);
  }
}
