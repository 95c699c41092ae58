/*
 * Declares conversion between DataSets and flat byte arrays in both directions, for three kinds of
 * layout: an I/O layout named by component id and layout id, a transaction's input, and a
 * transaction's output. Each byte-to-DataSet method also takes a DataSetTransformOption. Every
 * method receives the online context.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.util.ByteArrayWrap;
import brariza.framework.coreext.pojo.data.DataSetTransformOption;

/**
 * Flat Transform을 수행하도록 하는 Interface
 * <pre>
 * 1. 개요        : Flat Transform을 수행하도록 하는 Interface
 * </pre>
 */
public interface IFlatTransformResolver {
	
	public ByteArrayWrap transformByteArrayForIoLayout(String componentFqId, String ioLayoutId, IDataSet dataSet, IOnlineContext onlineCtx);
	
	public IDataSet transformDataSetForIoLayout(String componentFqId, String ioLayoutId, ByteArrayWrap byteArray, DataSetTransformOption option, IOnlineContext onlineCtx);
	
	public ByteArrayWrap transformByteArrayForTxIn(String txId, IDataSet dataSet, IOnlineContext onlineCtx);
	
	public IDataSet transformDataSetForTxIn(String txId, ByteArrayWrap byteArray, DataSetTransformOption option, IOnlineContext onlineCtx);
	
	public ByteArrayWrap transformByteArrayForTxOut(String txId, IDataSet dataSet, IOnlineContext onlineCtx);
	
	public IDataSet transformDataSetForTxOut(String txId, ByteArrayWrap byteArray, DataSetTransformOption option, IOnlineContext onlineCtx);
}
