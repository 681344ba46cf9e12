/*
 * Reads the repository's users with one SPARQL query over two named graphs: every URI typed Person
 * in NG_Users, with its principal name from NG_Internal when one exists. findAll runs the query on
 * the connection the request filter opened, restricted to the dataset that getUserDataset builds.
 * It turns each result row into an immutable User.
 */
package org.dorrorix.repository;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dorrorix.repository.servlet.WithRepositoryConnection;
import org.dorrorix.repository.vocabulary.REPO;
import org.openrdf.OpenRDFException;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.DatasetImpl;

/**
 * A user of the repository: a Person in NG_Users, and its username, the principal name in NG_Internal.
 */
public class User {

    /**
     * The OPTIONAL clause keeps a Person with no principal name and leaves its ?username unbound.
     * The FILTER drops blank-node subjects, which is what lets findAll cast ?uri to URI.
     */
    private static final String findAllQuery =
        "SELECT ?uri ?username WHERE { \n" +
        "GRAPH <" + REPO.NG_USERS + "> { ?uri <" + RDF.TYPE + "> <" + REPO.PERSON + "> FILTER(isURI(?uri)) }\n" +
        "OPTIONAL { GRAPH <" + REPO.NG_INTERNAL + "> { ?uri <" + REPO.HAS_PRINCIPAL_NAME + "> ?username }}}";

    private final URI uri;
    private final String username;

    private User(URI uri, String username) {
        this.uri = uri;
        this.username = username;
    }

    /**
     * All the repository's users, read through the request's connection.
     */
    public static List<User> findAll(HttpServletRequest request) throws OpenRDFException {
        // Needs WithRepositoryConnection to have run for this request; otherwise get returns null
        // and this call fails.
        TupleQuery q = WithRepositoryConnection.get(request).prepareTupleQuery(QueryLanguage.SPARQL, findAllQuery);
        q.setDataset(getUserDataset());
        List<User> result = new ArrayList<User>();
        TupleQueryResult r = q.evaluate();
        try {
            while (r.hasNext()) {
                BindingSet bs = r.next();
                Value username = bs.getValue("username");
                // An unbound username becomes null, not an empty string.
                result.add(new User((URI) bs.getValue("uri"), username == null ? null : username.stringValue()));
            }
        } finally {
            // Closing in finally frees the result even when reading a row throws.
            r.close();
        }
        return result;
    }

    /**
     * The dataset of the users' graphs: NG_Users and NG_Internal as named graphs.
     */
    public static Dataset getUserDataset() {
        DatasetImpl ds = new DatasetImpl();
        ds.addNamedGraph(REPO.NG_USERS);
        ds.addNamedGraph(REPO.NG_INTERNAL);
        return ds;
    }

    public URI getURI() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String toString() {
        return "User(uri=" + uri + ", username=" + username + ")";
    }
}
