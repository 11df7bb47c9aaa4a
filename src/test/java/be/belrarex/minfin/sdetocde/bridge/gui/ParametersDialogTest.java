/*
 * Tests the static validators of the STF and SMF parameter dialogs, with no window shown. Each
 * test builds a TransformationParameterVO and checks which values pass.
 */
package be.belrarex.minfin.sdetocde.bridge.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.belrarex.minfin.sdetocde.bridge.TransformationParameterVO;

import org.junit.Test;

public class ParametersDialogTest {

    /**
     * The countries and the STF to SMF encoding stay null, so the first test shows the STF check
     * passes without them.
     */
    private TransformationParameterVO stfParameters(String taxYearList) {
        TransformationParameterVO vo = new TransformationParameterVO();
        vo.setWarning("Confidential");
        vo.setContact("helpdesk");
        vo.setMessageRefId("MSG-1");
        vo.setTaxYearList(taxYearList);
        vo.setSmftoStfEncoding("UTF-8");
        return vo;
    }

    @Test
    public void stfParametersNeedEveryMandatoryField() {
        TransformationParameterVO vo = stfParameters("2011-12-31");
        assertTrue(STFParametersDialog.validateSTFParameterVO(vo));
        // A contact of only spaces counts as missing.
        vo.setContact("  ");
        assertFalse(STFParametersDialog.validateSTFParameterVO(vo));
    }

    @Test
    public void taxYearListTakesSpaceSeparatedRealDates() {
        assertTrue(STFParametersDialog.validateSTFParameterTaxYearList(stfParameters("2011-12-31 2012-12-31")));
        // 2011-02-30 has the right shape but is no real date, so the check parses the day, not
        // just the pattern.
        assertFalse(STFParametersDialog.validateSTFParameterTaxYearList(stfParameters("2011-02-30")));
        // Two spaces between the years is rejected.
        assertFalse(STFParametersDialog.validateSTFParameterTaxYearList(stfParameters("2011-12-31  2012-12-31")));
    }

    @Test
    public void smfParametersNeedAnEncoding() {
        TransformationParameterVO vo = new TransformationParameterVO();
        vo.setStfToSmfEncoding(" ");
        assertFalse(SMFParametersDialog.validateSMFParameterVO(vo));
        vo.setStfToSmfEncoding("UTF-8");
        assertTrue(SMFParametersDialog.validateSMFParameterVO(vo));
    }
}
