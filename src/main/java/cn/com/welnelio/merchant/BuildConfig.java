package cn.com.welnelio.merchant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
