package app.installer;

/**
 * Why an installation did not complete.
 */
public enum InstallError {
    Timeout, PackageParsingFailure, UnauthenticPackage, Unspecified
}
