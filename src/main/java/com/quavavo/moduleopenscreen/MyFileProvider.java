package com.quavavo.moduleopenscreen;

import android.support.v4.content.FileProvider;

/**
 * An empty subclass gives the provider its own class name in the manifest, avoiding a clash with
 * other FileProvider declarations.
 */
public class MyFileProvider extends FileProvider {
}
