/*
 * Converts between IDataSet objects and flat byte arrays in both directions, using layout metadata
 * from the component metadata registry. That metadata is found either by component id and io
 * layout id, or by transaction id for the input or output side. Every public transform first calls
 * prepare(), which fills in any logger, registry, memory pool or encoding still unset, so the
 * setters are optional. Serializing methods write into a borrowed pool array, copy the written
 * bytes into a new exact-size array, and hand the borrowed array back in finally. Parsing methods
 * borrow a pool array as working space and map the transform option onto flag arguments.
 */
package brariza.framework.coreext.pojo.resolver.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import brariza.framework.core.component.IBizComponentMetaDataRegistry;
import brariza.framework.core.component.IIoLayoutMetaData;
import brariza.framework.core.component.IMethodMetaData;
import brariza.framework.core.data.IDataSet;
import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.log.LogManager;
import brariza.framework.core.service.front.IByteArrayMemoryPool;
import brariza.framework.core.service.front.IFrontDataTransformer;
import brariza.framework.core.transform.FlatTransformerUtil;
import brariza.framework.core.util.BufferReuseByteArrayOutputStream;
import brariza.framework.core.util.ByteArrayWrap;
import brariza.framework.core.util.PaddableDataOutputStream;
import brariza.framework.coreext.pojo.data.DataSetTransformOption;
import brariza.framework.coreext.pojo.resolver.IFlatTransformResolver;

import org.apache.commons.logging.Log;

/**
 * FlatFileStream 변환 리졸버 기본 구현.
 *
 */
public class DefaultFlatTransformResolver implements IFlatTransformResolver
{

    /** 인코딩 */
    protected String                        encoding;

    /** 컴포넌트 메타데이터 레지스트리 */
    protected IBizComponentMetaDataRegistry cmdRegistry;

    /** 바이트 배열 메모리풀 */
    protected IByteArrayMemoryPool          byteArrayMemoryPool;

    /**
     * 디폴트 인스턴스를 생성한다.
     * @return 디폴트 인스턴스
     */
    public static DefaultFlatTransformResolver createDefault()
    {
        // The instance starts with no registry, pool, encoding or logger; prepare() supplies each
        // of them on the first transform call.
        return new DefaultFlatTransformResolver();
    }

    /**
     * 기본 생성자
     */
    public DefaultFlatTransformResolver()
    {
    }

    /**
     * 인코딩을 설정한다.
     *
     * @param encoding 인코딩
     */
    public void setEncoding(String encoding)
    {
        // While encoding stays null, prepare() takes it from the registered front data
        // transformer; a value set here is never replaced by prepare().
        this.encoding = encoding;
    }

    /**
     * 컴포넌트 메타데이터 레지스트리를 설정한다.
     *
     * @param cmdRegistry 컴포넌트 메타데이터 레지스트리
     */
    public void setComponentMetaDataRegistry(IBizComponentMetaDataRegistry cmdRegistry)
    {
        // If this is never called, prepare() looks the registry up in the ComponentRegistry by its
        // fixed name on first use.
        this.cmdRegistry = cmdRegistry;
    }

    /**
     * 바이트 배열 메모리풀을 설정한다.
     *
     * @param byteArrayMemoryPool 바이트 배열 메모리풀
     */
    public void setByteArrayMemoryPool(IByteArrayMemoryPool byteArrayMemoryPool)
    {
        // Each transform borrows exactly one array from this pool and returns it in its finally
        // block, whether the call succeeds or fails.
        this.byteArrayMemoryPool = byteArrayMemoryPool;
    }

    /**
     * 생성하고자 하는 DataSet 의 대략적인 크기(길이)를 설정한다.
     *
     * @param lengthAbout 대략적인 크기(길이)
     */
    public void setLengthAbout(int lengthAbout)
    {
        // This value is passed to getByteArray in every transform call as the size of the scratch
        // array; the default is 1000.
        this.lengthAbout = lengthAbout;
    }

    /** 생성하고자 하는 DataSet 의 대략적인 크기(길이) */
    protected int  lengthAbout = 1000;

    /** 로거 */
    protected Log _logger;

    /**
     * 초기화한다. 기본 구현은 아무것도 하지 않는다.
     */
    public void init()
    {
    }

    /**
     * {@inheritDoc}
     *
     */
    public ByteArrayWrap transformByteArrayForIoLayout(String componentFqId, String ioLayoutId, IDataSet dataSet, IOnlineContext onlineCtx)
    {
        // Must run first, because the registry, pool, encoding and logger used below may still be
        // null on a freshly created instance.
        prepare();

        // Declared outside the try so finally can return it; if the metadata lookup throws before
        // borrowing, finally passes this initial null to returnByteArray.
        byte[] bodyBuffer = null;

        try
        {
            // Throws a RuntimeException naming both ids when no layout is registered; this happens
            // before any array is borrowed from the pool.
            IIoLayoutMetaData layoutMetaData = getIoLayoutMetaData(componentFqId, ioLayoutId);

            bodyBuffer = byteArrayMemoryPool.getByteArray(lengthAbout);

            // The output stream writes directly into the pooled array instead of allocating its
            // own.
            final BufferReuseByteArrayOutputStream bodyBOut = new BufferReuseByteArrayOutputStream(bodyBuffer);
            final PaddableDataOutputStream bodyPOut = new PaddableDataOutputStream(bodyBOut, encoding);

            if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformByteArrayForIoLayout(" + componentFqId + ", " + ioLayoutId
                + ") start ===================");
            // Writes each field of the data set in the order and format given by the layout's io
            // metadata, using the configured encoding.
            FlatTransformerUtil.transformDataSetToStream(onlineCtx, dataSet, layoutMetaData.getIoMetaData(), encoding,
                bodyPOut, _logger);
            // Flushes so that size() counts every byte the padding stream has written.
            bodyBOut.flush();

            // Number of bytes actually written, not the capacity of the pooled array. For example,
            // 120 written bytes in a 1000-byte pooled array gives a bodyLength of 120.
            int bodyLength = bodyBOut.size();
            if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformByteArrayForIoLayout(" + componentFqId + ", " + ioLayoutId
                + ") finish ===================");

            // Copies the bytes into a fresh array of exactly bodyLength. The result then owns its
            // data, which is still intact after the pooled array goes back to the pool in finally
            // and is reused.
            ByteBuffer bb = ByteBuffer.allocate(bodyLength);
            bb.put(bodyBOut.getByteArray(), 0, bodyLength);

            // A heap-allocated ByteBuffer's array() is its backing array of exactly bodyLength
            // bytes, so the wrapper covers the whole result with no trailing slack.
            byte[] bytes = bb.array();
            return new ByteArrayWrap(bytes);
        }
        catch (IOException e)
        {
            // Only IOException is wrapped here. A RuntimeException, such as a missing layout,
            // propagates unchanged.
            throw new RuntimeException("Can not convert Stream", e);
        }
        finally
        {
            byteArrayMemoryPool.returnByteArray(bodyBuffer);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public IDataSet transformDataSetForIoLayout(String componentFqId, String ioLayoutId, ByteArrayWrap byteArrayWrap, DataSetTransformOption option, IOnlineContext onlineCtx)
    {
        // Same lazy initialization as the serializing methods; it must come before the registry
        // and pool are used.
        prepare();

        byte[] buffer = null;
        try
        {
            // The inner catch wraps any Exception, including a missing layout, while the outer
            // finally still returns the buffer to the pool.
            try
            {
                IIoLayoutMetaData ioLayoutMetaData = getIoLayoutMetaData(componentFqId, ioLayoutId);

                buffer = byteArrayMemoryPool.getByteArray(lengthAbout);

                // Reads only the region of the wrapped array from getOffset() for getLength()
                // bytes, not the whole backing array.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(byteArrayWrap.getByteArray(), byteArrayWrap.getOffset(), byteArrayWrap.getLength()));
                if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformDataSetForIoLayout(" + componentFqId + ", " + ioLayoutId
                    + ", " + option + ") start ===================");

                IDataSet dataSet = null;

                // The option is mapped to the two trailing flags as follows: DO_NOT_CONVERT gives
                // (true, false), IGNORE_EOF gives (false, true), and DO_NOT_CONVERT_AND_IGNORE_EOF
                // gives (true, true). The comparisons call equals on the constants, so a null
                // option is safe here and reaches the else branch.
                if (DataSetTransformOption.DO_NOT_CONVERT.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, ioLayoutMetaData.getIoMetaData(), encoding,
                        buffer, _logger, true, false);
                }
                else if (DataSetTransformOption.IGNORE_EOF.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, ioLayoutMetaData.getIoMetaData(), encoding,
                        buffer, _logger, false, true);
                }
                else if (DataSetTransformOption.DO_NOT_CONVERT_AND_IGNORE_EOF.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, ioLayoutMetaData.getIoMetaData(), encoding,
                        buffer, _logger, true, true);
                }
                else
                {
                    // A null option, or any option not listed above, uses the overload without
                    // flags.
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, ioLayoutMetaData.getIoMetaData(), encoding,
                        buffer, _logger);
                }

                if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformDataSetForIoLayout(" + componentFqId + ", " + ioLayoutId
                    + ", " + option + ") finish ===================");

                return dataSet;
            }
            catch (Exception e)
            {
                // Every failure is reported under one message; the original exception is kept as
                // the cause for diagnosis.
                throw new RuntimeException("Can not transform ByteArrayWrap to IDataSet", e);
            }
        }
        finally
        {
            // Runs after the return value is computed or after the wrapper exception is thrown.
            byteArrayMemoryPool.returnByteArray(buffer);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public ByteArrayWrap transformByteArrayForTxIn(String txId, IDataSet dataSet, IOnlineContext onlineCtx)
    {
        // Same steps as transformByteArrayForIoLayout, except that the layout is taken from the
        // transaction's input io metadata.
        prepare();

        byte[] bodyBuffer = null;

        try
        {
            // Throws a RuntimeException with the txId when no method metadata is registered for
            // it.
            IMethodMetaData methodMetaData = getMethodMetaData(txId);

            bodyBuffer = byteArrayMemoryPool.getByteArray(lengthAbout);

            final BufferReuseByteArrayOutputStream bodyBOut = new BufferReuseByteArrayOutputStream(bodyBuffer);
            final PaddableDataOutputStream bodyPOut = new PaddableDataOutputStream(bodyBOut, encoding);

            if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformByteArrayForTxId(" + txId + ") start ===================");
            // Uses the input side of the transaction, unlike transformByteArrayForTxOut, which
            // uses the output side.
            FlatTransformerUtil.transformDataSetToStream(onlineCtx, dataSet, methodMetaData.getInputIoMetaData(), encoding,
                bodyPOut, _logger);
            bodyBOut.flush();

            int bodyLength = bodyBOut.size();
            if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformByteArrayForTxId(" + txId + ") finish ===================");

            // Copies out exactly bodyLength bytes so the result does not share the pooled array
            // that finally returns.
            ByteBuffer bb = ByteBuffer.allocate(bodyLength);
            bb.put(bodyBOut.getByteArray(), 0, bodyLength);

            byte[] bytes = bb.array();
            return new ByteArrayWrap(bytes);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Can not convert Stream", e);
        }
        finally
        {
            byteArrayMemoryPool.returnByteArray(bodyBuffer);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public IDataSet transformDataSetForTxIn(String txId, ByteArrayWrap byteArrayWrap, DataSetTransformOption option, IOnlineContext onlineCtx)
    {
        // Parses against the transaction's input io metadata, with the same option-to-flag mapping
        // as transformDataSetForIoLayout.
        prepare();

        byte[] buffer = null;
        try
        {
            try
            {
                // A missing transaction is caught by the inner catch below and rethrown with the
                // generic transform message.
                IMethodMetaData methodMetaData = getMethodMetaData(txId);

                buffer = byteArrayMemoryPool.getByteArray(lengthAbout);

                DataInputStream in = new DataInputStream(new ByteArrayInputStream(byteArrayWrap.getByteArray(), byteArrayWrap.getOffset(), byteArrayWrap.getLength()));
                if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformDataSetForTxIn(" + txId + ", " + option
                    + ") start ===================");

                IDataSet dataSet = null;

                // DO_NOT_CONVERT, IGNORE_EOF and their combination select the flag pairs (true,
                // false), (false, true) and (true, true) respectively.
                if (DataSetTransformOption.DO_NOT_CONVERT.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getInputIoMetaData(), encoding,
                        buffer, _logger, true, false);
                }
                else if (DataSetTransformOption.IGNORE_EOF.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getInputIoMetaData(), encoding,
                        buffer, _logger, false, true);
                }
                else if (DataSetTransformOption.DO_NOT_CONVERT_AND_IGNORE_EOF.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getInputIoMetaData(), encoding,
                        buffer, _logger, true, true);
                }
                else
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getInputIoMetaData(), encoding,
                        buffer, _logger);
                }

                if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformDataSetForTxIn(" + txId + ", " + option
                    + ") finish ===================");

                return dataSet;
            }
            catch (Exception e)
            {
                // The cause holds the specific error, for example the missing-metadata message
                // from getMethodMetaData.
                throw new RuntimeException("Can not transform ByteArrayWrap to IDataSet", e);
            }
        }
        finally
        {
            byteArrayMemoryPool.returnByteArray(buffer);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public ByteArrayWrap transformByteArrayForTxOut(String txId, IDataSet dataSet, IOnlineContext onlineCtx)
    {
        // Mirrors transformByteArrayForTxIn, except that it serializes with the transaction's
        // output io metadata.
        prepare();

        byte[] bodyBuffer = null;

        try
        {
            IMethodMetaData methodMetaData = getMethodMetaData(txId);

            bodyBuffer = byteArrayMemoryPool.getByteArray(lengthAbout);

            final BufferReuseByteArrayOutputStream bodyBOut = new BufferReuseByteArrayOutputStream(bodyBuffer);
            final PaddableDataOutputStream bodyPOut = new PaddableDataOutputStream(bodyBOut, encoding);

            if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformByteArrayForTxOut(" + txId + ") start ===================");

            // Uses the output side of the same IMethodMetaData that the Tx-in methods read the
            // input side from.
            FlatTransformerUtil.transformDataSetToStream(onlineCtx, dataSet, methodMetaData.getOutputIoMetaData(), encoding,
                bodyPOut, _logger);
            // Flushes before size() so the copied length includes all buffered bytes.
            bodyBOut.flush();

            int bodyLength = bodyBOut.size();
            if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformByteArrayForTxOut(" + txId + ") finish ===================");

            ByteBuffer bb = ByteBuffer.allocate(bodyLength);
            bb.put(bodyBOut.getByteArray(), 0, bodyLength);

            byte[] bytes = bb.array();
            return new ByteArrayWrap(bytes);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Can not convert Stream", e);
        }
        finally
        {
            byteArrayMemoryPool.returnByteArray(bodyBuffer);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public IDataSet transformDataSetForTxOut(String txId, ByteArrayWrap byteArrayWrap, DataSetTransformOption option, IOnlineContext onlineCtx)
    {
        // Mirrors transformDataSetForTxIn, except that it parses against the transaction's output
        // io metadata.
        prepare();

        byte[] buffer = null;
        try
        {
            try
            {
                IMethodMetaData methodMetaData = getMethodMetaData(txId);

                buffer = byteArrayMemoryPool.getByteArray(lengthAbout);

                DataInputStream in = new DataInputStream(new ByteArrayInputStream(byteArrayWrap.getByteArray(), byteArrayWrap.getOffset(), byteArrayWrap.getLength()));
                if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformDataSetForTxOut(" + txId + ", " + option
                    + ") start ===================");

                IDataSet dataSet = null;

                // Same option-to-flag mapping as the other parsing methods; a null option falls
                // through to the plain overload.
                if (DataSetTransformOption.DO_NOT_CONVERT.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getOutputIoMetaData(), encoding,
                        buffer, _logger, true, false);
                }
                else if (DataSetTransformOption.IGNORE_EOF.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getOutputIoMetaData(), encoding,
                        buffer, _logger, false, true);
                }
                else if (DataSetTransformOption.DO_NOT_CONVERT_AND_IGNORE_EOF.equals(option))
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getOutputIoMetaData(), encoding,
                        buffer, _logger, true, true);
                }
                else
                {
                    dataSet = FlatTransformerUtil.transformStreamToDataSet(onlineCtx, in, methodMetaData.getOutputIoMetaData(), encoding,
                        buffer, _logger);
                }

                if (_logger.isDebugEnabled()) _logger.debug("\n==================== transformDataSetForTxOut(" + txId + ", " + option
                    + ") finish ===================");

                return dataSet;
            }
            catch (Exception e)
            {
                // Wraps every failure, including a missing transaction, in one RuntimeException
                // and keeps the original as its cause.
                throw new RuntimeException("Can not transform ByteArrayWrap to IDataSet", e);
            }
        }
        finally
        {
            // Returns the borrowed array, which is still null if the failure came before
            // borrowing.
            byteArrayMemoryPool.returnByteArray(buffer);
        }
    }

    /**
     * 리졸버 내부 참조 변수를 초기화를 보장한다.
     */
    protected void prepare()
    {
        // Each dependency below is resolved only while its field is null, so values set through
        // the setters are kept.
        if (_logger == null) _logger = LogManager.getTransformLogger();

        if (cmdRegistry == null)
        {
            // The returned object is cast to the registry interface, so a component of another
            // type under this name fails here with a ClassCastException.
            cmdRegistry = (IBizComponentMetaDataRegistry) ComponentRegistry.lookup("nc.core.IBizComponentMetaDataRegistry");
        }

        if (byteArrayMemoryPool == null)
        {
            byteArrayMemoryPool = (IByteArrayMemoryPool) ComponentRegistry.lookup("nc.core.IByteArrayMemoryPool");
        }

        // The encoding is copied once from the front data transformer; later changes to that
        // transformer's encoding are not picked up by this instance.
        if (encoding == null)
        {
            IFrontDataTransformer frontDataTransformer = (IFrontDataTransformer) ComponentRegistry.lookup("nc.core.IFrontDataTransformer");
            encoding = frontDataTransformer.getEncoding();
        }
    }

    /**
     * 주어진 정보를 기반으로 입출력 레이아웃 메타데이터를 반환한다.
     *
     * @param componentFqId 애플리케이션 컴포넌트 정규화명
     * @param ioLayoutId 입출력 레이아웃 ID
     * @return ioLayoutMetaData 입출력 레이아웃 메타데이터
     * @exception RuntimeException 입출력 레이아웃 메타데이터가 없는 경우
     */
    protected IIoLayoutMetaData getIoLayoutMetaData(String componentFqId, String ioLayoutId)
    {
        // A null result from the registry is turned into an exception, so callers never receive
        // null metadata.
        IIoLayoutMetaData layoutMetaData = cmdRegistry.getIoLayoutMetaData(componentFqId, ioLayoutId);
        if (layoutMetaData == null) throw new RuntimeException("Can not get io layout meta data. [componentFqId=" + componentFqId
            + ", ioLayoutId=" + ioLayoutId + "]");

        return layoutMetaData;
    }

    /**
     * 주어진 정보를 기반으로 전문 레이아웃 메타데이터를 반환한다.
     *
     * @param txId 거래 ID
     * @return methodMetaData
     * @exception RuntimeException 전문 레이아웃 메타데이터가 없는 경우
     */
    protected IMethodMetaData getMethodMetaData(String txId)
    {
        // As with io layouts, a missing transaction raises an exception here instead of returning
        // null.
        IMethodMetaData methodMetaData = cmdRegistry.getMethodMetaData(txId);
        if (methodMetaData == null) throw new RuntimeException("Can not get method meta data. [txId=" + txId + "]");

        return methodMetaData;
    }
}
