/*
 * Stand-in for the licensed PDF renderer's FODocument (outside code that no registry serves): a
 * plain stand-in that hands the rendering of an XSL-FO document to Apache FOP. Relative
 * references in the document resolve against the user.dir system property, which the callers set
 * to the configuration folder. The renderer's licence (licensing.Generator) is not passed here:
 * it always refuses, so the program's ibex path stops before a document is made.
 */
package ibex4;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

public class FODocument
{
  private int pageCount = 0;

  /** Renders the FO document read from fo as PDF to pdf. */
  public void generate(InputStream fo, OutputStream pdf) throws Exception
  {
    FopFactory fopFactory = FopFactory.newInstance(new File(System.getProperty("user.dir")).toURI());
    Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, pdf);
    Result result = new SAXResult(fop.getDefaultHandler());
    TransformerFactory.newInstance().newTransformer().transform(new StreamSource(fo), result);
    pageCount = fop.getResults().getPageCount();
  }

  /** The number of pages of the last document generated. */
  public int getPageCount()
  {
    return pageCount;
  }
}
