/*
 * Builds translation agency clients by pairing a translation service client and a workflow service
 * client aimed at one server URI with the same credentials. Version, revision and proxy settings
 * sit in static fields shared by all later createClient calls, so the setters must run before a
 * client is created to affect it.
 */
package com.elnenex.blaise.translation.api;

import com.elnenex.client.HttpProxySettings;
import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.translation.client.TranslationRESTServiceClient;
import com.elnenex.workflow.client.WorkflowRESTServiceClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Factory to create {@link TranslationAgencyClient} implementations.
 */
public class ClientFactory {

    private static String clientCoreVersion = "2.0"; //default
    private static int clientCoreRevision = 0; //default
    private static HttpProxySettings proxySettings = null; //default

    public static TranslationAgencyClient createClient(URL url, String username, String password)
            throws SecurityException, IncompatibleVersionException, IOException, URISyntaxException {
        // Delegates with a fixed workflow id; other workflows need the four-argument overload.
        return createClient(url, username, password, "TRANSLATION");
    }

    public static TranslationAgencyClient createClient(URL url, String username, String password, String worfklowId)
            throws SecurityException, IncompatibleVersionException, IOException, URISyntaxException {

        // If the URL is not a valid URI, toURI throws URISyntaxException before either service
        // client is built.
        return new TranslationAgencyRESTClient(worfklowId,
                new TranslationRESTServiceClient(url.toURI(), username, password, clientCoreVersion,
                        clientCoreRevision, proxySettings),
                new WorkflowRESTServiceClient(url.toURI(), username, password, clientCoreVersion, clientCoreRevision, proxySettings)
        );
    }

    public static void setClientCoreVersion(final String newClientCoreVersion) {
        ClientFactory.clientCoreVersion = newClientCoreVersion;
    }

    public static void setClientCoreRevision(final int newClientCoreRevision) {
        ClientFactory.clientCoreRevision = newClientCoreRevision;
    }

    /**
     * Passing null restores the initial value.
     */
    public static void setProxySettings(HttpProxySettings proxySettings) {
        ClientFactory.proxySettings = proxySettings;
    }
}
