package org.braledex.openig.tools.am;

import static org.braledex.openig.tools.am.AmVersion.am;
import static org.braledex.openig.tools.am.Version.between;
import static org.braledex.openig.tools.am.Version.greaterThanOrEqualTo;
import static org.braledex.openig.tools.am.Version.lowerThan;
import static org.braledex.openig.tools.am.Version.v;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void shouldParsePartialVersionsAndSuffixesAfterMicro() {
        assertEquals(v(7, 2, 0), Version.of("7.2.0"));
        assertEquals(v(6, 0, 0), Version.of("6"));
        assertEquals(v(6, 5, 0), Version.of(" 6.5 "));
        assertEquals(v(7, 3, 1), Version.of("7.3.1-SNAPSHOT"));
        assertEquals("6.0.0", Version.of("6").toString());
    }

    @Test
    void shouldRejectMalformedVersions() {
        assertThrows(IllegalArgumentException.class, () -> Version.of("7.2-SNAPSHOT"));
        assertThrows(IllegalArgumentException.class, () -> Version.of("AM 7"));
        assertThrows(IllegalArgumentException.class, () -> Version.of(""));
    }

    @Test
    void shouldCompareComponentsNumerically() {
        assertTrue(v(6, 10).compareTo(v(6, 9)) > 0);
        assertTrue(Version.of("7.2.1").is(greaterThanOrEqualTo(v(7, 2))));
        assertTrue(Version.of("7.2.1").is(lowerThan(v(7, 3))));
        assertTrue(v(6, 5, 3).is(between(v(6, 5, 3), v(7))));
        assertFalse(v(6, 5, 2).is(between(v(6, 5, 3), v(7))));
    }

    @Test
    void shouldMapOpenAmMajorsToAmMajors() {
        assertEquals(v(4, 5, 0), am(Version.of("13.5.0")));
        assertEquals(v(7, 1, 0), am(Version.of("7.1")));
        assertTrue(am(Version.of("14.1")).is(lowerThan(v(6))));
    }

    @Test
    void shouldPickTheSessionTopicByAmVersion() {
        assertEquals("/agent/session", AmService.Builder.sessionNotificationTopic(am(v(7, 2, 1))));
        assertEquals("/agent/session.v2", AmService.Builder.sessionNotificationTopic(am(v(7, 3))));
    }
}
