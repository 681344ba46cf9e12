/*
 * Parses request arguments and checks that a string is an absolute URI. Absent or unknown values
 * become a BadRequestException, which RepositoryServlet answers with 400. Both parsers send a null
 * value through missing, which throws for a required argument or else returns the caller's
 * default.
 */
package org.dorrorix.repository.util;

import java.net.URISyntaxException;

import org.dorrorix.repository.status.BadRequestException;

public class Utils {

    /**
     * Gives the constant of enum E whose name matches raw, ignoring case, or defaultValue when
     * raw is missing and not required.
     */
    public static <E extends Enum<E>> E parseKeywordArg(Class<E> type, String raw, String name,
                                                        boolean required, E defaultValue)
        throws BadRequestException {
        if (raw == null) {
            return missing(name, required, defaultValue);
        }
        // Compares each constant's declared name with equalsIgnoreCase, so "user_Resources" gives
        // USER_RESOURCES. No trimming is done, so " user" is rejected.
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(raw)) {
                return e;
            }
        }
        throw new BadRequestException("Bad value for argument '" + name + "': " + raw);
    }

    /**
     * Gives true or false, ignoring case, or defaultValue when raw is missing and not required.
     */
    public static boolean parseBooleanParameter(String raw, String name, boolean required, boolean defaultValue)
        throws BadRequestException {
        if (raw == null) {
            return missing(name, required, defaultValue);
        } else if (raw.equalsIgnoreCase("true")) {
            return true;
        } else if (raw.equalsIgnoreCase("false")) {
            return false;
        }
        // Only the words true and false, in any case, are accepted; "yes", "1" or an empty string
        // is a bad request.
        throw new BadRequestException("Bad value for argument '" + name + "', must be true or false: " + raw);
    }

    /**
     * Generic, so one helper serves both the enum parser and, through autoboxing, the boolean
     * parser.
     */
    private static <T> T missing(String name, boolean required, T defaultValue) throws BadRequestException {
        if (required) {
            throw new BadRequestException("Missing required argument: " + name);
        }
        return defaultValue;
    }

    /**
     * True when s is an absolute URI.
     */
    public static boolean isValidURI(String s) {
        try {
            // A relative reference such as "ws/1" parses but has no scheme, so it is not absolute;
            // a space makes parsing throw, which gives false.
            return new java.net.URI(s).isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
