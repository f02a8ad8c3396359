/*
 * Checks under Robolectric that the app's package name and app_name string resolve, then that
 * StringUtil.isUserNameValid accepts one sample name and rejects three others.
 */
package com.talvavia.fun.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvavia.fun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void userNameMustStartWithALetterAndHoldSixWordCharacters() {
        assertEquals("com.talvavia.fun", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("FUN", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        // The accepted name mixes letters, digits, an underscore and a hyphen. The rejected names
        // are five characters long, start with a digit, or contain a space.
        assertTrue(StringUtil.isUserNameValid("abc_12-x"));
        assertFalse(StringUtil.isUserNameValid("abc12"));
        assertFalse(StringUtil.isUserNameValid("1abcdef"));
        assertFalse(StringUtil.isUserNameValid("abc def"));
    }
}
