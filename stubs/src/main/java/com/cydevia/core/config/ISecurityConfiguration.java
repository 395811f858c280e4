// Stand-in for the host's security settings.
package com.cydevia.core.config;

public interface ISecurityConfiguration {

    boolean canExecuteBuilds();

    boolean canExecuteCalculations();
}
