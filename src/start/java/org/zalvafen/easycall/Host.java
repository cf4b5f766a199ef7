package org.zalvafen.easycall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part under Robolectric, for the start and the tests: launches an activity as the
 * launcher does, and whenever the app asks Android to start one of its services or activities,
 * starts it as Android would (the one covered is paused, a finished one leaves and the one below
 * resumes). Intents for other apps are only recorded.
 */
public class Host {
	public final List<Intent> otherIntents = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Robolectric's default network is mobile data; a phone on Wi-Fi is set up here. */
	public static void network(int type, boolean connected) {
		final NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		final ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Waits until the card service stand-in that the build starts takes connections. */
	public static void awaitCardService() throws Exception {
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(AppConfig.CREDIT_CARD_DOMAIN, 443), 1000);
				return;
			} catch (Exception e) {
				if (i > 60) throw e;
				Thread.sleep(500);
			}
		}
	}

	public Activity launch(Class<? extends Activity> cls) {
		final Intent intent = new Intent(app(), cls);
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		start(intent);
		settle();
		return front();
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			final Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (Service.class.isAssignableFrom(cls)) {
				Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
				return;
			}
			if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
			stack.add(Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, the started parts and the background tasks until all is quiet. */
	public void settle() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long quietSince = System.currentTimeMillis();
		final long deadline = quietSince + 30000;
		while (System.currentTimeMillis() < deadline) {
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
					start(intent);
				} else {
					otherIntents.add(intent);
				}
				busy = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					final boolean wasFront = i == stack.size() - 1;
					final ActivityController<? extends Activity> gone = stack.remove(i);
					if (wasFront) gone.pause();
					gone.stop().destroy();
					if (wasFront && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
					busy = true;
				}
			}
			final long now = System.currentTimeMillis();
			if (busy) {
				quietSince = now;
			} else if (now - quietSince > 300) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public View view(int id) {
		final View view = front().findViewById(id);
		return view != null ? view : openDialog().findViewById(id);
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	public void click(int id) {
		view(id).performClick();
		settle();
	}

	/** The dialog shown last that is still open, or null. */
	public static Dialog openDialog() {
		final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return dialogs.get(i);
		}
		return null;
	}

	/** The texts that the screen in front shows: its own views, then each open dialog's. */
	public String describe() {
		final StringBuilder out = new StringBuilder("== " + front().getClass().getSimpleName() + "\n");
		describe(front().getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("== dialog\n");
				describe(dialog.getWindow().getDecorView(), out);
			}
		}
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			final String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			out.append(String.format("  %-45s %s%n", name, ((TextView) view).getText()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
