/*
 * Wraps the standard HTTP method dispatch, so any servlet built on it can end a request by
 * throwing an HttpStatusException or a subclass.
 */
package org.dorrorix.repository.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorrorix.repository.status.HttpStatusException;

/**
 * Base of the repository's servlets: an HttpStatusException thrown while serving a request
 * is answered with its status and message.
 */
public abstract class RepositoryServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            super.service(request, response);
        } catch (HttpStatusException e) {
            // sendError sets the status and lets the container write the error body. Other
            // ServletExceptions and IOExceptions pass through unchanged.
            response.sendError(e.getStatus(), e.getMessage());
        }
    }
}
