package cz.dorvezo.util;

/**
 * A screen that owns a {@link FileChooser}, registered with its activity results, for web pages
 * shown in it that upload files.
 */
public interface FileChooserOwner {
    FileChooser getFileChooser();
}
