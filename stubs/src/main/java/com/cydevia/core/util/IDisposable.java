// Stand-in for the host's interface of objects that release what they hold when disposed.
package com.cydevia.core.util;

public interface IDisposable {

    void dispose();
}
