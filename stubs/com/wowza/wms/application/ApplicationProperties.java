package com.wowza.wms.application;

import java.util.Properties;

/**
 * Stand-in for the streaming server's application properties: string, boolean and int readers
 * with a default for a missing name.
 */
public class ApplicationProperties extends Properties {

  public String getPropertyStr(String name, String defValue) {
    return getProperty(name, defValue);
  }

  public boolean getPropertyBoolean(String name, boolean defValue) {
    String value = getProperty(name);
    return value == null ? defValue : Boolean.parseBoolean(value.trim());
  }

  public int getPropertyInt(String name, int defValue) {
    String value = getProperty(name);
    return value == null ? defValue : Integer.parseInt(value.trim());
  }
}
