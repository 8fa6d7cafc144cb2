-- The userthemes module's catalogue of user themes, on the database of the userdata module (the
-- REST calls delete themes and datasources in one transaction). themexml is the theme's JAXB XML.
-- Run once: psql -h localhost -U cbinfo -d cbinfotest -f userthemes.sql
CREATE TABLE IF NOT EXISTS userthemes_catalog (
  id varchar(200) PRIMARY KEY,
  displayname varchar(200),
  description varchar(2000),
  themexml text,
  datasource varchar(200),
  userid varchar(100),
  permissions integer DEFAULT 0,
  styletype integer DEFAULT 0
);
