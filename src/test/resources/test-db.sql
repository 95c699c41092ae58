RUNSCRIPT FROM 'classpath:brariza/coreext/sql/txFilterMapping.sql';
CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(20), QTY INT);
CREATE SEQUENCE ITEM_SEQ START WITH 100;
INSERT INTO ITEM VALUES (1, 'apple', 5), (2, 'pear', 7), (3, 'plum', 9);
