/*
 * Exception for profile parsing and building, with optional numeric error codes. Each code is an
 * index into errorMessages, and the code-taking constructors put the matching text in front of the
 * caller's detail.
 */
package com.vellatra.cbinfo.request.pub;

/**
 * Provides for convenient exception handling for profile parsing and building
 */
public class ProfileException extends Exception
{
public static final int PROFILE_NOT_FOUND = 0;
public static final int BUILD_FAILED = 1;
public static final int DUPLICATE_PROFILE_NAME = 2;
public static final int IO_ERROR = 3;
public static final int INIT_FAILED = 4;
public static final int PARSER_CONFIGURATION_ERROR = 5;
public static final int FILE_NOT_FOUND_ERROR = 6;
public static final int UNDEFINED_GROUP = 7;
public static final int ILLEGAL_TYPE_ATTRIBUTE = 8;
public static final int EITHER_IMG_OR_TITLE = 9;
public static final int NAME_CANNOT_CONTAIN_UNDERSCORE = 10;



/**
 * The array order must follow the code constants, since each code is used directly as an index:
 * code 7 gives "GROUP NOT DEFINED".
 */
static final String[] errorMessages =
{
 "PROFILE NOT FOUND",
 "BUILD FAILED", 
 "DUPLICATE PROFILE NAME",
 "I/O ERROR",
 "INIT FAILED",
 "PARSER CONFIGURATION EXCEPTION",
 "FILE NOT FOUND",
 "GROUP NOT DEFINED",
 "UNKNOWN ATTRIBUTE VALUE",
 "EITHER IMG OR TITLE MUST BE SPECIFIED",
 "THEME NAME CANNOT CONTAIN UNDERSCORE"
 };


   public ProfileException ()
   {
   }
   
   public ProfileException (String message)  
   {
      super (message);
   }
   /**
    * For example, ("x", 7) gives the message "GROUP NOT DEFINED, additional error message: x".
    */
   public ProfileException (String s, int error) 
   {
      super (errorMessages[error] + ", additional error message: " + s);   
   }
   public ProfileException (Exception e, int error) 
   {
      // Appends the cause's toString to the coded text and keeps the cause.
      super (errorMessages[error] + ", additional error message: " + e.toString(), e);   
   }
  
   public ProfileException (Exception e, String s, int error) 
   {
      // For example, (e, "file a", 3) gives "I/O ERROR, : file a error message: " followed by e's
      // toString.
      super (errorMessages[error] + ", : " + s + " error message: " + e.toString(), e);   
   }
  
  
  public ProfileException (String message, Throwable cause)
   {
      super (message, cause);
   }
   
   
   public ProfileException (Throwable cause)
   {
      super (cause);
   }

}
