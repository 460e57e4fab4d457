/*
 * Checks the reflective call helpers against two static methods of this class. The arguments after
 * the method name are split in half, types first and values second. A failure to resolve or invoke
 * returns the given fallback, or false.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilitiesTest
{
    /**
     * The class name the helpers look up, so this class serves as the reflective target.
     */
    private static final String SELF = GeneralUtilitiesTest.class.getName();

    public static String Join(String text, int count) { return text + count; }

    public static String Nothing() { return null; }

    @Test
    public void argumentsSplitIntoTypesThenValuesAndFailuresFallBack()
    {
        // The types String and int, with the values "a" and 3, call Join("a", 3), which gives
        // "a3".
        assertEquals("a3", GeneralUtilities.CallClassMethodReturnString(null, SELF, "Join", "fail", String.class, int.class, "a", 3));
        assertEquals("a3", GeneralUtilities.CallClassMethodAndReturn(null, SELF, "Join", String.class, int.class, "a", 3));
        // an odd count, a boxed type for a primitive, an unknown class: the fallback
        assertEquals("fail", GeneralUtilities.CallClassMethodReturnString(null, SELF, "Join", "fail", String.class, "a", 3));
        assertEquals("fail", GeneralUtilities.CallClassMethodReturnString(null, SELF, "Join", "fail", String.class, Integer.class, "a", 3));
        assertEquals("fail", GeneralUtilities.CallClassMethodReturnString(null, "com.taltatia.mortar.Missing", "Join", "fail"));
        assertNull(GeneralUtilities.CallClassMethodAndReturn(null, "com.taltatia.mortar.Missing", "Join"));
        // a null result is a result
        assertNull(GeneralUtilities.CallClassMethodReturnString(null, SELF, "Nothing", "fail"));
        // a result that is not a Boolean keeps the fallback
        assertTrue(GeneralUtilities.CallClassMethodReturnBool(null, SELF, "Nothing", true));
        // CallStaticClassMethod reports whether the call went through, so a method returning null
        // still gives true. Join with only a String type finds no matching method and gives false.
        assertTrue(GeneralUtilities.CallStaticClassMethod(SELF, "Nothing"));
        assertFalse(GeneralUtilities.CallStaticClassMethod(SELF, "Join", String.class, "a"));
        assertFalse(GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onPause"));
    }
}
