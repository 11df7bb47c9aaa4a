<?xml version="1.0" encoding="UTF-8"?>
<!--
    SMF to STF 1.0. The input is an SMFFile element with one Record element per 2760-character
    SMF record; the output is an STF_OECD document with the header built from the parameters and
    one STF_DIRECT per Record. Each field is the record's fixed-width field with its blanks
    trimmed; an all-blank field gives no element.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns="urn:oecd:ties:stf:v1">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:param name="SendingCountry"/>
    <xsl:param name="ReceivingCountry"/>
    <xsl:param name="Warning"/>
    <xsl:param name="Contact"/>
    <xsl:param name="MessageRefId"/>
    <!-- dates in the format yyyy-mm-dd, separated by a space -->
    <xsl:param name="TaxYearList"/>

    <xsl:template match="/SMFFile">
        <STF_OECD>
            <xsl:if test="normalize-space($SendingCountry) != ''">
                <SendingCountry><xsl:value-of select="normalize-space($SendingCountry)"/></SendingCountry>
            </xsl:if>
            <xsl:if test="normalize-space($ReceivingCountry) != ''">
                <ReceivingCountry><xsl:value-of select="normalize-space($ReceivingCountry)"/></ReceivingCountry>
            </xsl:if>
            <Warning><xsl:value-of select="$Warning"/></Warning>
            <Contact><xsl:value-of select="$Contact"/></Contact>
            <MessageRefId><xsl:value-of select="$MessageRefId"/></MessageRefId>
            <xsl:call-template name="taxYears">
                <xsl:with-param name="list" select="normalize-space($TaxYearList)"/>
            </xsl:call-template>
            <xsl:apply-templates select="Record"/>
        </STF_OECD>
    </xsl:template>

    <xsl:template name="taxYears">
        <xsl:param name="list"/>
        <xsl:if test="$list != ''">
            <TaxYear><xsl:value-of select="substring-before(concat($list, ' '), ' ')"/></TaxYear>
            <xsl:call-template name="taxYears">
                <xsl:with-param name="list" select="substring-after($list, ' ')"/>
            </xsl:call-template>
        </xsl:if>
    </xsl:template>

    <xsl:template match="Record">
        <STF_DIRECT>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'RecordRefId'"/><xsl:with-param name="start" select="1"/><xsl:with-param name="width" select="20"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'TaxYear'"/><xsl:with-param name="start" select="21"/><xsl:with-param name="width" select="10"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'PayerTIN'"/><xsl:with-param name="start" select="31"/><xsl:with-param name="width" select="20"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'PayerName'"/><xsl:with-param name="start" select="51"/><xsl:with-param name="width" select="100"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'PayerCountry'"/><xsl:with-param name="start" select="151"/><xsl:with-param name="width" select="2"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'BeneficiaryTIN'"/><xsl:with-param name="start" select="153"/><xsl:with-param name="width" select="20"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'BeneficiaryName'"/><xsl:with-param name="start" select="173"/><xsl:with-param name="width" select="100"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'BeneficiaryAddress'"/><xsl:with-param name="start" select="273"/><xsl:with-param name="width" select="200"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'BeneficiaryCountry'"/><xsl:with-param name="start" select="473"/><xsl:with-param name="width" select="2"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'IncomeType'"/><xsl:with-param name="start" select="475"/><xsl:with-param name="width" select="3"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'Currency'"/><xsl:with-param name="start" select="478"/><xsl:with-param name="width" select="3"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'GrossAmount'"/><xsl:with-param name="start" select="481"/><xsl:with-param name="width" select="15"/></xsl:call-template>
            <xsl:call-template name="field"><xsl:with-param name="name" select="'TaxWithheld'"/><xsl:with-param name="start" select="496"/><xsl:with-param name="width" select="15"/></xsl:call-template>
        </STF_DIRECT>
    </xsl:template>

    <xsl:template name="field">
        <xsl:param name="name"/>
        <xsl:param name="start"/>
        <xsl:param name="width"/>
        <xsl:variable name="value" select="normalize-space(substring(., $start, $width))"/>
        <xsl:if test="$value != ''">
            <xsl:element name="{$name}"><xsl:value-of select="$value"/></xsl:element>
        </xsl:if>
    </xsl:template>

</xsl:stylesheet>
