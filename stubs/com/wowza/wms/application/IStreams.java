package com.wowza.wms.application;

import java.util.List;

/** Stand-in for the streaming server's streams of an application instance. */
public interface IStreams {

  List<String> getPublishStreamNames();
}
