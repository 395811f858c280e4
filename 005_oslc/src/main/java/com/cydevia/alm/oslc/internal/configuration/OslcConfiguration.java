/*
 * Root of the OSLC settings: a collection of friend-server entries with lookups by name, by exact
 * root-services URL and by resource URL. The resource-URL lookup first keeps servers with the same
 * scheme, host and port. It then narrows the candidates character by character against the
 * resource URL until one is left.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IFriendServerConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcConfiguration;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XStreamAlias("OslcConfiguration")
public class OslcConfiguration implements IOslcConfiguration {

    @XStreamAlias("FriendServers")
    private Collection<IFriendServerConfiguration> friendServersConfigurations;

    private OslcConfiguration() {
    }

    /**
     * Keeps the given collection as is; later changes to it are visible here.
     */
    public OslcConfiguration(@NotNull Collection<IFriendServerConfiguration> friendServersConfigurations) {
        this.friendServersConfigurations = friendServersConfigurations;
    }

    @Override
    public @NotNull Collection<IFriendServerConfiguration> getFriendServersConfigurations() {
        return friendServersConfigurations;
    }

    @Override
    public @Nullable IFriendServerConfiguration getFriendServerConfigurationByName(@NotNull String name) {
        Collection<IFriendServerConfiguration> configurations = this.getFriendServersConfigurations();
        for (IFriendServerConfiguration config : configurations) {
            // Case-sensitive match; the first entry in collection order wins when names repeat.
            if (name.equals(config.getName())) {
                return config;
            }
        }
        return null;
    }

    @Override
    public @Nullable IFriendServerConfiguration getFriendServerConfigurationByUrl(@NotNull String url) {
        // Requires full URI equality with the root-services URL; a malformed url makes URI.create
        // throw IllegalArgumentException.
        return this.getFriendServersConfigurations().stream().filter(config -> config.getRootServicesUrl().equals(URI.create(url))).findFirst().orElse(null);
    }

    // The allowed configuration: server_A: http://server.example/ and server_B: http://server.example/rm/services/. In this case for oslc resource http://server.example/rm/services/rc1 we will use server_B
    // But server_A and server_B can have different Service Providers configuration.
    @Override
    public @Nullable IFriendServerConfiguration getFriendServerConfigurationByResourceUrl(@NotNull String url) {
        URI oslcResourceURI = URI.create(url);
        List<IFriendServerConfiguration> filteredConfigurations = getFriendServerConfigurationsByBaseUrl(oslcResourceURI);

        // Check rootServices URL each character up to the end of the resource url
        String oslcResourceURIStr = oslcResourceURI.toASCIIString();
        // At position i, every candidate whose root URL is too short or has a different character
        // (ignoring case) is dropped. For the example above, both URLs agree up to index 21; at
        // index 22 the resource has 'r' while server_A's URL is only 22 characters long, so
        // server_A is dropped and the loop stops.
        for (int i = 0; i < oslcResourceURIStr.length() && filteredConfigurations.size() > 1; i++) {
            char c = Character.toLowerCase(oslcResourceURIStr.charAt(i));

            Iterator<IFriendServerConfiguration> it = filteredConfigurations.iterator();
            // Removal stops as soon as one candidate remains, so a non-empty list is never
            // emptied: when every candidate differs at position i, the last one in list order is
            // kept.
            while (it.hasNext() && filteredConfigurations.size() > 1) {
                String rootServicesURI = it.next().getRootServicesUrl().toASCIIString();

                if (rootServicesURI.length() <= i || Character.toLowerCase(rootServicesURI.charAt(i)) != c) {
                    it.remove();
                }
            }
        }

        // Null only when no server shares scheme, host and port; if several are still equal when
        // the resource URL runs out, the first remaining one is returned.
        return !filteredConfigurations.isEmpty() ? filteredConfigurations.get(0) : null;
    }

    private @NotNull List<IFriendServerConfiguration> getFriendServerConfigurationsByBaseUrl(@NotNull URI oslcResourceURI) {
        Collection<IFriendServerConfiguration> configurations = this.getFriendServersConfigurations();
        return configurations.stream().filter(config -> config.getRootServicesUrl().getScheme().equalsIgnoreCase(oslcResourceURI.getScheme()) &&
                config.getRootServicesUrl().getHost().equalsIgnoreCase(oslcResourceURI.getHost()) &&
                config.getRootServicesUrl().getPort() == oslcResourceURI.getPort()).collect(Collectors.toList());
    }
}
