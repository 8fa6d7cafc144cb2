package com.tormeria.spatialserver.core.config.elements.theme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A clientlayer element of a theme: how the client requests the theme's map images.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientLayer
{
	@XmlElement
	private Boolean singletile;

	public void setSingletile(boolean singletile)
	{
		this.singletile = singletile;
	}
}
