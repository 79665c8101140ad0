/*
 * Builds the directory-service URL of the login configuration; for example, branding "x" gives the
 * service URL followed by "activation-pages?branding=x".
 */
package com.prirero.android.api;

/**
 * Static URL builders for the app-level configuration served by the directory service; not
 * instantiable. The base comes from DirectoryService, so the custom DS URL override applies here
 * too.
 */
public final class AppService {

    private AppService() {}

    /**
     * Login configuration (activation pages, footers and their i18n) for the given branding. The
     * branding is appended as is, with no URL encoding.
     */
    public static String getActivationPages(String branding) {
        return DirectoryService.getDirectoryServiceUrl() + "activation-pages?branding=" + branding;
    }
}
