/*
 * Chooses the RDF MIME type of a response. An explicit format always wins. Otherwise the Accept
 * header is scanned in its written order against the writers registered with Rio, and defaultMime
 * is the fallback when nothing matches.
 */
package org.dorrorix.repository;

import javax.servlet.http.HttpServletRequest;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriterRegistry;

public class Formats {

    /**
     * Gives rawFormat when it is given, else the first type of the Accept header that a
     * registered RDF writer serves, else defaultMime.
     */
    public static String negotiateRDFContent(HttpServletRequest request, String rawFormat, String defaultMime) {
        if (rawFormat != null) {
            return rawFormat;
        }
        String accept = request.getHeader("Accept");
        if (accept != null) {
            // Each range is cut at its first ';', so q-values are dropped and the earliest served
            // type wins whatever its weight; with no Accept header the default is used.
            for (String range : accept.split(",")) {
                String mime = range.split(";")[0].trim();
                if (RDFOutputFormatForMIMEType(mime) != null) {
                    return mime;
                }
            }
        }
        return defaultMime;
    }

    /**
     * The format of the registered RDF writer for this MIME type, or null.
     */
    public static RDFFormat RDFOutputFormatForMIMEType(String mime) {
        return RDFWriterRegistry.getInstance().getFileFormatForMIMEType(mime);
    }
}
