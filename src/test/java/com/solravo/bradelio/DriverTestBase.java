/*
 * Gives driver tests a shared harness on Robolectric's paused main looper. connect() nulls the
 * TsConfig and BradeLio singletons by reflection, sets the type, takes a fresh driver and adds a
 * link listener, so every outgoing command lands in sent. hearAll() and listen() put dynamic
 * proxies on TsListener's lists, so every callback lands in heard as {name, args...}. Tests push
 * instrument text through reply(), move time with idle() or advance(), and read results with
 * once(), last(), count() and lastSent(), each of which idles first so pending callbacks are
 * counted. clearListeners() empties TsListener after each test, because connect() never rebuilds
 * it.
 */
package com.solravo.bradelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.solravo.bradelio.enums.BradeLioEnum;
import com.solravo.bradelio.event.TsUpdateBatteryEvent;
import com.solravo.bradelio.sentence.SentenceExtractor;
import com.solravo.coordlib.model.Coordinate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Joins a driver as an app does: picks the type, takes BradeLio.getInstance(), registers a link
 * listener that records every command, and feeds the instrument's replies to offerBuffer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverTestBase {
    /**
     * Tests write angles in degrees and multiply by this to get radians: 30 * DEG is about 0.5236.
     */
    protected static final double DEG = Math.PI / 180d;
    /**
     * Tolerance for most double asserts; assertCoord uses its own 1e-5.
     */
    protected static final double EPS = 1e-6;

    /** Commands the driver sent over the link, in order. */
    protected final List<String> sent = new CopyOnWriteArrayList<>();
    /** Listener calls heard after hearAll(), in order, as {method name, arguments...}. */
    protected final List<Object[]> heard = new CopyOnWriteArrayList<>();
    /**
     * Set by connect(); clearListeners() stops it after each test.
     */
    protected BradeLio ts;
    /** Battery events heard while this test is registered on the EventBus. */
    protected int batteryEvents;

    /**
     * EventBus delivers to this method only after start() or a test has registered the instance.
     */
    @Subscribe
    public void onBattery(TsUpdateBatteryEvent event) {
        batteryEvents++;
    }

    /** Connects the type and hears every listener list and the EventBus events. */
    protected TsConfig start(BradeLioEnum type) {
        connect(type);
        EventBus.getDefault().register(this);
        hearAll();
        // This is the fresh instance that connect() rebuilt, holding the chosen type.
        return TsConfig.getInstance();
    }

    /** Fresh settings and driver for the type, wired to a recording link. */
    protected BradeLio connect(BradeLioEnum type) {
        // Both singletons are nulled so that getInstance() builds new ones and no state carries
        // over from the last test.
        resetStatic(TsConfig.class, TsConfig.class);
        resetStatic(BradeLio.class, BradeLio.class);
        // Otherwise bytes left over from an earlier test's replies would be parsed together with
        // the first reply.
        SentenceExtractor.getInstance().clearBuffer();
        // The type is set before the driver is taken, so BradeLio.getInstance() sees it.
        TsConfig.getInstance().lastTsType = type;
        ts = BradeLio.getInstance();
        TsListener.getInstance().send2TsListeners.add(new TsListener.ISend2TsListener() {
            @Override
            public void sendBytes2Ts(byte[] bytes) {
                // ISO-8859-1 maps each byte to exactly one char, so binary commands keep every
                // byte; reply() encodes with the same charset.
                sent.add(new String(bytes, StandardCharsets.ISO_8859_1));
            }

            @Override
            public void sendString2Ts(String content) {
                sent.add(content);
            }
        });
        return ts;
    }

    /** Puts a recorder of every call into {@link #heard} on each TsListener list but the link's. */
    @SuppressWarnings("unchecked")
    protected void hearAll() {
        try {
            for (Field f : TsListener.class.getFields()) {
                // Skips fields that are not lists, and the link list, so commands never show up in
                // heard.
                if (!List.class.isAssignableFrom(f.getType()) || f.getName().equals("send2TsListeners")) continue;
                // The proxy's interface comes from the field's generic argument; for example,
                // List<InitializeListener> gives InitializeListener.
                listen((Class<Object>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0],
                        (List<Object>) f.get(TsListener.getInstance()));
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds to the list a listener that records each of its calls into {@link #heard}. */
    @SuppressWarnings("unchecked")
    protected <T> void listen(Class<T> type, List<? super T> list) {
        list.add((T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Object methods are answered here and never recorded: equals is identity, hashCode is
            // the identity hash, and toString is the interface name. This keeps list contains and
            // remove working on the proxy.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0]
                        : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
            }
            // a is null for a call with no arguments. For example, onRepeatStart() records
            // {"onRepeatStart"} and onChangeHrSuccess(1.75) records {"onChangeHrSuccess", 1.75},
            // so argument i sits at index i + 1.
            Object[] call = new Object[1 + (a == null ? 0 : a.length)];
            call[0] = m.getName();
            if (a != null) System.arraycopy(a, 0, call, 1, a.length);
            heard.add(call);
            return null;
        }));
    }

    /** Drops the settings in memory, as a new run of the app does, and reads the saved ones. */
    protected TsConfig reloadConfig() {
        resetStatic(TsConfig.class, TsConfig.class);
        return TsConfig.getInstance();
    }

    /** Runs what the driver posted, then hands the reply to the driver as the link would. */
    protected void reply(String text) {
        // The first idle runs the commands the driver posted, so the reply meets the state they
        // set; the second runs the callbacks the reply triggers.
        idle();
        ts.offerBuffer(text.getBytes(StandardCharsets.ISO_8859_1));
        idle();
    }

    protected void idle() {
        // Runs every task due now without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock, running the repeats and timeouts due by then. */
    protected void advance(long ms) {
        // For example, advance(3000) runs a retry posted for 1000 ms and a timeout posted for 3000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for work done on pool threads, running the main looper meanwhile. */
    protected void await(BooleanSupplier done) {
        // The deadline uses wall-clock time, because pool threads do not follow the looper's
        // paused clock.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling on each pass lets the main-thread tasks that the background work posts run,
            // so the condition can become true.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the finished work posted last.
        idle();
    }

    /** The arguments of the one call of that name (there must be exactly one). */
    protected Object[] once(String name) {
        // Idles first so that calls still queued are counted.
        idle();
        List<Object[]> found = heard.stream().filter(c -> c[0].equals(name)).collect(Collectors.toList());
        // The message names the call, and the assert fails on zero matches or on two or more.
        assertEquals(name, 1, found.size());
        return found.get(0);
    }

    /** The arguments of the last call of that name. */
    protected Object[] last(String name) {
        idle();
        // Searches from the end, so the most recent call wins.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i)[0].equals(name)) return heard.get(i);
        }
        throw new AssertionError("not heard: " + name);
    }

    protected int count(String name) {
        idle();
        return (int) heard.stream().filter(c -> c[0].equals(name)).count();
    }

    /** The settings TsConfig.save() wrote. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ts_config", Context.MODE_PRIVATE);
    }

    protected String lastSent() {
        idle();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    protected static void assertCoord(Coordinate c, double x, double y, double z) {
        // A looser tolerance than EPS.
        assertEquals(x, c.getX(), 1e-5);
        assertEquals(y, c.getY(), 1e-5);
        assertEquals(z, c.getZ(), 1e-5);
    }

    /** A new {@link Rec} on the measuring, Hr, station setup and test listener lists. */
    protected Rec listen() {
        return listen(new Rec());
    }

    /** Adds the recorder to the measuring, Hr, station setup and test listener lists. */
    protected <R extends Rec> R listen(R rec) {
        // One Rec joins all five lists, so its events list holds their calls in arrival order.
        TsListener l = TsListener.getInstance();
        l.measSdAnglesListeners.add(rec);
        l.measCoordinateListeners.add(rec);
        l.changeHrListeners.add(rec);
        l.setupStationListeners.add(rec);
        l.tsTestListeners.add(rec);
        return rec;
    }

    /** Hears the listeners listen() adds it to; keeps the events in order and the last values. */
    public static class Rec implements TsListener.MeasSdAnglesListener, TsListener.MeasCoordinateListener,
            TsListener.ChangeHrListener, TsListener.TsSetupStationListener, TsListener.TsTestListener {
        public final List<String> events = new ArrayList<>();
        /**
         * The seven arguments of the latest sdAngles success, in order.
         */
        public double[] values;
        /**
         * Set by both measurement and test success; the later call wins.
         */
        public Coordinate coord;

        public String last() {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }

        public void onMeasSdAnglesSuccess(double oHa, double oVa, double sd, double ha, double va, double hd,
                                          double vd) {
            events.add("sdAngles");
            values = new double[]{oHa, oVa, sd, ha, va, hd, vd};
        }

        public void onMeasSdAnglesFailed(String description, String o) { events.add("sdAnglesFailed:" + description); }

        public void onMeasCoordinateSuccess(Coordinate coordinate) {
            events.add("coord");
            coord = coordinate;
        }

        public void onMeasCoordinateFailed(String description, String o) { events.add("coordFailed:" + description); }

        public void onChangeHrSuccess(double hr) { events.add("hr:" + hr); }

        public void onChangeHrFailed(String message) { events.add("hrFailed"); }

        public void onSetupStationSuccess() { events.add("setup"); }

        public void onSetupStationFailed(String message) { events.add("setupFailed"); }

        public void onTsTestSuccess(Coordinate coordinate) {
            events.add("test");
            coord = coordinate;
        }

        public void onTsTestFailed(String d, String o) { events.add("testFailed"); }
    }

    @After
    public void clearListeners() throws Exception {
        // Stops the repeats and timeouts the driver posted, so none of them run into the next
        // test.
        if (ts != null) ts.stopAll();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // TsListener is never reset, so all its public lists are emptied here, including the link
        // recorder that points at this test's sent.
        for (Field f : TsListener.class.getFields()) {
            if (List.class.isAssignableFrom(f.getType())) {
                ((List<?>) f.get(TsListener.getInstance())).clear();
            }
        }
    }

    /** Drops a singleton so the next getInstance() starts afresh. */
    private static void resetStatic(Class<?> owner, Class<?> type) {
        try {
            // Any static field of exactly the given type is nulled, private ones included, which
            // is why setAccessible is needed.
            for (Field f : owner.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
