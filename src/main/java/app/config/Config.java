package app.config;

/**
 * A configuration that SessionProvider hands to a Session; nothing reads it yet.
 */
public class Config {
}
