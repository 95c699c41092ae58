-- Service filter mapping table read by DynamicMappingServiceFilterManager (DB mode)
-- through statement coreext.txFilterMapping.selectAll (txFilterMapping-sqlmap.xml).
-- APP_REGEX: regex matched against the txId. Either FILTER_BEAN_ID (an IServiceFilter bean id)
-- or the PREV/POST/ERR_POST component and method ids of a delegation filter. Flags are 'Y' or 'N'.
CREATE TABLE TX_FILTER_MAPPING (
    FILTER_ID             VARCHAR(50)   NOT NULL,
    FILTER_DESC           VARCHAR(200),
    APP_REGEX             VARCHAR(200)  NOT NULL,
    FILTER_BEAN_ID        VARCHAR(100),
    MAIN_YN               CHAR(1)       DEFAULT 'Y' NOT NULL,
    LINK_YN               CHAR(1)       DEFAULT 'N' NOT NULL,
    DEFERRED_YN           CHAR(1)       DEFAULT 'N' NOT NULL,
    PREV_COMPONENT_ID     VARCHAR(200),
    PREV_METHOD_ID        VARCHAR(100),
    POST_COMPONENT_ID     VARCHAR(200),
    POST_METHOD_ID        VARCHAR(100),
    ERR_POST_COMPONENT_ID VARCHAR(200),
    ERR_POST_METHOD_ID    VARCHAR(100),
    ERR_POST_FAIL_IG_YN   CHAR(1)       DEFAULT 'N' NOT NULL,
    CONSTRAINT PK_TX_FILTER_MAPPING PRIMARY KEY (FILTER_ID)
);
