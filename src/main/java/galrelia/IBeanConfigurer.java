package galrelia;

import java.lang.annotation.Annotation;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * Registers a bean definition for a class that AnnotatedBeanLoader found with the annotation
 * this configurer was registered for.
 *
 */
public interface IBeanConfigurer {
    /**
     * Registers the class with the registry and returns the name of the bean, which the
     * annotation's aliases are then added to.
     */
    String register(BeanDefinitionRegistry registry, Annotation annotation, Class<?> clazz);
}
