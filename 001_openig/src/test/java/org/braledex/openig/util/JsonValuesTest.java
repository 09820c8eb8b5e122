package org.braledex.openig.util;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.openig.el.Bindings;
import org.junit.jupiter.api.Test;

class JsonValuesTest {

    @Test
    void shouldSubstitutePropertyTokensDeeply() throws Exception {
        final JsonValue config = json(object(field("dir", "&{home}/config"),
                                             field("list", array("&{missing|default}", 3))));

        final JsonValue tokenized = config.as(JsonValues.tokenized((key, sensitive) ->
                "home".equals(key) ? Optional.of("/opt/ig") : Optional.empty()));

        assertEquals(Map.of("dir", "/opt/ig/config", "list", List.of("default", 3)), tokenized.getObject());
    }

    @Test
    void shouldEvaluateExpressionsDeeplyAndKeepPointers() {
        final JsonValue config = json(object(field("nested", object(field("enabled", "${flag}"),
                                                                    field("text", "id-${id}"),
                                                                    field("plain", "no expression")))));

        final JsonValue evaluated = config.get("nested")
                                          .as(JsonValues.evaluated(Bindings.bindings().bind("flag", true)
                                                                           .bind("id", 42)));

        assertEquals(true, evaluated.get("enabled").asBoolean());
        assertEquals("id-42", evaluated.get("text").asString());
        assertEquals("no expression", evaluated.get("plain").asString());
        assertEquals("/nested/text", evaluated.get("text").getPointer().toString());
    }

    @Test
    void shouldReadNullAsAnEmptyListAndASingleValueAsAList() {
        assertEquals(List.of(), json(null).as(JsonValues.listOf(JsonValue::asString)));
        assertEquals(List.of("one"), json("one").as(JsonValues.listOf(JsonValue::asString)));
        assertEquals(List.of("a", "b"), json(array("a", "b")).as(JsonValues.listOf(JsonValue::asString)));
    }
}
