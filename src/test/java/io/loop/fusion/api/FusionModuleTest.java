/*
 * Runs each of the three module kinds under Robolectric as a created service and checks them
 * through the binder interface that onBind returns. Byte arrays going in are expected to be
 * decoded by the module's serializer before its hooks see them, and values going out are expected
 * to be encoded. Each test module appends its lifecycle hooks and received values to a log list,
 * and the assertions compare that list in call order. Every test first declares the service to the
 * package manager through create, because creation is expected to throw when the declared
 * permission is not the bind permission.
 */
package io.loop.fusion.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives the three module kinds the way a host app does: the module is declared to the package
 * manager, created, bound with its intent action and called through the returned binder.
 */
@RunWith(RobolectricTestRunner.class)
public class FusionModuleTest {

    /**
     * Integer action module whose hooks append to log, so a test can see that onStartListening ran
     * before the first performed value and that the value arrived already decoded. The serializer
     * is a plain field so a test can set it to null.
     */
    public static class Action extends FusionAction<Integer> {
        final List<Object> log = new ArrayList<>();
        FusionSerializable<Integer> serializer = new FusionSerializable.Integer();

        @Override
        public void onPerformAction(Integer action) {
            log.add(action);
        }

        @Override
        public String getModuleIdentifier() {
            return "test.action";
        }

        @Override
        public List<Integer> getPossibleValues() {
            // Two values, so the binder side is expected to return exactly two encoded entries,
            // "1" and "2".
            return Arrays.asList(1, 2);
        }

        @Override
        public String getTitle(Integer object) {
            return "#" + object;
        }

        @Override
        public FusionSerializable<Integer> getFusionSerializable() {
            return serializer;
        }

        @Override
        public void onStartListening() {
            log.add("start");
        }

        @Override
        public void onStopListening() {
            log.add("stop");
        }
    }

    /**
     * String event module whose match is a prefix test, so a current value of "door open" matches
     * the condition "door" but not the reverse.
     */
    public static class Event extends FusionEvent<String> {
        final List<Object> log = new ArrayList<>();
        FusionSerializable<String> serializer = new FusionSerializable.String();
        /**
         * Returned as-is from getPossibleValues; a test sets it to null to check that the binder
         * passes null through.
         */
        List<String> values = Collections.emptyList();

        @Override
        public boolean match(String current, String condition) {
            // String.valueOf turns a null argument into "null" instead of throwing, so match never
            // fails on null input.
            return String.valueOf(current).startsWith(String.valueOf(condition));
        }

        @Override
        public String getModuleIdentifier() {
            return "test.event";
        }

        @Override
        public List<String> getPossibleValues() {
            return values;
        }

        @Override
        public String getTitle(String object) {
            return "#" + object;
        }

        @Override
        public FusionSerializable<String> getFusionSerializable() {
            return serializer;
        }

        @Override
        public void onStartListening() {
            log.add("start");
        }

        @Override
        public void onStopListening() {
            log.add("stop");
        }
    }

    /**
     * State module that logs every read, so a test can tell whether getState was called. The state
     * starts as "off", and tests assign it directly before notifying.
     */
    public static class State extends FusionState<String> {
        final List<Object> log = new ArrayList<>();
        FusionSerializable<String> serializer = new FusionSerializable.String();
        String state = "off";

        @Override
        public String getState() {
            log.add("read");
            return state;
        }

        @Override
        public boolean match(String current, String condition) {
            return String.valueOf(current).startsWith(String.valueOf(condition));
        }

        @Override
        public String getModuleIdentifier() {
            return "test.state";
        }

        @Override
        public List<String> getPossibleValues() {
            return null;
        }

        @Override
        public String getTitle(String object) {
            return "#" + object;
        }

        @Override
        public FusionSerializable<String> getFusionSerializable() {
            return serializer;
        }

        @Override
        public void onStartListening() {
            log.add("start");
        }

        @Override
        public void onStopListening() {
            log.add("stop");
        }
    }

    /**
     * Records each delivered payload as text, writing "no value" when the payload arrives as null,
     * as happens when the module has no serializer.
     */
    static class EventCallback extends IFusionEventCallback.Stub {
        final List<String> events = new ArrayList<>();

        @Override
        public void performEvent(byte[] event) {
            events.add(event == null ? "no value" : new String(event));
        }
    }

    /** Declares the service as its app's manifest would, then creates it. */
    private static <S extends Service> S create(Class<S> type, String permission) {
        // The entry must carry the application's own package name and the service's class name, so
        // that the permission check expected during creation finds this declaration.
        ServiceInfo info = new ServiceInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = type.getName();
        info.permission = permission;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(info);
        // create() runs onCreate, which is where a wrong or missing permission is expected to
        // surface.
        return Robolectric.buildService(type).create().get();
    }

    private static <S extends Service> S create(Class<S> type) {
        return create(type, Fusion.Permissions.BIND_MODULE);
    }

    @Test
    public void actionIsPerformedDecoded() throws RemoteException {
        Action module = create(Action.class);
        // Binding with the module's own action is what yields a non-null binder; asInterface wraps
        // it for the calls below.
        IFusionAction action = IFusionAction.Stub.asInterface(module.onBind(new Intent(Fusion.Intents.ACTION)));

        // The bytes "42" are expected to be parsed by the Integer serializer into 42. Binding has
        // already called onStartListening, so the log reads start, then 42.
        action.performAction("42".getBytes());
        assertEquals(Arrays.asList("start", 42), module.log);
        assertEquals("#7", action.getTitle("7".getBytes()));
        List<?> values = action.getPossibleValues();
        // Possible values come back as one byte array per value, so each element is cast and
        // compared byte for byte.
        assertArrayEquals("1".getBytes(), (byte[]) values.get(0));
        assertArrayEquals("2".getBytes(), (byte[]) values.get(1));
        assertEquals(2, action.getModuleApiVersion());
        assertEquals("test.action", action.getModuleIdentifier());
    }

    @Test
    public void eventReachesEveryRegisteredCallback() throws RemoteException {
        Event module = create(Event.class);
        IFusionEvent event = IFusionEvent.Stub.asInterface(module.onBind(new Intent(Fusion.Intents.EVENT)));
        EventCallback first = new EventCallback();
        EventCallback second = new EventCallback();
        event.registerEventCallback(first);
        event.registerEventCallback(second);
        // A callback whose delivery fails does not keep the others from theirs. Callbacks are
        // broadcast in the order of their binders' hash codes, so this one goes first.
        event.registerEventCallback(new IFusionEventCallback.Stub() {
            @Override
            public void performEvent(byte[] event) throws RemoteException {
                throw new RemoteException();
            }

            @Override
            public int hashCode() {
                return Integer.MIN_VALUE;
            }
        });

        // Both first and second still receive "door open" even though the throwing callback runs
        // before them. After second is unregistered, only first receives "door closed".
        module.notifyEvent("door open");
        event.unregisterEventCallback(second);
        module.notifyEvent("door closed");

        assertEquals(Arrays.asList("door open", "door closed"), first.events);
        assertEquals(Collections.singletonList("door open"), second.events);
        // Both arguments are decoded before reaching the module's prefix match, so the order of
        // current and condition matters.
        assertTrue(event.match("door open".getBytes(), "door".getBytes()));
        assertFalse(event.match("door".getBytes(), "door open".getBytes()));
    }

    @Test
    public void stateChangeIsReadBackThroughTheBinder() throws RemoteException {
        State module = create(State.class);
        final IFusionState state = IFusionState.Stub.asInterface(module.onBind(new Intent(Fusion.Intents.STATE)));
        final List<String> seen = new ArrayList<>();
        // Reads the state back through the binder during the notification, so seen holds what
        // getState returns after each change.
        IFusionStateCallback callback = new IFusionStateCallback.Stub() {
            @Override
            public void performStateChange() throws RemoteException {
                seen.add(new String(state.getState()));
            }
        };
        state.registerStateCallback(callback);
        // The same always-failing callback as in the event test, forced first by its hash code, so
        // the working callback must still be reached after it.
        state.registerStateCallback(new IFusionStateCallback.Stub() {
            @Override
            public void performStateChange() throws RemoteException {
                throw new RemoteException();
            }

            @Override
            public int hashCode() {
                return Integer.MIN_VALUE;
            }
        });

        module.state = "on";
        module.notifyStateChanged();
        state.unregisterStateCallback(callback);
        // This second notification must not reach the unregistered callback, so seen holds only
        // "on".
        module.notifyStateChanged();

        assertEquals(Collections.singletonList("on"), seen);
        assertTrue(state.match("on high".getBytes(), "on".getBytes()));
        assertFalse(state.match("on".getBytes(), "on high".getBytes()));
    }

    @Test
    public void creationRequiresTheBindPermission() {
        try {
            // A declared permission other than the bind permission is expected to make creation
            // throw IllegalStateException.
            create(Action.class, "some.other.permission");
            fail("created without " + Fusion.Permissions.BIND_MODULE);
        } catch (IllegalStateException expected) {
        }
        // Declared with the bind permission, creation succeeds.
        create(Event.class);
        // Not declared at all: only logged.
        Robolectric.buildService(State.class).create();
    }

    @Test
    public void onlyTheModulesOwnActionBindsAndListens() {
        Action action = create(Action.class);
        Event event = create(Event.class);
        State state = create(State.class);
        Service[] modules = {action, event, state};
        String[] actions = {Fusion.Intents.ACTION, Fusion.Intents.EVENT, Fusion.Intents.STATE};
        List<?>[] logs = {action.log, event.log, state.log};

        for (int i = 0; i < modules.length; i++) {
            Intent own = new Intent(actions[i]);
            // (i + 1) % length picks the next kind's action and wraps around, so the state module
            // at i = 2 gets the action intent at index 0.
            Intent other = new Intent(actions[(i + 1) % actions.length]);
            // Binding with another kind's action must return null and must not call
            // onStartListening. The matching unbind must not call onStopListening, so the log
            // stays empty.
            assertNull(modules[i].onBind(other));
            modules[i].onUnbind(other);
            assertTrue(logs[i].isEmpty());
            assertNotNull(modules[i].onBind(own));
            modules[i].onUnbind(own);
            // Only a bind and unbind with the module's own action produce start followed by stop.
            assertEquals(Arrays.asList("start", "stop"), logs[i]);
        }
    }

    @Test
    public void modulesWithoutSerializerHandOnNulls() throws RemoteException {
        Action actionModule = create(Action.class);
        // Without a serializer the decoded value is null. The module still gets
        // performAction(null), titles read "#null", and possible values come back as an empty list
        // rather than null.
        actionModule.serializer = null;
        IFusionAction action = IFusionAction.Stub.asInterface(actionModule.onBind(new Intent(Fusion.Intents.ACTION)));
        action.performAction("42".getBytes());
        assertEquals(Arrays.asList("start", null), actionModule.log);
        assertEquals("#null", action.getTitle("7".getBytes()));
        assertTrue(action.getPossibleValues().isEmpty());

        Event eventModule = create(Event.class);
        eventModule.serializer = null;
        // With the values list also null, getPossibleValues is expected to return null here,
        // unlike the empty list seen in the action case.
        eventModule.values = null;
        IFusionEvent event = IFusionEvent.Stub.asInterface(eventModule.onBind(new Intent(Fusion.Intents.EVENT)));
        EventCallback callback = new EventCallback();
        event.registerEventCallback(callback);
        eventModule.notifyEvent("door open");
        assertEquals(Collections.singletonList("no value"), callback.events);
        // Returns true for "a" and "b" because both decode to null, String.valueOf gives "null"
        // for each, and "null" starts with "null".
        assertTrue(event.match("a".getBytes(), "b".getBytes()));
        assertEquals("#null", event.getTitle("a".getBytes()));
        assertNull(event.getPossibleValues());

        State stateModule = create(State.class);
        stateModule.serializer = null;
        IFusionState state = IFusionState.Stub.asInterface(stateModule.onBind(new Intent(Fusion.Intents.STATE)));
        // Returns null without calling the module's getState: the log holds only start and no
        // read.
        assertNull(state.getState());
        assertEquals(Collections.singletonList("start"), stateModule.log);
        assertTrue(state.match("a".getBytes(), "b".getBytes()));
        assertEquals("#null", state.getTitle("a".getBytes()));
    }
}
