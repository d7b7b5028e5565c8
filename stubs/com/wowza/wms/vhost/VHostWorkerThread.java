package com.wowza.wms.vhost;

/** Stand-in for the streaming server's worker thread: a plain thread named after its vhost. */
public class VHostWorkerThread extends Thread {

  public VHostWorkerThread(IVHost vhost) {
    super("VHostWorkerThread-" + vhost.getName());
  }
}
