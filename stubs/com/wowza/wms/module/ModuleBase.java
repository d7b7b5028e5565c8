package com.wowza.wms.module;

import com.wowza.wms.logging.WMSLogger;

/**
 * Stand-in for the streaming server's module base class, written from what Measure calls: it only
 * hands out the server's logger.
 */
public class ModuleBase {

  private static final WMSLogger LOGGER = new WMSLogger();

  public static WMSLogger getLogger() {
    return LOGGER;
  }
}
