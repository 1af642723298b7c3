<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/greeting"><shout><xsl:value-of select="upper-case(.)"/></shout></xsl:template>
</xsl:stylesheet>
