/*
 * Ends a request with status 400 and the given message; Utils throws it for bad arguments.
 */
package org.dorrorix.repository.status;

import javax.servlet.http.HttpServletResponse;

public class BadRequestException extends HttpStatusException {

    public BadRequestException(String message) {
        super(HttpServletResponse.SC_BAD_REQUEST, message);
    }
}
