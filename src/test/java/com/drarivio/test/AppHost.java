/*
 * Runs the whole app under Robolectric for a test and plays the platform around it. before()
 * resets the app's statics, copies started-service intents and starts the back end; after() tears
 * every activity and service down and stops it. launch and follow push ActivityControllers onto a
 * stack whose last entry is the top screen. settle() repeats step(): it runs the main looper,
 * starts the queued services, sets aside outside intents, waits while app threads are busy, then
 * destroys stopped services and finishing activities, and only then moves the fake clock forward.
 * Screen helpers find views in a showing dialog first, then in the top activity, and most of them
 * settle afterwards.
 */
package com.drarivio.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.drarivio.Chamber.ChamberHome;
import com.drarivio.base.R;
import com.drarivio.base.activities.LoginActivity;
import com.drarivio.base.activities.SplashScreen;
import com.drarivio.base.services.GeoFence;
import com.drarivio.providers.DrarivioDatabaseAdapter;
import com.drarivio.server.CardProcessor;
import com.drarivio.server.ChamberServer;
import com.drarivio.server.ServerStore;
import com.drarivio.server.TwitterStandIn;
import com.drarivio.twitter.TwitterService;
import com.drarivio.util.BigBrother;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for tests that run the whole app under Robolectric (ChamberApp from the
 * manifest, its real services) against the replacement back end (stubs/server on port 8080, which
 * the app's environment 0 names; stubs/hosts maps sandbox.example to this machine). Robolectric
 * only records startService and startActivity: this runs each started service on its intent (as
 * it was when started: the platform takes a copy), waits
 * for the app's worker and request threads, runs the main looper (results come back there through
 * ResultReceivers and Handlers) and shows the activities the app starts, one follow() at a time.
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * public class SomeJobTest {
 *     &#64;Rule public AppHost host = new AppHost();   // a fresh back end for each test
 *
 *     &#64;Test public void job() {
 *         host.launch(SplashScreen.class);           // shown and settled
 *         host.follow();                             // the screen the app went to: LoginActivity
 *         host.type(R.id.reg_id, "member1");
 *         host.type(R.id.reg_password, "pass1234");
 *         host.click(R.id.login);                    // clicked and settled
 *         assertTrue(host.follow() instanceof ChamberHome);
 *     }
 * }
 * </pre>
 *
 * <ul>
 * <li>{@code launch(Class)}, {@code launch(Intent)}: shows an activity of the app (Robolectric's setup()), settles, returns it.</li>
 * <li>{@code follow()}: settles, then shows the next activity the app started, as the platform does (the one below
 * pauses, stops, and goes if finishing), settles and returns it; fails if the app started none. An activity started
 * for a result hands its result to the one below when it finishes, as the platform does.</li>
 * <li>{@code current()}: the activity on top, or null.</li>
 * <li>{@code settle()}: plays the platform until the app is quiet: runs started services, waits for the app's threads,
 * runs the main looper, moves the fake clock on to delayed tasks due within {@link #maxDelayMs}, destroys finished
 * activities (resuming the one below) and services that stopped themselves. Activities the app starts wait for
 * follow(). Fails after {@link #timeoutMs} of real time, naming what is still busy, and fails when an exception ended
 * a thread.</li>
 * <li>{@code until(condition)}, {@code until(condition, ms)}: plays the platform until the condition holds; fails
 * after the timeout.</li>
 * <li>{@code texts()}: the texts shown: the top activity's, then a showing dialog's.</li>
 * <li>{@code type(id, text)}: sets the text of the EditText with this id (in a showing dialog, else the top activity).</li>
 * <li>{@code click(text)}, {@code click(id)}: clicks the view showing this text (a showing dialog first) or with this
 * id, or its nearest clickable parent; then settles.</li>
 * <li>{@code menu(title)}: picks the item with this title in the top activity's options menu; then settles.</li>
 * <li>{@code clickItem(text)}: taps the list item showing this text (a showing dialog's first), as the list hands a
 * tap to its item click listener (a preference screen's list opens or clicks the preference); then settles.</li>
 * <li>{@code newIntent(intent)}: hands the intent to the activity on top (a singleTop activity started again, e.g. by
 * the search dialog): pause, onNewIntent, resume; then settles.</li>
 * <li>{@code toast()}: the text of the latest toast, or null.</li>
 * <li>{@code dialog()}: the dialog showing (the latest shown of those still open), or null.</li>
 * <li>{@code outside()}: the activity intents no activity of the app takes (browser, mail, dialer ...), oldest first.</li>
 * <li>{@code server()}, {@code store()}: this test's back end and its state (ServerStore: users, requests, e-mails ...).</li>
 * <li>{@code requests(parts...)}: how many requests the back end received holding every one of these texts.</li>
 * <li>{@code stopServer()}, {@code startServer()}: take the back end away (the app finds nothing listening) or start
 * a fresh one. The rule starts one before each test and stops it after, with every activity and service left.
 * The https stand-ins of the outside services go and come with it: {@code cardProcessor()} (CardProcessor, on the
 * back end's state) and {@code twitter()} (TwitterStandIn).</li>
 * <li>{@code options()}: the top activity's options menu, created and prepared as the platform does before it shows.</li>
 * <li>{@code home()}: from the launcher, logs the seed member (member1 / pass1234) in through the login screen; the home
 * screen.</li>
 * <li>{@code scan(text)}: holds a QR code with this text before the camera of the scanning screen on top: one preview
 * frame (NV21); then settles.</li>
 * <li>{@code shareIntent()}: the intent the Share item of the top activity's options menu hands to the app the user
 * picks (its ShareActionProvider's, as ActivityChooserModel holds it).</li>
 * </ul>
 * Before each test the rule also puts back the app's statics a new process starts with (see before()).
 * Run with -Dapphost.log=true to see the app's log.
 */
public class AppHost extends ExternalResource {

	/** The port of the app's environment 0 (http://sandbox.example:8080). */
	public static final int PORT = 8080;
	/** Real time settle() and until() may take. */
	public long timeoutMs = 10000;
	/** How far settle() moves the fake clock to run delayed tasks. */
	public long maxDelayMs = 5000;
	/** Real time with nothing happening after which the app counts as settled. */
	private static final long QUIET_MS = 40;

	/**
	 * Null between stopServer() and startServer(); store() then returns null.
	 */
	private ChamberServer server;
	private CardProcessor cardProcessor;
	private TwitterStandIn twitter;
	/**
	 * One controller per service class, as the platform runs a single instance of each service;
	 * insertion order is the order of first start.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * The latest start id handed to each live service instance, counting 1, 2, 3 and on from its
	 * creation.
	 */
	private final Map<Service, Integer> lastStartId = new HashMap<Service, Integer>();
	/**
	 * Index 0 is the bottom screen and the last entry is the one on top; only the top one is
	 * resumed.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Filled by takeOutside() with intents whose target is no activity of this app, oldest first.
	 */
	private final List<Intent> outside = new ArrayList<Intent>();
	/** activities started for a result, with the request code */
	private final Map<Activity, Integer> forResult = new HashMap<Activity, Integer>();
	/**
	 * Synchronized, because the handler adds from dying threads while step() reads on the test
	 * thread.
	 */
	private final List<AssertionError> crashes = Collections.synchronizedList(new ArrayList<AssertionError>());
	/**
	 * Put back in after(), so later tests see the JVM's own handler.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	@Override
	protected void before() throws Throwable {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A thread killed by an uncaught exception is recorded; the next step() rethrows it,
		// failing settle() or until().
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crashes.add(new AssertionError("thread " + t.getName() + " died", e));
			e.printStackTrace();
		});
		// ShadowLog writes nowhere unless its stream is set, so the app's log stays silent by
		// default.
		if (Boolean.getBoolean("apphost.log"))
			ShadowLog.stream = System.out;
		// the platform takes a copy of a service's intent when it is started: what the app changes
		// in its own intent afterwards does not reach the service (Robolectric keeps the intent itself)
		ReflectionHelpers.setField(Shadow.extract(ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation")),
				"startedServices", new ArrayList<Intent.FilterComparison>() {
					@Override
					public boolean add(Intent.FilterComparison started) {
						// Wraps a fresh Intent copy, so what getNextStartedService returns is the
						// intent as it was when the service was started.
						return super.add(new Intent.FilterComparison(new Intent(started.getIntent())));
					}
				});
		// each test is a new start of the app, as a new process on a device: the app's statics, which
		// Robolectric keeps from test to test, go back to what a new process has
		ReflectionHelpers.setStaticField(GeoFence.class, "sGeoFence", null);
		ReflectionHelpers.setStaticField(BigBrother.class, "sBigBrother", null);
		ReflectionHelpers.setStaticField(BigBrother.class, "sLastKnownLocation", null);
		ReflectionHelpers.setStaticField(BigBrother.class, "mWatchers", 0);
		ReflectionHelpers.setStaticField(TwitterService.class, "mTwitterToken", null);
		// The comparator is static, so a test that changed it would otherwise change the order in
		// every later test.
		com.drarivio.entity.Location.setComparator(new com.drarivio.entity.Location.CompareByName());
		// The adapter instance is kept; only its context, open database and hold count are cleared
		// in place.
		DrarivioDatabaseAdapter db = DrarivioDatabaseAdapter.getInstance(app());
		ReflectionHelpers.setField(db, "mContext", null);
		ReflectionHelpers.setField(db, "mDatabase", null);
		ReflectionHelpers.setField(db, "mHolds", 0);
		// Starts last, so every test gets a back end with fresh state.
		startServer();
	}

	/** Starts a back end with fresh state from stubs/server/data.json, and the https stand-ins (the rule does this before each test). */
	public void startServer() {
		// Stopping first means calling this twice never leaves the earlier server holding the
		// port.
		stopServer();
		// Resolved against the working directory of the test run.
		File data = new File("stubs/server/data.json");
		server = new ChamberServer(PORT, data);
		try {
			server.start();
			// Shares the server's store, so cards it records show up in store().
			cardProcessor = new CardProcessor(server.getStore());
			cardProcessor.start();
			// Reads the same data file as the back end.
			twitter = new TwitterStandIn(data);
			twitter.start();
		} catch (IOException e) {
			throw new AssertionError("the back end or an https stand-in did not start (is another test run using its address? give each run its own -Dhosts.file with another 127.0.0.x)", e);
		}
	}

	/** Stops the back end and the https stand-ins: the app's calls then find nothing listening. */
	public void stopServer() {
		// The null checks let this run before any start, and run twice.
		if (server != null)
			server.stop();
		if (cardProcessor != null)
			cardProcessor.stop();
		if (twitter != null)
			twitter.stop();
		server = null;
		cardProcessor = null;
		twitter = null;
	}

	@Override
	protected void after() {
		try {
			// Walks from the top down: only the top activity is resumed, so only it is paused and
			// stopped; those below were already stopped by show().
			for (int k = stack.size() - 1; k >= 0; k--) {
				if (k == stack.size() - 1)
					stack.get(k).pause().stop();
				stack.get(k).destroy();
			}
			stack.clear();
			// Services are destroyed in the order they were first started.
			for (ServiceController<? extends Service> c : services.values())
				c.destroy();
			services.clear();
		} finally {
			stopServer();
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
	}

	public ChamberServer server() {
		return server;
	}

	/** How many requests the back end received whose method, path and query hold every one of these parts. */
	public int requests(String... parts) {
		int n = 0;
		// Iterates while holding the store's monitor; the list is filled as the server receives
		// requests.
		synchronized (store()) {
			// Each entry must contain every part; with no parts given, allMatch is true for all,
			// so every request is counted.
			for (String r : store().requests)
				if (java.util.Arrays.stream(parts).allMatch(r::contains))
					n++;
		}
		return n;
	}

	public ServerStore store() {
		return server == null ? null : server.getStore();
	}

	public CardProcessor cardProcessor() {
		return cardProcessor;
	}

	public TwitterStandIn twitter() {
		return twitter;
	}

	public List<Intent> outside() {
		return outside;
	}

	// ---- activities ----

	public <T extends Activity> T launch(Class<T> cls) {
		// cast() cannot fail here, since show() builds an activity of exactly this class.
		return cls.cast(launch(new Intent(app(), cls)));
	}

	public Activity launch(Intent intent) {
		// Null means the intent resolves to no activity of this app, such as a browser view
		// intent.
		Class<? extends Activity> cls = activityClass(intent);
		if (cls == null)
			throw new AssertionError("no activity of the app takes " + intent);
		return show(cls, intent);
	}

	public Activity follow() {
		// Settling first runs what led to the start, so the new activity is already queued.
		settle();
		// takeOutside() has removed outside intents from the head of the queue, so a non-null
		// intent here is one of the app's own.
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (i != null) {
			// Read before show(), from the instrumentation's record of the start.
			int code = requestCode(i);
			Activity a = show(activityClass(i), i);
			// Recorded only for starts made for a result; closeFinished() hands the result back
			// later.
			if (code >= 0)
				forResult.put(a, code);
			return a;
		}
		throw new AssertionError("the app started no activity of its own; on screen: " + describe());
	}

	public Activity current() {
		// The controller's get() returns the live instance, which changes after recreate().
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Recreates the activity on top, as a rotation does, and settles; returns the new instance. */
	public Activity recreate() {
		// Settles first so pending work finishes on the old instance; the controller then holds
		// the new one.
		settle();
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		c.recreate();
		settle();
		return c.get();
	}

	/** As the platform does: the activity on top pauses, the new one shows, the old one stops (and goes if finishing). */
	private Activity show(Class<? extends Activity> cls, Intent intent) {
		// Pausing the old top before the new one is set up and stopping it after matches the
		// platform's order of lifecycle calls.
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null)
			below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		// setup() takes the new activity through create, start, post-create and resume.
		c.setup();
		if (below != null) {
			below.stop();
			// An activity that finished while it started the new one is destroyed now; a splash
			// screen that hands over to login goes this way.
			if (below.get().isFinishing()) {
				below.destroy();
				stack.remove(below);
			}
		}
		settle();
		return c.get();
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		ComponentName cn = intent.getComponent();
		String name = null;
		// An explicit component of this package gives its class name; an explicit component of
		// another package gives null, so the intent counts as outside.
		if (cn != null && cn.getPackageName().equals(app().getPackageName())) {
			name = cn.getClassName();
		} else if (cn == null) {
			// An implicit intent resolves through the package manager and is kept only if the
			// match belongs to this app.
			ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null && ri.activityInfo.packageName.equals(app().getPackageName()))
				name = ri.activityInfo.name;
		}
		try {
			// initialize false looks the class up without running its static initializers.
			return name == null ? null : (Class<? extends Activity>) Class.forName(name, false, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The request code the activity intent was started with; -1 if not for a result. */
	private static int requestCode(Intent intent) {
		// Robolectric's instrumentation shadow records each activity start together with its
		// request code.
		Object instrumentation = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
		try {
			Object started = ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "getTargetAndRequestCodeForIntent",
					ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			return ReflectionHelpers.getField(started, "requestCode");
		} catch (NullPointerException e) {
			// A NullPointerException from the lookup or from the field read is taken as "not
			// started for a result", giving -1.
			return -1;
		}
	}

	/** Destroys finishing activities; the one on top going uncovers the one below, which resumes. */
	private boolean closeFinished() {
		boolean closed = false;
		// Walks from the top down; after a removal the entry below becomes the top, so a chain of
		// finishing activities all goes in one call. For example, with A, B and C where B and C
		// are finishing: C goes, B resumes, then B goes and A resumes.
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (!c.get().isFinishing())
				continue;
			boolean top = k == stack.size() - 1;
			// a finishing activity that started another stays until follow() shows that one
			if (top && shadowOf(app()).peekNextStartedActivity() != null)
				continue;
			// Only the top is resumed; the others were stopped when they were covered.
			if (top)
				c.pause().stop();
			c.destroy();
			stack.remove(k);
			closed = true;
			if (top && !stack.isEmpty()) {
				// the one below gets the result of an activity it started for one, before it resumes
				Activity below = stack.get(stack.size() - 1).restart().get();
				// Looked up by the destroyed instance; null means it was not started for a result.
				Integer code = forResult.remove(c.get());
				if (code != null)
					shadowOf(below).internalCallDispatchActivityResult(null, code, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
				stack.get(stack.size() - 1).resume();
			}
		}
		// True tells step() that something happened this round.
		return closed;
	}

	/** Records the activity intents at the head of the started queue that no activity of the app takes. */
	private void takeOutside() {
		ShadowApplication sa = shadowOf(app());
		// Stops at the first intent for one of the app's own activities, so outside intents queued
		// behind it wait until follow() takes that one.
		while (sa.peekNextStartedActivity() != null && activityClass(sa.peekNextStartedActivity()) == null)
			outside.add(sa.getNextStartedActivity());
	}

	// ---- services ----

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String name;
		if (intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			// An implicit service intent must resolve inside the app's manifest, or the test
			// fails.
			ResolveInfo ri = app().getPackageManager().resolveService(intent, 0);
			if (ri == null)
				throw new AssertionError("no service of the app takes " + intent);
			name = ri.serviceInfo.name;
		}
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(name, false, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError("service not found: " + intent, e);
		}
		ServiceController<? extends Service> c = services.get(cls);
		// The first start creates the service; later starts reuse the same instance, as the
		// platform does.
		if (c == null) {
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
			lastStartId.put(c.get(), 0);
		}
		// Start ids count per instance: three starts give ids 1, 2 and 3.
		int id = lastStartId.get(c.get()) + 1;
		lastStartId.put(c.get(), id);
		// withIntent passes this start's intent, so onStartCommand sees it instead of the one the
		// controller was built with.
		c.withIntent(intent).startCommand(0, id);
	}

	/** Destroys the services that stopped themselves (stopSelf(), or stopSelf(id) with their latest start id). */
	private boolean stopServices() {
		boolean stopped = false;
		for (java.util.Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> c = it.next();
			ShadowService ss = shadowOf(c.get());
			if (!ss.isStoppedBySelf())
				continue;
			int last = lastStartId.get(c.get());
			// Destroys the service on stopSelf() with no id, or on a stop whose id matches the
			// latest start. For example, with last = 3, stopSelf(2) leaves it running.
			if (ss.getStopSelfId() == 0 || ss.getStopSelfId() == last || ss.getStopSelfResultId() == last) {
				c.destroy();
				// A later start builds a new controller, whose ids count again from 1.
				lastStartId.remove(c.get());
				// Removes through the iterator, so the map can change while it is being walked.
				it.remove();
				stopped = true;
			} else {
				// an older start's stop: the service goes on
				ReflectionHelpers.setField(ss, "selfStopped", false);
			}
		}
		return stopped;
	}

	// ---- settling ----

	public void settle() {
		// The deadline is real time and bounds the whole call; the fake clock limit is fixed once,
		// so repeating timers cannot push the clock on forever.
		long deadline = System.currentTimeMillis() + timeoutMs;
		long clockLimit = SystemClock.uptimeMillis() + maxDelayMs;
		long quietSince = -1;
		while (true) {
			// Any work resets the quiet window. The app is settled only after step() has found
			// nothing for QUIET_MS of real time in a row, which leaves room for background threads
			// that post work after a short gap.
			if (step(clockLimit)) {
				quietSince = -1;
			} else if (quietSince < 0) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= QUIET_MS) {
				return;
			} else {
				pause();
			}
			// Checked after every round, so a busy app fails with the thread or looper that kept
			// it busy.
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the app did not settle within " + timeoutMs + " ms: " + busy());
		}
	}

	public void until(BooleanSupplier condition) {
		until(condition, timeoutMs);
	}

	public void until(BooleanSupplier condition, long ms) {
		long deadline = System.currentTimeMillis() + ms;
		// Unlike settle(), this returns as soon as the condition holds, even while work is still
		// pending.
		long clockLimit = SystemClock.uptimeMillis() + maxDelayMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("condition not met within " + ms + " ms; on screen: " + describe() + "; busy: " + busy());
			// Sleeps only when a round found nothing to do.
			if (!step(clockLimit))
				pause();
		}
	}

	/** One round of the platform's work; true if anything ran or is still running. */
	private boolean step(long clockLimit) {
		if (!crashes.isEmpty()) {
			// Rethrows one recorded crash per round, oldest first.
			throw crashes.remove(0);
		}
		boolean ran = false;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs the main looper's due messages, which include results posted back through Handlers
		// and ResultReceivers.
		if (!main.isIdle()) {
			main.idle();
			ran = true;
		}
		ShadowApplication sa = shadowOf(app());
		// Services run on this thread, in the order they were started; onStartCommand may queue
		// more, which this loop picks up too.
		for (Intent i = sa.getNextStartedService(); i != null; i = sa.getNextStartedService()) {
			startService(i);
			ran = true;
		}
		takeOutside();
		// While work ran or an app thread is still busy, nothing is closed and the clock does not
		// move, so delayed tasks never fire before pending work.
		if (ran || busy() != null)
			return true;
		// The || stops at the first that did something; a service stop leaves activity closing to
		// the next round.
		if (stopServices() || closeFinished())
			return true;
		long next = 0;
		for (Looper l : ShadowLooper.getAllLoopers()) {
			// Finds the earliest task scheduled on any live looper; 0 means none.
			long t = l.getThread().isAlive() ? shadowOf(l).getNextScheduledTaskTime().toMillis() : 0;
			if (t > 0 && (next == 0 || t < next))
				next = t;
		}
		if (next > 0 && next <= clockLimit) {
			// Moves the fake clock by the gap to that task. For example, with uptime at 1000 and
			// the next task at 1300, it moves 300 ms; a task already due gives 0 through max.
			main.idleFor(Math.max(0, next - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
			return true;
		}
		// A task beyond clockLimit is left alone, so the app counts as quiet.
		return false;
	}

	/** What of the app still runs: a thread in its code, or a worker looper with messages; null if none. */
	private static String busy() {
		// Any other thread with a frame in app code (outside the test server and test packages),
		// in Facebook code or in Google Android code counts as busy, even when it is only waiting
		// there.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread())
				continue;
			for (StackTraceElement f : e.getValue()) {
				String c = f.getClassName();
				if ((c.startsWith("com.drarivio.") && !c.startsWith("com.drarivio.server.") && !c.startsWith("com.drarivio.test."))
						|| c.startsWith("com.facebook.") || c.startsWith("com.google.android.")) {
					return "thread " + e.getKey().getName() + " at " + f;
				}
			}
		}
		for (Looper l : ShadowLooper.getAllLoopers()) {
			// A worker looper with messages still queued also counts as busy; the main looper is
			// run by step() itself.
			if (l != Looper.getMainLooper() && l.getThread().isAlive() && !shadowOf(l).isIdle())
				return "looper " + l.getThread().getName();
		}
		return null;
	}

	private static void pause() {
		try {
			// A short sleep lets background threads move on between rounds.
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	// ---- the screen ----

	public Dialog dialog() {
		// The latest dialog, when it is still showing, is taken first.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			return d;
		// when the top one closes, one shown before it over the same screen is on top again
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int k = shown.size() - 1; k >= 0; k--) {
			android.content.Context c = shown.get(k).getContext();
			// Unwraps ContextWrappers down to the Activity, so only dialogs over the current
			// screen count; those of a screen below are ignored.
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
				c = ((android.content.ContextWrapper) c).getBaseContext();
			if (shown.get(k).isShowing() && c == current())
				return shown.get(k);
		}
		return null;
	}

	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		// The activity's texts come first, then the dialog's, in depth-first view order.
		if (current() != null)
			collect(current().getWindow().getDecorView(), out);
		if (dialog() != null)
			collect(dialog().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Skips hidden subtrees entirely, and empty texts are left out.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				collect(((ViewGroup) v).getChildAt(k), out);
	}

	public String toast() {
		// This is the latest toast shown in the test, even after it has gone from the screen.
		return ShadowToast.getTextOfLatestToast();
	}

	public void type(int id, String text) {
		View v = find(id);
		// Sets the text directly, without clicks or key events, and does not settle; call settle()
		// when the app reacts to the change.
		if (!(v instanceof EditText))
			throw new AssertionError("no text field " + id + " on screen: " + describe());
		((EditText) v).setText(text);
	}

	public void click(int id) {
		View v = find(id);
		// A view that is found but hidden fails like a missing one.
		if (v == null || !v.isShown())
			throw new AssertionError("no view " + id + " on screen: " + describe());
		perform(v);
	}

	public void click(String text) {
		// Needs an exact match of the whole text; a showing dialog is searched before the
		// activity.
		View v = dialog() == null ? null : findText(dialog().getWindow().getDecorView(), text);
		if (v == null && current() != null)
			v = findText(current().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no \"" + text + "\" on screen: " + describe());
		perform(v);
	}

	/**
	 * Picks the item with this title in the top activity's options menu, as a tap on it does: the
	 * activity handles it, or else the item's intent is started. Then settles.
	 */
	public void menu(String title) {
		Activity a = current();
		RoboMenu m = options();
		for (int k = 0; k < m.size(); k++) {
			MenuItem item = m.getItem(k);
			if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
				// onMenuItemSelected returns false when the activity did not handle the item; only
				// then is the item's intent started.
				if (!a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) && item.getIntent() != null)
					a.startActivity(item.getIntent());
				// Settles whether the activity handled the item or the intent was started.
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item \"" + title + "\" on " + describe());
	}

	public RoboMenu options() {
		// A new menu each call, so nothing from an earlier call carries over.
		RoboMenu m = new RoboMenu(current());
		current().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		// onPreparePanel gets a null view, since no panel is actually shown.
		current().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	private void perform(View v) {
		View target = v;
		// Climbs the parents up to the first clickable one, stopping at the root, whose parent is
		// not a View.
		while (!target.isClickable() && target.getParent() instanceof View)
			target = (View) target.getParent();
		// performClick returns false when no click listener ran.
		if (!target.performClick())
			throw new AssertionError("nothing took the click on " + v);
		settle();
	}

	private View find(int id) {
		View v = dialog() == null ? null : dialog().findViewById(id);
		// Null when neither the dialog nor the activity has the id.
		return v != null || current() == null ? v : current().findViewById(id);
	}

	private static View findText(View v, String text) {
		if (!v.isShown())
			return null;
		// Matches the whole text; the first match in depth-first child order wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View f = findText(((ViewGroup) v).getChildAt(k), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private String describe() {
		// Used in failure messages: the top activity's class and the texts on screen.
		return (current() == null ? "no activity" : current().getClass().getSimpleName()) + " " + texts();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public void clickItem(String text) {
		View item = dialog() == null ? null : findItem(dialog().getWindow().getDecorView(), text);
		if (item == null && current() != null)
			item = findItem(current().getWindow().getDecorView(), text);
		// as the user scrolls the list down to it
		android.widget.AbsListView scrolled = current() == null ? null : (android.widget.AbsListView) current().findViewById(android.R.id.list);
		for (int k = 0; item == null && scrolled != null && k < scrolled.getCount(); k++) {
			scrolled.setSelection(k);
			settle();
			item = findItem(scrolled, text);
		}
		if (item == null)
			throw new AssertionError("no list item \"" + text + "\" on screen: " + describe());
		// findItem returns a direct child of an AdapterView, so its parent is always the list.
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
		int position = list.getPositionForView(item);
		// The list's click path hands the row, its position and its id to the item click listener.
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** The item of a list that shows this text, or null. */
	private static View findItem(View v, String text) {
		if (!v.isShown())
			return null;
		// A direct child of a list is the item itself: it is returned when its subtree shows the
		// text, otherwise null, without looking for lists nested inside it.
		if (v.getParent() instanceof android.widget.AdapterView)
			return findText(v, text) != null ? v : null;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View f = findItem(((ViewGroup) v).getChildAt(k), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Hands the intent to the activity on top, as the platform does when it starts a singleTop
	 * activity that is already on top (the search dialog's ACTION_SEARCH, for one): it pauses, gets
	 * onNewIntent and resumes; then settles.
	 */
	public Activity newIntent(Intent intent) {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		// Fails unless the intent resolves to the class of the top activity.
		if (activityClass(intent) != top.get().getClass())
			throw new AssertionError(intent + " is not for the activity on top: " + describe());
		// The controller runs pause, onNewIntent and resume.
		top.newIntent(intent);
		settle();
		return top.get();
	}

	// ---- the user's steps ----

	public ChamberHome home() {
		// Each step fails with what is on screen when the app goes elsewhere.
		launch(SplashScreen.class);
		if (!(follow() instanceof LoginActivity))
			throw new AssertionError("the launcher did not lead to the login screen: " + describe());
		type(R.id.reg_id, "member1");
		type(R.id.reg_password, "pass1234");
		click(R.id.login);
		Activity home = follow();
		if (!(home instanceof ChamberHome))
			throw new AssertionError("the login did not lead home: " + describe());
		return (ChamberHome) home;
	}

	public void scan(String text) throws WriterException {
		Activity a = current();
		SurfaceView preview = (SurfaceView) a.findViewById(com.drarivio.android.scanit.R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			c.surfaceCreated(holder);
		// The activity's cameraManager field is expected to hold the camera the scanning screen
		// opened in surfaceCreated.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraManager"), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The QR matrix is encoded at the preview size, so there is one module cell per luma
		// pixel.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 is a full luma plane followed by a chroma plane of half its size: 640 by 480 gives
		// 307200 plus 153600, or 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = m.get(x, y) ? 0 : (byte) 255;
		// Delivers the frame to the preview callback the scanning screen registered.
		shadowOf(camera).invokePreviewCallback(nv21);
		settle();
	}

	public Intent shareIntent() throws ClassNotFoundException {
		ShareActionProvider share = (ShareActionProvider) ((ActionProviderWrapper) options().findMenuItem(app().getString(R.string.button_share)).getActionProvider()).unwrap();
		// Looks up the chooser model by the provider's context and the default share history file
		// name, then reads the intent the model holds.
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ReflectionHelpers.ClassParameter.from(Context.class, ReflectionHelpers.getField(share, "mContext")),
				ReflectionHelpers.ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		return ReflectionHelpers.callInstanceMethod(model, "getIntent");
	}
}
