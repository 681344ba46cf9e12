/*
 * A servlet filter that opens one connection to the shared RDF store for each request. It stores
 * the connection as a request attribute keyed by this class's name, where servlets and
 * User.findAll reach it through get. Code inside the chain must commit whatever should last, since
 * the filter ends every connection once the chain returns.
 */
package org.dorrorix.repository.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.dorrorix.repository.DataRepository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

/**
 * Gives each request one connection to the DataRepository, with autocommit off.
 * What the request did not commit is rolled back when it ends, and the connection is closed.
 */
public class WithRepositoryConnection implements Filter {

    private static final String ATTRIBUTE = WithRepositoryConnection.class.getName();

    /**
     * The connection of this request.
     */
    public static RepositoryConnection get(HttpServletRequest request) {
        // Gives null when the filter did not run for this request.
        return (RepositoryConnection) request.getAttribute(ATTRIBUTE);
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        try {
            RepositoryConnection rc = DataRepository.getInstance().getRepository().getConnection();
            try {
                // With autocommit off, each change stays pending until code inside the chain
                // commits it.
                rc.setAutoCommit(false);
                request.setAttribute(ATTRIBUTE, rc);
                chain.doFilter(request, response);
            } finally {
                // Runs whether the chain returns or throws, so an exception in a servlet discards
                // that servlet's uncommitted writes.
                rc.rollback();
                rc.close();
            }
        } catch (RepositoryException e) {
            // Store failures, whether on opening or on ending the connection, reach the container
            // as a ServletException.
            throw new ServletException(e);
        }
    }
}
