package brariza.framework.coreext.pojo.data;

/**
 * DataSet을 변환함에 있어서 옵션
 */
public enum DataSetTransformOption {
	/** Default option (DO do convert and DO not ignore EOF) */
	DEFAULT,
	/** DO not convert */
	DO_NOT_CONVERT,
	/** Ignore EOF */
	IGNORE_EOF,
	/** DO not convert and ignore EOF */
	DO_NOT_CONVERT_AND_IGNORE_EOF
}
