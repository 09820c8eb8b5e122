package org.braledex.openig.http;

import static java.util.Comparator.comparing;
import static org.braledex.http.protocol.Response.newResponsePromise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Serves the meters of a {@link MeterRegistry} in the Prometheus text format 0.0.4: counters and gauges as their
 * value, timers as summaries in seconds (their published quantiles, {@code _count} and {@code _sum}), summaries
 * with {@code _count} and {@code _sum}. Names keep only {@code [a-zA-Z0-9_:]} (other characters become {@code _}).
 */
final class PrometheusHandler implements Handler {

    /** The media type of the text format 0.0.4. */
    static final String CONTENT_TYPE = "text/plain; version=0.0.4; charset=utf-8";

    private static final Pattern ILLEGAL_NAME_CHARS = Pattern.compile("[^a-zA-Z0-9_:]");
    private static final Pattern ILLEGAL_LABEL_CHARS = Pattern.compile("[^a-zA-Z0-9_]");

    private final MeterRegistry registry;
    private final boolean hierarchicalNames;

    /**
     * Creates a handler of the meters of a registry.
     *
     * @param registry the registry
     * @param hierarchicalNames whether the meters are named by their hierarchical names (the deprecated endpoint)
     */
    PrometheusHandler(final MeterRegistry registry, final boolean hierarchicalNames) {
        this.registry = registry;
        this.hierarchicalNames = hierarchicalNames;
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context, final Request request) {
        final Response response = new Response(Status.OK).setEntity(scrape());
        response.getHeaders().put("Content-Type", CONTENT_TYPE);
        return newResponsePromise(response);
    }

    /**
     * Writes the meters of the registry in the text format.
     *
     * @return the text
     */
    String scrape() {
        final List<Meter> meters = new ArrayList<>(registry.getMeters());
        meters.sort(comparing((Meter m) -> name(m.getId())).thenComparing(m -> m.getId().getTags().toString()));
        final StringBuilder out = new StringBuilder();
        String family = null;
        for (final Meter meter : meters) {
            final String name = name(meter.getId());
            if (!name.equals(family)) {
                family = name;
                final String help = meter.getId().getDescription().isEmpty() ? meter.getId().getName()
                        : meter.getId().getDescription();
                out.append("# HELP ").append(name).append(' ').append(escape(help, false)).append('\n');
                out.append("# TYPE ").append(name).append(' ').append(type(meter)).append('\n');
            }
            write(out, name, meter);
        }
        return out.toString();
    }

    private void write(final StringBuilder out, final String name, final Meter meter) {
        final String labels = labels(meter.getId());
        if (meter instanceof Counter) {
            sample(out, name, labels, ((Counter) meter).count());
        } else if (meter instanceof Gauge) {
            sample(out, name, labels, ((Gauge) meter).value());
        } else if (meter instanceof Timer) {
            final Timer timer = (Timer) meter;
            for (final double quantile : timer.percentiles()) {
                sample(out, name, withLabel(labels, "quantile=\"" + quantile + "\""),
                       timer.percentile(quantile, TimeUnit.SECONDS));
            }
            sample(out, name + "_count", labels, timer.count());
            sample(out, name + "_sum", labels, timer.totalTime(TimeUnit.SECONDS));
        } else if (meter instanceof DistributionSummary) {
            final DistributionSummary summary = (DistributionSummary) meter;
            sample(out, name + "_count", labels, summary.count());
            sample(out, name + "_sum", labels, summary.totalAmount());
        }
    }

    private static String type(final Meter meter) {
        if (meter instanceof Counter) {
            return "counter";
        }
        if (meter instanceof Gauge) {
            return "gauge";
        }
        return meter instanceof Timer || meter instanceof DistributionSummary ? "summary" : "untyped";
    }

    private String name(final Meter.Id id) {
        final String name = ILLEGAL_NAME_CHARS.matcher(hierarchicalNames ? id.getHierarchicalName() : id.getName())
                                              .replaceAll("_");
        return !name.isEmpty() && Character.isDigit(name.charAt(0)) ? "_" + name : name;
    }

    private static String labels(final Meter.Id id) {
        final StringBuilder labels = new StringBuilder();
        for (final Tag tag : id.getTags()) {
            if (labels.length() > 0) {
                labels.append(',');
            }
            labels.append(ILLEGAL_LABEL_CHARS.matcher(tag.getKey()).replaceAll("_"))
                  .append("=\"").append(escape(tag.getValue(), true)).append('"');
        }
        return labels.toString();
    }

    private static String withLabel(final String labels, final String label) {
        return labels.isEmpty() ? label : labels + "," + label;
    }

    private static void sample(final StringBuilder out, final String name, final String labels, final double value) {
        out.append(name);
        if (!labels.isEmpty()) {
            out.append('{').append(labels).append('}');
        }
        out.append(' ').append(format(value)).append('\n');
    }

    private static String format(final double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "+Inf" : "-Inf";
        }
        return value == Math.rint(value) && Math.abs(value) < 1e15
                ? String.format(Locale.ROOT, "%.1f", value)
                : Double.toString(value);
    }

    private static String escape(final String text, final boolean quotes) {
        String escaped = text.replace("\\", "\\\\").replace("\n", "\\n");
        return quotes ? escaped.replace("\"", "\\\"") : escaped;
    }
}
