/*
 * Finds where a business service runs and gets the facade objects and JMS connection factories
 * used to call it. getTargetWasInstance maps a transaction id to a WAS instance by matching it
 * against regex patterns, which it builds once from the instance manager's application names; null
 * means the call stays on the local server. createFacadeObject passes that instance to
 * lookupFacadeHome, which uses the per-instance InitialContext from getInitialContext. Both the
 * context and the home are cached in static maps, keyed by instance id or a localhost key. On
 * failure, clearInitialContext drops both entries so that the single retry looks them up again.
 */
package brariza.framework.coreext.pojo.biz.base;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.jms.ConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.RollbackException;

import brariza.framework.core.data.IOnlineContext;
import brariza.framework.core.exception.SystemRuntimeException;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.core.parameter.IWasInstanceManager;
import brariza.framework.core.parameter.WasInstance;
import brariza.framework.core.service.internal.EJBContextWrapper;
import brariza.framework.core.service.internal.OnlineContextHelper;
import brariza.framework.core.util.BaseUtils;

/**
 * 업무 서비스를 찾는 유틸 클라스.
 * 
 */
public final class BizServiceLocator {
    /**
     * Key used in place of an instance id for the local server in both initialContextMap and
     * facadeHomeMap, so clearInitialContext(null) removes the matching local pair.
     */
    private static final String _WAS_LOCALHOST = "__localhost";
    /**
     * Resolved once when the class loads; getTargetWasInstance reads all instances from it only
     * while the pattern cache is still empty.
     */
    private static IWasInstanceManager wasInstanceManager = (IWasInstanceManager) ComponentRegistry.lookup("nc.core.IWasInstanceManager");
    /**
     * Maps each compiled application-name regex to the instances declaring that exact pattern
     * string; filled lazily by getTargetWasInstance and not cleared anywhere in this class.
     */
    private static Map<Pattern, List<WasInstance>> wasInstanceListMap = new ConcurrentHashMap<Pattern, List<WasInstance>>();
    
    /**
     * Source for picking one instance among several that serve the same pattern; it is seeded with
     * the current time in the static block.
     */
    private static Random r = new Random();
    static {
        r.setSeed(System.currentTimeMillis());
    }
    
    /**
     * Cached naming contexts, one per instance id plus one under the localhost key.
     */
    private static Map<String, InitialContext> initialContextMap = new ConcurrentHashMap<String, InitialContext>();
    /**
     * Cached facade homes under the same keys as initialContextMap, so that both can be dropped
     * together.
     */
    private static Map<String, Object> facadeHomeMap = new ConcurrentHashMap<String, Object>();
    /**
     * Stays null until the first facade is created, then holds TRUE if that home's create()
     * declares CreateException. The result is shared by every later call, whatever the target.
     */
    private static Boolean isEjbVersion2 = null;
    
    /**
     * 트랜잭션 ID의 패턴에 매칭되는 WAS Instance를 반환한다.
     * 단, localhost 로의 접근은 이 경우 local 서비스간 접속하도록 null return 처리한다.
     * 
     * @param targetTxId targetTxId
     * @return WasInstance
     */
    public static synchronized WasInstance getTargetWasInstance(String targetTxId) {
        // Null, empty and whitespace-only ids are rejected before any cache work; this exception
        // escapes createFacadeObject(String) because it is thrown outside that method's retry
        // block.
        if (targetTxId == null || targetTxId.trim().length() < 1) {
            throw new RuntimeException("Illegal Transaction id [" + targetTxId + "]");
        }
        
        // 현재 프레임워크 id가 localhost 이면 local 로 연계한다.
        if ("localhost".equals(BaseUtils.getFwkId())) {
            // When the framework id is "localhost", every transaction id resolves to the local
            // server and the pattern cache is never built.
            return null;
        }
        
        // 캐시 생성 되어 있지 않으면 생성한다.
        if (wasInstanceListMap.size() < 1) {
            // If the manager returns null, or every instance has a blank application name, the map
            // stays empty and this rebuild runs again on each call.
            List<WasInstance> list = wasInstanceManager.getAllWasInstances();
            if (list != null) {
                // 같은 패턴을 다시 컴파일 하지 않도록 map을 사용함.
                Map<String, Pattern> patternMap = new HashMap<String, Pattern>();
                for (WasInstance wasInstance : list) {
                    String applicationNames = wasInstance.getApplicationNames();
                    if (  applicationNames != null &&
                          applicationNames.trim().length() > 0 ) {
                        // Pattern does not override equals, so reusing one compiled object per
                        // distinct string is what lets instances with identical names share one
                        // map key and one list.
                        Pattern p = patternMap.get(applicationNames);
                        if (p == null) {
                            p = Pattern.compile(applicationNames);
                            patternMap.put(applicationNames, p);
                        }

                        List<WasInstance> wasInstanceList = wasInstanceListMap.get(p);
                        if (wasInstanceList == null) {
                            wasInstanceList = new ArrayList<WasInstance>(1);
                            wasInstanceListMap.put(p, wasInstanceList);
                        }

                        // 이중 등록 방어.
                        if (!wasInstanceList.contains(wasInstance)) {
                            wasInstanceList.add(wasInstance);
                        }
                    }
                }
            }
        }
        
        // wasInstnaceListMap 에서는 key가 pattern이기 때문에 pattern.matches() 를 통해서 find.
        List<WasInstance> wasInstanceList = null;
        // Every entry is scanned and the last matching one is kept, so when two patterns match the
        // same id, the chosen list depends on the map's iteration order.
        Iterator<Map.Entry<Pattern, List<WasInstance>>> entrys = wasInstanceListMap.entrySet().iterator();
        while (entrys.hasNext()) {
            Map.Entry<Pattern, List<WasInstance>> entry = entrys.next();
            // matches() requires the whole id to fit the pattern; for example, "AB.*" matches
            // "AB001" but not "XAB001".
            if (entry.getKey().matcher(targetTxId).matches()) {
                wasInstanceList = entry.getValue();
            }
        }
        
        // 매칭된 Instance가 없거나 자신의 Was이면 localhost 연결로 처리한다. 
        if (wasInstanceList == null || wasInstanceList.size() < 1) {
            // With no matching pattern, null is returned, and callers treat null as a local call.
            return null;
        }
        // If any instance in the matched list is this server, the call stays local even when other
        // instances could serve it.
        for (WasInstance wasInstance : wasInstanceList) {
            if (BaseUtils.getFwkId().equals(wasInstance.getWasInstanceId())) {
                return null;
            }
        }
        
        // Random하게 WAS를 선택하여 return한다. (Load Balancing 기능)
        return wasInstanceList.get(Math.abs(r.nextInt() % wasInstanceList.size()));
    }

    /**
     * JNDI를 찾아서 facade 객체를 생성하여 반환한다.
     *
     * @return facade Object
     * @throws Exception Exception
     */
    public static Object createFacadeObject() throws Exception {
        // A null instance selects the local facade without any transaction-id routing.
        return createFacadeObject(null, false);
    }
    
    static Object createFacadeObject(String txId) throws Exception {
        return createFacadeObject(getTargetWasInstance(txId), false);
    }

    /**
     * @param wasInstance wasInstance
     * @param isRetry isRetry
     * @return Object
     * @throws Exception Exception
     */
    private static Object createFacadeObject(WasInstance wasInstance, boolean isRetry) throws Exception {
        // Any exception from lookup, version detection or create() clears the cache entries and
        // retries once; a second failure is wrapped with the instance id, or "localhost".
        try {
            Object home = lookupFacadeHome(wasInstance);
            
            // home의 create() 가 CreateException 을 던지면 EJB 2.x 로 판단한다.
            if (isEjbVersion2 == null) {
                try {
                    // Only a public no-argument create() is examined; if there is none, the flag
                    // becomes FALSE and the looked-up home is used directly as the facade.
                    Method createMethod = home.getClass().getMethod("create");
                    Class<?>[] throwingClasses = createMethod.getExceptionTypes();
                    for (int i = 0; i < throwingClasses.length; i++) {
                        if (throwingClasses[i].equals(CreateException.class)) {
                            isEjbVersion2 = Boolean.TRUE;
                            break;
                        }
                    }
                    if (isEjbVersion2 == null) {
                        isEjbVersion2 = Boolean.FALSE;
                    }
                } catch (NoSuchMethodException ne) {
                    isEjbVersion2 = Boolean.FALSE;
                }
            }

            Object bean = null;
            // Under EJB 2.x, the home only creates the bean, so create() must be invoked;
            // otherwise the lookup result is already the business object.
            if (isEjbVersion2.equals(Boolean.TRUE)) {
                Method createMethod = home.getClass().getMethod("create");
                bean = createMethod.invoke(home);
            } else {
                bean = home;
            }
            return bean;
        } catch (Exception e) {
            // EJB Home을 얻는 중에 예외가 발생하였다면 캐싱된 InitialContext를 제거하고 한 번 재시도한다.
            clearInitialContext(wasInstance);
            if (! isRetry) {
                return createFacadeObject(wasInstance, true);
            } else {
                throw new RuntimeException("Can not lookup Facade of WAS[" + (wasInstance == null ? "localhost" : wasInstance.getWasInstanceId()) + "]", e);
            }
        }
    }

    /**
     * facade Home을 Lookup한다.
     * 주석※ 성능을 고려하여 targetWasInstance에 따라서 Caching 하고 Caching 된 주소를 재사용한다.
     * 
     * @param wasInstance wasInstance
     * @return Remote Facade의 Home
     * @throws NamingException NamingException
     */
    static Object lookupFacadeHome(WasInstance wasInstance) throws NamingException {
        // The context is obtained even when the home is cached, so a first call for a target
        // always creates its cached context.
        InitialContext initialContext = getInitialContext(wasInstance);
        Object facadeHome = null;
        if (wasInstance == null) {
            facadeHome = facadeHomeMap.get(_WAS_LOCALHOST);
            if (facadeHome == null) {
                // The local server uses the configured name online.ejb.facade.local; every remote
                // instance uses the single name online.ejb.facade.remote, resolved against its own
                // context.
                facadeHome = initialContext.lookup(BaseUtils.getConfiguration("online.ejb.facade.local"));
                // ConcurrentHashMap rejects null values, so a null lookup result fails here with
                // NullPointerException, which createFacadeObject handles like any other lookup
                // failure.
                facadeHomeMap.put(_WAS_LOCALHOST, facadeHome);
            }
        } else {
            facadeHome = facadeHomeMap.get(wasInstance.getWasInstanceId());
            if (facadeHome == null) {
                facadeHome = initialContext.lookup(BaseUtils.getConfiguration("online.ejb.facade.remote"));
                facadeHomeMap.put(wasInstance.getWasInstanceId(), facadeHome);
            }
        }
        return facadeHome;
    }

    /**
     * targetWasInstance에 맞는 InitialCotext를 반환한다.
     *
     * @param wasInstance wasInstance
     * @return InitialContext
     * @throws NamingException NamingException
     */
    public static InitialContext getInitialContext(WasInstance wasInstance) throws NamingException {
        InitialContext ic = null;
        if (wasInstance == null) {
            ic = initialContextMap.get(_WAS_LOCALHOST);
            if (ic == null) {
                // The local context takes its settings from the default JNDI environment.
                ic = new InitialContext();
                initialContextMap.put(_WAS_LOCALHOST, ic);
            }
        } else {
            ic = initialContextMap.get(wasInstance.getWasInstanceId());
            if (ic == null) {
                Hashtable<String, String> env = new Hashtable<String, String>();
                // Hashtable rejects null values, so the instance's URL, factory class, credential
                // and principal must all be non-null, or put throws NullPointerException.
                env.put(Context.PROVIDER_URL, wasInstance.getNamingContextUrl());
                env.put(Context.INITIAL_CONTEXT_FACTORY, wasInstance.getNamingContextFactoryClass());
                env.put(Context.SECURITY_CREDENTIALS, wasInstance.getNamingContextCredential());
                env.put(Context.SECURITY_PRINCIPAL, wasInstance.getNamingContextPrincipal());
                ic = new InitialContext(env);
                initialContextMap.put(wasInstance.getWasInstanceId(), ic);
            }
        }
        return ic;
    }

    /**
     * targetWasInstance에 해당하는 캐싱된 InitialCotext를 재사용할 수 없게 clear한다.
     *
     * @param wasInstance wasInstance
     */
    public static void clearInitialContext(WasInstance wasInstance) {
        InitialContext ic = null;
        if (wasInstance == null) {
            ic = initialContextMap.remove(_WAS_LOCALHOST);
            facadeHomeMap.remove(_WAS_LOCALHOST);
        } else {
            ic = initialContextMap.remove(wasInstance.getWasInstanceId());
            facadeHomeMap.remove(wasInstance.getWasInstanceId());
        }
        // Closing failures are ignored because the entry has already been removed and cannot be
        // reused.
        if (ic != null) {
            try {
                ic.close();
            } catch (NamingException e) {
                // close 실패는 무시한다.
            }
        }
    }
    
    /**
     * OnlineContext로부터 EJBContextWrapper를 얻는다.
     *
     * @param onlineCtx onlineCtx
     * @return EJBContextWrapper
     */
    public static EJBContextWrapper getEJBContextWrapper(IOnlineContext onlineCtx) {
        return OnlineContextHelper.getEJBContextWrapper(onlineCtx);
    }
    
    /**
     * 현재 트랜잭션이 rollback only 상태인지 확인한다. true일 경우 Exception이 발생한다.
     *
     * @throws RollbackException RollbackException
     * @param onlineCtx onlineCtx
     */
    public static void checkRollbackOnly(IOnlineContext onlineCtx) throws RollbackException {
        // Without a context there is no transaction to inspect, so the method returns normally.
        if (onlineCtx == null) {
            return;
        }
        boolean isRollbackOnly = false;
        try {
            EJBContextWrapper wrapper = getEJBContextWrapper(onlineCtx);
            // A missing wrapper is treated as not rollback-only.
            if (wrapper != null) {
                isRollbackOnly = wrapper.getEJBContext().getRollbackOnly();
            }
        } catch (IllegalStateException e) {
            // 트랜잭션 상태를 확인할 수 없는 경우이므로 false로 처리한다.
        }
        if (isRollbackOnly) {
            // RollbackException is a checked exception, so callers must declare or handle it.
            throw new RollbackException("This transaction is marked rollback only.");
        }
    }
    
    /**
     * Connection Factory를 반환한다.
     * 
     * @param ic ic
     * @param factoryName factoryName
     * @param classNameForFactory classNameForFactory
     * @return ConnectionFactory
     */
    public static ConnectionFactory getConnectionFactory(InitialContext ic, String factoryName, String classNameForFactory) {
        Class<?> clazz = null;
        try {
            // A null or empty class name narrows to the ConnectionFactory interface; otherwise the
            // named class is loaded, so a specific implementation type can be requested.
            clazz = (classNameForFactory == null || "".equals(classNameForFactory)) ? ConnectionFactory.class : Class.forName(classNameForFactory);
            // PortableRemoteObject 로 narrowing 한다.
            Object obj = PortableRemoteObject.narrow( ic.lookup(factoryName),
                                                        clazz );
            return (ConnectionFactory) obj;
        } catch (NamingException e) {
            // Message arguments are the factory name, the expected type, the cause message and
            // this class name, in that order.
            String[] msgArgs = new String[] {factoryName, ConnectionFactory.class.getName(), e.getLocalizedMessage(), BizServiceLocator.class.getName()};
            throw new SystemRuntimeException("SKFS1032", msgArgs, e);
        } catch (ClassNotFoundException e) {
            throw new SystemRuntimeException("SKFS1033", new String[] {factoryName, e.getLocalizedMessage(), BizServiceLocator.class.getName()}, e);
        } catch (ClassCastException cce) {
            // 클라스 형의 변환 중 예외가 발생되었습니다.
            String[] msgArgs = new String[] {clazz == null ? factoryName : clazz.getName(), ConnectionFactory.class.getName(), cce.getLocalizedMessage(), BizServiceLocator.class.getName()};
            throw new SystemRuntimeException("SKFS1034", msgArgs, cce);
        }

    }
    
    // XAConnectionFactory 를 반환한다.
    public static XAConnectionFactory getXAConnectionFactory(InitialContext ic, String factoryName, String classNameForFactory) {
        // Works like getConnectionFactory but defaults to XAConnectionFactory, and uses the same
        // message ids with XAConnectionFactory as the expected type.
        Class<?> clazz = null;
        try {
            clazz = (classNameForFactory == null || "".equals(classNameForFactory)) ? XAConnectionFactory.class : Class.forName(classNameForFactory);
            // PortableRemoteObject 로 narrowing 한다.
            Object obj = PortableRemoteObject.narrow(ic.lookup(factoryName), clazz);
            // A custom class that narrows successfully but is not an XAConnectionFactory fails at
            // this cast and also ends as SKFS1034.
            return (XAConnectionFactory) obj;
        } catch (NamingException e) {
            String[] msgArgs = new String[] {factoryName, XAConnectionFactory.class.getName(), e.getLocalizedMessage(), BizServiceLocator.class.getName()};
            throw new SystemRuntimeException("SKFS1032", msgArgs, e);
        } catch (ClassNotFoundException e) {
            throw new SystemRuntimeException("SKFS1033", new String[] {factoryName, e.getLocalizedMessage(), BizServiceLocator.class.getName()}, e);
        } catch (ClassCastException cce) {
            // 클라스 형의 변환 중 예외가 발생되었습니다.
            String[] msgArgs = new String[] {clazz == null ? factoryName : clazz.getName(), XAConnectionFactory.class.getName(), cce.getLocalizedMessage(), BizServiceLocator.class.getName()};
            throw new SystemRuntimeException("SKFS1034", msgArgs, cce);
        }
    }
}
