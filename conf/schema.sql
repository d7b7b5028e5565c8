CREATE TABLE IF NOT EXISTS application_counts (
  ts TIMESTAMP, vhost VARCHAR(255), application VARCHAR(255), appinstance VARCHAR(255),
  servername VARCHAR(255), hostname VARCHAR(255),
  total INT, flash INT, smooth INT, sanjose INT, cupertino INT, rtsp INT, mpeg INT);
CREATE TABLE IF NOT EXISTS stream_counts (
  ts TIMESTAMP, vhost VARCHAR(255), application VARCHAR(255), appinstance VARCHAR(255),
  servername VARCHAR(255), hostname VARCHAR(255), stream VARCHAR(255), streamraw VARCHAR(1024),
  total INT, flash INT, smooth INT, sanjose INT, cupertino INT, rtsp INT, mpeg INT);
