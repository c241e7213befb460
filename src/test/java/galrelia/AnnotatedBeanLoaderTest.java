/*
 * Tests AnnotatedBeanLoader as a bean factory post-processor on a GenericApplicationContext that
 * scans the fixtures' class files, then checks the bean names, aliases and wiring the refreshed
 * context holds. Before each test, declareLoader sets the resource loader, location pattern and
 * package prefix. Each test then sets its configurers, usually through the refresh helper, and
 * refreshes the context once. The loader only acts when the context refreshes.
 */
package galrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import galrelia.example.Greeter;
import galrelia.fixtures.Client;
import galrelia.fixtures.Marker;
import galrelia.fixtures.Registered;
import galrelia.fixtures.Store;

public class AnnotatedBeanLoaderTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh loader and
     * context.
     */
    private final AnnotatedBeanLoader loader = new AnnotatedBeanLoader();
    /**
     * A GenericApplicationContext can be refreshed only once, so each test calls refresh a single
     * time.
     */
    private final GenericApplicationContext context = new GenericApplicationContext();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void declareLoader() {
        // The context resolves the location pattern into class-file resources.
        this.loader.setResourceLoader(this.context);
        // The classpath*: prefix searches every classpath root, not just the first that matches.
        this.loader.setLocationPattern("classpath*:galrelia/fixtures/**/*.class");
        this.loader.setPackagePrefix("galrelia.fixtures");
        // Registered here so the loader runs during refresh, before any bean is created.
        this.context.addBeanFactoryPostProcessor(this.loader);
    }

    /**
     * Maps Registered to the configurer under test and Marker to a plain BasicBeanConfigurer, then
     * refreshes.
     */
    private void refresh(IBeanConfigurer configurer) {
        Map<Class<?>, IBeanConfigurer> configurers = new HashMap<Class<?>, IBeanConfigurer>();
        configurers.put(Registered.class, configurer);
        configurers.put(Marker.class, new BasicBeanConfigurer());
        this.loader.setBeanConfigurers(configurers);
        this.context.refresh();
    }

    @Test
    public void scansAndRegistersAnnotatedClassesFromXml() {
        // Builds a separate context. Greeter gets its Greeting wired in, and ExampleMain, which
        // carries no Managed annotation, is left out.
        ClassPathXmlApplicationContext example = new ClassPathXmlApplicationContext("example-context.xml");
        
        // "Hello, World" comes from Greeting.text, and Greeter appends the "!".
        assertEquals("Hello, World!", example.getBean("greeter", Greeter.class).greet("World"));
        assertTrue(example.containsBean("greeting"));
        assertFalse(example.containsBean("exampleMain"));
        example.close();
    }

    @Test
    public void namedConfigurersKeepEarlierOnesWhenAClassIsUnknown() throws Exception {
        // This first mapping must survive the failed call below.
        this.loader.setNamedBeanConfigurers(Collections.<String, IBeanConfigurer>singletonMap(
                Registered.class.getName(), new BasicBeanConfigurer()));
        try {
            this.loader.setNamedBeanConfigurers(Collections.<String, IBeanConfigurer>singletonMap(
                    "galrelia.fixtures.Missing", new BasicBeanConfigurer()));
            // Reached only if the unknown class name were accepted.
            fail();
        } catch (ClassNotFoundException e) {
            // expected
        }
        // Only the Registered mapping is in effect, so store is registered but outer.Tagged is
        // not.
        this.context.refresh();
        
        assertTrue(this.context.containsBean("store"));
        assertFalse(this.context.containsBean("outer.Tagged"));
    }

    @Test
    public void aliasesNameTheBean() {
        this.refresh(new BasicBeanConfigurer());
        
        // The aliases db and repository resolve to the same singleton as store.
        assertSame(this.context.getBean("store"), this.context.getBean("db"));
        assertSame(this.context.getBean("store"), this.context.getBean("repository"));
        // A bean whose annotation lists no aliases gets an empty array.
        assertArrayEquals(new String[0], this.context.getAliases("outer.Tagged"));
    }

    @Test
    public void classesFolderBelowAPathHoldingThePrefixIsScanned() throws Exception {
        // The classes folder's own path contains galrelia/fixtures, so the package prefix appears
        // twice in the file's full path.
        File classes = new File(this.folder.getRoot(), "galrelia/fixtures/classes");
        File store = new File(classes, "galrelia/fixtures/Store.class");
        store.getParentFile().mkdirs();
        Files.copy(Store.class.getResourceAsStream("Store.class"), store.toPath());
        // A file: pattern replaces the classpath scan, so only the copied Store.class is found.
        this.loader.setLocationPattern("file:" + classes + "/**/*.class");
        this.refresh(new BasicBeanConfigurer());
        
        assertTrue(this.context.containsBean("store"));
    }

    @Test
    public void namesComeFromNameOrTheClass() {
        this.refresh(new BasicBeanConfigurer());
        
        assertTrue(this.context.getBean("store") instanceof Store);
        assertTrue(this.context.getBean("client") instanceof Client);
        // A nested class is named after its outer bean, joined with a dot, while the outer name
        // alone is not registered.
        assertTrue(this.context.containsBean("outer.Inner"));
        assertTrue(this.context.containsBean("outer.Tagged"));
        assertFalse(this.context.containsBean("outer"));
    }

    @Test
    public void basicConfigurerAutowiresByName() {
        this.refresh(new BasicBeanConfigurer());
        
        // Autowiring by name fills Client's store property with the store bean.
        assertSame(this.context.getBean("store"), this.context.getBean("client", Client.class).store);
    }

    @Test
    public void subclassChangesTheBeanDefinition() {
        this.refresh(new BasicBeanConfigurer() {
            @Override
            protected RootBeanDefinition createBeanDefinition(Class<?> clazz, Annotation annotation) {
                // With AUTOWIRE_NO, nothing is injected, so store stays null.
                return new RootBeanDefinition(clazz, RootBeanDefinition.AUTOWIRE_NO);
            }
        });
        
        assertNull(this.context.getBean("client", Client.class).store);
    }

    @Test
    public void ownConfigurerNamesTheBeanThatGetsTheAliases() {
        this.refresh(new IBeanConfigurer() {
            public String register(BeanDefinitionRegistry registry, Annotation annotation, Class<?> clazz) {
                // The configurer picks its own name, and the loader attaches the aliases to the
                // name returned below.
                registry.registerBeanDefinition("own." + clazz.getName(), new RootBeanDefinition(clazz));
                return "own." + clazz.getName();
            }
        });
        
        assertSame(this.context.getBean("own.galrelia.fixtures.Store"), this.context.getBean("db"));
        // No default store name is registered alongside the configurer's name.
        assertFalse(this.context.containsBean("store"));
    }

    @Test
    public void unreadableLocationPatternStopsTheRefresh() {
        // The jar does not exist, so resolving the pattern fails inside refresh.
        String pattern = "jar:file:/missing/missing.jar!/**/*.class";
        this.loader.setLocationPattern(pattern);
        try {
            this.refresh(new BasicBeanConfigurer());
            fail();
        } catch (FatalBeanException e) {
            // The message starts with the pattern that could not be read.
            assertTrue(e.getMessage().startsWith("Cannot load resources from '" + pattern + "'"));
        }
    }
}
