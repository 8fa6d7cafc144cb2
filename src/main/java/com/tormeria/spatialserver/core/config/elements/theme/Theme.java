package com.tormeria.spatialserver.core.config.elements.theme;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A theme configuration, bound to the theme definition XML that the profile reads: a theme element
 * with clientlayers/clientlayer, cbinfo-metadata and layer children.
 */
@XmlRootElement(name = "theme")
@XmlAccessorType(XmlAccessType.FIELD)
public class Theme
{
	@XmlElementWrapper(name = "clientlayers")
	@XmlElement(name = "clientlayer")
	private ArrayList<ClientLayer> clientLayers = new ArrayList<ClientLayer>();

	@XmlElement(name = "cbinfo-metadata")
	private Metadata metadata;

	@XmlElement(name = "layer")
	private ArrayList<Layer> layers = new ArrayList<Layer>();

	public void addClientLayer(ClientLayer clientLayer)
	{
		clientLayers.add(clientLayer);
	}

	public Metadata getMetadata()
	{
		return metadata;
	}

	public void setMetadata(Metadata metadata)
	{
		this.metadata = metadata;
	}

	public void addLayer(Layer layer)
	{
		layers.add(layer);
	}

	public Layer getLayerByIndex(int index)
	{
		return layers.get(index);
	}
}
