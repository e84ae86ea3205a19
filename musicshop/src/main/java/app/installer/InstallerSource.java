package app.installer;

/**
 * Which installer handled an installation.
 */
public enum InstallerSource {
    Android, Orange
}
