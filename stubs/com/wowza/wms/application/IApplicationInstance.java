package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

import java.util.Map;

/**
 * Stand-in for the streaming server's application instance, with the members Measure and
 * MeasureMonitor call. Session counts are keyed by stream name.
 */
public interface IApplicationInstance {

  ApplicationProperties getProperties();

  IVHost getVHost();

  IApplication getApplication();

  String getName();

  Map<String, Integer> getPlayStreamCountsByName();

  /** The HTTP streamer types: 0 smooth, 1 cupertino, 2 sanjose, 4 mpeg. */
  Map<String, Integer> getHTTPStreamerSessionCountsByName(int streamerType);

  Map<String, Integer> getRTPSessionCountsByName();

  IStreams getStreams();
}
