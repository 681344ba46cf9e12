/*
 * Ends a request with status 500, built from a message or from a cause.
 */
package org.dorrorix.repository.status;

import javax.servlet.http.HttpServletResponse;

public class InternalServerErrorException extends HttpStatusException {

    public InternalServerErrorException(String message) {
        super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }

    public InternalServerErrorException(Throwable cause) {
        // The cause's toString becomes the message, and initCause keeps the cause's stack trace.
        this(cause.toString());
        initCause(cause);
    }
}
