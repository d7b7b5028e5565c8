package com.wowza.wms.logging;

/**
 * Stand-in for the streaming server's logger: writes each message with its level to standard
 * output.
 */
public class WMSLogger {

  public boolean isInfoEnabled() {
    return true;
  }

  public void info(Object message) {
    log("INFO", message);
  }

  public void warn(Object message) {
    log("WARN", message);
  }

  public void error(Object message) {
    log("ERROR", message);
  }

  public void error(Object message, Throwable throwable) {
    log("ERROR", message);
    throwable.printStackTrace(System.out);
  }

  private void log(String level, Object message) {
    System.out.println(level + " " + message);
  }
}
