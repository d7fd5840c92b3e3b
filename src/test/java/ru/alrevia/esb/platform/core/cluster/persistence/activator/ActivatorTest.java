/*
 * Runs the Activator against a mocked BundleContext whose services resolve to mocks, with Cellar's
 * maps kept in the shared maps field and state files written under a temporary karaf.home. The
 * tests check four things: the handlers registered at start, the save and restore cycle for each
 * event type, which groups get restored depending on node membership, and what stop and a missing
 * service lead to. State files are named after a classifier and a group. The registerService stub
 * samples the configuration map at every registration, which shows whether restore ran before any
 * handler could save.
 */
package ru.alrevia.esb.platform.core.cluster.persistence.activator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.karaf.cellar.bundle.BundleState;
import org.apache.karaf.cellar.bundle.ClusterBundleEvent;
import org.apache.karaf.cellar.bundle.management.CellarBundleMBean;
import org.apache.karaf.cellar.config.ClusterConfigurationEvent;
import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.Group;
import org.apache.karaf.cellar.core.GroupManager;
import org.apache.karaf.cellar.core.Node;
import org.apache.karaf.cellar.core.event.Event;
import org.apache.karaf.cellar.core.event.EventHandler;
import org.apache.karaf.cellar.core.event.EventTransportFactory;
import org.apache.karaf.cellar.features.ClusterFeaturesEvent;
import org.apache.karaf.cellar.features.ClusterRepositoryEvent;
import org.apache.karaf.cellar.features.FeatureState;
import org.apache.karaf.features.FeatureEvent;
import org.apache.karaf.features.FeaturesService;
import org.apache.karaf.features.RepositoryEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;

import ru.alrevia.esb.platform.core.cluster.persistence.Helper;
import ru.alrevia.esb.platform.core.cluster.persistence.Serializer;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalBundleEventHandler;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalConfigurationEventHandler;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalFeaturesEventHandler;
import ru.alrevia.esb.platform.core.cluster.persistence.handler.LocalRepositoryEventHandler;

/**
 * Starts the Activator as the framework does: BaseActivator reads the generated karaf-tracker file,
 * tracks the services through the BundleContext and calls doStart once all of them are there.
 * Cellar's maps are plain maps here.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class ActivatorTest {
    // A prefix: the group name is appended, so the main group's map is CONFIG_MAP + "default".
    private static final String CONFIG_MAP = "org.apache.karaf.cellar.configuration.map.";
    // Already carries the group name "default", which is the main group's name.
    private static final String FEATURES_MAP = "org.apache.karaf.cellar.features.default";

    // Fresh for each test and set as karaf.home in setUp, so state files never leak between tests.
    @TempDir
    Path home;

    private final ClusterManager clusterManager = mock(ClusterManager.class);
    private final GroupManager groupManager = mock(GroupManager.class);
    private final BundleContext context = mock(BundleContext.class);
    private final ServiceRegistration<?> registration = mock(ServiceRegistration.class);
    // Maps Cellar map names to maps. getMap answers from here, so the maps a test seeds are the
    // same instances the activator reads and fills. The maps are concurrent because saving runs on
    // threads other than the test's.
    private final Map<String, Map<String, Object>> maps = new ConcurrentHashMap<>();
    // Both group names end up in map names and state file names.
    private final Group main = new Group("default");
    private final Group shared = new Group("shared");
    private final Activator activator = new Activator();
    // One entry per handler registration, holding whatever "my.pid" had in the main configuration
    // map at that moment.
    private final List<Object> restoredAtRegistration = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        // Points the activator's state directory, data/cluster-state, into the temporary home.
        System.setProperty("karaf.home", home.toString());
        Bundle bundle = mock(Bundle.class);
        when(context.getBundle()).thenReturn(bundle);
        // Bundle resources are served from target/generated/karaf-tracker, so the build must
        // produce that directory before this test runs.
        when(bundle.getResource(anyString()))
            .thenAnswer(i -> Path.of("target/generated/karaf-tracker", i.<String>getArgument(0)).toUri().toURL());
        // Six services in all. ClusterManager and GroupManager are the named mocks because their
        // answers are stubbed below; the other four are bare mocks.
        Map<Class<?>, Object> services = new HashMap<>(Map.of(ClusterManager.class, clusterManager, GroupManager.class, groupManager));
        for (Class<?> type : List.of(CellarBundleMBean.class, ConfigurationAdmin.class, FeaturesService.class, EventTransportFactory.class))
            services.put(type, mock(type));
        for (Map.Entry<Class<?>, Object> service : services.entrySet()) {
            ServiceReference<?> reference = mock(ServiceReference.class);
            // Each service name resolves to one reference under any filter, and getService turns
            // that reference back into the mock. A test can override one name, as the
            // missing-service test does for FeaturesService.
            doReturn(new ServiceReference<?>[] { reference }).when(context).getServiceReferences(eq(service.getKey().getName()), any());
            doReturn(service.getValue()).when(context).getService(reference);
        }
        // Records the restored value before returning the registration, so restoredAtRegistration
        // gets exactly one sample per registered handler.
        doAnswer(i -> {
            restoredAtRegistration.add(restored(main));
            return registration;
        }).when(context).registerService(eq(EventHandler.class), any(EventHandler.class), any(Dictionary.class));
        when(clusterManager.getMap(anyString())).thenAnswer(i -> map(i.getArgument(0)));
        // Both groups are local, so restore considers each of them.
        when(groupManager.listLocalGroups()).thenReturn(Set.of(main, shared));
    }

    // computeIfAbsent makes a map on first use by either side, so a later getMap by the same name
    // returns that map.
    private Map<String, Object> map(String name) {
        return maps.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    private Path stateFile(String classifier, Group group) {
        // For example, classifier "config" and the main group give
        // data/cluster-state/cluster.config.default.state.
        return home.resolve("data/cluster-state/cluster." + classifier + "." + group.getName() + ".state");
    }

    private void writeConfigState(Group group, String content) throws Exception {
        Files.createDirectories(stateFile("config", group).getParent());
        Files.writeString(stateFile("config", group), content);
    }

    // One entry: the pid, then Helper.DELIMITER, then the Base64 form of a Properties holding
    // key=value.
    private String configState() {
        Properties properties = new Properties();
        properties.setProperty("key", "value");
        return "my.pid" + Helper.DELIMITER + new Serializer<>(Properties.class).toString(properties);
    }

    // The first set answers listNodes and the other two answer membership per group. Tests that
    // don't call this get Mockito's empty sets.
    private void nodes(Set<?> all, Set<?> inMain, Set<?> inShared) {
        doReturn(all).when(clusterManager).listNodes();
        doReturn(inMain).when(clusterManager).listNodesByGroup(main);
        doReturn(inShared).when(clusterManager).listNodesByGroup(shared);
    }

    // getOrDefault leaves maps untouched, so reading a group that was never restored returns null
    // without creating its map.
    private Object restored(Group group) {
        return maps.getOrDefault(CONFIG_MAP + group.getName(), Map.of()).get("my.pid");
    }

    // Fails unless exactly four registrations happened. toArray fills the caller's array only when
    // it has room for all four, so calling with no arguments leaves the properties unread.
    private List<EventHandler> registered(Dictionary... properties) {
        ArgumentCaptor<EventHandler> handlers = ArgumentCaptor.forClass(EventHandler.class);
        ArgumentCaptor<Dictionary> captured = ArgumentCaptor.forClass(Dictionary.class);
        verify(context, times(4)).registerService(eq(EventHandler.class), handlers.capture(), captured.capture());
        captured.getAllValues().toArray(properties);
        return handlers.getAllValues();
    }

    /**
     * Hands the event to the registered handler of its type, waits for the state files of the
     * given classifiers, then restarts the bundle on emptied cluster maps, which restores them.
     */
    private void handledThenRestarted(Event event, String... classifiers) throws Exception {
        activator.start(context);
        event.setSourceGroup(main);
        // Picks the handler whose type is exactly the event's class.
        registered().stream().filter(h -> h.getType() == event.getClass()).findFirst().get().handle(event);
        // The save runs off the test thread, so the loop polls every 20 ms until each file exists
        // and is non-empty, and fails after 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        for (String classifier : classifiers)
            while (!Files.exists(stateFile(classifier, main)) || Files.size(stateFile(classifier, main)) == 0) {
                assertTrue(System.currentTimeMillis() < deadline, "no " + classifier + " state file");
                Thread.sleep(20);
            }
        // Stopping and then clearing the maps means anything found in them after the new start
        // came from the files.
        activator.stop(context);
        maps.clear();
        new Activator().start(context);
    }

    @Test
    void startRegistersTheFourHandlersManagedAndRanked() throws Exception {
        activator.start(context);

        Dictionary[] properties = new Dictionary[4];
        assertEquals(Set.of(LocalBundleEventHandler.class, LocalConfigurationEventHandler.class, LocalRepositoryEventHandler.class, LocalFeaturesEventHandler.class),
            registered(properties).stream().map(Object::getClass).collect(Collectors.toSet()));
        for (Dictionary props : properties) {
            // The "managed" value is the string "true" and the ranking is the Integer 100, so the
            // property types are checked as well as their values.
            assertEquals("true", props.get("managed"));
            assertEquals(100, props.get("service.ranking"));
        }
    }

    @Test
    void featuresEventSavesTheFeaturesMap() throws Exception {
        FeatureState state = new FeatureState();
        state.setName("scheduler");
        // Feature entries are keyed as name/version.
        map(FEATURES_MAP).put("scheduler/4.3.10", state);

        handledThenRestarted(new ClusterFeaturesEvent("scheduler", "4.3.10", FeatureEvent.EventType.FeatureInstalled), "feature");

        assertEquals("scheduler", ((FeatureState) map(FEATURES_MAP).get("scheduler/4.3.10")).getName());
    }

    @Test
    void repositoryEventSavesTheRepositoryMapAndItsDependentFeatures() throws Exception {
        map("org.apache.karaf.cellar.repositories.default").put("mvn:g/a/1/xml/features", "a-1");
        map(FEATURES_MAP).put("f/1", new FeatureState());

        // A repository event must produce both a repository file and a features file, so the
        // helper waits for both before restarting.
        handledThenRestarted(new ClusterRepositoryEvent("mvn:g/a/1/xml/features", RepositoryEvent.EventType.RepositoryAdded), "repository", "feature");

        assertEquals(Map.of("mvn:g/a/1/xml/features", "a-1"), map("org.apache.karaf.cellar.repositories.default"));
        assertTrue(map(FEATURES_MAP).containsKey("f/1"));
    }

    @Test
    void bundleEventSavesTheBundleMap() throws Exception {
        BundleState state = new BundleState();
        state.setLocation("mvn:commons-io/commons-io/2.11.0");
        map("org.apache.karaf.cellar.bundle.map.default").put("commons-io/2.11.0", state);

        handledThenRestarted(new ClusterBundleEvent("commons-io", "2.11.0", "mvn:commons-io/commons-io/2.11.0", 80, 1), "bundle");

        BundleState restored = (BundleState) map("org.apache.karaf.cellar.bundle.map.default").get("commons-io/2.11.0");
        assertEquals("mvn:commons-io/commons-io/2.11.0", restored.getLocation());
    }

    @Test
    void configurationEventSavesTheConfigurationMap() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("key", "value");
        map(CONFIG_MAP + "default").put("my.pid", properties);

        handledThenRestarted(new ClusterConfigurationEvent("my.pid"), "config");

        assertEquals(properties, restored(main));
    }

    @Test
    void aloneNodeRestoresEveryLocalGroupBeforeItsHandlersCanSave() throws Exception {
        // An entry whose value can't be read back is skipped, and the start goes on.
        writeConfigState(main, configState() + Helper.SEPARATOR + "bad.pid" + Helper.DELIMITER + Base64.getEncoder().encodeToString("no stream".getBytes()));
        writeConfigState(shared, configState());
        // Only one node exists and neither group lists any node, so this node counts as alone in
        // both groups.
        nodes(Set.of(mock(Node.class)), Set.of(), Set.of());

        activator.start(context);

        assertEquals("value", ((Properties) restored(main)).getProperty("key"));
        assertEquals("value", ((Properties) restored(shared)).getProperty("key"));
        // All four registrations saw the restored Properties, which shows restore finished before
        // the first handler was registered.
        assertEquals(4, restoredAtRegistration.stream().filter(Properties.class::isInstance).count());
    }

    @Test
    void withSeveralNodesOnlyGroupsThisNodeIsAloneInAreRestored() throws Exception {
        writeConfigState(main, configState());
        writeConfigState(shared, configState());
        Node self = mock(Node.class);
        Node other = mock(Node.class);
        // self is alone in main, while shared also holds another node, so only main's file is
        // loaded.
        nodes(Set.of(self, other), Set.of(self), Set.of(self, other));

        activator.start(context);

        assertEquals("value", ((Properties) restored(main)).getProperty("key"));
        // shared's file was written but not loaded, because another node is in that group.
        assertNull(restored(shared));
    }

    @Test
    void missingOrEmptyStateFileLeavesTheMapUntouched() throws Exception {
        // main's file is empty and shared has no file at all; both cases must keep the entries
        // seeded below.
        writeConfigState(main, "");
        map(CONFIG_MAP + "default").put("kept", "value");
        map(CONFIG_MAP + "shared").put("kept", "value");

        activator.start(context);

        assertEquals(Map.of("kept", "value"), map(CONFIG_MAP + "default"));
        assertEquals(Map.of("kept", "value"), map(CONFIG_MAP + "shared"));
    }

    @Test
    void stopUnregistersTheHandlersAndEndsTheSaveThreads() throws Exception {
        // A snapshot of the live threads, so the threads created by start and persistAll can be
        // told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activator.start(context);
        activator.persistAll();
        Set<Thread> savers = new HashSet<>(Thread.getAllStackTraces().keySet());
        savers.removeAll(before);
        activator.stop(context);

        verify(registration, times(4)).unregister();
        // persistAll must have started at least four new threads, and each must end within five
        // seconds of stop.
        assertTrue(savers.size() >= 4);
        for (Thread saver : savers) {
            saver.join(5_000);
            assertFalse(saver.isAlive(), saver.getName());
        }
    }

    @Test
    void missingRequiredServiceRegistersAndRestoresNothing() throws Exception {
        // With no reference for FeaturesService the activator never reaches doStart, so the state
        // file written below is never read.
        doReturn(null).when(context).getServiceReferences(eq(FeaturesService.class.getName()), any());
        writeConfigState(main, configState());

        activator.start(context);

        verify(context, never()).registerService(eq(EventHandler.class), any(EventHandler.class), any(Dictionary.class));
        assertNull(restored(main));
    }
}
