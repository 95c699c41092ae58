/*
 * Runs batch operations on a remote scheduler over JMX: it starts a job with parameters and an
 * online context, waits for a job execution to end, and reads the job's return code and return
 * values. Each public call first checks the scheduler settings, then opens a fresh connector and
 * invokes the named operation on the configured MBean. The connector is closed in finally. The
 * address and MBean name come from the setters, or from application properties when init() runs
 * and they are still null. Failures are rethrown as RuntimeException, and an MBeanException's
 * target exception is unwrapped when one is present.
 */
package brariza.framework.coreext.pojo.resolver.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.util.AppUtils;
import brariza.framework.core.util.BaseUtils;
import brariza.framework.coreext.pojo.resolver.IBatchResolver;

import org.apache.commons.lang.StringUtils;

/**
 * JMX를 통해 원격 스케줄러의 배치잡을 호출한다.
 */
public class DefaultJmxBasedBatchResolver implements IBatchResolver {

    /**
     * @return default resolver.
     */
    public static IBatchResolver createDefault() {
        DefaultJmxBasedBatchResolver resolver = new DefaultJmxBasedBatchResolver();
        // A new instance has both fields null, so init() reads both of them from properties.
        resolver.init();
        return resolver;
    }

    /**
     * Environment key given to JMXConnectorFactory, with connectTimeout boxed as a Long.
     */
    public static final String CONNECTION_TIMEOUT = "jmx.remote.x.server.connection.timeout";

    /**
     * Must be a JMX service URL string, because createJMXConnector parses it with JMXServiceURL.
     */
    private String schedulerAddress;
    private String schedulerMbeanName;

    /**
     * 배치잡 호출을 위한 원격 주소 설정
     * @param schedulerAddress The schedulerAddress to set.
     */
    public void setSchedulerAddress(String schedulerAddress) {
        this.schedulerAddress = schedulerAddress;
    }

    /**
     * 배치잡 호출을 위한 Mbean이름 설정
     * @param schedulerMbeanName The schedulerMbeanName to set.
     */
    public void setSchedulerMbeanName(String schedulerMbeanName) {
        this.schedulerMbeanName = schedulerMbeanName;
    }

    /**
     * Milliseconds, used both as the environment value and as the wait limit in
     * createJMXConnector, so the default gives 10 seconds.
     */
    private long connectTimeout = 10000;

    /**
     * 설정되지 않은 스케줄러 주소와 Mbean이름을 프로퍼티에서 읽어 설정
     */
    public void init() {
        if (schedulerAddress == null) {
            // The property key ends with BaseUtils.getFwkId(), so each framework id can point to
            // its own scheduler. If this leaves the address blank, checkAvailable rejects every
            // later call.
            setSchedulerAddress(AppUtils.getProperty("brariza.ondemand.batch.scheduler." + BaseUtils.getFwkId()));
        }
        if (schedulerMbeanName == null) {
            setSchedulerMbeanName(AppUtils.getProperty("brariza.ondemand.batch.schedulerMbean"));
        }
    }

    /**
     * Bean 제거
     */
    public void destroy() {
        // do nothing.
    }

    /*
     * (non-Javadoc)
     * @see brariza.framework.coreext.pojo.resolver.IBatchResolver#callBatchJob(java.lang.String,
     *      java.util.Map, brariza.framework.core.data.IOnlineContext)
     */
    public String callBatchJob(String jobId, Map<String, String> jobParameters, IOnlineContext onlineCtx) {
        // Fails before the context is touched or a connection is opened.
        checkAvailable();
        // Keeps the map reference held before the swap below, so finally can put the caller's
        // attributes back whether the invoke succeeds or throws.
        final Map<String, Object> onlineCtxAttrTemp = onlineCtx.getAttributesAll();
        JMXConnector jmxc = null;
        try {
            jmxc = createJMXConnector();
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

            // batch 파라미터 재 정의
            Map<String, String> jobParametersNew = resolveCallBatchJobParam(jobId, jobParameters, onlineCtx);

            // OnlineContext내의 attribute를 filter 후 변경
            Map<String, Object> newOCAttributes = filterOnlineContextAttributes(onlineCtx);
            // A null from the filter becomes an empty LinkedHashMap, so the context sent to the
            // scheduler carries no attributes at all.
            onlineCtx.setAttributesAll(newOCAttributes == null ? new LinkedHashMap<String, Object>() : newOCAttributes);

            // batch 실행후 jobExecutionId 를 return
            return (String) invoke(mbsc, "callBatchJob", new Object[] { jobId, jobParametersNew, onlineCtx }, new String[] {
                    String.class.getName(), Map.class.getName(), IOnlineContext.class.getName() });

        } catch (MBeanException e) {
            // The target exception is what the remote operation itself threw, so wrapping it
            // directly shows the scheduler's real cause rather than the JMX wrapper.
            Throwable te = e.getTargetException();
            if (te != null) {
                throw new RuntimeException("callBatchJob() invoke fail. jobId=" + jobId + ", attributes=" + jobParameters, te);
            } else {
                throw new RuntimeException("callBatchJob() invoke fail. jobId=" + jobId + ", attributes=" + jobParameters, e);
            }
        } catch (Exception e) {
            throw new RuntimeException("callBatchJob() invoke fail. jobId=" + jobId + ", attributes=" + jobParameters, e);
        } finally {
            // OnlineContext를 원래대로 원복
            onlineCtx.setAttributesAll(onlineCtxAttrTemp);

            // jmx connection 해제
            close(jmxc);
        }
    }

    /*
     * (non-Javadoc)
     * @see brariza.framework.coreext.pojo.resolver.IBatchResolver#waitJobEnd(java.lang.String, long)
     */
    public void waitJobEnd(String jobExecutionId, long timeout) {
        checkAvailable();
        JMXConnector jmxc = null;
        try {
            jmxc = createJMXConnector();
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

            // batch 완료  대기
            invoke(mbsc, "waitJobEnd", new Object[] { jobExecutionId, timeout }, new String[] {
                    String.class.getName(),
                    long.class.getName() });

        } catch (MBeanException e) {
            Throwable te = e.getTargetException();
            if (te != null) {
                throw new RuntimeException("waitJobEnd() invoke fail. jobExecutionId=" + jobExecutionId + ", timeout=" + timeout, te);
            } else {
                throw new RuntimeException("waitJobEnd() invoke fail. jobExecutionId=" + jobExecutionId + ", timeout=" + timeout, e);
            }
        } catch (Exception e) {
            throw new RuntimeException("waitJobEnd() invoke fail. jobExecutionId=" + jobExecutionId + ", timeout=" + timeout, e);
        } finally {
            // jmx connection 해제
            close(jmxc);
        }
    }

    /*
     * (non-Javadoc)
     * @see brariza.framework.coreext.pojo.resolver.IBatchResolver#getJobReturnCode(java.lang.String)
     */
    public int getJobReturnCode(String jobExecutionId) {
        checkAvailable();
        JMXConnector jmxc = null;
        try {
            // The remote result is cast to Integer and unboxed. A null result raises
            // NullPointerException, and the generic catch wraps it like any other failure.
            jmxc = createJMXConnector();
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

            // return code 반환
            return ((Integer) invoke(mbsc, "getJobReturnCode", new Object[] { jobExecutionId }, new String[] { String.class
                    .getName() }))
                    .intValue();

        } catch (MBeanException e) {
            Throwable te = e.getTargetException();
            if (te != null) {
                throw new RuntimeException("getJobReturnCode() invoke fail. jobExecutionId=" + jobExecutionId, te);
            } else {
                throw new RuntimeException("getJobReturnCode() invoke fail. jobExecutionId=" + jobExecutionId, e);
            }
        } catch (Exception e) {
            throw new RuntimeException("getJobReturnCode() invoke fail. jobExecutionId=" + jobExecutionId, e);
        } finally {
            // jmx connection 해제
            close(jmxc);
        }
    }

    /*
     * (non-Javadoc)
     * @see brariza.framework.coreext.pojo.resolver.IBatchResolver#getJobReturnValues(java.lang.String)
     */
    public Properties getJobReturnValues(String jobExecutionId) {
        // A null remote result is returned as null. A result of the wrong type raises
        // ClassCastException, which the generic catch wraps.
        checkAvailable();
        JMXConnector jmxc = null;
        try {
            jmxc = createJMXConnector();
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

            // return values 반환
            return (Properties) invoke(mbsc, "getJobReturnValues", new Object[] { jobExecutionId }, new String[] { String.class
                    .getName() });

        } catch (MBeanException e) {
            Throwable te = e.getTargetException();
            if (te != null) {
                throw new RuntimeException("getJobReturnValues() invoke fail. jobExecutionId=" + jobExecutionId, te);
            } else {
                throw new RuntimeException("getJobReturnValues() invoke fail. jobExecutionId=" + jobExecutionId, e);
            }
        } catch (Exception e) {
            throw new RuntimeException("getJobReturnValues() invoke fail. jobExecutionId=" + jobExecutionId, e);
        } finally {
            // jmx connection 해제
            close(jmxc);
        }
    }

    /**
     * With commons-lang isBlank, a value that is null, empty or only whitespace counts as missing.
     */
    private void checkAvailable() {
        // 원격주소 유무 확인
        if (StringUtils.isBlank(schedulerAddress) || StringUtils.isBlank(schedulerMbeanName)) {
            throw new RuntimeException("Scheduler information is invalid. schedulerAddress=" + schedulerAddress
                    + ", schedulerMbeanName=" + schedulerMbeanName);
        }
    }

    /**
     * callBatchJob에 전달된 파라미터의 내용을 변경하고 싶을 경우 이 메소드를 오버라이드한다
     * @param jobId jobId
     * @param jobParameters jobParamter
     * @param onlineCtx OnlineContext
     * @return 다시 정의된 paramter 객체
     */
    protected Map<String, String> resolveCallBatchJobParam(String jobId, Map<String, String> jobParameters,
            IOnlineContext onlineCtx) {
        // 기본 구현은 변경 없이 그대로 반환한다
        return jobParameters;
    }

    /**
     * OnlineContext내의 attribute중 배치수행시 전달할 attribute를 선별한다
     * Serializable하지 않은 attribute중 물리적 이동 시 전달할 필요가 없는 attribute를 filtering하는 메소드이다.
     * null 반환 시 기존의 attributes를 모두 삭제하는 경우이다 초기화하고자 하는 경우에 아무정보가 없는 빈 hashmap 객체를 반환해주자.
     * @param onlineCtx OnlineContext
     * @return 실행결과
     */
    protected Map<String, Object> filterOnlineContextAttributes(IOnlineContext onlineCtx) {
        // default implementation.
        return null;
    }

    // ------------------------------------------------------------ JMX 사용하는 메소드들
    private JMXConnector createJMXConnector() throws IOException {
        HashMap<String, Object> environment = new HashMap<String, Object>();
        environment.put(CONNECTION_TIMEOUT, connectTimeout);

        // A malformed address throws MalformedURLException, which is an IOException, so callers
        // wrap it through their generic catch.
        JMXServiceURL url = new JMXServiceURL(schedulerAddress);
        // 연결 대기를 connectTimeout으로 제한한다 (connector 클라이언트에는 연결 타임아웃 설정이 없다)
        final JMXConnector jmxc = JMXConnectorFactory.newJMXConnector(url, environment);
        // The blocking connect runs on its own thread, so the caller can give up after
        // connectTimeout instead of waiting as long as the connect takes.
        FutureTask<JMXConnector> connect = new FutureTask<JMXConnector>(() -> {
            jmxc.connect();
            // Thread.interrupted() checks and clears the flag that cancel(true) sets. If the
            // connect finishes only after the caller has timed out, the connector is closed here
            // rather than left open with no owner.
            if (Thread.interrupted()) { // 타임아웃으로 포기된 뒤에 연결된 경우
                close(jmxc);
            }
            return jmxc;
        });
        Thread thread = new Thread(connect, "jmx-connect-" + schedulerAddress);
        // As a daemon thread, a connect that hangs does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        try {
            // With the default 10000, this throws TimeoutException after 10 seconds without a
            // connection.
            return connect.get(connectTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // cancel(true) interrupts the worker, which is the signal checked after
            // jmxc.connect().
            connect.cancel(true);
            if (e instanceof InterruptedException) {
                // Puts back the caller's interrupt status, which the InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            // For an ExecutionException the cause is the connect's own failure. A timeout or
            // interrupt is passed on as it is.
            throw new IOException("JMX connect fail. schedulerAddress=" + schedulerAddress, e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    /**
     * Takes null for the case where createJMXConnector threw before any connector existed.
     */
    private void close(JMXConnector jmxc) {
        if (jmxc != null)
            try {
                // An IOException on close is dropped, so the cleanup in finally cannot replace the
                // result or an earlier exception.
                jmxc.close();
            } catch (IOException e) {
                // do nothing.
            }
    }

    private Object invoke(MBeanServerConnection mbsc, String operationName, Object[] parameters, String[] parameterTypes)
            throws Exception {
        // The ObjectName is parsed on each call. A bad MBean name throws
        // MalformedObjectNameException, which callers wrap through their generic catch.
        return mbsc.invoke(new ObjectName(schedulerMbeanName), operationName, parameters, parameterTypes);
    }
}
