package com.tormeria.spatialserver.core.config.elements.theme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A style element of a class, in mapfile terms; colors are "R G B". Values never set are left
 * out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LayerStyle
{
	@XmlElement
	private String color;

	@XmlElement
	private String outlinecolor;

	@XmlElement
	private String symbol;

	@XmlElement
	private Integer size;

	@XmlElement
	private Integer width;

	@XmlElement
	private String pattern;

	@XmlElement
	private String opacity;

	public void setColor(String color)
	{
		this.color = color;
	}

	public void setOutlinecolor(String outlinecolor)
	{
		this.outlinecolor = outlinecolor;
	}

	public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	public void setOpacity(String opacity)
	{
		this.opacity = opacity;
	}
}
