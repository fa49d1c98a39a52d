-- State of the AuthServer stand-in (stubs/authserver/AuthServer.java), loaded into an in-memory
-- H2 database at its start. A token with a uid is a registration.
CREATE TABLE NIPTOKEN (
  niSerial   VARCHAR(8) PRIMARY KEY,
  niRes2     VARCHAR(16) NOT NULL,
  niDistLoca VARCHAR(16),
  secret     VARCHAR(64) NOT NULL,
  counter    BIGINT DEFAULT 0 NOT NULL,
  uid        VARCHAR(64),
  cardFlag   CHAR(1) DEFAULT 'N' NOT NULL,
  userFlag   CHAR(1) DEFAULT 'N' NOT NULL,
  alias      VARCHAR(64)
);

INSERT INTO NIPTOKEN (niSerial, niRes2, niDistLoca, secret) VALUES
  ('12345678', '0001', 'TPE', '12345678901234567890'),
  ('23456789', '0002', 'TPE', '23456789012345678901'),
  ('34567890', '0003', 'KHH', '34567890123456789012');

-- the columns that Proc00F1A's INSERT names
CREATE TABLE niusers (
  uid             VARCHAR(64),
  upass           VARCHAR(64),
  uallowed        VARCHAR(64),
  businesscode    VARCHAR(64),
  companycode     VARCHAR(64),
  udate           VARCHAR(32),
  uname           VARCHAR(64),
  ubuild          VARCHAR(64),
  ugroup          VARCHAR(64),
  urel            VARCHAR(16),
  initials        VARCHAR(16),
  niApproveStatus VARCHAR(16),
  niApproveData   VARCHAR(64),
  res2            VARCHAR(64),
  res3            VARCHAR(64)
);
