package org.dorrorix.repository.format;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Implements an RDF writer producing NQuads, with the context first.
 *
 */
public class RDFNQuadsWriter extends RDFHandlerBase implements RDFWriter{

	public static final String NQUADS_MIME = "text/rdf+nquads";

	private BufferedWriter out = null;

	/**
	 * This flag is shared by every writer in the JVM. When it is true, every blank node, context
	 * included, is written as _:bnode, so distinct blank nodes look alike in the output.
	 */
	public static boolean normalizeBNodes = false;
	
	public static final RDFFormat NQUADS = 
			new RDFFormat("NQuads", NQUADS_MIME, Charset.defaultCharset(), "nq", false, true);
	
	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFWriter#getRDFFormat()
	 */
	public RDFFormat getRDFFormat() {
		return NQUADS;
	}

	/**
	 * Constructs NQuads writer with specified output writer.
	 * @param out
	 */
	public RDFNQuadsWriter(Writer out) {
	  if (out instanceof BufferedWriter) {
	  	this.out = (BufferedWriter)out;
	  }
	  else {
	  	this.out = new BufferedWriter(out);
	  }
  }
	
  @Override
  public void handleStatement(Statement s) throws RDFHandlerException {
	  try {
	  	// The context comes first on each line. A statement with no context is written as "<>".
	  	Resource ctx = s.getContext();
	  	if (ctx == null) {
	  		out.write("<>"); //default context representation
	  	}
	  	else {
	  	 	handleResource(ctx);
	    }
	  	out.write(" ");
	    handleResource(s.getSubject());
	  	out.write(" <");
	  	out.write(s.getPredicate().toString());
	  	out.write("> ");
	  	Value object = s.getObject();
	    if (object instanceof Literal) {
				// The literal's toString form is written with its label escaped: CR, LF, double quote
				// and backslash become \r, \n, \" and \\, so the statement stays one parseable line.
				String text = object.toString();
				// newlines inside the literal would break the one-statement-per-line
				// format, so each \n and \r is written as an escape sequence;
				// the label lies between the opening quote at 0 and the closing quote at its length + 1
				Pattern pattern = Pattern.compile("[\n\r\"\\\\]");
				Matcher m = pattern.matcher(text).region(1, ((Literal)object).getLabel().length() + 1);
				int e=0;
      	while(m.find()) { //split the string into normal text and characters to escape
      		int size = m.start() - e;
      		if (size > 0) {
      			//write the text preceding this character unchanged
      			out.write(text, e, size);  
      		}
      		//dealing with a single character to escape
      		char c = text.charAt(m.start());
				out.write(c=='\n'?"\\n":c=='\r'?"\\r":"\\"+c);
      		e = m.end();
      	}
      	//write the remaining text after the last escaped character
      	out.write(text, e, text.length()-e);
	    }
	    else {
	      // Non-literal objects are URIs or blank nodes, which are written the same way as subject
	      // and context.
	      handleResource((Resource)object);
 	    }
	    // Every statement ends with " ." and a line separator, one statement per line.
	    out.write(" .");
	  	out.newLine();

	  }
	  catch (IOException e) {
	 		throw new RDFHandlerException(e);
	  }
  }

	private void handleResource(Resource resource) throws IOException {
		if (resource instanceof URI) {
			out.write("<");
			// The URI text goes between angle brackets without any escaping.
			out.write(resource.toString());
			out.write(">");
		}
    else if (normalizeBNodes) {
      out.write("_:bnode");
    }
		else {
			out.write("_:"+((BNode)resource).getID());
		}
	}

	/* (non-Javadoc)
	 * @see org.openrdf.rio.RDFHandler#endRDF()
	 */
	@Override
	public void endRDF() throws RDFHandlerException {
    try {
    	// This format has no trailer. Closing flushes the buffer and closes the caller's writer.
    	out.close();
    }
    catch (IOException e) {
    	throw new RDFHandlerException(e);
    }		
  }

}
