/*
 * Writes SPARQL tuple query results as an XHTML page holding one table. startQueryResult prints
 * the fixed prologue and a header row built from the binding names. handleSolution prints one row
 * per solution, and endQueryResult closes the page. The binding names saved at start fix the
 * column order, so startQueryResult must run before any handleSolution. Cell text is HTML-escaped,
 * and URIs go through renderLinkedURI, which RDFHTMLWriter also uses.
 */
package org.dorrorix.repository.format;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.dorrorix.repository.DataRepository;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;

/**
 * SPARQLHTMLWriter implements the TupleQueryResultWriter interface in order
 * to write SPARQL Query result in HTML table format.
 * 
 */
public class SPARQLHTMLWriter implements TupleQueryResultWriter {

	/**
	 * Declares HTML Table SPARQL "format"
	 */
	public static TupleQueryResultFormat theFormat =
		new TupleQueryResultFormat("Plain Old HTML",  "text/html", ".html");
	
	
	private PrintStream out = null;
	
	/**
	 * Read once when the class loads; renderLinkedURI compares each URI's namespace to it with
	 * equals, so a URI is linked only on an exact namespace match.
	 */
	private static final String localPrefix = 
		DataRepository.getInstance().getDefaultNamespace();
	
	public static final String Prologue =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
										"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "+
										"\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"+
										"<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\"><head>"+
										"  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"+
										"  <title>SPARQL Query Results</title>"+
										" <link rel=\"stylesheet\" type=\"text/css\" href=\"/repository/style/sparql.css\" />"+
										"</head><body><div>"+
										"<table>\r\n";
	/**
	 * Closes the table, div, body and html elements that Prologue opens, in reverse order.
	 */
	public static final String Postlogue = "</table></div></body></html>\r\n";
	
	private List<String> columns = null;
	
	/**
	 * Constructs SPARQLHTMLWriter with specified OutputStream.
	 * @param out
	 */
	public SPARQLHTMLWriter(OutputStream out) {
		this.out = new PrintStream(out);
	}
	
	/* (non-Javadoc)
	 * @see org.openrdf.query.resultio.TupleQueryResultWriter#getTupleQueryResultFormat()
	 */
	@Override
  public TupleQueryResultFormat getTupleQueryResultFormat() {
	  return theFormat;
  }

	/* (non-Javadoc)
	 * @see org.openrdf.query.TupleQueryResultHandler#startQueryResult(java.util.List)
	 */
	@Override
  public void startQueryResult(List<String> bindingNames) 
  		throws TupleQueryResultHandlerException {
  	out.println(Prologue);
    out.print("<tr>");
    columns = bindingNames;
    for (String bn:bindingNames) {
    	out.print("<th>"+StringEscapeUtils.escapeHtml(bn)+"</th>");
    }
    out.println("</tr>");
  }


	@Override
  public void endQueryResult() throws TupleQueryResultHandlerException {
    out.println(Postlogue);
  }

	/* (non-Javadoc)
	 * @see org.openrdf.query.TupleQueryResultHandler#handleSolution(org.openrdf.query.BindingSet)
	 */
	@Override
  public void handleSolution(BindingSet bindingSet) 
  		throws TupleQueryResultHandlerException {
  	out.println("<tr>");
  	for (String bn:columns) {
  		// A binding name absent from this solution yields null, which is rendered as a
  		// non-breaking space so the row keeps one cell per header column.
  		Value value = bindingSet.hasBinding(bn)?bindingSet.getValue(bn):null;
  		if (value == null) {
  			out.print("<td>&nbsp;</td>");
  		}
  		else {
  			if(value instanceof URI) {
  				out.print("<td>"+renderLinkedURI((URI)value)+"</td>");
  			}
  			else {
	  			// Any value that is not a URI, such as a literal or blank node, is written as its
	  			// escaped toString form, without a link.
	  			out.print("<td>"+StringEscapeUtils.escapeHtml(bindingSet.getValue(bn).toString())+"</td>");
  			}
  		}
  	}
  	out.println("</tr>");
  }

	
	/**
	 * Renders a URI as escaped HTML text, linked only when it is in the repository's default namespace.
	 */
	protected static String renderLinkedURI(URI uri) {
		// A URI in the default namespace becomes an anchor whose href and text are the same
		// escaped URI string; any other URI is returned as plain escaped text.
		if (uri.getNamespace().equals(localPrefix)) {
			return "<a href=\""+StringEscapeUtils.escapeHtml(uri.toString())+"\">"+StringEscapeUtils.escapeHtml(uri.toString())+"</a>";
		}
		else {
			return StringEscapeUtils.escapeHtml(uri.toString());
		}
	}
}
