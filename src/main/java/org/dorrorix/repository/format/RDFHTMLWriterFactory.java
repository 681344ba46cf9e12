/*
 * Hands out RDFHTMLWriter instances and reports that writer's FORMAT constant, so format lookups
 * and the writers created for them agree.
 */
package org.dorrorix.repository.format;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

/**
 * Creates writers of HTML Table RDF format.
 * 
 */
public class RDFHTMLWriterFactory implements RDFWriterFactory {

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriterFactory#getRDFFormat()
	 */
	@Override
  public RDFFormat getRDFFormat() {
	  return RDFHTMLWriter.FORMAT;
  }

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriterFactory#getWriter(java.io.OutputStream)
	 */
	@Override
  public RDFWriter getWriter(OutputStream out) {
	  // The stream is wrapped with the platform default charset, the same charset FORMAT declares;
	  // the writer then adds its own buffering.
	  return new RDFHTMLWriter(new OutputStreamWriter(out));
  }

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriterFactory#getWriter(java.io.Writer)
	 */
	@Override
  public RDFWriter getWriter(Writer out) {
	  return new RDFHTMLWriter(out);
  }

}
