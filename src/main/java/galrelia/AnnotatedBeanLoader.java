package galrelia;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * This BeanFactoryPostProcessor finds classes in a given location pattern that have been annotated 
 * with an annotation that have been registered with the loader.
 *
 */

public class AnnotatedBeanLoader implements ResourceLoaderAware, BeanFactoryPostProcessor {
    private ResourcePatternResolver resourceLoader;
    private String locationPattern;
    private String packagePrefix;
    
    private Map<Class<?>, IBeanConfigurer> beanConfigurers = new HashMap<Class<?>, IBeanConfigurer>();    
    
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {        
        Resource[] resources = this.getResources();
        
        // A null package prefix throws here, so set it before the factory is post-processed. For
        // example, "com.foo" becomes the path "com/foo".
        String pathPrefix = this.packagePrefix.replace('.', '/');
        for (int i = 0; i < resources.length; i++) {
            Resource resource = resources[i];
            
            String resourceName = this.findResourceName(resource, pathPrefix);
            
            if (resourceName != null) {
                // Nested classes keep their '$', as in "com.foo.Outer$Inner", which is the form
                // Class.forName expects.
                String className = resourceName.replace('/', '.').trim();
                this.registerIfAnnotated(beanFactory, className);
            }
        }
    }
    
    private Resource[] getResources() {
        Resource[] resources;
        
        try {
            resources = this.resourceLoader.getResources(this.locationPattern);
        } catch (IOException e) {
            // Unchecked, so a bad pattern stops context startup.
            throw new FatalBeanException("Cannot load resources from '" + this.locationPattern + "'", e);
        }
        
        return resources;
    }
    
    private String findResourceName(Resource resource, String pathPrefix) {
        try {
            // The last occurrence of the prefix after a '/' in the URL path marks where the class
            // name starts, so folders or jars whose own path holds the prefix are passed over. For
            // example, "/app/classes/com/foo/Bar.class" gives "com/foo/Bar", which becomes
            // "com.foo.Bar". Resources that are not .class files are skipped.
            int index = resource.getURL().getPath().lastIndexOf("/" + pathPrefix);
            if (index != -1 && resource.getURL().getPath().endsWith(".class")) {
                String resourceName = resource.getURL().getPath().substring(index + 1);
                resourceName = resourceName.substring(0, resourceName.length() - ".class".length());
                
                return resourceName;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }    
        
        return null;
    }
    
    private void registerIfAnnotated(ConfigurableListableBeanFactory beanFactory, String className) {
        // check that it is a Class we can load
        if (this.isClass(className)) {
            Class<?> clazz = loadClass(className);
            
            Annotation annotation = this.findAnnotation(clazz);
            if (annotation != null) {
                // findAnnotation only returns annotations whose type is a key here, so the
                // configurer is never null.
                IBeanConfigurer configurer = this.beanConfigurers.get(annotation.annotationType());
                
                // The bean factory must also be a BeanDefinitionRegistry, or this throws
                // ClassCastException.
                String name = configurer.register((BeanDefinitionRegistry) beanFactory, annotation, clazz);
                // Aliases are added after the definition exists, under the name the configurer
                // returned.
                this.registerAliases(beanFactory, name, annotation); 
            }
        }
    }
    
    private Class<?> loadClass(String className) {
        Class<?> clazz;
        
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return clazz;
    }
    
    private void registerAliases(ConfigurableListableBeanFactory beanFactory, String name, Annotation annotation) {
        try {
            // A missing aliases() method or a non-String[] result is ignored. An alias that the
            // bean factory rejects is thrown on, so the refresh fails.
            Method aliases = annotation.getClass().getDeclaredMethod("aliases");
            String[] aliasNames = (String[]) aliases.invoke(annotation);
            
            for (String alias : aliasNames) {
                beanFactory.registerAlias(name, alias);
            }
        } catch(ReflectiveOperationException | ClassCastException e) {   
            // do nothing if we didnt find an aliases() method on this annotation
        }
    }
    
    private boolean isClass(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
    
    private Annotation findAnnotation(Class<?> clazz) {
        // Only the first registered annotation found on the class is used; any others are ignored.
        for (Annotation annotation : clazz.getAnnotations()) { 
            if (this.beanConfigurers.containsKey(annotation.annotationType())) {
                return annotation;
            }
        }
        
        return null;
    }

    /**
     * This should be set by Spring when this bean is loaded, but can also be set
     * by the client manually.
     */
    public void setResourceLoader(ResourceLoader resourceLoader) {
        // The loader must be a ResourcePatternResolver, or this throws ClassCastException.
        // Application contexts are ResourcePatternResolvers.
        this.resourceLoader = (ResourcePatternResolver) resourceLoader;
    }

    /**
     * Set this to a string containing resources to be wildcard matched. Use Spring classpath notation
     *
     */
    public void setLocationPattern(String locationPattern) {
        this.locationPattern = locationPattern;
    }
    
    /**
     * This will set what the class name starts with for the classes to be registered as beans.
     * 
     */
    public void setPackagePrefix(String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }
    
    /**
     * This will set the list of annotations to be scanned for and the bean configurer to be used each annotation when detected.
     * @param beanConfigurers
     */
    public void setBeanConfigurers(Map<Class<?>, IBeanConfigurer> beanConfigurers) {
        // Replaces the whole map, so configurers set earlier are dropped.
        this.beanConfigurers = beanConfigurers;
    }
    
    /**
     * Same as setBeanConfigurers, but the annotations are given by their class names.
     */
    public void setNamedBeanConfigurers(Map<String, IBeanConfigurer> beanConfigurers) throws ClassNotFoundException {
        Map<Class<?>, IBeanConfigurer> configurers = new HashMap<Class<?>, IBeanConfigurer>();
        
        for (Map.Entry<String, IBeanConfigurer> entry : beanConfigurers.entrySet()) {
            // An unknown annotation class name throws before anything is stored, so the current
            // configurers stay unchanged.
            configurers.put(Class.forName(entry.getKey()), entry.getValue());
        }
        
        this.setBeanConfigurers(configurers);
    }
}
