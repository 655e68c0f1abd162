package id.gits.compassqibla;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
