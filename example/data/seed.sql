-- Tax sources of org 1001 under tax authority 2001, stored as the platform stand-in keeps records.
CREATE TABLE IF NOT EXISTS t_orm_data(fentity VARCHAR(100), fid BIGINT, fdata CLOB, PRIMARY KEY(fentity, fid));
DELETE FROM t_orm_data;
INSERT INTO t_orm_data VALUES
('tdm_fcs_basic_info', 1, '{"id":1,"number":"FC-01","name":"Office A","org":1001,"enable":"1","taxauthority":2001,"taxpaylimit":"season","taxtimepoint":"after","startdate":"2023-01-01","jsyj":1200000.00,"taxrate":0.012,"jmse":1200.00}'),
('tdm_house_rental_info', 2, '{"id":2,"leasecontractno":"HT-07","buildingname":"Shop B","org":1001,"enable":"1","taxauthority":2001,"fcsbyhirelimit":"month","taxtimepoint":"after","startdate":"2023-06-01","rent":10000.00,"taxrate":0.12}'),
('tdm_tds_basic_info', 3, '{"id":3,"number":"TD-01","name":"Plot C","org":1001,"enable":"1","taxauthority":2001,"taxtimelimit":"halfyear","taxtimepoint":"after","startdate":"2020-01-01","jsyj":5000,"taxrate":6,"jmse":0}'),
('tcret_yhs_tax_account', 4, '{"id":4,"org":1001,"skssqq":"2024-03-01","skssqz":"2024-03-31","taxitem":"买卖合同","taxlimit":"month","taxation":"1","calctaxamount":500000,"taxrate":"0.3‰"}');
-- Tables of an older release that the upgrade service TcretCcxwsInfoDateUpgradeService fills in.
DROP TABLE IF EXISTS t_tcret_ccxws_info;
DROP TABLE IF EXISTS t_tcret_ccxws_zb_hb;
CREATE TABLE t_tcret_ccxws_info(fid BIGINT PRIMARY KEY, fsbbid VARCHAR(20), fislslf VARCHAR(1), fskssqq DATE, fskssqz DATE);
CREATE TABLE t_tcret_ccxws_zb_hb(fid BIGINT PRIMARY KEY, fsbbid VARCHAR(20), fstartdate DATE, fenddate DATE);
INSERT INTO t_tcret_ccxws_info VALUES (11, '900', '1', NULL, NULL);
INSERT INTO t_tcret_ccxws_zb_hb VALUES (21, '900', DATE '2024-01-01', DATE '2024-03-31'), (22, '900', DATE '2024-04-01', DATE '2024-06-30');
