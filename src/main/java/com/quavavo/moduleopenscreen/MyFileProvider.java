/*
 * Plain subclass of the AndroidX FileProvider with no added behavior, giving the module its own
 * provider class.
 */
package com.quavavo.moduleopenscreen;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
