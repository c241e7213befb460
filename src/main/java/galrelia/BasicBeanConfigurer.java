/*
 * Registers a bean definition for an annotated class under the name that ConfigurerHelper picks,
 * then returns that name so the caller can attach aliases; the definition itself comes from the
 * overridable createBeanDefinition.
 */
package galrelia;

import java.lang.annotation.Annotation;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class BasicBeanConfigurer implements IBeanConfigurer {
    public String register(BeanDefinitionRegistry registry, Annotation annotation, Class<?> clazz) {
        String name = ConfigurerHelper.getName(annotation, clazz);
        RootBeanDefinition def = this.createBeanDefinition(clazz, annotation);
        registry.registerBeanDefinition(name, def);
        
        return name;
    }
    
    /**
     * Template method
     */
    protected RootBeanDefinition createBeanDefinition(Class<?> clazz, Annotation annotation) {
        // The default definition autowires bean properties by name; subclasses override this to
        // build a different definition from the class and annotation.
        return new RootBeanDefinition(clazz, RootBeanDefinition.AUTOWIRE_BY_NAME);
    }
}
