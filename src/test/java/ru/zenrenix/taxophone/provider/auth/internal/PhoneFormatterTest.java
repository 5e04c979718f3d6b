/*
 * Checks that the phone mask from the server config drives how AuthProvider normalizes and
 * validates a typed phone and counts its digits. It also covers three edge cases of
 * PhoneFormatter's helpers. AppStart.toMain runs first, so the mask is already loaded when the
 * assertions read it.
 */
package ru.zenrenix.taxophone.provider.auth.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;

@RunWith(RobolectricTestRunner.class)
public class PhoneFormatterTest {

    @Test
    public void theServersMaskShapesThePhoneTheSignInScreenSends() throws Exception {
        AppStart.toMain();
        AuthProvider auth = AuthProvider.getInstance();
        assertEquals("+7 (###) ###-##-##", auth.getPhoneMask());
        assertEquals("+7 (", auth.getPhoneMaskPrefix());

        String typed = "+7 (900) 123-45-67";
        // Normalizing keeps the plus sign and the digits. The suffix also drops the country digit
        // that the mask prefix "+7 (" covers.
        assertEquals("+79001234567", auth.normalizePhone(typed));
        assertEquals("9001234567", auth.getPhoneSuffix(typed));
        assertTrue(auth.isValidPhone(auth.normalizePhone(typed)));
        // A short number is refused and the screen tells how many digits are missing.
        assertFalse(auth.isValidPhone(auth.normalizePhone("+7 (900) 12")));
        // The mask has eleven digit places counting the 7. "+7 (900) 12" holds six digits, so five
        // are missing, while the complete number is missing none.
        assertEquals(5, auth.getDigitsDifference("+7 (900) 12"));
        assertEquals(0, auth.getDigitsDifference(typed));

        PhoneFormatter formatter = new PhoneFormatter();
        // digitsOnly passes null through as null, an empty string gives an empty suffix, and
        // trimAfterParen returns text that has no parenthesis unchanged.
        assertNull(formatter.digitsOnly(null));
        assertEquals("", formatter.takeSuffix(""));
        assertEquals("8 800", formatter.trimAfterParen("8 800"));
    }
}
