package jp.zennorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.vending.billing.PlayStore;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** The host's part of a run: the server stand-in, the Play Store, and waiting for the app's work. */
public final class Host {

	/** The game server's stand-in on localhost, started once, with nothing kept from earlier runs. */
	public static GameServer server() throws Exception {
		GameServer server = GameServer.start();
		server.reset();
		return server;
	}

	/** Puts the Play Store's billing service on the device, as the Play Store app does. */
	public static PlayStore installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStore store = new PlayStore(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/** Waits for the AsyncTasks started so far, then runs what they handed to the main thread. */
	public static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * Calls the page's bridge: the object registered under the name on the activity's WebView. As the WebView
	 * does, from target 17 on only methods marked {@code @JavascriptInterface} can be reached.
	 */
	public static Object js(Activity activity, String name, String method, Object... args) throws Exception {
		Object bridge = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface(name);
		boolean marked = activity.getApplicationInfo().targetSdkVersion >= 17;
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length
					&& (!marked || m.isAnnotationPresent(JavascriptInterface.class))) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(method);
	}
}
