/*
 * Implemented by fragments that can select every item they list at once.
 */
package it.rawfish.virtualphone.fragments;

public interface Selectable {
    void selectAll();
}
