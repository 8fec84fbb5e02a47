package harness.callgraph.instrumentation.bytebuddy;

import java.util.Set;

import net.bytebuddy.matcher.ElementMatcher;

/**
 * Matches a string starting with any of the prefixes; an empty set matches nothing.
 */
public class StringSetMatcherStartsWith implements ElementMatcher<String> {

    /**
     * Held as given, not copied, and scanned in iteration order on each match.
     */
    private final Set<String> prefixes;

    public StringSetMatcherStartsWith(Set<String> prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public boolean matches(String target) {
        // The first matching prefix ends the search.
        for (String prefix : prefixes) {
            if (target.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
