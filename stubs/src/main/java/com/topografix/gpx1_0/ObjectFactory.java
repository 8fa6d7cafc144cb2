/*
 * Stand-in for the JAXB ObjectFactory of the GPX 1.0 binding (outside code that no registry
 * serves): lets JAXBContext.newInstance("com.topografix.gpx1_0") find the classes.
 */
package com.topografix.gpx1_0;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
  public Gpx createGpx()
  {
    return new Gpx();
  }
}
