package easy.lib;

public final class BuildConfig {
    public static final Boolean DEBUG = Boolean.FALSE;
}
