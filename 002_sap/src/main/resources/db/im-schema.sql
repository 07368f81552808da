-- IM (chat) server tables of a company, run in the company schema (after the company's own tables).
-- Column order follows the inserts without column lists (HANA form: the id comes from the ..._S
-- sequence). Times the code compares with '' are text ('yyyy-MM-dd HH:mm:ss').

-- private messages, one copy per owner
CREATE TABLE "IMPLG" ("Id" INTEGER PRIMARY KEY, "Owner" NVARCHAR(50), "From" NVARCHAR(50), "To" NVARCHAR(50),
  "Msg" NCLOB, "Time" NVARCHAR(30));
CREATE SEQUENCE "IMPLG_S" START WITH 1;

-- group messages and notifications (Nty 'Y')
CREATE TABLE "IMGLG" ("Id" INTEGER PRIMARY KEY, "From" NVARCHAR(50), "GrpId" INTEGER, "Msg" NCLOB,
  "Time" NVARCHAR(30), "Nty" NVARCHAR(1));
CREATE SEQUENCE "IMGLG_S" START WITH 1;

-- groups and their members
CREATE TABLE "IMGRP" ("Id" INTEGER PRIMARY KEY, "GrpName" NVARCHAR(100), "CrtTime" TIMESTAMP);
CREATE SEQUENCE "IMGRP_S" START WITH 1;
CREATE TABLE "IMGP1" ("Id" INTEGER PRIMARY KEY, "GrpId" INTEGER, "UsrCode" NVARCHAR(50));
CREATE SEQUENCE "IMGP1_S" START WITH 1;

-- last leave time of a user, per peer (GrpId -1) or per group (Peer '')
CREATE TABLE "IMLTM" ("Id" INTEGER PRIMARY KEY, "UsrCode" NVARCHAR(50), "Peer" NVARCHAR(50), "GrpId" INTEGER,
  "DptTime" NVARCHAR(30));
CREATE SEQUENCE "IMLTM_S" START WITH 1;

-- time a user last deleted the history of a group
CREATE TABLE "IMGDT" ("Id" INTEGER PRIMARY KEY, "Owner" NVARCHAR(50), "GrpId" INTEGER, "Time" NVARCHAR(30));
CREATE SEQUENCE "IMGDT_S" START WITH 1;

-- conversations
CREATE TABLE "IMCVS" ("Id" INTEGER PRIMARY KEY, "UsrCode" NVARCHAR(50), "IsGrp" INTEGER, "Peer" NVARCHAR(50),
  "GrpId" INTEGER, "DptTime" TIMESTAMP, "ltDelMsgId" INTEGER);
CREATE SEQUENCE "IMCVS_S" START WITH 1;

-- question suggestions of the robot
CREATE TABLE "IMQSG" ("Id" INTEGER PRIMARY KEY, "Content" NVARCHAR(254), "Weight" INTEGER, "Time" TIMESTAMP,
  "Owner" NVARCHAR(50), "Language" INTEGER);
