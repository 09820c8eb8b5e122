package org.braledex.openig.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.secrets.PlainPropertyFormat;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.propertyresolver.PropertyResolverSecretStore;
import org.braledex.services.context.RootContext;
import org.junit.jupiter.api.Test;

/** The credential header of the sideband calls, read again and retried once after a 401. */
class SecretsHeaderFilterTest {

    private final AtomicReference<String> stored = new AtomicReference<>("t1");
    private final AtomicReference<String> accepted = new AtomicReference<>("t1");
    private final List<List<String>> sent = new ArrayList<>();

    @Test
    void headerReplacesTheClientOneAndA401RefreshesTheSecretForOneRetry() throws Exception {
        final SecretsProvider provider = new SecretsProvider(Clock.systemUTC()).setDefaultStores(
                new PropertyResolverSecretStore((key, sensitive) -> Optional.of(stored.get()),
                                                new PlainPropertyFormat(), Map.of()));
        final SecretsHeaderFilter filter = new SecretsHeaderFilter(
                "CLIENT-TOKEN", provider.createActiveReference(Purpose.purpose("token", GenericSecret.class)));
        final Handler next = (context, request) -> {
            final List<String> tokens = request.getHeaders().get("CLIENT-TOKEN").getValues();
            sent.add(tokens);
            return Response.newResponsePromise(
                    new Response(tokens.equals(List.of(accepted.get())) ? Status.OK : Status.UNAUTHORIZED));
        };

        assertEquals(200, call(filter, next));
        assertEquals(List.of(List.of("t1")), sent);

        stored.set("t2");
        accepted.set("t2");
        assertEquals(200, call(filter, next));
        assertEquals(List.of(List.of("t1"), List.of("t2")), sent.subList(1, 3));

        stored.set("t3");
        accepted.set("t4");
        assertEquals(401, call(filter, next));
        assertEquals(List.of(List.of("t2"), List.of("t3")), sent.subList(3, 5));
    }

    private static int call(final SecretsHeaderFilter filter, final Handler next) throws Exception {
        final Request request = new Request().setMethod("POST").setUri("http://127.0.0.1/sideband/request");
        request.getHeaders().put("CLIENT-TOKEN", "from-the-client");
        return filter.filter(new RootContext(), request, next).getOrThrow().getStatus().getCode();
    }
}
