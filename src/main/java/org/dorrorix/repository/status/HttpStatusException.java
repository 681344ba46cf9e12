/*
 * A ServletException that carries the HTTP status fixed by its subclasses, read back by
 * RepositoryServlet through getStatus.
 */
package org.dorrorix.repository.status;

import javax.servlet.ServletException;

/**
 * Ends a request with an HTTP status and a message; RepositoryServlet sends both to the client.
 */
public class HttpStatusException extends ServletException {

    private final int status;

    public HttpStatusException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
