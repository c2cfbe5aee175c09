package app.data;

/**
 * A data source that SessionProvider hands to a Session; nothing reads it yet.
 */
public class Repository {
}
