package com.dortatix.sketchinglibrary.example;

import androidx.core.content.FileProvider;

/**
 * The example host's FileProvider with the authority the view asks for (package + ".provider"),
 * through which savePNG's and savePDF's "Open" hand their files to viewers. A class of its own
 * because a manifest names each provider class once.
 */
public class ExampleFileProvider extends FileProvider {
}
