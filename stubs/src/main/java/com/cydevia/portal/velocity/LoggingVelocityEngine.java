// Stand-in for the portal's Velocity engine (the portal's engine adds logging; rendering is Velocity's own).
package com.cydevia.portal.velocity;

import org.apache.velocity.app.VelocityEngine;

public class LoggingVelocityEngine extends VelocityEngine {
}
