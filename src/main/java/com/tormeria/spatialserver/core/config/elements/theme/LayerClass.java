package com.tormeria.spatialserver.core.config.elements.theme;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A class element of a layer: its name, the MapServer expression that selects its features, an
 * optional label and its styles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LayerClass
{
	@XmlElement
	private String name;

	@XmlElement
	private String expression;

	@XmlElement
	private LayerLabel label;

	@XmlElement(name = "style")
	private ArrayList<LayerStyle> styles = new ArrayList<LayerStyle>();

	public void setName(String name)
	{
		this.name = name;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	public void setLabel(LayerLabel label)
	{
		this.label = label;
	}

	public void addStyle(LayerStyle style)
	{
		styles.add(style);
	}
}
