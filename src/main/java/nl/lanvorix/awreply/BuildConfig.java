package nl.lanvorix.awreply;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
