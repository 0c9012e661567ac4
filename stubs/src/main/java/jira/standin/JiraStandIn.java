/* Stand-in Jira (stubs/): the host. It installs a plugin as Jira does, from the plugin's
   atlassian-plugin.xml: loads Jira's seed data on the first start, hands the plugin its
   component-imports, runs the ActiveObjects upgrade tasks above the stored model version,
   builds the components by constructor injection (Spring) and serves the <rest> resources on
   127.0.0.1 under /rest/<path>/<version>/, with HTTP Basic's user name as the logged-in user
   (the password is not checked). It is no Jira: nothing else of Jira is here. */
package jira.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import net.java.ao.RawEntity;

public final class JiraStandIn
{
    static final String MODEL_VERSION_KEY = "AO_MODEL_VERSION";

    /** Jersey warns of every resource registered as an instance; kept here so the level stays set. */
    private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    private static final Map<Class<?>, Object> COMPONENTS = new java.util.concurrent.ConcurrentHashMap<Class<?>, Object>();

    private final JiraData jira = new JiraData();
    private final DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
    private Server server;
    private String baseUrl;

    /** What ComponentAccessor hands out: the host's services. */
    public static <T> T component(Class<T> type)
    {
        return type.cast(COMPONENTS.get(type));
    }

    public static void main(String[] args) throws Exception
    {
        File jar = new File(args.length > 0 ? args[0] : "target/resource-planning.jar");
        JiraStandIn host = start(new URLClassLoader(new URL[] {jar.toURI().toURL()}, JiraStandIn.class.getClassLoader()),
                Integer.getInteger("jira.port", 2990));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Stand-in Jira is up; the plugin's REST resources are under " + host.getBaseUrl());
        host.server.join();
    }

    /** Installs the plugin whose atlassian-plugin.xml the loader holds, and serves it on port (0: any free port). */
    public static JiraStandIn start(ClassLoader plugin, int port) throws Exception
    {
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
        JiraStandIn host = new JiraStandIn();
        host.install(plugin, port);
        return host;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void stop()
    {
        beans.destroySingletons();
        try
        {
            server.stop();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void install(ClassLoader loader, int port) throws Exception
    {
        seed();
        Document descriptor;
        try (InputStream in = loader.getResourceAsStream("atlassian-plugin.xml"))
        {
            if (in == null)
            {
                throw new IllegalStateException("no atlassian-plugin.xml in the plugin");
            }
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = descriptor.getDocumentElement();
        String bundle = null;
        for (Element resource : children(root, "resource"))
        {
            if ("i18n".equals(resource.getAttribute("type")))
            {
                bundle = resource.getAttribute("location");
            }
        }
        StandInActiveObjects ao = new StandInActiveObjects();
        StandInPluginSettings settings = new StandInPluginSettings();
        Object[] services = {jira, settings, new StandInEventPublisher(), ao, new StandInI18nResolver(bundle, loader, jira)};
        // Only JiraHome is registered, so ComponentAccessor.getComponentOfType gives null for
        // every other type, while Jira hands out any of its components.
        COMPONENTS.put(com.atlassian.jira.config.util.JiraHome.class, jira);

        beans.setBeanClassLoader(loader);
        Map<Object, Boolean> imported = new IdentityHashMap<Object, Boolean>();
        for (Element imp : children(root, "component-import"))
        {
            Class<?> type = loader.loadClass(imp.getAttribute("interface"));
            // Each component-import is served by the first of these five host objects that
            // implements its interface, and the install stops when none does. Jira looks services
            // up in its OSGi registry instead.
            Object service = Stream.of(services).filter(type::isInstance).findFirst()
                    .orElseThrow(() -> new IllegalStateException("the host does not provide " + type.getName()));
            // An object matching several imports becomes one bean under the first import's key, so
            // the later keys are not bean names here. In Jira each component-import is a bean of
            // its own.
            if (imported.put(service, Boolean.TRUE) == null)
            {
                beans.registerSingleton(imp.getAttribute("key"), service);
            }
        }
        for (Element component : children(root, "component"))
        {
            RootBeanDefinition definition = new RootBeanDefinition(loader.loadClass(component.getAttribute("class")));
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            beans.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        for (Element module : children(root, "ao"))
        {
            upgrade(loader, module, ao, settings);
        }
        beans.preInstantiateSingletons();

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new BasicSignIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
        String restPath = null;
        for (Element rest : children(root, "rest"))
        {
            ResourceConfig config = new ResourceConfig();
            for (Element pkg : children(rest, "package"))
            {
                for (Class<?> type : classesIn(loader, pkg.getTextContent().trim()))
                {
                    if (type.isAnnotationPresent(Path.class))
                    {
                        config.registerInstances(beans.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
                    }
                }
            }
            config.register(new JsonProvider());
            restPath = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/";
            context.addServlet(new ServletHolder(new ServletContainer(config)), restPath + "*");
        }
        server.setHandler(context);
        server.start();
        baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + restPath;
    }

    /** JSON as Jira's REST module binds it: only what the JAXB (or Jackson) annotations make visible, nulls left out. */
    static ObjectMapper restMapper()
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setAnnotationIntrospector(AnnotationIntrospector.pair(new JacksonAnnotationIntrospector(),
                new JaxbAnnotationIntrospector(mapper.getTypeFactory())));
        mapper.disable(MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS,
                MapperFeature.AUTO_DETECT_FIELDS, MapperFeature.AUTO_DETECT_SETTERS);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        return mapper;
    }

    /** JSON for the REST resources; application/json is what a method without @Produces answers with. */
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    static final class JsonProvider extends JacksonJaxbJsonProvider
    {
        JsonProvider()
        {
            super(restMapper(), JacksonJaxbJsonProvider.DEFAULT_ANNOTATIONS);
        }
    }

    /** Runs the upgrade tasks whose model version is above the stored one, in order, then migrates every entity. */
    @SuppressWarnings("unchecked")
    private void upgrade(ClassLoader loader, Element module, StandInActiveObjects ao, StandInPluginSettings settings) throws Exception
    {
        ModelVersion stored = ModelVersion.valueOf((String) settings.get(MODEL_VERSION_KEY));
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<ActiveObjectsUpgradeTask>();
        for (Element task : children(module, "upgradeTask"))
        {
            tasks.add((ActiveObjectsUpgradeTask) beans.createBean(loader.loadClass(task.getTextContent().trim()),
                    AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        }
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        ModelVersion current = stored;
        for (ActiveObjectsUpgradeTask task : tasks)
        {
            if (task.getModelVersion().isNewerThan(current))
            {
                task.upgrade(current, ao);
                current = task.getModelVersion();
            }
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<Class<? extends RawEntity<?>>>();
        for (Element entity : children(module, "entity"))
        {
            entities.add((Class<? extends RawEntity<?>>) loader.loadClass(entity.getTextContent().trim()));
        }
        ao.migrate(entities.toArray(new Class[0]));
        if (current.isNewerThan(stored))
        {
            settings.put(MODEL_VERSION_KEY, current.toString());
        }
    }

    /** Loads Jira's seed data, and the files of -Djira.sql, when Jira's tables are not there yet. */
    private static void seed() throws SQLException, IOException
    {
        try (Connection c = Database.connect(); Statement s = c.createStatement())
        {
            try (ResultSet rs = c.getMetaData().getTables(null, Database.SCHEMA, "app_user", null))
            {
                if (rs.next())
                {
                    return;
                }
            }
            try (InputStream in = JiraStandIn.class.getResourceAsStream("seed.sql"))
            {
                s.execute(new String(readAll(in), StandardCharsets.UTF_8));
            }
            String extra = System.getProperty("jira.sql", "");
            for (String file : extra.split(","))
            {
                if (!file.trim().isEmpty())
                {
                    s.execute(new String(Files.readAllBytes(Paths.get(file.trim())), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (nodes.item(i).getParentNode() == parent)
            {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /** The top-level classes of a package, from the plugin's jar or classes folder. */
    private static List<Class<?>> classesIn(ClassLoader loader, String pkg) throws Exception
    {
        String dir = pkg.replace('.', '/');
        List<String> names = new ArrayList<String>();
        for (Enumeration<URL> urls = loader.getResources(dir); urls.hasMoreElements();)
        {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol()))
            {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries()))
                {
                    String name = entry.getName();
                    if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0)
                    {
                        names.add(name);
                    }
                }
            }
            else
            {
                try (Stream<java.nio.file.Path> files = Files.list(Paths.get(URLDecoder.decode(url.getPath(), "UTF-8"))))
                {
                    files.forEach(f -> names.add(dir + "/" + f.getFileName()));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String name : names)
        {
            if (name.endsWith(".class") && !name.contains("$"))
            {
                classes.add(loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.')));
            }
        }
        return classes;
    }

    /** HTTP Basic: the user name, if it names a user, is the logged-in user of the request. */
    private final class BasicSignIn implements Filter
    {
        public void init(FilterConfig config)
        {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException
        {
            HttpServletRequest http = (HttpServletRequest) request;
            String header = http.getHeader("Authorization");
            ApplicationUser user = null;
            if (header != null && header.startsWith("Basic "))
            {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                // Only HTTP Basic signs a user in, and no session is kept between requests, unlike
                // Jira. An inactive user is signed in too. A name that matches no user leaves the
                // request anonymous instead of getting the 401 that Jira answers with.
                user = jira.getUserByName(credentials.split(":", 2)[0]);
            }
            final String name = user == null ? null : user.getName();
            jira.setLoggedInUser(user);
            try
            {
                chain.doFilter(new HttpServletRequestWrapper(http)
                {
                    @Override
                    public String getRemoteUser()
                    {
                        return name;
                    }
                }, response);
            }
            finally
            {
                jira.setLoggedInUser(null);
            }
        }

        public void destroy()
        {
        }
    }
}
