/*
 * Polls one application instance on its own thread once per period and reports viewer counts at
 * two levels: one application record with totals per delivery type, then one record per published
 * stream. Each record is a single parameter map, used both as named SQL parameters for a
 * configured update and as the JSON body POSTed to a publish URL. SQL updates run in order on the
 * monitor thread. POSTs go to a cached thread pool, each with its own copy of the map. shutdown()
 * clears the running flag, joins the thread, then shuts down the pool.
 */
package com.evvinia.monitor;

import com.google.gson.Gson;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import us.monoid.web.Content;
import us.monoid.web.Resty;
import us.monoid.web.TextResource;

public final class MeasureMonitor extends VHostWorkerThread {

  /**
   * Period in milliseconds. A round starts once the clock passes lastRunTime plus this value.
   */
  private long periodMillis;
  /**
   * Makes the first round log its start line even when verbose is off or info logging is disabled.
   */
  private boolean firstRun = true;
  private boolean verbose;
  private NamedParameterJdbcTemplate jdbcTemplate;
  private String applicationSql;
  private String streamSql;
  private WMSLogger logger;
  /**
   * volatile because shutdown() writes it from another thread while the loop reads it on every
   * pass.
   */
  private volatile boolean running = true;
  /**
   * Start time of the last round, recorded even when that round failed. It begins at 0, so the
   * first pass runs at once.
   */
  private long lastRunTime;
  private IApplicationInstance appInstance;
  /**
   * Rounds whose application-wide total is at or above this value send no records. The constructor
   * sets it to 25.
   */
  private int maxTotalStreams;
  private String serverName;
  private String hostName;
  private boolean postApplicationUpdates;
  private String publishUrl;
  private boolean postStreamUpdates;
  /**
   * A cached pool reuses idle threads or creates new ones, so slow POST endpoints do not hold up
   * the polling loop.
   */
  private ExecutorService executor = Executors.newCachedThreadPool();

  public MeasureMonitor(IApplicationInstance appInstance, long periodSec, WMSLogger logger,
      NamedParameterJdbcTemplate jdbcTemplate, String applicationSql, String streamSql,
      int maxTotalStreams, String serverName, String hostName, boolean verbose, String publishUrl,
      boolean postStreamUpdates, boolean postApplicationUpdates) {
    super(appInstance.getVHost());
    this.appInstance = appInstance;
    // For example, periodSec 60 gives 60000 ms.
    this.periodMillis = periodSec * 1000;
    this.logger = logger;
    this.jdbcTemplate = jdbcTemplate;
    this.applicationSql = applicationSql;
    this.streamSql = streamSql;
    this.maxTotalStreams = 25;
    this.serverName = serverName;
    this.hostName = hostName;
    this.verbose = verbose;
    this.publishUrl = publishUrl;
    this.postStreamUpdates = postStreamUpdates;
    this.postApplicationUpdates = postApplicationUpdates;
  }

  /**
   * The loop wakes every 100 ms and runs a round only when the period has elapsed, measured from
   * one round's start to the next. For example, a round started at 1000 ms with a 60000 ms period
   * is followed by the first wake after 61000 ms.
   */
  public final void run() {
    logInfo("Measure monitor thread started with period time: " + this.periodMillis / 1000
        + " in " + appInstance.getApplication().getName() + "/" + appInstance.getName());
    while (this.running) {
      long timeStarted = System.currentTimeMillis();
      try {
        if (timeStarted > this.periodMillis + lastRunTime) {
          try {
            // && binds tighter than ||, so this reads as firstRun || (info enabled && verbose).
            if (this.firstRun || this.logger.isInfoEnabled() && this.verbose) {
                logInfo("Measure is logging players in "
                        + appInstance.getApplication().getName() + "/"
                        + appInstance.getName());
              this.firstRun = false;
            }
            // One map serves the whole round. Stream-level passes overwrite total and the per-type
            // counts and add stream and streamraw, while vhost, timestamp, names and hostname stay
            // unchanged.
            final Map paramMap = new HashMap();
            paramMap.put("vhost", appInstance.getVHost().getName());
            paramMap.put("timestamp", new Date());
            paramMap.put("application", appInstance.getApplication().getName());
            paramMap.put("appinstance", appInstance.getName());
            if (serverName != null) {
              paramMap.put("servername", serverName);
            }
            paramMap.put("hostname", hostName);
            // Each map goes from stream name to session count for one delivery type.
            Map flashCounts = appInstance.getPlayStreamCountsByName();
            Map smoothCounts =
                appInstance.getHTTPStreamerSessionCountsByName(0);
            Map sanJoseCounts =
                appInstance.getHTTPStreamerSessionCountsByName(2);
            Map cupertinoCounts =
                appInstance.getHTTPStreamerSessionCountsByName(1);
            Map mpegCounts = appInstance.getHTTPStreamerSessionCountsByName(4);
            Map rtspCounts = appInstance.getRTPSessionCountsByName();
            int flash = sumCounts(flashCounts);
            int smooth = sumCounts(smoothCounts);
            int cupertino = sumCounts(cupertinoCounts);
            int sanjose = sumCounts(sanJoseCounts);
            int rtsp = sumCounts(rtspCounts);
            int mpeg = sumCounts(mpegCounts);
            // The application-wide viewer count, for example flash 3 plus cupertino 2 with the
            // rest 0 gives 5. It also gates every stream-level send below.
            int total = flash + smooth + cupertino + sanjose + rtsp + mpeg;
            // Only published names are iterated later, so a name that has viewers but no publisher
            // gets no stream-level record.
            List liveStreams = appInstance.getStreams().getPublishStreamNames();
            Set streamNames = new HashSet();
            streamNames.addAll(liveStreams);
            streamNames.addAll(flashCounts.keySet());
            streamNames.addAll(smoothCounts.keySet());
            streamNames.addAll(cupertinoCounts.keySet());
            streamNames.addAll(sanJoseCounts.keySet());
            streamNames.addAll(rtspCounts.keySet());
            streamNames.addAll(mpegCounts.keySet());
            paramMap.put("total", total);
            paramMap.put("flash", flash);
            paramMap.put("smooth", smooth);
            paramMap.put("sanjose", sanjose);
            paramMap.put("cupertino", cupertino);
            paramMap.put("rtsp", rtsp);
            paramMap.put("mpeg", mpeg);
            // updates are only sent while the application total stays below the limit
            if (((this.applicationSql != null) && (this.applicationSql.length() > 0) || this.postApplicationUpdates && this.publishUrl.length() > 0) &&
                    (total < maxTotalStreams)) {
              // The outer check passes when either channel is configured, so each channel is
              // checked again here. SQL also needs the template, which is null when no driver was
              // set.
              if (this.applicationSql != null && this.applicationSql.length() > 0 && jdbcTemplate != null) {
                  jdbcTemplate.update(this.applicationSql, paramMap);
              }
              if (this.postApplicationUpdates && this.publishUrl.length() > 0) {
                // The copy is taken before the task runs because the loop keeps changing paramMap
                // (stream, total, counts) while the task may still be queued.
                final Map applicationParams = new HashMap(paramMap);
                this.executor.execute(() -> {
                    Gson gson = new Gson();
                    // level is added and removed only on this task's own copy, so the JSON carries
                    // level application without touching any other map.
                    applicationParams.put("level", "application");
                    String jsonString = gson.toJson(applicationParams);
                    applicationParams.remove("level");
                    try {
                        Resty r = new Resty();
                        // The body is UTF-8 JSON. A status other than 200 is logged as a warning
                        // and not retried, and a success is logged only when verbose.
                        TextResource tr = r.text(publishUrl, new Content("application/json; charset=utf-8", jsonString.getBytes("UTF-8")));
                        if (!tr.status(200)) {
                            logWarn("Message " + jsonString
                                                  + " POSTed to HTTP publish URL, but received HTTP " + tr.http().getResponseCode());
                            return;
                        }
                        if (!this.verbose) {
                            return;
                        }
                        logInfo("Message " + jsonString
                                              + " successfully POSTed to HTTP publish URL");
                    } catch (IOException e) {
                        // An IO failure is logged and dropped. It cannot affect the round, since
                        // the task runs on a pool thread.
                        logError("Error sending HTTP POST message " + jsonString + ". Error: " + e.getMessage());
                    }
                  });
                }
            }
            // This runs whether or not the application record was sent, and the limit check is
            // repeated inside for each stream.
            if (this.streamSql.length() > 0 || this.postStreamUpdates && this.publishUrl.length() > 0) {
                for (Iterator iterator = liveStreams.iterator(); iterator.hasNext();) {
                  String name = (String) (iterator.next());
                  // streamraw holds the fully decoded name. stream drops everything up to and
                  // including the last _definst_/ (10 characters), so app/_definst_/cam1 becomes
                  // cam1.
                  paramMap.put("streamraw", URLDecoder.decode(name));
                  String nameDecoded = URLDecoder.decode(name);
                  if (nameDecoded.lastIndexOf("_definst_/")>=0) {
                          nameDecoded = nameDecoded.substring(nameDecoded.lastIndexOf("_definst_/")+10);
                  }
                  paramMap.put("stream",
                              nameDecoded);
                  // Counts are looked up by the raw, undecoded name, not by either decoded form
                  // put above.
                  int streamTotal = sumStreamCounts(name, flashCounts, smoothCounts, sanJoseCounts,
                      cupertinoCounts, rtspCounts, mpegCounts);

                  paramMap.put("total", streamTotal);
                  paramMap.put("flash", sumStreamCounts(name, flashCounts));
                  paramMap.put("smooth", sumStreamCounts(name, smoothCounts));
                  paramMap.put("sanjose", sumStreamCounts(name, sanJoseCounts));
                  paramMap.put("cupertino", sumStreamCounts(name, cupertinoCounts));
                  paramMap.put("rtsp", sumStreamCounts(name, rtspCounts));
                  paramMap.put("mpeg", sumStreamCounts(name, mpegCounts));
                  // The application-wide total decides here, not streamTotal, so with 25 or more
                  // viewers overall no stream record is sent.
                  if (total < maxTotalStreams) {
                    if (this.streamSql.length() > 0 && jdbcTemplate != null) {
                        jdbcTemplate.update(this.streamSql, paramMap);
                    }
                    if (this.postStreamUpdates && this.publishUrl.length() > 0) {
                        // A fresh copy is taken per stream after that stream's values are put, so
                        // each task posts its own stream's numbers.
                        final Map streamParams = new HashMap(paramMap);
                        this.executor.execute(() -> {
                            Gson gson = new Gson();
                            streamParams.put("level", "stream");
                            String jsonString = gson.toJson(streamParams);
                            streamParams.remove("level");
                            try {
                                Resty r = new Resty();
                                TextResource tr = r.text(publishUrl, new Content("application/json; charset=utf-8", jsonString.getBytes("UTF-8")));
                                if (!tr.status(200)) {
                                    logWarn("Message " + jsonString
                                                + " POSTed to HTTP publish URL, but received HTTP " + tr.http().getResponseCode());
                                    return;
                                }
                                if (!this.verbose) {
                                    return;
                                }
                                logInfo("Message " + jsonString
                                        + " successfully POSTed to HTTP publish URL");
                            } catch (IOException e) {
                                logError("Error sending HTTP POST message " + jsonString
                                        + ". Error: " + e.getMessage());
                            }
                        });
                    }
                  }
                }
            }
            if (this.verbose) {
              logInfo("Measure monitor finished in "
                  + (System.currentTimeMillis() - timeStarted) + "ms");
            }
          } catch (Exception e) {
            // A failure in any step ends only this round, including one thrown from a SQL update.
            // The finally block still records the start time, so the next round waits a full
            // period.
            logger.error("Measure monitor finished with error: " + e.getMessage(), e);
          } finally {
            lastRunTime = timeStarted;
          }
        }
        try {
          // Short sleep keeps the loop responsive; an interrupt is ignored, and the loop ends once
          // shutdown() is called.
          sleep(100L);
        } catch (InterruptedException e) {
        }
      } catch (Exception e) {
        // The outer catch keeps the thread looping on any exception thrown outside a round's own
        // handler.
        logger.error("Measure Monitor finished with error in "
            + (System.currentTimeMillis() - timeStarted) + "ms. Error message is: "
            + e.getMessage(), e);
      }
    }
  }

  /**
   * Ends the loop, waits for the current round to finish, and stops the POST threads once their
   * tasks are done.
   */
  public void shutdown() {
    this.running = false;
    try {
      // join() returns once run() sees running as false at its next check, after any round in
      // progress and the current 100 ms sleep. If interrupted here, the thread restores its
      // interrupt flag and goes on to stop the pool.
      join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    this.executor.shutdown();
  }

  /**
   * Sums one stream's count across the given maps, treating a missing key as 0. For example, cam1
   * with 3 in one map and absent from the rest gives 3.
   */
  private static int sumStreamCounts(String name, Map... maps) {
    int result = 0;
    for (Map m : maps) {
      Integer i = (Integer) m.get(name);
      if (i != null) {
        result += i.intValue();
      }
    }
    return result;
  }

  /**
   * Adds every value in one map and skips null values, so an empty map gives 0. A value that is
   * not an Integer makes the cast throw.
   */
  private static int sumCounts(Map map) {
    int result = 0;
    for (Iterator values = map.values().iterator(); values.hasNext();) {
      Integer i = (Integer) values.next();
      if (i != null) {
        result += i.intValue();
      }
    }
    return result;
  }

  /**
   * These helpers are also called from the POST tasks, so the pool threads log through this same
   * logger.
   */
  private void logInfo(String msg) {
    this.logger.info(msg);
  }

  private void logError(String msg) {
    this.logger.error(msg);
  }

  private void logWarn(String msg) {
    this.logger.warn(msg);
  }
}
