/*
 * Builds the repository's term URIs once, each by appending a local name to NAMESPACE, for use in
 * queries, statements and datasets. NG_Users holds the Person typings and NG_Internal holds the
 * principal names, while roles attach through HAS_ROLE.
 */
package org.dorrorix.repository.vocabulary;

import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;

/**
 * The repository's own vocabulary: its named graphs, user properties and classes.
 */
public class REPO {

    public static final String NAMESPACE = "http://eagle-i.org/ont/repo/1.0/";

    public static final URI NG_INTERNAL        = new URIImpl(NAMESPACE + "NG_Internal");
    public static final URI NG_USERS           = new URIImpl(NAMESPACE + "NG_Users");
    public static final URI HAS_PRINCIPAL_NAME = new URIImpl(NAMESPACE + "hasPrincipalName");
    public static final URI HAS_ROLE           = new URIImpl(NAMESPACE + "hasRole");
    public static final URI ROLE_SUPERUSER     = new URIImpl(NAMESPACE + "Role_Superuser");
    public static final URI PERSON             = new URIImpl(NAMESPACE + "Person");
}
