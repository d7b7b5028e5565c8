package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wowza.wms.application.ApplicationInstance;

import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Starts Measure the way the server does, on the stand-in application instance. */
public class MeasureTest {

  /** An in-memory database with the example schema, kept open for the test's reads. */
  private static String dbUrl(String name) {
    return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'conf/schema.sql'";
  }

  /** An application instance named after the test, with the example settings loaded. */
  private static ApplicationInstance instance(String application) throws Exception {
    ApplicationInstance instance = new ApplicationInstance("_defaultVHost_", application, "_definst_");
    try (Reader reader = Files.newBufferedReader(Paths.get("conf/measure.properties"))) {
      instance.getProperties().load(reader);
    }
    return instance;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  @Test
  public void sqlModeWritesApplicationAndStreamRows() throws Exception {
    ApplicationInstance instance = instance("sqljob");
    instance.getProperties().setProperty("measure.db.url", dbUrl("sqljob"));
    instance.setSessionCount("cam1", "flash", 3);
    instance.setSessionCount("cam1", "cupertino", 2);
    instance.setSessionCount("cam1", "sanjose", 5);
    instance.setSessionCount("live%2F_definst_%2Fcam%202", "rtsp", 1);
    instance.setSessionCount("live%2F_definst_%2Fcam%202", "smooth", 4);
    instance.setSessionCount("live%2F_definst_%2Fcam%202", "mpeg", 6);
    new Measure().onAppStart(instance);

    JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(dbUrl("sqljob"), "sa", ""));
    await(() -> db.queryForObject("SELECT COUNT(*) FROM stream_counts", Integer.class) == 2);
    Map<String, Object> app = db.queryForMap("SELECT * FROM application_counts");
    assertEquals("sqljob", app.get("application"));
    assertEquals("example-server", app.get("servername"));
    assertEquals(InetAddress.getLocalHost().getHostName(), app.get("hostname"));
    assertEquals("21 3 4 5 2 1 6", counts(app));
    List<Map<String, Object>> streams = db.queryForList("SELECT * FROM stream_counts ORDER BY total");
    assertEquals("cam1 cam1 10 3 0 5 2 0 0",
        streams.get(0).get("stream") + " " + streams.get(0).get("streamraw") + " " + counts(streams.get(0)));
    assertEquals("cam 2 live/_definst_/cam 2 11 0 4 0 0 1 6",
        streams.get(1).get("stream") + " " + streams.get(1).get("streamraw") + " " + counts(streams.get(1)));
  }

  /** A row's total and per-protocol counts, in the order of the schema. */
  private static String counts(Map<String, Object> row) {
    return row.get("total") + " " + row.get("flash") + " " + row.get("smooth") + " " + row.get("sanjose")
        + " " + row.get("cupertino") + " " + row.get("rtsp") + " " + row.get("mpeg");
  }
}
