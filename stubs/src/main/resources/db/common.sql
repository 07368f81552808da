-- Stand-in for the common database (schema SBOCOMMON) of the database server: the tables the job
-- service reads there and the service schedule procedures, as H2 aliases of stubs.db.Procedures.
CREATE SCHEMA "SBOCOMMON";
SET SCHEMA "SBOCOMMON";

-- one-row table of the HANA form "SELECT ... FROM DUMMY"
CREATE TABLE "DUMMY" ("DUMMY" VARCHAR(1));
INSERT INTO "DUMMY" VALUES ('X');

-- mail signature common to all companies (column 2 is read by position)
CREATE TABLE "SMSG" ("Code" INT PRIMARY KEY, "Signature" VARCHAR(8000));
INSERT INTO "SMSG" VALUES (1, 'Sent by the mail service of the demo landscape.');

-- run schedule of each service: interval in seconds, last and next run
CREATE TABLE "OBSS" ("AppName" VARCHAR(50) PRIMARY KEY, "Interval" INT NOT NULL, "LastExec" TIMESTAMP, "NextExec" TIMESTAMP);
INSERT INTO "OBSS" VALUES ('SBOMail', 10, NULL, NULL);

CREATE ALIAS "OBSSp_UpdateServiceExec" FOR 'stubs.db.Procedures.updateServiceExec';
CREATE ALIAS "OBSSp_GetNextExecFromSchedule" FOR 'stubs.db.Procedures.getNextExecFromSchedule';
