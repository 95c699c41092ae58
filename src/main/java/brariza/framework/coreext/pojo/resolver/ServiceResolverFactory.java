/*
 * Holds one shared set of resolver strategies used around business component calls: database
 * access, component hooks, context copying, identity, flat transforms, async, delayed async and
 * batch. getInstance builds the singleton once. It prefers a factory registered in
 * ComponentRegistry under COMPONENT_ID, and otherwise creates one and calls init, which fills each
 * unset slot with a default. Setters replace a resolver on the shared instance, so later getter
 * callers receive the new one.
 */
package brariza.framework.coreext.pojo.resolver;

import brariza.framework.core.data.IIdentityGenerator;
import brariza.framework.core.ioc.ComponentRegistry;
import brariza.framework.coreext.pojo.resolver.impl.DefaultAsyncServiceResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultBatchResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultBizComponentResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultDBAccessableResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultDelayAsyncServiceResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultFlatTransformResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultIdentityResolver;
import brariza.framework.coreext.pojo.resolver.impl.DefaultOnlineContextResolver;

/**
 * Business Component AOP 수행 시 필요한 유틸리티를 제공하는 Resolver를 제공하는 factory
 * <pre>
 * 1. 개요        : Business Component AOP 수행 시 필요한 유틸리티를 제공하는 Resolver를 제공하는 factory,
 * </pre>
 */
public final class ServiceResolverFactory {

	/**
	 * Registry id that getInstance checks first; a factory found there is used as it is, and
	 * getInstance does not call init on it.
	 */
	private static String COMPONENT_ID = "nc.coreext.pojo.ServiceResolverFactory";
	
	/**
	 * Lock object for the one-time creation in getInstance.
	 */
	private static final Object syncObj = new Object();
	
	/**
	 * volatile so a thread that reads a non-null instance outside the lock also sees the fields
	 * set before publication, as double-checked locking requires.
	 */
	private static volatile ServiceResolverFactory instance;
	
	private IDBAccessableResolver dBAccessableResolver;
	private IBizComponentResolver bizComponentResolver;
	private IOnlineContextResolver onlineContextResolver;
	private IIdentityResolver identityResolver;
	private IIdentityGenerator identityGenerator;
	private IFlatTransformResolver flatTransformResolver;
	private IAsyncServiceResolver asyncServiceResolver;
	private IBatchResolver batchResolver;
	private IDelayAsyncServiceResolver delayAsyncServiceResolver;
	
	public static ServiceResolverFactory getInstance() {
		
		// Fast path: once the instance is set, no lock is taken.
		if(instance == null) {
			synchronized(syncObj){
				// Checked again under the lock, because another thread may have created the
				// instance while this one waited.
				if(instance == null) {
					if(ComponentRegistry.hasComponent(COMPONENT_ID)) {
						// Its resolver slots hold whatever the registered object was configured
						// with; init is not run on this path.
						instance = (ServiceResolverFactory)ComponentRegistry.lookup(COMPONENT_ID);
					}
					else {
						ServiceResolverFactory factory = new ServiceResolverFactory();
						// init runs before the field is assigned, so other threads never see a
						// factory with unfilled defaults through instance.
						factory.init();
						instance = factory;
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Fills only slots that are still null, so resolvers injected through setters before init are
	 * kept. A repeated call only touches slots that are null again.
	 */
	public void init() {
		if(dBAccessableResolver == null) dBAccessableResolver = DefaultDBAccessableResolver.createDefault();
		if(bizComponentResolver == null) bizComponentResolver = DefaultBizComponentResolver.createDefault();
		if(onlineContextResolver == null) onlineContextResolver = DefaultOnlineContextResolver.createDefault();
		if(identityResolver == null) identityResolver = DefaultIdentityResolver.createDefault();
		// Unlike the other slots, this default is not built by a createDefault call; it is looked
		// up from the registry entry nc.core.IdentityGenerator and cast.
		if(identityGenerator == null) identityGenerator = (IIdentityGenerator)ComponentRegistry.lookup("nc.core.IdentityGenerator");
		if(flatTransformResolver == null) flatTransformResolver = DefaultFlatTransformResolver.createDefault();
		if(asyncServiceResolver == null) asyncServiceResolver = DefaultAsyncServiceResolver.createDefault();
		if(delayAsyncServiceResolver == null) delayAsyncServiceResolver = DefaultDelayAsyncServiceResolver.createDefault();
		if(batchResolver == null) batchResolver = DefaultBatchResolver.createDefault();
	}
	
	public IDBAccessableResolver getDBAccessableResolver() {
		return dBAccessableResolver;
	}

	public void setDBAccessableResolver(IDBAccessableResolver dBAccessableResolver) {
		this.dBAccessableResolver = dBAccessableResolver;
	}

	public IBizComponentResolver getBizComponentResolver() {
		return bizComponentResolver;
	}

	public void setBizComponentResolver(IBizComponentResolver bizComponentResolver) {
		this.bizComponentResolver = bizComponentResolver;
	}

	public IOnlineContextResolver getOnlineContextResolver() {
		return onlineContextResolver;
	}

	public void setOnlineContextResolver(IOnlineContextResolver onlineContextResolver) {
		this.onlineContextResolver = onlineContextResolver;
	}

	public IIdentityResolver getIdentityResolver() {
		return identityResolver;
	}

	public void setIdentityResolver(IIdentityResolver identityResolver) {
		this.identityResolver = identityResolver;
	}

	public IIdentityGenerator getIdentityGenerator() {
		return identityGenerator;
	}
	
	public void setIdentityGenerator(IIdentityGenerator identityGenerator) {
		this.identityGenerator = identityGenerator;
	}

	public IBatchResolver getBatchResolver() {
		return batchResolver;
	}

	public void setBatchResolver(IBatchResolver batchResolver) {
		this.batchResolver = batchResolver;
	}

	public IAsyncServiceResolver getAsyncServiceResolver() {
		return asyncServiceResolver;
	}

	public void setAsyncServiceResolver(IAsyncServiceResolver asyncServiceResolver) {
		this.asyncServiceResolver = asyncServiceResolver;
	}

	public IFlatTransformResolver getFlatTransformResolver() {
		return flatTransformResolver;
	}

	public void setFlatTransformResolver(IFlatTransformResolver flatTransformResolver) {
		this.flatTransformResolver = flatTransformResolver;
	}

	public IDelayAsyncServiceResolver getDelayAsyncServiceResolver() {
		return delayAsyncServiceResolver;
	}

	public void setDelayAsyncServiceResolver(IDelayAsyncServiceResolver delayAsyncServiceResolver) {
		this.delayAsyncServiceResolver = delayAsyncServiceResolver;
	}
}
