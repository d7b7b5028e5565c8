package com.wowza.wms.vhost;

/** Stand-in for the streaming server's virtual host, of which the module reads the name. */
public interface IVHost {

  String getName();
}
