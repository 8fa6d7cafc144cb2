<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO page of a printed map: the title, the map image and its scale and date. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:param name="title"/>
  <xsl:template match="/">
    <xsl:variable name="page" select="//row[@name='page']"/>
    <xsl:variable name="map" select="//row[@name='map']"/>
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page"
            page-width="{$page/col[@name='width']}cm" page-height="{$page/col[@name='height']}cm"
            margin-top="{$page/col[@name='margintop']}cm" margin-bottom="{$page/col[@name='marginbottom']}cm"
            margin-left="{$page/col[@name='marginleft']}cm" margin-right="{$page/col[@name='marginright']}cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="14pt"><xsl:value-of select="$title"/></fo:block>
          <xsl:if test="string($map/col[@name='filename'])">
            <fo:block>
              <fo:external-graphic src="url('file:{$map/col[@name='filename']}')"
                  content-width="{$map/col[@name='width']}cm" content-height="{$map/col[@name='height']}cm"/>
            </fo:block>
          </xsl:if>
          <fo:block font-size="9pt">1:<xsl:value-of select="$map/col[@name='printscale']"/>, <xsl:value-of select="//row[@name='info']/col[@name='date']"/></fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
