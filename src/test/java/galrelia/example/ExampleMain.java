/*
 * Starts the example context, prints each Managed bean with its aliases, then prints greeter's
 * greeting and closes the context.
 */
package galrelia.example;

import java.util.Arrays;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Opens example-context.xml and shows what the loader registered.
 */
public class ExampleMain {
    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
        
        for (String name : context.getBeanNamesForType(Object.class)) {
            // Beans without Managed on their class, such as the context's own, are skipped.
            if (context.findAnnotationOnBean(name, Managed.class) != null) {
                System.out.println(name + " " + Arrays.toString(context.getAliases(name)));
            }
        }
        System.out.println(context.getBean("greeter", Greeter.class).greet("World"));
        context.close();
    }
}
