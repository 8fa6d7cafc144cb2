<?xml version="1.0" encoding="UTF-8"?>
<!-- Test stylesheet: keeps the places with at least $minpop inhabitants; [test.region] is a parameter that DocumentCache expands. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="minpop" select="0"/>
  <xsl:template match="/">
    <rowlist name="big">
      <xsl:for-each select="//row[col[@name='pop'] &gt;= $minpop]">
        <row name="big">
          <col name="name"><xsl:value-of select="col[@name='name']"/></col>
          <col name="region">[test.region]</col>
        </row>
      </xsl:for-each>
    </rowlist>
  </xsl:template>
</xsl:stylesheet>
