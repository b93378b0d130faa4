/*
 * Enumerates the library's failure cases, each constant carrying a fixed human-readable message
 * that getErrorMessage returns.
 */
package com.norlavik.library;

public enum ErrorCode
{
  GENERAL_BUILDING_NOT_FOUND("Building not found."),
  AUTH_LICENSE_EXCEEDED("License key exeeded, contact app author."),
  AUTH_LICENSE_NOTEXISTING("License key does not exist."),
  AUTH_OBLIGATORY_IO_REQUEST("Could not send auth request to vendor.example."),
  LOCATING_DEVICE_NOT_CALIBRATED("No device calibration available, contact support@vendor.example.");

  /**
   * Set once per constant by the private constructor and never changed.
   */
  private final String message;

  private ErrorCode(String message)
  {
    this.message = message;
  }

  public String getErrorMessage()
  {
    return message;
  }

}
