/*
 * Drives the repository's HTML, NQuads and SPARQL-HTML writers directly, without a server, and
 * checks the exact text they produce. LOCAL is a URI inside the default namespace and OTHER lies
 * outside it. That contrast shows how the writers treat the repository's own URIs: the HTML
 * writers link LOCAL and print OTHER as plain text.
 */
package org.dorrorix.repository.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;

import org.dorrorix.repository.DataRepository;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.query.impl.TupleQueryResultImpl;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFWriter;

public class WritersTest {

	private static final URI LOCAL = new URIImpl(DataRepository.getInstance().getDefaultNamespace() + "a");
	private static final URI OTHER = new URIImpl("http://example.org/other");

	@Test
	public void htmlTableBreaksLinesEscapesAndLinksLocalURIs() throws Exception {
		StringWriter out = new StringWriter();
		RDFWriter w = new RDFHTMLWriter(out);
		w.startRDF();
		// The literal holds '<' and a CRLF pair, so the expected cell starts with the quoted text,
		// '<' escaped as &lt;, and a <br/> where the break was.
		w.handleStatement(new StatementImpl(LOCAL, OTHER, new LiteralImpl("x<y\r\nz")));
		w.handleStatement(new StatementImpl(LOCAL, OTHER, OTHER));
		w.endRDF();
		String html = out.toString();
		assertTrue(html, html.contains("<td><tt>&quot;x&lt;y<br/>"));
		assertTrue(html, html.contains("<td><tt><a href=\"" + LOCAL + "\">" + LOCAL + "</a></tt></td>"));
		assertTrue(html, html.contains("<td><tt>" + OTHER + "</tt></td>"));
	}

	@Test
	public void nquadsPutContextFirstAndEscapeLiterals() throws Exception {
		StringWriter out = new StringWriter();
		RDFWriter w = new RDFNQuadsWriter(out);
		w.startRDF();
		// A statement with a context. The expected line puts the context first, then subject,
		// predicate, and the literal with its newline, carriage return, quote and backslash each
		// escaped.
		w.handleStatement(new ContextStatementImpl(LOCAL, OTHER, new LiteralImpl("a\nb\rc\"d\\e"), OTHER));
		// With no context the expected line starts with <>, an empty context. Both lines end with
		// the platform line separator, read at 655.
		w.handleStatement(new StatementImpl(LOCAL, OTHER, OTHER));
		w.endRDF();
		String nl = System.getProperty("line.separator");
		assertEquals("<" + OTHER + "> <" + LOCAL + "> <" + OTHER + "> \"a\\nb\\rc\\\"d\\\\e\" ." + nl +
		             "<> <" + LOCAL + "> <" + OTHER + "> <" + OTHER + "> ." + nl, out.toString());
	}

	@Test
	public void queryResultIOWritesHtmlCellsInHeaderOrder() throws Exception {
		// Checks that the text/html MIME type resolves, in QueryResultIO, to the format of
		// SPARQLHTMLWriter.
		TupleQueryResultFormat format = QueryResultIO.getWriterFormatForMIMEType("text/html");
		assertEquals(SPARQLHTMLWriter.theFormat, format);
		MapBindingSet row = new MapBindingSet();
		row.addBinding("a", LOCAL);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header lists b before a while the row binds only a, so the unbound b cell must come
		// first as &nbsp;, followed by a linked LOCAL.
		QueryResultIO.write(new TupleQueryResultImpl(Arrays.asList("b", "a"), Arrays.asList(row)), format, out);
		String html = out.toString();
		assertTrue(html, html.contains("<tr><th>b</th><th>a</th></tr>"));
		assertTrue(html, html.contains("<td>&nbsp;</td><td><a href=\"" + LOCAL + "\">" + LOCAL + "</a></td>"));
	}
}
