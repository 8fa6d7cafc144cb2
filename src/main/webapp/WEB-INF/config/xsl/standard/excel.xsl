<?xml version="1.0" encoding="UTF-8"?>
<!-- Workbook of the office formatter: one sheet listing the rows of the last result, a column for each of its columns. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="title"/>
  <xsl:template match="/">
    <xsl:variable name="rows" select="//rowlist[1]/row"/>
    <workbook>
      <sheet name="{$title}">
        <text cellx="0" celly="0"><xsl:value-of select="$title"/></text>
        <list cellx="0" celly="2">
          <columns>
            <xsl:for-each select="$rows[1]/col">
              <column caption="{@name}" type="string"/>
            </xsl:for-each>
          </columns>
          <rows>
            <xsl:for-each select="$rows">
              <row><xsl:for-each select="col"><cell><xsl:value-of select="."/></cell></xsl:for-each></row>
            </xsl:for-each>
          </rows>
        </list>
      </sheet>
    </workbook>
  </xsl:template>
</xsl:stylesheet>
