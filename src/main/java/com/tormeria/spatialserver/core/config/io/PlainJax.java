package com.tormeria.spatialserver.core.config.io;

import com.tormeria.spatialserver.core.config.elements.theme.Theme;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Reads and writes theme configurations (Theme and the elements under it) as plain XML without
 * namespaces, through JAXB. The context is built once; marshallers and unmarshallers are not
 * thread safe, so each call gives a new one.
 */
public class PlainJax
{
	private final JAXBContext context;

	public PlainJax() throws JAXBException
	{
		context = JAXBContext.newInstance(Theme.class);
	}

	public Marshaller getMarshaller() throws JAXBException
	{
		Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		return m;
	}

	public Unmarshaller getUnmarshaller() throws JAXBException
	{
		return context.createUnmarshaller();
	}
}
