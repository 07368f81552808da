-- Sample rows of the database stand-in for the IM server: run after 002_sap's db/im-schema.sql in the company schema.

-- example question suggestions of the robot; owner __sap_sme__ holds the built-in ones
INSERT INTO "IMQSG" VALUES (1, 'show open sales orders', 30, TIMESTAMP '2024-01-02 09:00:00', '__sap_sme__', 3);
INSERT INTO "IMQSG" VALUES (2, 'who is the best sales employee', 20, TIMESTAMP '2024-01-02 09:00:00', '__sap_sme__', 3);
INSERT INTO "IMQSG" VALUES (3, 'top 5 customers by sales', 10, TIMESTAMP '2024-01-02 09:00:00', '__sap_sme__', 3);
INSERT INTO "IMQSG" VALUES (4, 'items low in stock', 25, TIMESTAMP '2024-01-03 10:00:00', 'manager', 3);
INSERT INTO "IMQSG" VALUES (5, 'sales this month', 15, TIMESTAMP '2024-01-03 10:00:00', 'sales01', 3);

-- more company users to chat with (OUSR itself comes with the company)
INSERT INTO "OUSR" ("USERID", "USER_CODE", "U_NAME", "PASSWORD", "E_Mail") VALUES (10, 'purch01', 'Purchasing Clerk', 'purch-pass', 'purch01@example.com');
INSERT INTO "OUSR" ("USERID", "USER_CODE", "U_NAME", "PASSWORD", "E_Mail") VALUES (11, 'stock01', 'Warehouse Clerk', 'stock-pass', 'stock01@example.com');
