/*
 * Stand-in for the instance server's code search model: the files that refer to a namespace, by
 * location relative to the instance.
 */
package io.toro.integrate.core.search.code;

import java.util.List;

public record ReferenceSearchResult(long totalHits, List<Match> matches) {

    public record Match(String location) {
    }
}
