-- The tables of the Strike data source (strike_db2_web, schema XVM of a DB2) that MU_247_01 and
-- ENTITY_AUTH read: users and their profile, the menu's programs and folders, the entities' groups
-- and the groups each profile may see. Plain SQL, as PostgreSQL and MariaDB take it.
CREATE SCHEMA IF NOT EXISTS XVM;
CREATE TABLE IF NOT EXISTS XVM.FFUT (UTENTE varchar(10) NOT NULL, PROFILO varchar(10) NOT NULL);
CREATE TABLE IF NOT EXISTS XVM.FOSI (PGM_STD varchar(10) NOT NULL, DESCRIZIONE varchar(50) NOT NULL, MENU_1 varchar(3) NOT NULL, MENU_2 varchar(3) NOT NULL, MENU_3 varchar(3) NOT NULL);
CREATE TABLE IF NOT EXISTS XVM.FCSO (PGM_STD varchar(10) NOT NULL, PARAMETRI_FISSI varchar(256) NOT NULL);
CREATE TABLE IF NOT EXISTS XVM.FMSI (MENU_1 varchar(3) NOT NULL, MENU_2 varchar(3) NOT NULL, MENU_3 varchar(3) NOT NULL, DESCRIZIONE varchar(50) NOT NULL);
CREATE TABLE IF NOT EXISTS XVM.FCZO (PROFILO varchar(10) NOT NULL, PGM_STD varchar(10) NOT NULL);
CREATE TABLE IF NOT EXISTS XVM.DATA_ENTITY_GROUP (ENTITY varchar(40) NOT NULL, GRUPPO varchar(10) NOT NULL);
CREATE TABLE IF NOT EXISTS XVM.DATA_PROFILE_GROUP (PROFILO varchar(10) NOT NULL, GRUPPO varchar(10) NOT NULL);
