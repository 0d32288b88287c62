/*
 * Implemented by fragments whose shown rows can be narrowed by a search text.
 */
package it.rawfish.virtualphone.fragments;

public interface Searchable {
    void filterOnSearch(String text);
}
