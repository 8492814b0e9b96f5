// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.ao;

import com.atlassian.activeobjects.tx.Transactional;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Honours {@link Transactional} as the host does: a plug-in bean with an interface that carries it is
 * wrapped in a proxy of its interfaces, so that each call runs in one transaction of the ActiveObjects
 * of the plug-in's {@code ao} module ({@link StandinActiveObjects#transaction}).
 */
public final class Transactions implements BeanPostProcessor {
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (AnnotationUtils.findAnnotation(bean.getClass(), Transactional.class) == null) {
            return bean;
        }
        ProxyFactory proxy = new ProxyFactory(bean);
        proxy.addAdvice((MethodInterceptor) call -> ((StandinActiveObjects) standin.Host.activeObjects()).transaction(call::proceed));
        return proxy.getProxy(bean.getClass().getClassLoader());
    }
}
