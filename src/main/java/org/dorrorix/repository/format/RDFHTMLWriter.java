package org.dorrorix.repository.format;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.helpers.RDFHandlerBase;

/**
 * Implements an RDF writer that renders statements as an HTML table.
 *
 */
public class RDFHTMLWriter extends RDFHandlerBase implements RDFWriter {

	public static final String MIME = "text/html";

	private BufferedWriter out = null;

	/**
	 * Defines HTML RDF format
	 */
	public static final RDFFormat FORMAT = new RDFFormat("RDFHTML", MIME, Charset.defaultCharset(), "html", false, true);
	
	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriter#getRDFFormat()
	 */
	public RDFFormat getRDFFormat() {
		return FORMAT;
	}


	/**
	 * Constructs writer with specified writer.
	 * @param out
	 */
	public  RDFHTMLWriter(Writer out) {
		// An already buffered writer is used as is, so output is not buffered twice. Either way,
		// endRDF closes the caller's writer too.
		if (out instanceof BufferedWriter) {
			this.out = (BufferedWriter)out;
		}
		else {
			this.out = new BufferedWriter(out);
		}
	}

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFHandler#handleStatement(org.openrdf.model.Statement)
	 */
	@Override
	public void handleStatement(Statement s) throws RDFHandlerException {
		try {
			out.write("<tr>");
			out.newLine();

			handleResource(s.getSubject());
			handleResource(s.getPredicate());

			Value object = s.getObject();

			if (object instanceof Literal) {
				out.write("<td><tt>");
				
				// writing the literal, escaping syntactically important or hidden characters
				String text = StringEscapeUtils.escapeHtml(object.toString());
				// text may contain newlines, which are not displayed as line breaks in HTML,
				// so each \n is replaced with <br/> followed by a line separator
				Pattern pattern = Pattern.compile("[\n\r]");
				Matcher m = pattern.matcher(text);
				// e is the index just past the last newline handled. For example, "a\r\nb" writes
				// "a", drops the \r, writes <br/> for the \n, then writes "b".
				int e=0;
      	while(m.find()) { //split the string into normal text and newlines
      		// This is zero when two newlines are adjacent, as in \r\n, so nothing is written
      		// between them.
      		int size = m.start() - e;
      		if (size > 0) {
      			//write the text preceding this newline unchanged
      			out.write(text, e, size);  
      		}
      		//dealing with a single character newline
      		char c = text.charAt(m.start());
      		if (c == '\n') {
      			//only \n is turned into <br/> and a line separator;
      			//a lone \r is dropped, and in \r\n the \n is matched separately
      			out.write("<br/>");
      			out.newLine();
      		}
      		e = m.end();
      	}
      	//write the remaining text after the last newline
      	out.write(text, e, text.length()-e);
				out.write("</tt></td>");
				out.newLine();
			}
			else {
				// Any object that is not a Literal is a Resource, so it goes through the same cell
				// rendering as subject and predicate.
				handleResource((Resource)object);
			}
			out.write("</tr>");
			out.newLine();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	private void handleResource(Resource resource) throws IOException {
		out.write("<td><tt>");
		if (resource instanceof URI) {
			// URIs are rendered by SPARQLHTMLWriter, so both HTML outputs escape them and link the
			// same namespace. The returned text is already escaped.
			out.write(SPARQLHTMLWriter.renderLinkedURI((URI)resource));
		}
		else {
			// The "_:" prefix is part of the escaped text, because the blank node ID is shown
			// verbatim.
			out.write(StringEscapeUtils.escapeHtml("_:"+((BNode)resource).getID()));
		}
		out.write("</tt></td>");
		out.newLine();
	}

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFHandler#endRDF()
	 */
	@Override
  public void endRDF() throws RDFHandlerException {
		try {
    	// The closing tags match the ones opened in startRDF. No statement can be written after
    	// this, since the stream is closed.
    	out.write("</table></div></body></html>\r\n");
    	out.newLine();
    	out.close();
    }
    catch (IOException e) {
    	throw new RDFHandlerException(e);
    }		
  }

	@Override
	public void startRDF() throws RDFHandlerException {
		try {
			// startRDF must run before any handleStatement, because it opens the table that every
			// row goes into.
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
								"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "+
								"\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"+
								"<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\"><head>"+
								"  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"+
								"  <title>SPARQL Query Results</title>"+
								" <link rel=\"stylesheet\" type=\"text/css\" href=\"/repository/style/sparql.css\" />"+
								"</head>"+
								"<body><div>"+
								"<table>\r\n"
								);
			out.newLine();
			out.write("<tr><th>Subject</th><th>Predicate</th><th>Object</th></tr>");
			out.newLine();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}		
	}


}
