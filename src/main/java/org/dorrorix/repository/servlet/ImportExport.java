/*
 * Imports and exports user accounts as RDF quads, with each servlet instance set to export mode,
 * import mode or both by init parameters. Export writes each user's repository statements, plus an
 * auth-type and password statement per account taken from the RDBMS, into one quad document.
 * Import loads the uploaded quads into a temporary in-memory store and runs two SPARQL passes over
 * it. The first pass writes account rows inside an RDBMS transaction. The second copies user
 * descriptions into the repository, reading the usernames the first pass accepted. Both stores are
 * committed only after both passes succeed.
 */
package org.dorrorix.repository.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.dorrorix.repository.Access;
import org.dorrorix.repository.DataRepository;
import org.dorrorix.repository.Formats;
import org.dorrorix.repository.User;
import org.dorrorix.repository.View;
import org.dorrorix.repository.admin.AuthUser;
import org.dorrorix.repository.rid.RIDGenerator;
import org.dorrorix.repository.status.BadRequestException;
import org.dorrorix.repository.status.ForbiddenException;
import org.dorrorix.repository.status.HttpStatusException;
import org.dorrorix.repository.status.InternalServerErrorException;
import org.dorrorix.repository.util.Utils;
import org.dorrorix.repository.vocabulary.REPO;
import org.openrdf.OpenRDFException;
import org.openrdf.model.BNode;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResultHandlerBase;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.RDFHandlerWrapper;
import org.openrdf.sail.memory.MemoryStore;

/**
 * The mode flags decide which HTTP methods do work; if both are set, POST is routed to export
 * rather than import.
 */
public class ImportExport extends RepositoryServlet {

    private static Logger log = LogManager.getLogger(ImportExport.class);

    /**
     * Controls how an import handles a username already in the RDBMS, or a subject that already
     * has a principal name in the internal graph: abort fails the whole request, ignore skips that
     * user, and replace overwrites the stored data.
     */
    public static enum DuplicateArg {
        abort,
        ignore,
        replace
    }

    /**
     * Keyword values accepted for the newgraph argument; doPost defaults it to abort.
     */
    public static enum NewGraphArg {
        abort,
        create
    }

    /**
     * Selects what is exported or imported; only user does any work here, and resource answers 501
     * Not Implemented.
     */
    public static enum TypeArg {
        resource,
        user
    }


    /**
     * Set once in init and only read afterwards, so all requests handled by this instance share
     * them.
     */
    private boolean isImport = false;
    private boolean isExport = false;

    @Override
    public void init(ServletConfig sc) throws ServletException {
        super.init(sc);
        // Only the presence of each init parameter counts; any value, including an empty one,
        // turns the mode on.
        isExport = sc.getInitParameter("export") != null;
        isImport = sc.getInitParameter("import") != null;
        // Initialization still succeeds with neither flag set; every GET and POST then answers
        // 501.
        if (!isExport && !isImport)
            log.error("Servlet was initialized without either import or export mode set, THIS IS BAD.");
    }


    /**
     * Export: collects arguments, validates them, negotiates a quad-capable output format and then
     * streams user data directly into the response body.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        if (!isExport) {
            throw new HttpStatusException(HttpServletResponse.SC_NOT_IMPLEMENTED,
                                          "GET is not implemented by this service");
        }

        String  rawFormat = null;
        String  rawView   = null;
        String  rawWorkspace = null;
        String  rawType   = null;
        String  include   = null;
        String  exclude   = null;

        // Arguments come either from multipart form fields or from ordinary request parameters,
        // never from a mix of the two.
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                ServletFileUpload upload = new ServletFileUpload();
                // The container's standard temp-directory attribute is used as the spill location
                // for large upload fields; without it the request fails with 500.
                File tmp = (File) getServletConfig().getServletContext().getAttribute("javax.servlet.context.tempdir");
                if (tmp == null) {
                    throw new InternalServerErrorException("Cannot find servlet context attr = \"javax.servlet.context.tempdir\"");
                }
                // Fields up to 100000 bytes are kept in memory; larger ones are written to files
                // in tmp.
                upload.setFileItemFactory(new DiskFileItemFactory(100000, tmp));
                for (FileItem item : upload.parseRequest(request)) {
                    String ifn = item.getFieldName();
                    if (ifn.equals("format")) {
                        rawFormat = item.getString();
                    } else if (ifn.equals("view")) {
                        rawView = item.getString();
                    } else if (ifn.equals("workspace")) {
                        rawWorkspace = item.getString();
                    } else if (ifn.equals("type")) {
                        rawType = item.getString();
                    } else if (ifn.equals("include")) {
                        include = item.getString();
                    } else if (ifn.equals("exclude")) {
                        exclude = item.getString();
                    } else {
                        // Unknown field names are only logged, so a misspelled argument is
                        // silently treated as absent.
                        log.warn("Unrecoginized request argument: " + ifn);
                    }
                }
            } catch (FileUploadException e) {
                log.error(e);
                throw new BadRequestException("failed parsing multipart request");
            }
        } else {
            rawFormat = request.getParameter("format");
            rawView   = request.getParameter("view");
            rawWorkspace = request.getParameter("workspace");
            rawType   = request.getParameter("type");
            include   = request.getParameter("include");
            exclude   = request.getParameter("exclude");
        }

        TypeArg  type = Utils.parseKeywordArg(TypeArg.class, rawType, "type", true, null);
        View     view = Utils.parseKeywordArg(View.class,    rawView, "view", false, null);
        URI      workspace = null;

        if (rawWorkspace != null) {
            // The workspace is checked with Utils.isValidURI before it is wrapped, so a malformed
            // value produces 400 rather than a later failure.
            if (!Utils.isValidURI(rawWorkspace)) {
                throw new BadRequestException("Workspace is not a valid URI: " + rawWorkspace);
            } else {
                workspace = new URIImpl(rawWorkspace);
            }
        }

        // Workspace and view are mutually exclusive. When neither is given, the view defaults by
        // type: resource gives USER_RESOURCES and user gives USER.
        if (workspace != null && view != null) {
            throw new BadRequestException("Only one of the 'workspace' or 'view' args may be specified.");
        }
        if (workspace == null && view == null) {
            view = type == TypeArg.resource ?
                   View.USER_RESOURCES :
                   View.USER;
        }

        // Each list holds whitespace-separated usernames or user URIs; an absent argument gives an
        // empty set, which means no filtering.
        Set<String> includes = parseXCludeList(include);
        Set<String> excludes = parseXCludeList(exclude);

        // Uses the format argument or Accept negotiation, falling back to the TriG MIME type. The
        // result must map to a writer whose format keeps named graphs, because every exported
        // statement carries a graph; a triples-only format is refused with 415.
        String mimeType = Formats.negotiateRDFContent(request, rawFormat, RDFFormat.TRIG.getDefaultMIMEType());
        RDFFormat format = Formats.RDFOutputFormatForMIMEType(mimeType);
        if (format == null) {
            throw new HttpStatusException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                                          "MIME type of serialized RDF is not supported: \"" + mimeType + "\"");
        } else if (! format.supportsContexts()) {
            throw new HttpStatusException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                                          "Format does not support quad (graph) encoding: " + format);
        }

        //**********************************************************************************
        // We got through all the error checking, let's do the work now.
        //**********************************************************************************

        try {
            log.debug("Output serialization format = " + format);

            // exportStatements() calls startRDF/endRDF on its handler,
            // so it writes through mergeHandler, which ignores those calls.
            response.setContentType(mimeType);
            // The content type is set just before the writer is created over the response stream,
            // so it is in place before anything is written.
            RDFHandler realOut = Rio.createWriter(format, response.getOutputStream());
            // All output goes through this wrapper so that each exportStatements call's
            // startRDF/endRDF does not restart or end the single response document.
            mergeHandler handler = new mergeHandler(realOut);

            // The real writer is started once here and ended once after all exports, so all users
            // are merged into one document.
            realOut.startRDF();  // call it separately, just once

            // The repository connection is obtained from the request; the same connection also
            // supplies the value factory used for synthetic blank nodes.
            RepositoryConnection rc = WithRepositoryConnection.get(request);
            ValueFactory vf = rc.getValueFactory();

            if (type == TypeArg.user) {
                // Only superusers may export accounts, because the output includes password
                // values.
                if (! Access.isSuperuser(request)) {
                    throw new ForbiddenException("This request requires administrator privileges.");
                }

                // export username/password data from RDBMS
                Map<String,AuthUser> authUsers = AuthUser.findAllAsMap();

                // Fetch all user RDF
                for (User u : User.findAll(request)) {
                    // Both the URI string and the username are kept, because the include and
                    // exclude lists may name a user either way.
                    URI uu = u.getURI();
                    String uus = uu.toString();
                    String un = u.getUsername();
                    // Each entry is removed from the map rather than read, so after the loop only
                    // RDBMS accounts with no User remain. For example, the map {alice, bob} with
                    // users [alice] leaves {bob}. Removal happens before the exclude check, so an
                    // excluded user is not picked up by the synthetic loop either.
                    AuthUser au = authUsers.remove(un);

                    // Exclude wins over include; a user is matched if either its username or its
                    // URI string is listed.
                    if (excludes.contains(un) || excludes.contains(uus)) {
                        log.debug("SKIP USER because of exclude: " + u);
                        continue;
                    } else if (!includes.isEmpty() && (!includes.contains(un) && !includes.contains(uus))) {
                        log.debug("SKIP USER because of include: " + u);
                    } else {
                        log.debug("EXPORT USER: " + uu);
                        // Copies every explicit (non-inferred) statement with this subject from
                        // the users graph and the internal graph, passing them through the merging
                        // wrapper.
                        rc.exportStatements(uu, null, null, false,
                                            handler,
                                            new Resource[] {REPO.NG_USERS, REPO.NG_INTERNAL});

                        // Add the "secret" data
                        if (au == null) {
                            log.warn("User is NOT IN RDBMS, so no password: username=" + un);
                        } else {
                            // These two statements carry the account data that the first import
                            // query requires on the same subject in the internal graph, together
                            // with the principal name.
                            handler.handleStatement(
                                new ContextStatementImpl(uu, EXPORT_AUTH_TYPE, EXPORT_AUTH_TYPE_BUILTIN,
                                                         REPO.NG_INTERNAL));
                            handler.handleStatement(
                                new ContextStatementImpl(uu, EXPORT_AUTH_PASSWORD,
                                                         new LiteralImpl(au.getPassword(), XMLSchema.STRING),
                                                         REPO.NG_INTERNAL));
                        }
                    }
                }

                // Any remaining entries need to have *synthetic* subject BNodes created.
                for (AuthUser au : authUsers.values()) {
                    // Accounts with no User description get a fresh blank-node subject. Their
                    // username is written explicitly because no repository statements exist to
                    // supply it. On import such a subject is not a URI, so the duplicate-subject
                    // check is skipped for it.
                    BNode subject = vf.createBNode();
                    handler.handleStatement(
                        new ContextStatementImpl(subject, EXPORT_AUTH_TYPE, EXPORT_AUTH_TYPE_BUILTIN,
                                                 REPO.NG_INTERNAL));
                    handler.handleStatement(
                        new ContextStatementImpl(subject, REPO.HAS_PRINCIPAL_NAME,
                                                 new LiteralImpl(au.getUsername(), XMLSchema.STRING),
                                                 REPO.NG_INTERNAL));
                    handler.handleStatement(
                        new ContextStatementImpl(subject, EXPORT_AUTH_PASSWORD,
                                                 new LiteralImpl(au.getPassword(), XMLSchema.STRING),
                                                 REPO.NG_INTERNAL));
                }
            } else {
                // Thrown after the writer has already been started.
                throw new HttpStatusException(HttpServletResponse.SC_NOT_IMPLEMENTED, "Resource export not implemented yet.");
            }

            // Reached only when no exception occurred, and it ends the merged document.
            realOut.endRDF();  // call it separately, just once

        } catch (NamingException e) {
            // Checked failures from the RDBMS lookup, naming and the RDF layer are all reported as
            // 500.
            throw new InternalServerErrorException(e);
        } catch (SQLException e) {
            throw new InternalServerErrorException(e);
        } catch (OpenRDFException e) {
            throw new InternalServerErrorException(e);
        }
    }


    /**
     * In export mode a POST is handled as a GET, so export arguments can also be sent in a form
     * body; otherwise import mode is required.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        if (isExport) {
            doGet(request, response);
            return;
        } else if (! isImport) {
            throw new HttpStatusException(HttpServletResponse.SC_NOT_IMPLEMENTED,
                                          "Servlet must be configured for import or export.");
        }

        String  rawFormat    = null;
        String  rawDuplicate = null;
        String  rawTransform = null;
        String  rawNewGraph  = null;
        String  rawType      = null;
        String  include      = null;
        String  exclude      = null;
        String  contentType  = null;

        // Reader over the data to import: either the uploaded "content" part or the text of a
        // plain "content" parameter. It is closed in the outer finally.
        Reader  content      = null;

        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                ServletFileUpload upload = new ServletFileUpload();
                File tmp = (File) getServletConfig().getServletContext().getAttribute("javax.servlet.context.tempdir");
                if (tmp == null) {
                    throw new InternalServerErrorException("Cannot find servlet context attr = \"javax.servlet.context.tempdir\"");
                }
                upload.setFileItemFactory(new DiskFileItemFactory(100000, tmp));
                for (FileItem item : upload.parseRequest(request)) {
                    String ifn = item.getFieldName();
                    if (ifn.equals("format")) {
                        rawFormat = item.getString();
                    } else if (ifn.equals("duplicate")) {
                        rawDuplicate = item.getString();
                    } else if (ifn.equals("transform")) {
                        rawTransform = item.getString();
                    } else if (ifn.equals("newgraph")) {
                        rawNewGraph = item.getString();
                    } else if (ifn.equals("type")) {
                        rawType  = item.getString();
                    } else if (ifn.equals("include")) {
                        include  = item.getString();
                    } else if (ifn.equals("exclude")) {
                        exclude  = item.getString();
                    } else if (ifn.equals("content")) {
                        // The upload part's own content type is kept as a fallback for a missing
                        // format argument.
                        content = new InputStreamReader(item.getInputStream());
                        contentType = item.getContentType();
                        log.debug("Got content stream, MIME type = " + contentType);
                    } else {
                        log.warn("Unrecoginized request argument: " + ifn);
                    }
                }
            } catch (FileUploadException e) {
                log.error(e);
                throw new BadRequestException("failed parsing multipart request");
            }
        } else {
            rawFormat    = request.getParameter("format");
            rawDuplicate = request.getParameter("duplicate");
            rawTransform = request.getParameter("transform");
            rawNewGraph  = request.getParameter("newgraph");
            rawType      = request.getParameter("type");
            include      = request.getParameter("include");
            exclude      = request.getParameter("exclude");

            String cs = request.getParameter("content");
            if (cs != null) {
                // In a non-multipart request the whole RDF document arrives as a parameter string.
                content = new StringReader(cs);
            }
        }

        TypeArg      type      = Utils.parseKeywordArg(TypeArg.class, rawType, "type", true, null);
        // Defaults: duplicate is abort, newgraph is abort and transform is false.
        DuplicateArg duplicate = Utils.parseKeywordArg(DuplicateArg.class, rawDuplicate, "duplicate", false, DuplicateArg.abort);
        NewGraphArg  newGraph  = Utils.parseKeywordArg(NewGraphArg.class, rawNewGraph, "newgraph", false, NewGraphArg.abort);
        boolean      transform = Utils.parseBooleanParameter(rawTransform, "transform", true, false);

        Set<String> includes = parseXCludeList(include);
        Set<String> excludes = parseXCludeList(exclude);

        // An explicit format argument takes precedence over the upload part's content type.
        if (rawFormat == null) {
            rawFormat = contentType;
        }

        if (rawFormat == null) {
            throw new BadRequestException("Missing required argument: format (or content-type on input)");
        }
        // The output-format lookup doubles as input validation. The format must also keep named
        // graphs, because the import queries select data by its internal and users graph.
        RDFFormat format = Formats.RDFOutputFormatForMIMEType(rawFormat);
        if (format == null) {
            throw new HttpStatusException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                                          "MIME type of serialized RDF is not supported: \"" + rawFormat + "\"");
        } else if (! format.supportsContexts()) {
            throw new HttpStatusException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                                          "Format does not support quad (graph) encoding: " + format);
        }

        //**********************************************************************************
        // We got through all the error checking, let's do the work now.
        //**********************************************************************************
        RepositoryConnection rc = WithRepositoryConnection.get(request);

        log.debug("Input serialization format = " + format);

        try {
            if (type == TypeArg.user) {
                // Account import is limited to superusers, and content is required only once the
                // user branch is chosen.
                if (! Access.isSuperuser(request)) {
                    throw new ForbiddenException("This request requires administrator privileges.");
                }
                if (content == null) {
                    throw new BadRequestException("Missing required argument: content");
                }

                Repository      mr  = null;
                RepositoryConnection mrc = null;
                try {
                    // Incoming data goes into a throwaway in-memory store, so it can be queried
                    // with SPARQL before anything touches the RDBMS or the real repository. An
                    // empty base URI and no target context are given, so quads keep their own
                    // graphs.
                    mr = new SailRepository(new MemoryStore());
                    mr.initialize();
                    mrc = mr.getConnection();
                    mrc.add(content, "", format, new Resource[0]);  // load incoming data into memory model

                    // Query the memory model in two passes:
                    // first the auth users, then the user descriptions.
                    TupleQuery q = mrc.prepareTupleQuery(QueryLanguage.SPARQL, importUserGetAuthUsers);
                    log.debug("SPARQL query PASS1 against internal memory repo = " + importUserGetAuthUsers);
                    // Both passes query the dataset returned by User.getUserDataset, without
                    // inferred statements.
                    q.setDataset(User.getUserDataset());
                    q.setIncludeInferred(false);

                    // The RDBMS transaction is shared by pass one's writes. It is committed only
                    // after both passes finish; any exception leaves c non-null, so the finally
                    // block aborts it.
                    Connection c = AuthUser.startTransaction();
                    // The handler keeps the options and records which usernames it accepted, and
                    // the second pass reads that record.
                    authUserPass1Handler ah = new authUserPass1Handler(c,rc,transform,duplicate,includes,excludes);
                    try {
                        q.evaluate(ah);

                        // If we made it this far, let's go for the second pass.

                        q = mrc.prepareTupleQuery(QueryLanguage.SPARQL, importUserGetStatements);
                        log.debug("SPARQL query PASS2 against internal memory repo = " + importUserGetStatements);
                        q.setDataset(User.getUserDataset());
                        q.setIncludeInferred(false);
                        // The second pass gets the first handler itself, so it shares its
                        // connection, options, filters and accepted usernames.
                        q.evaluate(new authUserPass2Handler(ah));

                        // The RDBMS is committed first, then the repository connection; clearing c
                        // tells the finally block that nothing needs aborting.
                        AuthUser.commitTransaction(c);
                        rc.commit();
                        c = null;  // used to flag that a transaction passed
                    } finally {
                        if (c != null) {
                            AuthUser.abortTransaction(c);
                            c = null;
                        }
                    }
                } catch (handlerBadRequest e) {
                    throw new BadRequestException(e.getMessage());
                } catch (NamingException e) {
                    log.error("Failed in IMPORT USER: ", e);
                    throw new InternalServerErrorException(e);
                } catch (SQLException e) {
                    log.error("Failed in IMPORT USER: ", e);
                    throw new InternalServerErrorException(e);
                } finally {
                    // Clean up the memory model
                    if (mrc != null && mrc.isOpen()) {
                        mrc.rollback();
                        mrc.close();
                    }
                    if (mr != null) {
                        mr.shutDown();
                    }
                }
            } else {
                // Only user import is handled; any other type answers 501.
                throw new HttpStatusException(HttpServletResponse.SC_NOT_IMPLEMENTED,
                                              "import instances");
            }
        } catch (OpenRDFException e) {
            throw new InternalServerErrorException(e);
        } finally {
            // Closes the uploaded stream or string reader whatever the outcome, including
            // validation errors raised inside the try.
            if (content != null) {
                content.close();
            }
        }


    }


    /**
     * Splits on runs of whitespace; for example "alice   bob" gives {alice, bob}. A null argument
     * gives an empty set.
     */
    private Set<String> parseXCludeList(String s) {
        Set<String> result = new HashSet<String>();
        if (s != null) {
            for(String e : s.split("\\s+")) {
                result.add(e);
            }
        }
        return result;
    }





    /**
     * The export writes these predicates and the import queries read them, so the two sides stay
     * compatible only while they stay equal.
     */
    private static final URI EXPORT_AUTH_PASSWORD = new URIImpl("http://eagle-i.org/ont/repo/1.0/exportAuthPassword");
    private static final URI EXPORT_AUTH_TYPE     = new URIImpl("http://eagle-i.org/ont/repo/1.0/exportAuthType");
    private static final URI EXPORT_AUTH_TYPE_BUILTIN = new URIImpl("http://eagle-i.org/ont/repo/1.0/exportAuthType_Builtin");


    /**
     * Pass one query: one row per internal-graph subject that has the builtin auth type, a
     * principal name and a password. ?su is bound only when that subject has the superuser role,
     * which is what sets the superuser flag on import.
     */
    private static final String importUserGetAuthUsers =
        "SELECT * WHERE { \n" +
        "GRAPH <" + REPO.NG_INTERNAL + "> { " +
        " ?authUser <" + EXPORT_AUTH_TYPE + "> <" + EXPORT_AUTH_TYPE_BUILTIN + ">; " +
        " <" + REPO.HAS_PRINCIPAL_NAME + "> ?username; " +
        " <" + EXPORT_AUTH_PASSWORD + "> ?password " +
        " OPTIONAL { ?authUser <" + REPO.HAS_ROLE + "> ?su " +
        "   FILTER(?su = <" + REPO.ROLE_SUPERUSER +">)}" +
        "}}";

    /**
     * Pass two query: every subject typed as Person in the users graph, with its username from the
     * internal graph when present, and one row per statement about it. All users-graph statements
     * are returned, but from the internal graph only role and principal-name statements with URI
     * subjects, so password and auth-type statements are never copied into the repository.
     */
    private static final String importUserGetStatements =
        "SELECT ?g ?s ?p ?v ?username WHERE { \n" +
        "GRAPH <" + REPO.NG_USERS + "> { ?s a <" + REPO.PERSON + "> }\n" +
        "OPTIONAL { GRAPH <" + REPO.NG_INTERNAL + "> { " +
        "    ?s <" + REPO.HAS_PRINCIPAL_NAME + "> ?username}}\n" +
        "GRAPH ?g {?s ?p ?v \n" +
        "  FILTER((?g = <" + REPO.NG_INTERNAL + "> && isURI(?s) &&\n" +
        "         (?p = <" + REPO.HAS_ROLE + "> || ?p = <" + REPO.HAS_PRINCIPAL_NAME + ">)) ||\n" +
        "        (?g = <" + REPO.NG_USERS + ">))}}";


    /**
     * startRDF and endRDF do nothing, so several exports can share the outer document; every other
     * call passes through to the wrapped writer.
     */
    private static class mergeHandler extends RDFHandlerWrapper {
        private mergeHandler(RDFHandler defer) {
            super(defer);
        }
        public void startRDF() {
        }
        public void endRDF() {
        }
    }

    /**
     * A distinct subtype, so doPost can tell bad input apart from other handler failures while
     * still satisfying the handler's declared exception type.
     */
    private static class handlerBadRequest extends TupleQueryResultHandlerException {
        public handlerBadRequest(String msg) {
            super(msg);
        }
    }

    /**
     * Called once per account row from the pass one query. It applies the filters and duplicate
     * rules, then creates or updates the RDBMS row through the shared transaction connection.
     */
    private static class authUserPass1Handler extends TupleQueryResultHandlerBase {
        private RepositoryConnection    rc;
        private Connection              rdbms;
        private boolean                 transform;
        private DuplicateArg            duplicate;
        private Set<String>             includes;
        private Set<String>             excludes;

        /**
         * Number of RDBMS rows created or updated; the pass two summary reports it.
         */
        private int                     count = 0;

        /**
         * Usernames accepted by this pass; pass two drops rows for any other username.
         */
        private Set<String>             allow = new HashSet<String>();

        public authUserPass1Handler(Connection c, RepositoryConnection r, boolean t, DuplicateArg d,
                                    Set<String> inc, Set<String> exc) {
            rdbms = c;
            rc = r;
            transform = t;
            duplicate = d;
            includes = inc;
            excludes = exc;
        }

        public void handleSolution(BindingSet bs) throws TupleQueryResultHandlerException {
            Value vsubject  = bs.getValue("authUser");
            Value vusername = bs.getValue("username");
            Value vpassword = bs.getValue("password");
            // True only when the OPTIONAL superuser-role pattern matched for this row.
            boolean su = (bs.getValue("su") != null);

            log.debug("authUserPass1Handler: Got subj=" + vsubject + ", username=" + vusername +
                      ", password=" + (vpassword == null ? null : "[password]") + ", su=" + su);

            // The query already requires these bindings, so this only guards against unexpected
            // results; a failure aborts the whole import with 400.
            if (vsubject == null || vusername == null || vpassword == null) {
                throw new handlerBadRequest("Bad export file content: missing one of the required data: subject=" + vsubject +
                                 ", username=" + vusername + ", password=" + (vpassword == null ? null : "[password]"));
            }

            try {
                String username = vusername.stringValue();
                // Blank-node subjects, such as the synthetic ones in an export, become null, and
                // the duplicate-subject check below is skipped for them.
                URI    subject  = vsubject instanceof URI ? (URI)vsubject : null;
                String ssubject = vsubject.stringValue();

                if (excludes.contains(username) || excludes.contains(ssubject)) {
                    log.debug("PASS1: SKIP USER import because of exclude: username=" + username +
                              ", or subject=" + ssubject);
                    return;
                } else if (!includes.isEmpty() &&  (!includes.contains(username) && !includes.contains(ssubject))) {
                    log.debug("PASS1: SKIP USER import because of include: username=" + username +
                              ", or subject=" + ssubject);
                    return;
                }

                // Duplicate by username: an existing RDBMS row makes ignore skip the user and
                // abort fail the import, while replace falls through to the update below.
                AuthUser au = AuthUser.find(username);

                if (au != null) {
                    log.debug("PASS1: FOUND DUPLICATE PRINCIPAL, user principal=" + username);
                    if (duplicate == DuplicateArg.ignore) {
                        return;
                    } else if (duplicate == DuplicateArg.abort) {
                        throw new handlerBadRequest("Import contains a duplicate user for username=" + username);
                    }
                }

                // Will take two passes when REPLACE=true:
                //     PASS1:  Replace entries in auth_users with new values
                //     PASS2:  Remove all triples about repo:User
                if (subject != null &&
                    rc.hasStatement(subject, REPO.HAS_PRINCIPAL_NAME, null, false, REPO.NG_INTERNAL)
                ) {
                    // Duplicate by subject: the real repository already gives this URI a principal
                    // name in the internal graph; the same three-way rule applies.
                    log.debug("PASS1: FOUND DUPLICATE SUBJECT, user subject=" + subject);
                    if (duplicate == DuplicateArg.ignore) {
                        return;
                    } else if (duplicate == DuplicateArg.abort) {
                        throw new handlerBadRequest("Import contains a duplicate user for URI=" + subject);
                    }
                }

                // We made it through PASS1, add new record to auth_users
                if (au != null) {  // update
                    // Replace keeps the existing row but overwrites its password and superuser
                    // flag, so a superuser can also be demoted.
                    au.setPassword(vpassword.stringValue());
                    au.setIsSuperuser(su);
                    au.update(rdbms);
                } else {  // create
                    AuthUser.create(rdbms, username, vpassword.stringValue(), su);
                }
                // Recorded only after the RDBMS write succeeded, so pass two imports descriptions
                // only for accounts actually stored.
                allow.add(username);
                count++;
                log.debug("Added new user in PASS1: username=" + username + ", URI=" + subject);
            } catch (NamingException e) {
                log.error("Failed in PASS1: ", e);
                throw new TupleQueryResultHandlerException(e);
            } catch (SQLException e) {
                log.error("Failed in PASS1: ", e);
                throw new TupleQueryResultHandlerException(e);
            } catch (RepositoryException e) {
                log.error("Failed in PASS1: ", e);
                throw new TupleQueryResultHandlerException(e);
            }
        }
    }

    /**
     * Called once per statement row from the pass two query. On the first row of each subject it
     * decides whether to import that subject, clears old data and picks the target URI; later rows
     * reuse that decision.
     */
    private static class authUserPass2Handler extends TupleQueryResultHandlerBase {
        private authUserPass1Handler      pass1;
        /**
         * Maps each accepted source subject to its target URI; a key being present means the
         * subject was accepted. Its size is reported as the number of user descriptions.
         */
        private Map<URI, URI>             subject2uri = new HashMap<URI, URI>();

        public authUserPass2Handler(authUserPass1Handler p1) {
            pass1 = p1;
        }

        /**
         * Runs after the last pass two row, reporting both passes' totals.
         */
        public void endQueryResult() {
            log.info("SUMMARY: Added and/or replaced: " + pass1.count + " RDBMS entries, and " +
                     subject2uri.size() + " User Descriptions.");
        }

        public void handleSolution(BindingSet bs) throws TupleQueryResultHandlerException {
            Value vgraph     = bs.getValue("g");
            Value vsubject   = bs.getValue("s");
            Value vpredicate = bs.getValue("p");
            Value vobject    = bs.getValue("v");
            Value vusername  = bs.getValue("username");

            // New URIs are minted with the real repository's value factory, not the temporary
            // store's.
            ValueFactory vf  = pass1.rc.getValueFactory();

            if (vsubject == null || vgraph == null || vpredicate == null || vobject == null)  {
                throw new handlerBadRequest("Bad export file content: missing one of the required data: subj=" + vsubject +
                                 ", pred=" + vpredicate + ", obj=" + vobject + ", graph=" + vgraph);
            }

            log.debug("authUserPass2Handler: Got subj=" + vsubject + ", pred=" + vpredicate + ", obj=" + vobject.stringValue() +
                      ", graph=" + vgraph);
            try {
                // Non-URI subjects become null and share the null key in subject2uri.
                URI    subject   = vsubject instanceof URI ? (URI)vsubject : null;
                String username  = vusername == null ? null : vusername.stringValue();

                // Rows whose username pass one did not accept are dropped. Rows with no username,
                // a Person with no principal name, are not blocked here.
                if (username != null && !pass1.allow.contains(username)) {
                    // This user was skipped in PASS1
                    return;
                }
                // A skipped subject gets no map entry, so each of its rows repeats these checks
                // and is skipped again.
                if (!subject2uri.containsKey(subject)) {
                    String ssubject  = vsubject.stringValue();

                    // The filters are applied again because Persons without a username never went
                    // through pass one.
                    if (pass1.excludes.contains(username) || pass1.excludes.contains(ssubject)) {
                        log.debug("PASS2: SKIP USER import because of exclude: username=" + username +
                                  ", or subject=" + ssubject);
                        return;
                    } else if (!pass1.includes.isEmpty() && !pass1.includes.contains(username) &&
                               !pass1.includes.contains(ssubject)) {
                        log.debug("PASS2: SKIP USER import because of include: username=" + username +
                                  ", or subject=" + ssubject);
                        return;
                    }

                    // We found a duplicate subject
                    if (subject != null &&
                        pass1.rc.hasStatement(subject, REPO.HAS_PRINCIPAL_NAME, null, false, REPO.NG_INTERNAL)) {

                        // The same duplicate-subject rule as pass one; here an unexpected mode
                        // value is also rejected.
                        log.debug("PASS2: FOUND DUPLICATE SUBJECT, user subject=" + subject);
                        if (pass1.duplicate == DuplicateArg.ignore) {
                            return;
                        } else if (pass1.duplicate == DuplicateArg.abort) {
                            throw new handlerBadRequest("Import contains a duplicate user for URI=" + subject);
                        } else if (pass1.duplicate != DuplicateArg.replace) {
                            throw new handlerBadRequest("Unknown state of 'duplicate' arg, duplicate=" + pass1.duplicate);
                        }
                        // By presumption at this point, pass1.duplicate == DuplicateArg.replace

                        // When transforming, duplicate subjects don't matter
                        if (! pass1.transform) {
                            // Removing all statements with this subject fixes the case
                            // where {subject, hasPrincipal, Foo} was replaced by
                            // {subject, hasPrincipal, Bar}
                            pass1.rc.remove(subject, null, null, REPO.NG_INTERNAL, REPO.NG_USERS);
                            log.debug("Removing all statements about user URI=" + subject + " in NG_Users");
                        }
                    }

                    // Only clear out an existing Person when a principal name is known
                    if (vusername != null) {
                        // With a username, every existing subject carrying that principal name in
                        // the internal graph is cleared from both graphs first. An account whose
                        // description moved to a new URI therefore leaves no old Person behind.
                        RepositoryResult<Statement> rr = pass1.rc.getStatements(null, REPO.HAS_PRINCIPAL_NAME, vusername, false, REPO.NG_INTERNAL);
                        try {
                            while (rr.hasNext()) {
                                Resource uu = rr.next().getSubject();
                                log.debug("PASS2: Clearing out existing Person with principal=" + username + ", subject=" + uu);
                                pass1.rc.remove(uu, null, null, REPO.NG_INTERNAL, REPO.NG_USERS);
                            }
                        } finally {
                            // The result is closed even if a removal fails.
                            rr.close();
                        }
                    }

                    // Mint a new subject URI when transforming, otherwise keep the original
                    if (pass1.transform) {
                        // Transform gives the subject a new URI in the default namespace built
                        // from a new RIDGenerator ID; otherwise the source URI is kept.
                        subject2uri.put(subject,
                                        vf.createURI(DataRepository.getInstance().getDefaultNamespace(),
                                                     RIDGenerator.getInstance().newID().toString()));
                    } else {
                        subject2uri.put(subject, subject);
                    }

                }

                // Every row of an accepted subject, including the first, is written under the same
                // target URI.
                URI newsubj = subject2uri.get(subject);

                // The casts hold for rows from the pass two query: predicates are always URIs, and
                // its filter bound the graph to the internal or users named graph.
                pass1.rc.add(newsubj, (URI)vpredicate, vobject, (URI)vgraph);
                log.debug("PASS2: Added statement (" + newsubj + ", " + vpredicate + ", " + vobject.stringValue() +
                          ", " + vgraph + ")");

            } catch (RepositoryException e) {
                log.error("Failed in PASS1: ", e);
                throw new TupleQueryResultHandlerException(e);
            }
        }
    }

}
