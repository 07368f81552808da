-- Stand-in for a company database (schema SBODEMOUS) of the database server: the tables and
-- columns the job service and the IM server read and write, in the order the code reads them by
-- position, the outbox procedure TmSp_OutboxSync (H2 alias of stubs.db.Procedures) and demo rows.
CREATE SCHEMA "SBODEMOUS";
SET SCHEMA "SBODEMOUS";

CREATE TABLE "DUMMY" ("DUMMY" VARCHAR(1));
INSERT INTO "DUMMY" VALUES ('X');

-- company settings: live collaboration (IM server) and the company's own SMTP settings, used
-- only when "TenLevel" is 'Y'; "SmtpPasswd" is encrypted with the key the SLD gives for CINF."DKeyId"
-- (here user 'mailer', password 'company-pass'; "SmtpAuthen" 'N' is anonymous, "SmtpEncode" a LocaleInfo name or code)
CREATE TABLE "OADM" ("CompnyName" VARCHAR(100), "EnblLC" CHAR(1), "TenLevel" CHAR(1), "SmtpServer" VARCHAR(100),
    "SmtpPort" VARCHAR(10), "SmtpName" VARCHAR(100), "SmtpPasswd" VARCHAR(254), "SmtpEncode" VARCHAR(50),
    "SmtpAuthen" CHAR(1), "TlsEncryp" CHAR(1), "HtmlDirect" CHAR(1), "IncSubject" CHAR(1));
INSERT INTO "OADM" VALUES ('Demo Company US', 'Y', 'N', '127.0.0.1', '3025', 'mailer',
    'uuvhjeHywjWRSSBnyRqyuEvq28v+PuYcGY/vDY42lKc=', '3', 'Y', 'N', 'N', 'N');

CREATE TABLE "CINF" ("DKeyId" VARCHAR(20), "Language" INT);
INSERT INTO "CINF" VALUES ('1', 3);

-- users; the Service Layer log-in token is 'SSO' || "PASSWORD"
CREATE TABLE "OUSR" ("USERID" INT PRIMARY KEY, "USER_CODE" VARCHAR(25) NOT NULL UNIQUE, "U_NAME" VARCHAR(155),
    "PASSWORD" VARCHAR(254), "GROUPS" INT DEFAULT 0, "E_Mail" VARCHAR(100), "Language" INT DEFAULT 0, "EmailSig" VARCHAR(8000));
INSERT INTO "OUSR" VALUES (1, 'manager', 'Manager', 'mgr-pass', 0, 'manager@example.com', 3, 'Best regards, Manager');
INSERT INTO "OUSR" VALUES (2, 'sales01', 'Sales Person', 'sales-pass', 0, 'sales01@example.com', 0, 'Sales team');

-- mail signature settings: column 2 the company text, column 3 'Y' company, 'U' user, else common
CREATE TABLE "OMSG" ("Code" INT PRIMARY KEY, "CompSig" VARCHAR(8000), "UseSig" CHAR(1));
INSERT INTO "OMSG" VALUES (1, 'Demo Company US', 'N');

-- next keys: column 2 of object 81 (alerts) is the last OALR code
CREATE TABLE "ONNM" ("ObjectCode" INT PRIMARY KEY, "AutoKey" INT NOT NULL);
INSERT INTO "ONNM" VALUES (81, 2);

-- alerts, read by position: 1 code, 2 type, 3 priority (0 low, 1 normal, 2 high), 5 subject,
-- 6 text, 7 data columns, 8 header records (31 characters, the last 'Y' for a link column),
-- 9 rows (tab-separated, CR LF between rows), 10 sender, 11 attachments (';'-separated)
CREATE TABLE "OALR" ("Code" INT PRIMARY KEY, "Type" CHAR(1), "Priority" INT DEFAULT 1, "CreateDate" DATE,
    "Subject" VARCHAR(254), "UserText" VARCHAR(100000), "DataCols" INT DEFAULT 0, "DataParams" VARCHAR(100000),
    "MsgData" VARCHAR(1000000), "UserSign" INT, "Attachment" VARCHAR(254));
INSERT INTO "OALR" VALUES (1, 'A', 2, CURRENT_DATE, 'Open sales orders', 'These sales orders are still open.', 2,
    RPAD('Document', 30) || 'N' || RPAD('Customer', 30) || 'N',
    '1001' || CHAR(9) || 'Northwind Ltd' || CHAR(13) || CHAR(10) || '1002' || CHAR(9) || 'Contoso Inc', 1, NULL);
INSERT INTO "OALR" VALUES (2, 'M', 1, CURRENT_DATE, 'Monthly report', 'Please find the report attached.', 0,
    NULL, NULL, 1, '\\127.0.0.1\b1share\alert-report.txt');

-- alert lines, read by position: 1 code, 2 line, 3 and 4 sender name and address, 5 recipient
-- name, 6 type (N mail, F fax, Y SMS), 7 recipient address, 9 and 10 the AOB1 object;
-- status U unsent, P in process, S sent, E error
CREATE TABLE "ALR1" ("Code" INT, "LineId" INT, "FromName" VARCHAR(155), "FromAddr" VARCHAR(100), "ToName" VARCHAR(155),
    "MsgType" CHAR(1), "ToAddr" VARCHAR(100), "Status" CHAR(1), "ObjType" VARCHAR(20), "ObjCode" VARCHAR(50),
    PRIMARY KEY ("Code", "LineId"));
INSERT INTO "ALR1" VALUES (1, 1, 'Manager', 'manager@example.com', 'Manager', 'N', 'manager@example.com', 'U', '12', '1');
INSERT INTO "ALR1" VALUES (1, 2, 'Manager', 'manager@example.com', 'Sales Person', 'N', 'sales01@example.com', 'U', '12', '2');
INSERT INTO "ALR1" VALUES (2, 1, 'Manager', 'manager@example.com', 'Sales Person', 'N', 'sales01@example.com', 'U', '12', '2');

-- outbox: one row per alert (status U, S or E, kept by TmSp_OutboxSync) and its recipient
-- objects (object 12: user) with one confirmation per channel (2: mail, 4: fax)
CREATE TABLE "OAOB" ("AlertCode" INT PRIMARY KEY, "UserSign" INT, "Status" CHAR(1) DEFAULT 'U');
INSERT INTO "OAOB" VALUES (1, 1, 'U');
INSERT INTO "OAOB" VALUES (2, 1, 'U');
CREATE TABLE "AOB1" ("AlertCode" INT, "ObjType" VARCHAR(20), "ObjCode" VARCHAR(50),
    "Confirmed1" CHAR(1) DEFAULT 'N', "ConfDate1" DATE, "ConfTime1" INT DEFAULT 0,
    "Confirmed2" CHAR(1) DEFAULT 'N', "ConfDate2" DATE, "ConfTime2" INT DEFAULT 0,
    "Confirmed3" CHAR(1) DEFAULT 'N', "ConfDate3" DATE, "ConfTime3" INT DEFAULT 0,
    "Confirmed4" CHAR(1) DEFAULT 'N', "ConfDate4" DATE, "ConfTime4" INT DEFAULT 0,
    PRIMARY KEY ("AlertCode", "ObjType", "ObjCode"));
INSERT INTO "AOB1" ("AlertCode", "ObjType", "ObjCode") VALUES (1, '12', '1');
INSERT INTO "AOB1" ("AlertCode", "ObjType", "ObjCode") VALUES (1, '12', '2');
INSERT INTO "AOB1" ("AlertCode", "ObjType", "ObjCode") VALUES (2, '12', '2');

-- alert inbox of each user
CREATE TABLE "OAIB" ("AlertCode" INT, "UserSign" INT, "Opened" CHAR(1), "RecDate" DATE, "RecTime" INT,
    "WasRead" CHAR(1), "Deleted" CHAR(1));

-- scheduled jobs and their tasks; status S scheduled, R running, P pending, F finished, E error;
-- times are HHMM numbers; "RunAs" is an OUSR user id; a task runs after its "PreTask"
CREATE TABLE "OBSJ" ("ID" INT PRIMARY KEY, "Desc" VARCHAR(100), "Type" VARCHAR(20), "Status" CHAR(1), "RunAs" INT,
    "BFParams" VARCHAR(8000), "EFParams" VARCHAR(8000), "BFRetry" INT DEFAULT 0, "EFRetry" INT DEFAULT 0,
    "NextDate" DATE, "NextTime" INT DEFAULT 0, "Message" VARCHAR(254));
INSERT INTO "OBSJ" VALUES (1, 'Export open sales orders', 'DataExport', 'S', 1, 'begin export', 'end export', 0, 0,
    DATEADD(DAY, -1, CURRENT_DATE), 0, NULL);
CREATE TABLE "BSJ1" ("ID" INT, "TaskID" INT, "Type" VARCHAR(20), "Params" VARCHAR(8000), "RunAs" INT, "Status" CHAR(1),
    "PostTask" INT, "PreTask" INT, "LastDate" DATE, "LastTime" INT DEFAULT 0, "Retry" INT DEFAULT 0,
    "TimeOut" INT DEFAULT 20, "Message" VARCHAR(254), PRIMARY KEY ("ID", "TaskID"));
INSERT INTO "BSJ1" VALUES (1, 1, 'Query', 'open sales orders', 1, 'S', 2, NULL, NULL, 0, 0, 20, NULL);
INSERT INTO "BSJ1" VALUES (1, 2, 'Export', 'orders.csv', 2, 'S', NULL, 1, NULL, 0, 0, 20, NULL);

-- business partners, items, sales orders and invoices the IM server lists (key and description)
CREATE TABLE "OCRD" ("CardCode" VARCHAR(15) PRIMARY KEY, "CardName" VARCHAR(100));
INSERT INTO "OCRD" VALUES ('C1000', 'Northwind Ltd'), ('C2000', 'Contoso Inc');
CREATE TABLE "OITM" ("ItemCode" VARCHAR(50) PRIMARY KEY, "ItemName" VARCHAR(100));
INSERT INTO "OITM" VALUES ('A100', 'Notebook'), ('A200', 'Printer');
CREATE TABLE "ORDR" ("DocEntry" INT PRIMARY KEY, "CardName" VARCHAR(100));
INSERT INTO "ORDR" VALUES (1001, 'Northwind Ltd'), (1002, 'Contoso Inc');
CREATE TABLE "OINV" ("DocEntry" INT PRIMARY KEY, "CardName" VARCHAR(100));
INSERT INTO "OINV" VALUES (1, 'Northwind Ltd');

CREATE ALIAS "TmSp_OutboxSync" FOR 'stubs.db.Procedures.outboxSync';
