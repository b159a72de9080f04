-- The central database's stand-in: the one table of the central server that the register's
-- export (BackworkExportTer) writes into. kasa.properties opens it as an H2 file database that
-- runs this script on connecting.
CREATE TABLE IF NOT EXISTS pckasaterminal(
  xx VARCHAR(40) PRIMARY KEY,
  cas TIMESTAMP,
  operacia VARCHAR(50),
  chyba VARCHAR(10),
  ac VARCHAR(20),
  dokument VARCHAR(2000),
  urcenie CHAR(1),
  pokladnik VARCHAR(20),
  kasa VARCHAR(10),
  exportovane CHAR(1)
);
