/*
 * Extends the named-parameter JDBC template so that update and queryForList log the SQL text and
 * parameter map at info level when verbose is on. Any runtime failure is logged and then rethrown
 * unchanged, which leaves its handling to the caller.
 */
package com.evvinia.sql;

import com.wowza.wms.logging.WMSLogger;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public final class LoggingJdbcTemplate extends NamedParameterJdbcTemplate {

  private WMSLogger logger;
  private boolean verbose;

  public LoggingJdbcTemplate(DataSource dataSource, WMSLogger logger, boolean verbose) {
    super(dataSource);
    this.logger = logger;
    this.verbose = verbose;
  }

  @Override
  public int update(final String sql, final Map paramMap) {
    try {
      if (this.logger.isInfoEnabled() && this.verbose) {
        this.logger.info("Executing SQL " + sql + " with params: " + paramMap);
      }
      return super.update(sql, paramMap);
    } catch (RuntimeException e) {
      // The rethrow keeps the caller's behaviour; in the monitor, the exception ends that round.
      this.logger.error(e);
      throw e;
    }
  }

  @Override
  public List queryForList(String sql, Map paramMap) {
    try {
      if (this.logger.isInfoEnabled() && this.verbose) {
        this.logger.info("Executing SQL " + sql + " with params: " + paramMap);
      }
      return super.queryForList(sql, paramMap);
    } catch (RuntimeException e) {
      this.logger.error(e);
      throw e;
    }
  }
}
