package com.tormeria.spatialserver.core.config.elements.theme;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A layer element of a theme. Type, datasource, downloadable and editable are attributes, as the
 * profile reads them; labelitem, classitem and the classes are child elements in mapfile terms.
 * Without a name, the profile gives the layer the theme's name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Layer
{
	@XmlAttribute
	private String type;

	@XmlAttribute
	private String datasource;

	@XmlAttribute
	private Boolean downloadable;

	@XmlAttribute
	private Boolean editable;

	@XmlElement
	private String labelitem;

	@XmlElement
	private String classitem;

	@XmlElement(name = "class", type = LayerClass.class)
	private ArrayList<Object> classes = new ArrayList<Object>();

	public void setType(String type)
	{
		this.type = type;
	}

	public void setDatasource(String datasource)
	{
		this.datasource = datasource;
	}

	public void setDownloadable(boolean downloadable)
	{
		this.downloadable = downloadable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public void setLabelitem(String labelitem)
	{
		this.labelitem = labelitem;
	}

	public String getClassitem()
	{
		return classitem;
	}

	public void setClassitem(String classitem)
	{
		this.classitem = classitem;
	}

	public void addClass(LayerClass layerClass)
	{
		classes.add(layerClass);
	}

	/**
	 * The LayerClass objects in their order in the layer.
	 */
	public ArrayList<Object> getClasses()
	{
		return classes;
	}
}
