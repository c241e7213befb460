/*
 * Works out a bean name for an annotated class: the annotation's name() value when it exists and
 * is non-empty, otherwise the short class name with its first letter lowercased.
 */
package galrelia;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * This contains some helpful methods for config implementations of {@link IBeanConfigurer}
 *
 */

public class ConfigurerHelper {
    /**
     * Determines the name that the bean will be bound to.
     */
    public static String getName(Annotation annotation, Class<?> clazz) {
        Method nameMethod = getNameMethod(annotation);
        
        String name = getNameFromMethod(annotation, nameMethod);
        // A null or empty name() result falls back to the derived name, so an empty default in the
        // annotation means "use the class name".
        if (name == null || name.length() == 0) {
           name = createName(clazz);
        }
        
        return name;
    }
    
    private static String getNameFromMethod(Annotation annotation, Method nameMethod) {
        if (nameMethod == null) {
            return null;
        }
        
        try {
            return (String) nameMethod.invoke(annotation);
        } catch (Exception e) {
            // Any failure here, including a ClassCastException from a non-String name(), is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
    
    private static Method getNameMethod(Annotation annotation) {
        Method nameMethod;
        
        try {
            nameMethod = annotation.getClass().getDeclaredMethod("name");
        } catch(NoSuchMethodException e) {
            // This is thrown when the annotation has no name() method.
            return null;
        }
        
        return nameMethod;
    }
    
    private static String createName(Class<?> clazz) {
        String name = getShortClassName(clazz);
        
        // lowercase first letter
        name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        
        return name;
    }
    
    private static String getShortClassName(Class<?> clazz) {
        char[] chars = clazz.getName().toCharArray();
        
        int lastDot = 0;
        // A '$' becomes '.' only after its own check, so it never moves lastDot and nested class
        // names keep their outer class part.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '.') {
                lastDot = i + 1;
            }
            else if (chars[i] == '$') {
                chars[i] = '.';
            }
        }
        
        return new String(chars, lastDot, chars.length - lastDot);
    }
}
