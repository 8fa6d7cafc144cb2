package com.vellatra.cbinfo.global;

/**
 * Content-type constants. Only those listed in validMimeTypes pass isValid.
 */
public class MIMETypes {
    //Valid MIME types
    public final static String IMAGE_GIF = "image/gif";
    public final static String IMAGE_JPEG = "image/jpeg";
    public final static String IMAGE_PNG = "image/png";
    public final static String APPLICATION_PDF = "application/pdf";
    public final static String APPLICATION_DOWNLOAD = "application/download";
    public final static String APPLICATION_ZIP = "application/zip";
    public final static String TEXTPLAIN = "text/plain";
    public final static String TEXT_XML = "text/xml";
    public final static String TEXT_HTML = "text/html";
    public final static String TEXT_HTML_ISO = "text/html; charset=ISO-8859-1";
    public final static String TEXT_HTML_UTF_8 = "text/html; charset=UTF-8";
    public final static String TEXT_CSS = "text/css";
    public final static String APPLICATION_PCOL = "application/pcol";
    public final static String APPLICATION_JSON = "application/json";
    public final static String TEXT_JAVASCRIPT = "text/javascript";

    //Valid MIME Types array
    private static String[] validMimeTypes = {IMAGE_GIF, IMAGE_JPEG, IMAGE_PNG,
                                              TEXT_HTML, TEXT_HTML_ISO, TEXT_HTML_UTF_8,
                                              TEXT_XML, APPLICATION_PDF, TEXTPLAIN,
                                              TEXT_JAVASCRIPT, TEXT_CSS, APPLICATION_JSON};

    /**
     * Checks if the MIME type is valid and supported by the framwork.
     *
     * @param s String   The file's MIME type.
     * @return boolean   True if the MIME type is valid and supported by the framwork.
     */
    public static boolean isValid(String s) {
        // This is a prefix match, so a type with parameters such as "text/html; charset=..."
        // passes through the "text/html" entry. Download, zip and pcol are defined but not listed,
        // so they are rejected. s must not be null.
        for (int i = 0; i < validMimeTypes.length; i++) {
            if (s.startsWith(validMimeTypes[i])) {
                return true;
            }
        }
        return false;
    }

}
