package core;

/**
 * Empty base type; compat.DeprecatedBase is its deprecated name.
 */
public class Base {
}
