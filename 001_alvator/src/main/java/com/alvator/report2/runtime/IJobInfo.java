/*
 * Property store for a job, keyed by strings and read or written as String, int or long. The key
 * constants name the standard properties and the status constants give integer codes. JobInfo
 * implements it by tagging each stored value with its type, so reading a name with the wrong typed
 * getter yields 0 rather than a converted value.
 */
package com.alvator.report2.runtime;

public interface IJobInfo {

  /**
   * Keys passed as the name argument of the getters and setters below.
   */
  public static final String NAME        = "name"        ;
  public static final String PAGE_COUNT  = "page-count"  ;
  public static final String RECORD_COUNT= "record-count";
  public static final String MIME_TYPE   = "mime-type"   ;
  public static final String BYTE_SIZE   = "byte-size"   ;
  public static final String JOB_RECEIVED= "job-received";
  public static final String JOB_STARTED = "job-started" ;
  public static final String JOB_ENDED   = "job-ended"   ;
  public static final String STATUS_CODE = "status-code" ;
  public static final String JOB_OWNER   = "job-owner"   ;

  public static final int NOVALUE       = -1;

  public static final int STATUS_UNKNOWN           = 0;
  public static final int STATUS_OK                = 1;
  public static final int STATUS_NO_DETAILS        = 2;
  public static final int STATUS_NO_DATASOURCE     = 3;
  public static final int STATUS_LOGGED_EXCEPTION  = 4;

  String getString(String name);

  int getInteger(String name);

  long getLong(String name);

  String[] getPropertyNames();

  void setInteger(String name, int value);

  void setLong(String name, long value);

  void setString(String name, String value);

}
