package brariza.framework.core.ioc;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 프레임워크 컴포넌트 레지스트리.
 * <p>
 * 시스템 프로퍼티 {@value #CONTEXT_PROPERTY}에 지정된 classpath 상의 Spring XML(기본값 {@value #DEFAULT_CONTEXT})을
 * 처음 사용할 때 한 번 읽고, 그 bean id로 컴포넌트를 찾는다. JVM 종료 시 컨텍스트를 닫는다(destroy-method 호출).
 */
public final class ComponentRegistry {

    /** 컨텍스트 위치를 지정하는 시스템 프로퍼티 */
    public static final String CONTEXT_PROPERTY = "brariza.context";

    /** 기본 컨텍스트 위치 */
    public static final String DEFAULT_CONTEXT = "brariza-context.xml";

    private static volatile ClassPathXmlApplicationContext context;

    private static volatile boolean ready;

    private ComponentRegistry() {
    }

    /**
     * 컴포넌트를 찾는다.
     * 
     * @param id 컴포넌트(bean) ID
     * @return 컴포넌트
     * @throws org.springframework.beans.BeansException 없는 ID이거나 생성에 실패한 경우
     */
    public static Object lookup(String id) {
        return getContext().getBean(id);
    }

    /**
     * 컴포넌트가 등록되어 있는지 검사한다.
     * 
     * @param id 컴포넌트(bean) ID
     * @return 등록 여부
     */
    public static boolean hasComponent(String id) {
        return getContext().containsBean(id);
    }

    private static ClassPathXmlApplicationContext getContext() {
        if (ready) {
            return context;
        }
        synchronized (ComponentRegistry.class) {
            // 컨텍스트를 만드는 중에 bean 초기화에서 다시 찾는 경우(같은 스레드)에는 만들고 있는 컨텍스트를 돌려준다.
            if (context == null) {
                String location = System.getProperty(CONTEXT_PROPERTY, DEFAULT_CONTEXT);
                ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] { location }, false);
                context = ctx;
                try {
                    ctx.refresh();
                } catch (RuntimeException e) {
                    context = null;
                    throw e;
                }
                ctx.registerShutdownHook();
                ready = true;
            }
            return context;
        }
    }
}
