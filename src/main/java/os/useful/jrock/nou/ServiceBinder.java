/*
 * Wraps a service instance in a Binder so that a client bound in the same process can call the
 * service directly.
 */
package os.useful.jrock.nou;

import android.os.Binder;

/** The Binder a service returns from onBind; it hands the service to the client that bound it. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
