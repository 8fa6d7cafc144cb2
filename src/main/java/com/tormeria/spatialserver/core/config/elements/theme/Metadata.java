package com.tormeria.spatialserver.core.config.elements.theme;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The cbinfo-metadata element of a theme: named param values. Names match ignoring case, as the
 * profile reads them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Metadata
{
	@XmlElement(name = "param")
	private ArrayList<Param> params = new ArrayList<Param>();

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Param
	{
		@XmlAttribute
		private String name;

		@XmlValue
		private String value;
	}

	private Param find(String name)
	{
		for (Param p : params)
			if (p.name != null && p.name.equalsIgnoreCase(name))
				return p;
		return null;
	}

	/**
	 * Replaces the value of a param of that name, or adds the param.
	 */
	public void setParamvalue(String name, String value)
	{
		Param p = find(name);
		if (p == null)
		{
			p = new Param();
			p.name = name;
			params.add(p);
		}
		p.value = value;
	}

	/**
	 * Null when there is no param of that name.
	 */
	public String getParamvalue(String name)
	{
		Param p = find(name);
		return (p != null) ? p.value : null;
	}
}
