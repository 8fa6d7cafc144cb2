/*
 * JAXB root element for a user-defined theme: its display text, the Theme configuration, integer
 * style, permission and temp values, the datasource it draws on, and its geometry type and column
 * metadata.
 */
package com.vellatra.cbinfo.request.server.usertheme;

import com.vellatra.cbinfo.request.server.userdata.DsColumnMetadata;
import com.tormeria.spatialserver.core.config.elements.theme.Theme;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserTheme {
    @XmlElement
    public String displayName;

    @XmlElement
    public Integer styleType;

    @XmlElement
    public Theme config;

    @XmlElement
    public Integer permissions;

    @XmlElement
    public String description;

    @XmlElement
    public String id;

    @XmlElement
    public String datasourceId;

    @XmlElement
    public String geometryType;

    @XmlElement
    MapserverGeometryType mapserverGeometryType;

    @XmlElement
    public Integer temp;

    @XmlElement
    ArrayList<DsColumnMetadata> columnsMetadata;

    @XmlEnum
    enum MapserverGeometryType {POINT,LINE,POLYGON}

}
