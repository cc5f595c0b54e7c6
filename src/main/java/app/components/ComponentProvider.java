/*
 * Builds one of two objects on each get() call, chosen by which constructor set kind. Kind 0
 * creates a TransportFactory from the stored Context, the a_2's c() result and its d.a result for
 * EventSubscriber.class. Kind 1 wraps the runtime and container in a ComponentFactory and returns
 * whatever the runtime's processor makes of it. get() casts dependency and input back to the types
 * the matching constructor stored.
 */
package app.components;

import android.content.Context;

import runtime.ComponentContainer;
import runtime.ComponentFactory;
import runtime.ComponentRuntime;
import events.EventSubscriber;
import inject.Provider;
import storage.TransportFactory;

public final class ComponentProvider implements Provider {

    // Selects which pair of dependency and input get() builds from
    public final int kind;
    public final Object dependency;
    public final Object input;

    public ComponentProvider(com.google.firebase.a_2 event_dispatcher, Context context) {
        kind = 0;
        dependency = event_dispatcher;
        input = context;
    }

    public ComponentProvider(ComponentContainer componentcontainer, ComponentRuntime componentruntime) {
        kind = 1;
        dependency = componentcontainer;
        input = componentruntime;
    }

    @Override
    public final Object get() {
        // The casts below hold only because each constructor pairs its kind with its own argument
        // types; the fields are public, so changing them afterwards breaks this pairing.
        switch (kind) {
            case 0: {
                final com.google.firebase.a_2 event_dispatcher = (com.google.firebase.a_2) dependency;
                final Context context = (Context) input;
                Class<EventSubscriber> subscriberType = EventSubscriber.class;

                return new TransportFactory(context, event_dispatcher.c(), event_dispatcher.d.a(subscriberType));
            }

            default: {
                final ComponentContainer componentcontainer = (ComponentContainer) dependency;
                final ComponentRuntime componentruntime = (ComponentRuntime) input;

                // Calling getClass() on a null container throws NullPointerException, so a null
                // container fails here before any ComponentFactory is built.
                componentcontainer.getClass();

                // A new ComponentFactory is created on every call, so repeated get() calls each
                // hand the processor a fresh factory.
                return componentruntime.processor.process(new ComponentFactory(componentruntime, componentcontainer));
            }
        }
    }
}
