/*
 * Lets Rio create the NQuads writer for its format. getRDFFormat names RDFNQuadsWriter.NQUADS, and
 * each getWriter wraps the given output in an RDFNQuadsWriter.
 */
package org.dorrorix.repository.format;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

/**
 * Creates writers of NQuads RDF format, with the context first.
 * 
 */
public class RDFNQuadsWriterFactory implements RDFWriterFactory {

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriterFactory#getRDFFormat()
	 */
	@Override
  public RDFFormat getRDFFormat() {
	  return RDFNQuadsWriter.NQUADS;
  }

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriterFactory#getWriter(java.io.OutputStream)
	 */
	@Override
  public RDFWriter getWriter(OutputStream out) {
	  // OutputStreamWriter with no charset uses the platform default, the same charset NQUADS
	  // declares. endRDF closes this stream.
	  return new RDFNQuadsWriter(new OutputStreamWriter(out));
  }

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriterFactory#getWriter(java.io.Writer)
	 */
	@Override
  public RDFWriter getWriter(Writer out) {
	  // The Writer is passed through unwrapped, so its charset is whatever the caller chose.
	  return new RDFNQuadsWriter(out);
  }

}
