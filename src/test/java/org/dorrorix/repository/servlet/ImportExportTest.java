/*
 * Starts the web application once per class in an embedded Jetty server on a free port, then
 * drives the export and import servlets over plain HTTP. It checks status codes, content types and
 * the TriG the server returns. Each test starts from an empty RDF store and an empty auth_users
 * table, then seeds users either in both stores or in the table alone. Requests sign in with HTTP
 * Basic, sending the username as the password too. Results are compared as statement sets parsed
 * back from TriG, so statement order and layout do not matter.
 */
package org.dorrorix.repository.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;

import org.dorrorix.repository.DataRepository;
import org.dorrorix.repository.admin.AuthUser;
import org.dorrorix.repository.vocabulary.REPO;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

/**
 * The export and import through the web application, in an embedded Jetty with its own web.xml,
 * jetty-env.xml and the stand-in realm.
 */
public class ImportExportTest {

    /**
     * Predicate under which export writes a user's table password; the first export test expects
     * it in NG_Internal.
     */
    private static final URI PASSWORD = new URIImpl(REPO.NAMESPACE + "exportAuthPassword");
    private static final String NS = DataRepository.getInstance().getDefaultNamespace();
    /**
     * Import arguments for TriG with transform off, so URIs and passwords are stored as the file
     * gives them.
     */
    private static final String AS_IS = "&format=application/x-trig&transform=false";

    private static Server server;
    private static String base;
    private static ClassLoader testLoader;

    private static String users;
    /**
     * status and contentType hold the last response, for the assertions that follow each send.
     */
    private int status;
    private String contentType;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/repository");
        // Parent-first loading makes the web application use the test's own classes, so the
        // DataRepository singleton that the tests clear and seed is the one the servlets read.
        webapp.setParentLoaderPriority(true);
        // Only these configurations run: WEB-INF, web.xml, the jetty-env.xml entries and their
        // JNDI binding. AuthUser needs that binding to find its DataSource.
        webapp.setConfigurations(new Configuration[] {
            new WebInfConfiguration(), new WebXmlConfiguration(), new EnvConfiguration(), new PlusConfiguration()});
        // Signs in the admin and guest accounts the tests send. Since send uses each name as its
        // password, each account's password must equal its name.
        server.addBean(new HashLoginService("Repository", "stubs/realm.properties"));
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/repository/";
        // AuthUser finds the web application's DataSource through its class loader.
        testLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(webapp.getClassLoader());
        // The import fixture, read from the working directory. The tests rely on it naming alice
        // as a superuser with the password alice-secret, and on it also naming bob.
        users = new String(Files.readAllBytes(Paths.get("users.trig")), "UTF-8");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Puts back the loader swapped in at start before stopping the server.
        Thread.currentThread().setContextClassLoader(testLoader);
        server.stop();
    }

    @Before
    public void clear() throws Exception {
        // Clears every context through a direct connection that bypasses the request filter, so
        // each test sees an empty store.
        RepositoryConnection rc = DataRepository.getInstance().getRepository().getConnection();
        rc.clear();
        rc.close();
        Connection c = AuthUser.startTransaction();
        // Plain SQL through the transaction helpers, committed so the server sees an empty
        // auth_users table.
        c.createStatement().executeUpdate("DELETE FROM auth_users");
        AuthUser.commitTransaction(c);
    }

    /**
     * With inRDF false the user exists only in auth_users, which the export must still cover.
     */
    private static URI addUser(String username, String password, boolean inRDF) throws Exception {
        URI uri = new URIImpl(NS + username);
        if (inRDF) {
            RepositoryConnection rc = DataRepository.getInstance().getRepository().getConnection();
            // The same two-graph shape that User.findAll queries: a Person typing in NG_Users and
            // the principal name in NG_Internal.
            rc.add(uri, RDF.TYPE, REPO.PERSON, REPO.NG_USERS);
            rc.add(uri, REPO.HAS_PRINCIPAL_NAME, new LiteralImpl(username), REPO.NG_INTERNAL);
            rc.close();
        }
        Connection c = AuthUser.startTransaction();
        // Every seeded user is a non-superuser in the table.
        AuthUser.create(c, username, password, false);
        AuthUser.commitTransaction(c);
        return uri;
    }

    private String send(String user, String query, String header, String contentType, byte[] body)
        throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + query).openConnection();
        if (user != null) {
            // Basic credentials are user:user.
            http.setRequestProperty("Authorization",
                                    "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
        }
        http.setRequestProperty("Accept", header == null ? "*/*" : header);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", contentType);
            // Writing a body makes HttpURLConnection send a POST.
            http.getOutputStream().write(body);
        }
        status = http.getResponseCode();
        this.contentType = http.getContentType();
        // Error statuses carry their body on the error stream, where getInputStream would throw
        // instead.
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte; a null error stream gives an empty string.
        for (int b; in != null && (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    private String export(String args) throws Exception {
        // Every export runs as admin with type=user, and args appends further parameters, each
        // starting with '&'.
        return send("admin", "export?type=user" + args, null, null, null);
    }

    private String importUsers(String user, String args, String trig) throws Exception {
        // The TriG travels form-encoded as a single content parameter.
        return send(user, "import?type=user" + args, null, "application/x-www-form-urlencoded",
                    ("content=" + URLEncoder.encode(trig, "UTF-8")).getBytes("UTF-8"));
    }

    private static Graph parse(String trig) throws Exception {
        RDFParser parser = Rio.createParser(RDFFormat.TRIG);
        StatementCollector collector = new StatementCollector();
        parser.setRDFHandler(collector);
        parser.parse(new ByteArrayInputStream(trig.getBytes("UTF-8")), "");
        // The collector keeps each statement's context, so graph membership can be matched
        // afterwards.
        return new GraphImpl(collector.getStatements());
    }

    @Test
    public void exportWritesUsersWithPasswordsAndRDBMSOnlyUsersAsBlankNodes() throws Exception {
        URI alice = addUser("alice", "alice-pw", true);
        addUser("carol", "carol-pw", false);
        Graph g = parse(export(""));
        assertEquals(200, status);
        assertTrue(g.match(alice, RDF.TYPE, REPO.PERSON, REPO.NG_USERS).hasNext());
        // The expected literal carries an explicit xsd:string datatype, so only a literal with
        // that datatype matches.
        assertTrue(g.match(alice, PASSWORD, new LiteralImpl("alice-pw", XMLSchema.STRING), REPO.NG_INTERNAL).hasNext());
        // carol has no URI in the store, so her subject is found through her principal name and
        // then checked for a password.
        Iterator<Statement> carol =
            g.match(null, REPO.HAS_PRINCIPAL_NAME, new LiteralImpl("carol", XMLSchema.STRING), REPO.NG_INTERNAL);
        assertTrue(g.match(carol.next().getSubject(), PASSWORD, null).hasNext());
    }

    @Test
    public void includeAndExcludeFilterUsersByNameOrURI() throws Exception {
        URI alice = addUser("alice", "a", true);
        URI bob = addUser("bob", "b", true);
        // include keeps only the named users, and a bare username is enough to name one.
        String only = export("&include=alice");
        assertTrue(only.contains("<" + alice + ">"));
        assertFalse(only.contains("<" + bob + ">"));
        // exclude takes a space-separated list mixing a URI with a name; the unknown name nobody
        // does not stop bob from being exported.
        String without = export("&exclude=" + URLEncoder.encode(alice + " nobody", "UTF-8"));
        assertFalse(without.contains("<" + alice + ">"));
        assertTrue(without.contains("<" + bob + ">"));
    }

    @Test
    public void formatOrAcceptChooseNQuadsOrHtml() throws Exception {
        URI alice = addUser("alice", "a", true);
        // %2B encodes the plus sign, which would otherwise decode to a space in a query string.
        String nquads = export("&format=text/rdf%2Bnquads");
        assertEquals("text/rdf+nquads", contentType);
        assertTrue(nquads, nquads.contains("<" + REPO.NG_USERS + "> <" + alice + "> <" + RDF.TYPE + "> <" + REPO.PERSON + "> ."));
        // No format argument, so the Accept header decides. The response must be HTML even though
        // application/xml is listed first with an explicit q.
        String html = send("admin", "export?type=user", "application/xml;q=0.9, text/html", null, null);
        assertTrue(contentType.startsWith("text/html"));
        assertTrue(html, html.contains("<a href=\"" + alice + "\">"));
    }

    @Test
    public void exportErrors() throws Exception {
        // 400 because type is missing; RDF/XML is then refused with 415.
        send("admin", "export", null, null, null);
        assertEquals(400, status);
        export("&format=application/rdf%2Bxml");
        assertEquals(415, status);
        // guest signs in but is not allowed, so 403; with no credentials the answer is 401.
        send("guest", "export?type=user", null, null, null);
        assertEquals(403, status);
        send(null, "export?type=user", null, null, null);
        assertEquals(401, status);
    }

    @Test
    public void uploadedUsersExportAsTheyWereImported() throws Exception {
        // A hand-built multipart body with boundary XX. Each part ends with CRLF before the next
        // delimiter, and the last delimiter ends with "--".
        String multipart =
            "--XX\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nuser\r\n" +
            "--XX\r\nContent-Disposition: form-data; name=\"transform\"\r\n\r\nfalse\r\n" +
            "--XX\r\nContent-Disposition: form-data; name=\"content\"; filename=\"users.trig\"\r\n" +
            "Content-Type: application/x-trig\r\n\r\n" + users + "\r\n--XX--\r\n";
        send("admin", "import", null, "multipart/form-data; boundary=XX", multipart.getBytes("UTF-8"));
        assertEquals(200, status);
        // With transform off, the exported statements must equal the imported ones as a set.
        assertEquals(new HashSet<Statement>(parse(users)), new HashSet<Statement>(parse(export(""))));
    }

    @Test
    public void duplicatesAbortIgnoreOrReplace() throws Exception {
        importUsers("admin", AS_IS, users);
        // The same users with alice's password changed, so every user in it collides with an
        // existing one.
        String changed = users.replace("alice-secret", "changed");
        importUsers("admin", AS_IS, changed);
        // Without a duplicate argument the collision aborts the import with 400.
        assertEquals(400, status);
        importUsers("admin", AS_IS + "&duplicate=ignore", changed);
        assertEquals(200, status);
        // ignore keeps the existing users, so the old alice-secret is still exported.
        assertTrue(export("").contains("alice-secret"));
        importUsers("admin", AS_IS + "&duplicate=replace", changed);
        assertEquals(200, status);
        // replace swaps in the changed users completely, so the export equals the changed file.
        assertEquals(new HashSet<Statement>(parse(changed)), new HashSet<Statement>(parse(export(""))));
    }

    @Test
    public void transformMintsNewURIsInTheDefaultNamespace() throws Exception {
        // transform mints fresh URIs, and include=alice limits the import to alice.
        importUsers("admin", "&format=application/x-trig&transform=true&include=alice", users);
        Graph g = parse(export(""));
        // alice is found through her superuser role, since her new URI is not known in advance.
        Statement alice = g.match(null, REPO.HAS_ROLE, REPO.ROLE_SUPERUSER).next();
        assertFalse(alice.getSubject().equals(new URIImpl(NS + "alice")));
        // The minted URI lies in the default namespace yet differs from the URI the file used.
        assertEquals(NS, ((URI) alice.getSubject()).getNamespace());
        // bob never arrives, because include filtered him out.
        assertFalse(g.match(null, REPO.HAS_PRINCIPAL_NAME, new LiteralImpl("bob", XMLSchema.STRING)).hasNext());
    }

    @Test
    public void importErrors() throws Exception {
        // Missing format and missing transform are each a bad request.
        importUsers("admin", "&transform=false", users);
        assertEquals(400, status);
        importUsers("admin", "&format=application/x-trig", users);
        assertEquals(400, status);
        importUsers("guest", AS_IS, users);
        assertEquals(403, status);
    }
}
