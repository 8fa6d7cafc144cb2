/*
 * Carries one column's description as JAXB-bound public fields: its name, generic and native data
 * type, and whether it is nullable, the geometry column or a primary-key column.
 */
package com.vellatra.cbinfo.request.server.userdata;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class DsColumnMetadata {
	@XmlElement
	public String name;
	@XmlElement
	public String dataType;
	@XmlElement
	public String nativeDataType;
	@XmlElement
	public Boolean nullable;	
    @XmlElement
	public Boolean isGeometryColumn;	    
    @XmlElement
	public Boolean isPkColumn;	
}
