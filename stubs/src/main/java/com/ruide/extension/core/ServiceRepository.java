/*
 * Stand-in of the Ruide instrument's service SDK, which runs on the instrument and cannot be had
 * here. Every service it hands out is the one stand-in instrument, RuideDevice.
 */
package com.ruide.extension.core;

/**
 * Hands out the instrument's services.
 */
public class ServiceRepository {

    private static final ServiceRepository INSTANCE = new ServiceRepository();

    private ServiceRepository() {
    }

    public static ServiceRepository getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Returns the service of the given interface: here always {@link RuideDevice#getInstance()}.
     */
    public <T> T buildClientFuncProxy(Class<T> service) {
        return service.cast(RuideDevice.getInstance());
    }
}
