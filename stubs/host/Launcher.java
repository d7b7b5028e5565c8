package host;

import com.evvinia.Measure;
import com.wowza.wms.application.ApplicationInstance;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the streaming server's part: loads the application properties from the file named
 * by the first argument, publishes the streams the other arguments give as stream:protocol=count
 * (for example cam1:flash=3), starts Measure on that one application instance and runs until it is
 * stopped, when it stops Measure as the server does when it unloads an application.
 */
public final class Launcher {

  public static void main(String[] args) throws Exception {
    ApplicationInstance instance = new ApplicationInstance("_defaultVHost_", "live", "_definst_");
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
      instance.getProperties().load(reader);
    }
    for (int i = 1; i < args.length; i++) {
      int colon = args[i].lastIndexOf(':');
      int equals = args[i].lastIndexOf('=');
      instance.setSessionCount(args[i].substring(0, colon), args[i].substring(colon + 1, equals),
          Integer.parseInt(args[i].substring(equals + 1)));
    }
    Measure measure = new Measure();
    measure.onAppStart(instance);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> measure.onAppStop(instance)));
    Thread.currentThread().join();
  }
}
