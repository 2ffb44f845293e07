/*
 * Stand-in for the host SDK's Extension: the base class of a class the host instantiates on
 * MobileCore.registerExtension, handing it its ExtensionApi.
 */
package com.adobe.marketing.mobile;

public abstract class Extension {
    private final ExtensionApi _extensionApi;

    protected Extension(final ExtensionApi extensionApi) {
        _extensionApi = extensionApi;
    }

    protected abstract String getName();

    protected abstract String getVersion();

    protected final ExtensionApi getApi() {
        return _extensionApi;
    }
}
