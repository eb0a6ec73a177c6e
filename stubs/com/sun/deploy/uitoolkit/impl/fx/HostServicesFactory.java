/*
 * STAND-IN for the Java 8 deploy-toolkit class of the same name, which OpenJFX does not ship. It
 * only hands on to JavaFX's own host services (com.sun.javafx.application.HostServicesDelegate),
 * which open a document with the desktop's browser (xdg-open and the like on Linux).
 */
package com.sun.deploy.uitoolkit.impl.fx;

import com.sun.javafx.application.HostServicesDelegate;

import javafx.application.Application;

public class HostServicesFactory {

    public static HostServicesDelegate getInstance(Application app) {
        return HostServicesDelegate.getInstance(app);
    }
}
