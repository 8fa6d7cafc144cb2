/*
 * Stand-in for the JAXB ObjectFactory of the GPX 1.1 binding (outside code that no registry
 * serves): declares the gpx root element, which unmarshals to a JAXBElement of GpxType.
 */
package com.topografix.gpx1_1;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{
  private static final QName GPX = new QName("http://www.topografix.com/GPX/1/1", "gpx");

  @XmlElementDecl(namespace = "http://www.topografix.com/GPX/1/1", name = "gpx")
  public JAXBElement<GpxType> createGpx(GpxType value)
  {
    return new JAXBElement<GpxType>(GPX, GpxType.class, null, value);
  }
}
