<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="names.xsl"/>
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="greeting" select="'Hello'"/>
  <xsl:template match="/person">
    <greeting><xsl:value-of select="$greeting"/>, <xsl:call-template name="full-name"/></greeting>
  </xsl:template>
</xsl:stylesheet>
