/*
 * Single refresh hook the fragments share; each implementation interprets the Intent.
 */
package it.rawfish.virtualphone.fragments;

import android.content.Intent;

public interface Updatable {
    public void updateContent(Intent intent);
}
