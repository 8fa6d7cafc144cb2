/*
 * JAXB-bound request that names a stored user resource by id and says whether it is a datasource
 * or a theme.
 */
package com.vellatra.cbinfo.request.server.usertheme;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class DeleteRequest {
    @XmlElement
    public String id;

    @XmlElement
    public UserdataRessource ressourcetype;

    @XmlEnum
    public enum UserdataRessource {
        DATASOURCE,
        THEME
    }
}
