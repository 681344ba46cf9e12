package org.dorrorix.repository.format;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;

/**
 * SPARQLHTMLWriterFactory creates writers of SPARQL query results in HTML table format.
 * 
 */
public class SPARQLHTMLWriterFactory implements TupleQueryResultWriterFactory {

	/* (non-Javadoc)
	 * @see org.openrdf.query.resultio.TupleQueryResultWriterFactory#getTupleQueryResultFormat()
	 */
	@Override
  public TupleQueryResultFormat getTupleQueryResultFormat() {
	  // This is the same format object the writer reports, so the factory and its writers always
	  // agree.
	  return SPARQLHTMLWriter.theFormat;
  }

	/* (non-Javadoc)
	 * @see org.openrdf.query.resultio.TupleQueryResultWriterFactory#getWriter(java.io.OutputStream)
	 */
	@Override
  public TupleQueryResultWriter getWriter(OutputStream out) {
	  // Each call makes a new writer, because a writer keeps the column list of its own query.
	  return new SPARQLHTMLWriter(out);
  }

}
