-- The userdata module's catalogue of user datasources, on the database of its endpoint "userdata"
-- (PostgreSQL with PostGIS). Each user datasource's own table is made by the program (userdata.tables
-- create-table, or ogr2ogr for shapefiles and TAB files).
-- Run once: psql -h localhost -U cbinfo -d cbinfotest -f userdata.sql
CREATE TABLE IF NOT EXISTS userdata_catalog (
  id varchar(200) PRIMARY KEY,
  active integer DEFAULT 0,
  temp integer DEFAULT 0,
  userid varchar(100),
  permissions integer DEFAULT 0,
  tablename varchar(63),
  displayname varchar(200),
  description varchar(2000),
  pkcolumn varchar(63),
  geometrycolumn varchar(63),
  geometrytype varchar(40),
  expires timestamp
);
