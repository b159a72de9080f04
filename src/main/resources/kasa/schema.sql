-- Local database of the register (H2); loaded with RUNSCRIPT FROM 'classpath:/kasa/schema.sql'.

-- receipts sent by the payment terminal (exportovane='A' once copied to the central database)
CREATE TABLE IF NOT EXISTS pckasaterminal (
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

-- messages of the register
CREATE TABLE IF NOT EXISTS sprava (
  xx VARCHAR(40) PRIMARY KEY,
  cas TIMESTAMP,
  kod VARCHAR(50),
  uroven INT,
  nazov VARCHAR(500),
  popis VARCHAR(4000),
  pokladnik VARCHAR(20),
  kasa VARCHAR(10)
);

-- vouchers (zruseny='A' when cancelled), their items and payments
CREATE TABLE IF NOT EXISTS doklad (
  xx VARCHAR(40) PRIMARY KEY,
  cdok INT,
  vs VARCHAR(20),
  typ CHAR(1),
  censkup VARCHAR(20),
  suma DECIMAL(14,2),
  datum TIMESTAMP,
  pokladnik VARCHAR(20),
  kasa VARCHAR(10),
  zruseny CHAR(1)
);

CREATE TABLE IF NOT EXISTS doklad_polozka (
  xx VARCHAR(40) PRIMARY KEY,
  doklad VARCHAR(40),
  kod VARCHAR(20),
  nazov VARCHAR(200),
  censkup VARCHAR(20),
  mnozstvo DECIMAL(14,3),
  cena_sdph DECIMAL(14,2),
  sadzba_dph DECIMAL(5,2),
  suma DECIMAL(14,2)
);

CREATE TABLE IF NOT EXISTS doklad_platba (
  xx VARCHAR(40) PRIMARY KEY,
  doklad VARCHAR(40),
  druh CHAR(1),
  suma DECIMAL(14,2),
  cashback DECIMAL(14,2),
  terminal_id VARCHAR(20),
  auth_code VARCHAR(50),
  card_brand VARCHAR(50),
  card_code VARCHAR(50)
);

-- goods (znacka: the mobile operator of a top-up) and their prices by price group and date
CREATE TABLE IF NOT EXISTS tovar (
  kod VARCHAR(20) PRIMARY KEY,
  nazov VARCHAR(200),
  tovskup VARCHAR(20),
  znacka VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS cennik (
  censkup VARCHAR(20),
  kod VARCHAR(20),
  platnost_od DATE,
  cena_sdph DECIMAL(14,2),
  sadzba_dph DECIMAL(5,2),
  PRIMARY KEY (censkup, kod, platnost_od)
);
