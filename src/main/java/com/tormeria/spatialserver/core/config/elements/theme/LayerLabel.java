package com.tormeria.spatialserver.core.config.elements.theme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The label element of a class; colors are "R G B" as in a mapfile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LayerLabel
{
	@XmlElement
	private Integer size;

	@XmlElement
	private String color;

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setColor(String color)
	{
		this.color = color;
	}
}
