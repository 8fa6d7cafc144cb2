/*
 * Carries profile errors, either with a free message or with one of the numeric codes below, which
 * the code-taking constructors turn into text by indexing errorMessages.
 */
package com.vellatra.cbinfo.request.pub;

/**
 * Profile handling exception
 *
 */
public class ProfileException extends Exception
{
	
   /**
    * Each code is the index of its text in errorMessages, so a new code needs its message at the
    * same position. The texts need not repeat the constant names: ILLEGAL_TYPE_ATTRIBUTE, for
    * example, reads UNKNOWN ATTRIBUTE VALUE.
    */
   public final static int PROFILE_NOT_FOUND        = 0;
   public final static int BUILD_FAILED             = 1;
   public final static int DUPLICATE_PROFILE_NAME   = 2;
   public final static int IO_ERROR                 = 3;
   public final static int INIT_FAILED              = 4;
   public final static int PARSER_CONFIGURATION_ERROR = 5;
   public final static int FILE_NOT_FOUND_ERROR     = 6;
   public final static int UNDEFINED_GROUP          = 7;
   public final static int ILLEGAL_TYPE_ATTRIBUTE   = 8;
   public final static int EITHER_IMG_OR_TITLE      = 9;
   public final static int NAME_CANNOT_CONTAIN_UNDERSCORE = 10;
    
   final static String []errorMessages ={
    "PROFILE NOT FOUND"
    ,"BUILD FAILED"
    ,"DUPLICATE PROFILE NAME"
    ,"I/O ERROR"	
    ,"INIT FAILED"
    ,"PARSER CONFIGURATION EXCEPTION"                                      
    ,"FILE NOT FOUND"
    ,"GROUP NOT DEFINED"
    ,"UNKNOWN ATTRIBUTE VALUE"      
    ,"EITHER IMG OR TITLE MUST BE SPECIFIED"
    ,"THEME NAME CANNOT CONTAIN UNDERSCORE"
   };
    
    public ProfileException() {
        super();
    }
    public ProfileException(String message) {
        super(message);
    }
    /**
     * A code outside 0 to 10 throws ArrayIndexOutOfBoundsException while the exception is built.
     * Code 2 with "x" gives "DUPLICATE PROFILE NAME, additional error message: x".
     */
    public ProfileException(String additional, int errorcode) {
        super(errorMessages[errorcode]+", additional error message: "+additional);
    }
    
    public ProfileException(Exception e, int errorcode) {
        super(errorMessages[errorcode]+", additional error message: "+e.toString());
    }
    /**
     * FILE_NOT_FOUND_ERROR with a.xml gives "FILE NOT FOUND, : a.xml error message: " followed by
     * the exception's toString().
     */
    public ProfileException(Exception e, String filename, int errorcode) {
        super(errorMessages[errorcode]+", : "+filename+" error message: "+e.toString());
    }
    public ProfileException(String message, Throwable cause) {
        super(message, cause);
    }
    public ProfileException(Throwable cause) {
        super(cause);
    }
    
}
