/*
 * Checks which selected-variation JSON objects let a smart action data holder extract displayable
 * data. Each case goes through one helper that builds the holder, compares extractData() with the
 * expected result and returns the holder for further checks.
 */
package com.weldevex.mobilebridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYSmartActionDataHolderTest {

    /**
     * The JSON text doubles as the assertion message, so a failing case names its own input.
     */
    private static DYSmartActionDataHolder extracted(String selectedVar, boolean expected) throws Exception {
        DYSmartActionDataHolder holder = new DYSmartActionDataHolder(new JSONObject(selectedVar));
        assertTrue(selectedVar, holder.extractData() == expected);
        return holder;
    }

    @Test
    public void variationsLackingDisplayDataShowNothing() throws Exception {
        extracted("{variation: '<p>hi</p>', height: 30}", false);
        extracted("{variation: '', height: 30, width: 80}", false);
        extracted("{variation: '', height: 30, width: 80, imageUrl: 'http://127.0.0.1:9/none.png'}", false);
        extracted("{variation: '{}', subType: 'DYCarousel'}", false);
        extracted("{variation: '<p>hi</p>', subType: 'DYMessageOverlay'}", false);
        // HTML with both height and width is the one case here that extracts, and it is not
        // treated as a native overlay.
        assertFalse(extracted("{variation: '<p>hi</p>', height: 30, width: 80}", true).isNativeOverlay());
    }
}
