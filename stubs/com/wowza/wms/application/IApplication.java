package com.wowza.wms.application;

/** Stand-in for the streaming server's application, of which the module reads the name. */
public interface IApplication {

  String getName();
}
