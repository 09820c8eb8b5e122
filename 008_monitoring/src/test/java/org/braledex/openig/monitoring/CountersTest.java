package org.braledex.openig.monitoring;

import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.Clock;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.junit.jupiter.api.Test;

class CountersTest {

    @Test
    @SuppressWarnings("deprecation")
    void shouldCountOnLegacyAndTotalCountersOncePerTags() {
        final MeterRegistry registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
        final Counters counters = new Counters("ws.frames", "Frames", registry);

        final Counter counter = counters.get(Tags.of(Label.WEBSOCKET_FRAME_TYPE.tag("TEXT")));
        counter.increment();
        counter.increment(2);

        assertSame(counter, counters.get(Tags.of("frame_type", "TEXT")));
        final Map<String, Double> counts = registry.getMeters().stream()
                .collect(Collectors.toMap(meter -> meter.getId().getHierarchicalName(),
                                          meter -> ((Counter) meter).count()));
        assertEquals(Map.of("ws.frames_TEXT", 3.0, "ws.frames-total_TEXT", 3.0), counts);
    }
}
