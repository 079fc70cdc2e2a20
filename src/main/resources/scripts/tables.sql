-- The tables file of B£AR10 (RITES) and T01 (TABELY1L), for PostgreSQL and MariaDB.
-- TABDS00F: each structure (sector), the table of its elements and its subsector mode ('' none,
-- '1' the assumed company, then nation, falling back to blank).
CREATE TABLE TABDS00F (
  TDSETT VARCHAR(5) NOT NULL PRIMARY KEY,
  TDFILE VARCHAR(10) NOT NULL,
  TDSUBS VARCHAR(1) NOT NULL DEFAULT ''
);
-- TABEL00F: the elements: description, standard field (TTLIBE), user, cancelled flag.
CREATE TABLE TABEL00F (
  TTSETT VARCHAR(5) NOT NULL,
  TTSUBS VARCHAR(15) NOT NULL DEFAULT '',
  TTELEM VARCHAR(15) NOT NULL,
  TTDESC VARCHAR(30) NOT NULL DEFAULT '',
  TTLIBE VARCHAR(100) NOT NULL DEFAULT '',
  TTUSER VARCHAR(10) NOT NULL DEFAULT '',
  TTANNU VARCHAR(1) NOT NULL DEFAULT '',
  PRIMARY KEY (TTSETT, TTSUBS, TTELEM)
);
-- TABELY1L: the elements without subsector, by sector and element.
CREATE VIEW TABELY1L AS SELECT TTSETT, TTELEM, TTDESC, TTLIBE FROM TABEL00F WHERE TTSUBS = '';
