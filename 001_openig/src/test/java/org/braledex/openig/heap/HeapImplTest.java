package org.braledex.openig.heap;

import static java.util.Arrays.asList;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.StartupMetrics;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HeapImplTest {

    private static final String VALUE = Value.class.getName();
    private static final String LIST = ListOf.class.getName();

    /** What the test heaplets did, in order. */
    private static final List<String> EVENTS = new ArrayList<>();

    private HeapImpl root;

    @BeforeEach
    void setUp() {
        EVENTS.clear();
        root = new HeapImpl(Name.of("root"), StartupMetrics.startupMetricsBootstrap(
                new DropwizardMeterRegistry(newClock(Clock.systemUTC()))));
    }

    @Test
    void shouldCreateStartAndDestroyDeclaredObjectsInReverseOrder() throws Exception {
        root.init(json(object(field("heap", array(declaration("A", VALUE, object(field("value", "a"))),
                                                  declaration("B", VALUE, object(field("value", "b"))))))));

        assertEquals("b", root.get("B", String.class));
        root.destroy();

        assertEquals(asList("create a", "start a", "create b", "start b", "destroy b", "destroy a"), EVENTS);
    }

    @Test
    void shouldResolveReferencesThroughTheParentHeapAndInlineDeclarations() throws Exception {
        root.put("Parent", "from parent");
        final HeapImpl child = new HeapImpl(root, Name.of("root", "child"));
        final Object inline = object(field("type", VALUE), field("config", object(field("value", "inline"))));
        child.init(json(object(field("heap", array(declaration("Both", LIST,
                                                               object(field("refs", array("Parent", inline)))))))));

        assertEquals(asList("from parent", "inline"), child.get("Both", List.class));
    }

    @Test
    void shouldRejectAnUnknownType() {
        assertThrows(HeapException.class, () -> root.init(json(object(
                field("heap", array(declaration("X", "NoSuchType", object())))))));
    }

    @Test
    void shouldEvaluateExpressionsAgainstTheHeapProperties() throws Exception {
        root.init(json(object(field("properties", object(field("greeting", object(field("text", "hello"))))),
                              field("heap", array(declaration("Hello", VALUE,
                                                              object(field("value", "${greeting.text} world"))))))));

        assertEquals("hello world", root.get("Hello", String.class));
    }

    @Test
    void shouldCreateAGlobalDecoratorThatIsStillOnlyDeclared() throws Exception {
        root.init(json(object(field("globalDecorators", object(field("capture", "all"))),
                              field("heap", array(declaration("A", VALUE, object(field("value", "a"))))))));

        assertEquals("a", root.get("A", String.class));
    }

    private static Object declaration(final String name, final String type, final Object config) {
        return object(field("name", name), field("type", type), field("config", config));
    }

    /** Creates the string of its {@code value}, evaluated with the heap properties, and records its life cycle. */
    public static class Value extends GenericHeaplet {

        private String value;

        @Override
        public Object create() {
            value = config.get("value").as(evaluatedWithHeapProperties()).asString();
            EVENTS.add("create " + value);
            return value;
        }

        @Override
        public void start() {
            EVENTS.add("start " + value);
        }

        @Override
        public void destroy() {
            EVENTS.add("destroy " + value);
        }
    }

    /** Creates the list of the heap objects its {@code refs} name or declare inline. */
    public static class ListOf extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            return config.get("refs").as(JsonValues.listOf(JsonValues.requiredHeapObject(heap, Object.class)));
        }
    }
}
