/*
 * Runs the Measure module on in-memory application instances and checks what it writes to H2
 * tables, what it posts as JSON to a local HTTP receiver and what it prints through the logger. A
 * static block tees standard output into a buffer so log lines can be counted, and it records
 * uncaught exceptions. A class-wide HTTP server collects every posted body. Each test uses its own
 * application name, which also names its database and filters the posted messages, because
 * monitors started by earlier tests keep running and keep writing into the same shared buffers.
 */
package com.evvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.wowza.wms.application.ApplicationInstance;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Starts Measure the way the server does, on the stand-in application instance, each test under an
 * application name of its own: the monitors of earlier tests go on running.
 */
public class MeasureTest {

  /** What the stand-in logger writes, kept beside the console. */
  private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  /**
   * Filled by the default handler set in the static block from any thread, including monitor
   * threads, and never cleared between tests.
   */
  private static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
  /**
   * Every JSON body the receiver got, from all tests alike; read it through postedBy, which
   * filters by the application field.
   */
  private static final List<JsonObject> posted = Collections.synchronizedList(new ArrayList<>());
  /**
   * Bound to a port the system picks, so publishUrl has to read the port back after the server is
   * created.
   */
  private static HttpServer receiver;
  /** The db settings that a prefix names: prefix.db.driver and so on. */
  private static final String[] DB_KEYS = {"driver", "url", "user", "pass"};

  static {
    // Captured before System.out is replaced, so the tee still reaches the real console.
    PrintStream console = System.out;
    // Autoflush is on, and each byte goes to both the console and log, so logged sees every line
    // the logger prints.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        console.write(b);
        log.write(b);
      }
    }, true));
    // Replaces the handler for the whole JVM, so an exception escaping a monitor thread is
    // recorded here instead of being printed.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
  }

  @BeforeClass
  public static void startReceiver() throws Exception {
    // Port 0 lets the system choose a free port, and backlog 0 means the system default.
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    receiver.createContext("/", exchange -> {
      try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
        posted.add(JsonParser.parseReader(body).getAsJsonObject());
      }
      // A length of -1 means no response body, so close only ends the exchange.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    receiver.start();
  }

  @AfterClass
  public static void stopReceiver() {
    receiver.stop(0);
  }

  private static String publishUrl() {
    return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/";
  }

  /** An in-memory database with the example schema, kept open for the test's reads. */
  private static String dbUrl(String name) {
    // DB_CLOSE_DELAY=-1 keeps the named memory database alive after its last connection closes, so
    // the test's reads see what the module wrote; INIT runs the schema script on every new
    // connection.
    return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'conf/schema.sql'";
  }

  private static JdbcTemplate db(String name) {
    // DriverManagerDataSource opens a fresh connection for each use, so each query made with this
    // template is a short session of its own.
    return new JdbcTemplate(new DriverManagerDataSource(dbUrl(name), "sa", ""));
  }

  /** An application instance with the example settings, on a database and a period of its own. */
  private static ApplicationInstance sqlInstance(String application) throws Exception {
    ApplicationInstance instance = new ApplicationInstance("_defaultVHost_", application, "_definst_");
    // The path is relative, so the tests must run from the project root.
    try (Reader reader = Files.newBufferedReader(Paths.get("conf/measure.properties"))) {
      instance.getProperties().load(reader);
    }
    // Gives each application its own database, so row counts never mix between tests.
    instance.getProperties().setProperty("measure.db.url", dbUrl(application));
    // A one-second period lets the tests see several rounds within the ten-second await limit.
    instance.getProperties().setProperty("measure.monitor.period.sec", "1");
    return instance;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      // The condition is checked before sleeping, so a condition that is already true returns at
      // once; the assertion fails only once ten seconds have passed.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  private static int logged(String text) {
    // Re-reads the whole buffer on each call, so lines from earlier tests are counted too; callers
    // keep them apart by putting the application name in the text.
    String written = log.toString();
    int count = 0;
    // The search resumes one character past each hit, so overlapping matches count: "aa" in "aaa"
    // gives 2.
    for (int i = written.indexOf(text); i >= 0; i = written.indexOf(text, i + 1)) {
      count++;
    }
    return count;
  }

  /** How many rounds the application's monitor has started. */
  private static int rounds(String application) {
    // The trailing "/_definst_" keeps one application name from matching another that starts with
    // it.
    return logged("Measure is logging players in " + application + "/_definst_");
  }

  /** Waits until the monitor starts its second round, so the first one has ended. */
  private static void awaitSecondRound(String application) throws InterruptedException {
    await(() -> rounds(application) >= 2);
  }

  private static List<JsonObject> postedBy(String application) {
    // A synchronized list must be locked by hand while it is streamed, as the receiver thread may
    // add to it concurrently.
    synchronized (posted) {
      return posted.stream().filter(json -> json.get("application").getAsString().equals(application))
          .collect(Collectors.toList());
    }
  }

  /** A row's or a message's total and per-protocol counts, in the order of the schema. */
  private static String counts(Function<String, Object> row) {
    // A Function lets a database row map and a JSON message share one formatter; the order is
    // total, flash, smooth, sanjose, cupertino, rtsp, mpeg.
    return row.apply("total") + " " + row.apply("flash") + " " + row.apply("smooth") + " "
        + row.apply("sanjose") + " " + row.apply("cupertino") + " " + row.apply("rtsp") + " " + row.apply("mpeg");
  }

  /** With a time limit, as a monitor that does not stop makes onAppStop wait for ever. */
  @Test(timeout = 30000)
  public void sqlModeWritesApplicationAndStreamRowsAndPostsNothing() throws Exception {
    ApplicationInstance instance = sqlInstance("sqljob");
    instance.setSessionCount("cam1", "flash", 3);
    instance.setSessionCount("cam1", "cupertino", 2);
    instance.setSessionCount("cam1", "sanjose", 5);
    // The percent-encoded name is expected back decoded: "cam 2" as stream and "live/_definst_/cam
    // 2" as streamraw.
    instance.setSessionCount("live%2F_definst_%2Fcam%202", "rtsp", 1);
    instance.setSessionCount("live%2F_definst_%2Fcam%202", "smooth", 4);
    instance.setSessionCount("live%2F_definst_%2Fcam%202", "mpeg", 6);
    Measure measure = new Measure();
    measure.onAppStart(instance);

    JdbcTemplate db = db("sqljob");
    // Two stream rows means at least one round has written both streams.
    await(() -> db.queryForObject("SELECT COUNT(*) FROM stream_counts", Integer.class) >= 2);
    Map<String, Object> app = db.queryForList("SELECT * FROM application_counts ORDER BY ts").get(0);
    assertEquals("sqljob", app.get("application"));
    assertEquals("example-server", app.get("servername"));
    assertEquals(InetAddress.getLocalHost().getHostName(), app.get("hostname"));
    // 21 is 3 flash + 4 smooth + 5 sanjose + 2 cupertino + 1 rtsp + 6 mpeg, summed over both
    // streams.
    assertEquals("21 3 4 5 2 1 6", counts(app::get));
    // Sorting by ts and then total puts cam1 (3+5+2=10) before cam 2 (4+1+6=11) within one round.
    List<Map<String, Object>> streams = db.queryForList("SELECT * FROM stream_counts ORDER BY ts, total");
    assertEquals("cam1 cam1 10 3 0 5 2 0 0",
        streams.get(0).get("stream") + " " + streams.get(0).get("streamraw") + " " + counts(streams.get(0)::get));
    assertEquals("cam 2 live/_definst_/cam 2 11 0 4 0 0 1 6",
        streams.get(1).get("stream") + " " + streams.get(1).get("streamraw") + " " + counts(streams.get(1)::get));
    // the own prefix: the db settings are consumed
    for (String key : DB_KEYS) {
      assertFalse(instance.getProperties().containsKey("measure.db." + key));
    }
    // with no publish URL, no POST is tried
    awaitSecondRound("sqljob");
    // Comparing with "[]" shows any recorded exceptions in the failure message.
    assertEquals("[]", uncaught.toString());

    // unloading the application ends the monitor and closes its pool, leaving only this query's session
    measure.onAppStop(instance);
    int started = rounds("sqljob");
    Thread.sleep(2500);
    // 2.5 seconds covers more than two periods, so an unchanged count shows that no round started
    // after onAppStop.
    assertEquals(started, rounds("sqljob"));
    assertEquals(1, (int) db.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS", Integer.class));
  }

  @Test
  public void httpModePostsApplicationAndStreamJson() throws Exception {
    // Has no db settings, so only posting is exercised here.
    ApplicationInstance instance = new ApplicationInstance("_defaultVHost_", "http", "_definst_");
    instance.getProperties().setProperty("measure.monitor.period.sec", "1");
    instance.getProperties().setProperty("measure.publish.url", publishUrl());
    instance.setSessionCount("cam1", "flash", 3);
    instance.setSessionCount("cam1", "cupertino", 2);
    instance.setSessionCount("live%2F_definst_%2Fcam%202", "rtsp", 1);
    new Measure().onAppStart(instance);
    // One round gives one application message and two stream messages; they are sorted because
    // arrival order varies, and the application line has an empty stream slot. Its total is
    // 3+2+1=6.
    await(() -> postedBy("http").size() >= 3);
    assertEquals("[application  6 3 0 0 2 1 0, stream cam 2 1 0 0 0 0 1 0, stream cam1 5 3 0 0 2 0 0]",
        postedBy("http").subList(0, 3).stream().map(message -> message.get("level").getAsString() + " "
            + (message.has("stream") ? message.get("stream").getAsString() : "") + " "
            + counts(key -> message.get(key).getAsInt())).sorted().collect(Collectors.toList()).toString());

    // beside SQL, so that the stream rows are written but their POSTs are left out
    ApplicationInstance applicationOnly = sqlInstance("httpapp");
    applicationOnly.getProperties().setProperty("measure.publish.url", publishUrl());
    // Keeps stream messages from being posted while application messages still are.
    applicationOnly.getProperties().setProperty("measure.publish.stream", "false");
    applicationOnly.setSessionCount("cam1", "flash", 3);
    new Measure().onAppStart(applicationOnly);
    awaitSecondRound("httpapp");
    assertFalse(postedBy("httpapp").isEmpty());
    for (JsonObject message : postedBy("httpapp")) {
      assertEquals("application", message.get("level").getAsString());
    }
  }

  @Test
  public void nothingIsWrittenOrPostedFrom25Sessions() throws Exception {
    ApplicationInstance instance = sqlInstance("limit");
    instance.getProperties().setProperty("measure.publish.url", publishUrl());
    instance.setSessionCount("cam1", "flash", 20);
    // 20+5 makes 25 sessions across the application, which the test expects to produce no rows and
    // no posts.
    instance.setSessionCount("cam2", "rtsp", 5);
    new Measure().onAppStart(instance);
    // Waiting for the second round ensures the first has finished, so the zero counts below are
    // not just early.
    awaitSecondRound("limit");
    assertEquals(0, (int) db("limit").queryForObject("SELECT COUNT(*) FROM application_counts", Integer.class));
    assertEquals(0, (int) db("limit").queryForObject("SELECT COUNT(*) FROM stream_counts", Integer.class));
    assertTrue(postedBy("limit").isEmpty());
  }

  @Test
  public void dbSettingsInheritedFromAnotherPrefixAreReadAndKept() throws Exception {
    ApplicationInstance instance = sqlInstance("inherit");
    // Points the db lookup at the "other" prefix instead of the module's own.
    instance.getProperties().setProperty("measure.db.settings", "other");
    for (String key : DB_KEYS) {
      // Moves each db setting from the own prefix to "other", leaving the own prefix without them.
      instance.getProperties().setProperty("other.db." + key,
          (String) instance.getProperties().remove("measure.db." + key));
    }
    instance.setSessionCount("cam1", "flash", 3);
    new Measure().onAppStart(instance);
    await(() -> db("inherit").queryForObject("SELECT COUNT(*) FROM application_counts", Integer.class) >= 1);
    for (String key : DB_KEYS) {
      // Settings read through another prefix must stay in place, unlike the own prefix's settings
      // in the sql test.
      assertTrue(instance.getProperties().containsKey("other.db." + key));
    }
  }

  @Test
  public void failingStatementIsLoggedRethrownAndTriedAgain() throws Exception {
    ApplicationInstance instance = sqlInstance("failing");
    // missing_counts is not in the schema, so every round's insert fails.
    instance.getProperties().setProperty("measure.application.level.sql",
        "INSERT INTO missing_counts (total) VALUES (:total)");
    new Measure().onAppStart(instance);
    String failure = "PreparedStatementCallback; bad SQL grammar [INSERT INTO missing_counts";
    // Two or more failures show the monitor tried again after the first one instead of stopping.
    await(() -> logged("ERROR Measure monitor finished with error: " + failure) >= 2);
    assertTrue(logged("ERROR org.springframework.jdbc.BadSqlGrammarException: " + failure) >= 2);
  }
}
