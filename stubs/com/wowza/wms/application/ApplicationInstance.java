package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the streaming server's application instance: whoever plays the host (the launcher,
 * the tests) fills its properties, published streams and per-protocol session counts.
 */
public class ApplicationInstance implements IApplicationInstance {

  /** Protocol names by HTTP streamer type; type 3 is not read by the module. */
  private static final String[] HTTP_STREAMERS = {"smooth", "cupertino", "sanjose", null, "mpeg"};

  private final ApplicationProperties properties = new ApplicationProperties();
  private final List<String> publishStreamNames = new ArrayList<>();
  private final Map<String, Map<String, Integer>> countsByProtocol = new HashMap<>();
  private final String vhostName;
  private final String applicationName;
  private final String name;

  public ApplicationInstance(String vhostName, String applicationName, String name) {
    this.vhostName = vhostName;
    this.applicationName = applicationName;
    this.name = name;
  }

  /**
   * Publishes the stream if it is not yet, and sets its session count for one protocol: flash,
   * smooth, cupertino, sanjose, rtsp or mpeg.
   */
  public void setSessionCount(String stream, String protocol, int count) {
    if (!publishStreamNames.contains(stream)) {
      publishStreamNames.add(stream);
    }
    countsByProtocol.computeIfAbsent(protocol, p -> new HashMap<>()).put(stream, count);
  }

  private Map<String, Integer> counts(String protocol) {
    return countsByProtocol.getOrDefault(protocol, Collections.emptyMap());
  }

  public ApplicationProperties getProperties() {
    return properties;
  }

  public IVHost getVHost() {
    return () -> vhostName;
  }

  public IApplication getApplication() {
    return () -> applicationName;
  }

  public String getName() {
    return name;
  }

  public Map<String, Integer> getPlayStreamCountsByName() {
    return counts("flash");
  }

  public Map<String, Integer> getHTTPStreamerSessionCountsByName(int streamerType) {
    return counts(HTTP_STREAMERS[streamerType]);
  }

  public Map<String, Integer> getRTPSessionCountsByName() {
    return counts("rtsp");
  }

  public IStreams getStreams() {
    return () -> publishStreamNames;
  }
}
