<?xml version="1.0" encoding="UTF-8"?>
<!--
    STF 2.1 to SMF: one 2760-character SMF record a line for each STF_DIRECT, every field
    padded with blanks to its width (an absent element gives blanks), then 2250 blanks of filler.
    The header is not written.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:stf="urn:oecd:ties:stf:v2.1">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:variable name="blanks50" select="'                                                  '"/>
    <xsl:variable name="blanks250" select="concat($blanks50, $blanks50, $blanks50, $blanks50, $blanks50)"/>
    <!-- 2250 blanks: as wide as the filler, and wider than any field -->
    <xsl:variable name="blanks" select="concat($blanks250, $blanks250, $blanks250, $blanks250, $blanks250, $blanks250, $blanks250, $blanks250, $blanks250)"/>

    <xsl:template match="/">
        <xsl:for-each select="stf:STF_OECD/stf:STF_DIRECT">
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:RecordRefId"/><xsl:with-param name="width" select="20"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:TaxYear"/><xsl:with-param name="width" select="10"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:PayerTIN"/><xsl:with-param name="width" select="20"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:PayerName"/><xsl:with-param name="width" select="100"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:PayerCountry"/><xsl:with-param name="width" select="2"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:BeneficiaryTIN"/><xsl:with-param name="width" select="20"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:BeneficiaryName"/><xsl:with-param name="width" select="100"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:BeneficiaryAddress"/><xsl:with-param name="width" select="200"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:BeneficiaryCountry"/><xsl:with-param name="width" select="2"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:IncomeType"/><xsl:with-param name="width" select="3"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:Currency"/><xsl:with-param name="width" select="3"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:GrossAmount"/><xsl:with-param name="width" select="15"/></xsl:call-template>
            <xsl:call-template name="pad"><xsl:with-param name="value" select="stf:TaxWithheld"/><xsl:with-param name="width" select="15"/></xsl:call-template>
            <xsl:value-of select="$blanks"/>
            <xsl:text>&#10;</xsl:text>
        </xsl:for-each>
    </xsl:template>

    <xsl:template name="pad">
        <xsl:param name="value"/>
        <xsl:param name="width"/>
        <xsl:value-of select="substring(concat(normalize-space($value), $blanks), 1, $width)"/>
    </xsl:template>

</xsl:stylesheet>
