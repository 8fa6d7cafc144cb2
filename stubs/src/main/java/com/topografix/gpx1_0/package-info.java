/*
 * Stand-in for the JAXB classes generated from the GPX 1.0 schema (outside code that no registry
 * serves): binds the elements of a GPX 1.0 file that the program reads.
 */
@XmlSchema(namespace = "http://www.topografix.com/GPX/1/0", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.topografix.gpx1_0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
