/*
 * Exercises the argument parsers in Utils with the View enum. It covers case-insensitive keyword
 * and boolean parsing, defaults for absent optional arguments, the 400 BadRequestException and its
 * message for missing or unknown values, and the absolute-URI check.
 */
package org.dorrorix.repository.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.dorrorix.repository.View;
import org.dorrorix.repository.status.BadRequestException;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void keywordsMatchIgnoringCaseAndFallBackToTheDefault() throws Exception {
        // Mixed case still matches the constant's name.
        assertEquals(View.USER_RESOURCES, Utils.parseKeywordArg(View.class, "user_Resources", "view", true, null));
        // A null value that is not required gives the default back unchanged.
        assertEquals(View.USER, Utils.parseKeywordArg(View.class, null, "view", false, View.USER));
        assertTrue(Utils.parseBooleanParameter("TRUE", "transform", true, false));
        assertFalse(Utils.parseBooleanParameter("False", "transform", true, true));
        assertTrue(Utils.parseBooleanParameter(null, "transform", false, true));
    }

    @Test
    public void missingRequiredOrUnknownWordsAreBadRequests() {
        // Required and absent, so missing throws a message naming the argument view.
        assertBadRequest(null, true, "Missing required argument: view");
        // "users" matches no View constant, so even an optional argument is refused, and the
        // message names view.
        assertBadRequest("users", false, "view");
        try {
            Utils.parseBooleanParameter(null, "transform", true, false);
            fail();
        } catch (BadRequestException e) {
            assertEquals("Missing required argument: transform", e.getMessage());
        }
        try {
            Utils.parseBooleanParameter("yes", "transform", false, false);
            fail();
        } catch (BadRequestException e) {
            assertTrue(e.getMessage().contains("transform"));
        }
    }

    @Test
    public void onlyAbsoluteURIsAreValid() {
        assertTrue(Utils.isValidURI("http://example.org/ws"));
        assertFalse(Utils.isValidURI("ws/1"));
        // The space makes java.net.URI reject the string, so the check gives false rather than
        // throwing.
        assertFalse(Utils.isValidURI("http://exa mple"));
    }

    /**
     * Calls the keyword parser with default USER, then checks both the 400 status and that the
     * message contains the expected text.
     */
    private static void assertBadRequest(String raw, boolean required, String message) {
        try {
            Utils.parseKeywordArg(View.class, raw, "view", required, View.USER);
            fail();
        } catch (BadRequestException e) {
            assertEquals(400, e.getStatus());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
