/*
 * Ends a request with status 403 and the given message through RepositoryServlet.
 */
package org.dorrorix.repository.status;

import javax.servlet.http.HttpServletResponse;

public class ForbiddenException extends HttpStatusException {

    public ForbiddenException(String message) {
        super(HttpServletResponse.SC_FORBIDDEN, message);
    }
}
