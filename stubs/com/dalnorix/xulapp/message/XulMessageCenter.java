// Stand-in for the XUL app framework's message centre: a tag-based bus delivering to
// @XulSubscriber methods, with sticky, delayed and repeating messages timed on the main looper.
package com.dalnorix.xulapp.message;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XulMessageCenter {
	private static final String TAG = "XulMessageCenter";
	private static final XulMessageCenter _default = new XulMessageCenter();
	private static final ExecutorService _asyncExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "XulMessageCenter-async");
		t.setDaemon(true);
		return t;
	});

	private final CopyOnWriteArrayList<Subscription> _subscriptions = new CopyOnWriteArrayList<Subscription>();
	/** Last data delivered for each tag posted sticky (the data may be null). */
	private final HashMap<Integer, Object> _sticky = new HashMap<Integer, Object>();

	private static class Subscription {
		final Object target;
		final Method method;
		final int tag;
		final XulThreadMode mode;

		Subscription(Object target, Method method, XulSubscriber info) {
			this.target = target;
			this.method = method;
			this.tag = info.tag();
			this.mode = info.mode();
		}
	}

	public static XulMessageCenter getDefault() {
		return _default;
	}

	public static MessageHelper buildMessage() {
		return new MessageHelper();
	}

	/** Adds the @XulSubscriber methods of obj and its superclasses, then hands it the sticky messages. */
	public void register(Object obj) {
		HashMap<Integer, Object> sticky;
		CopyOnWriteArrayList<Subscription> added = new CopyOnWriteArrayList<Subscription>();
		synchronized (this) {
			for (Subscription s : _subscriptions) {
				if (s.target == obj) {
					return;
				}
			}
			HashSet<String> overridden = new HashSet<String>();
			for (Class<?> cls = obj.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
				for (Method m : cls.getDeclaredMethods()) {
					XulSubscriber info = m.getAnnotation(XulSubscriber.class);
					if (info == null || m.getParameterTypes().length != 1) {
						continue;
					}
					String sig = m.getName() + Arrays.toString(m.getParameterTypes());
					if (!Modifier.isPrivate(m.getModifiers()) && !overridden.add(sig)) {
						continue;
					}
					m.setAccessible(true);
					added.add(new Subscription(obj, m, info));
				}
			}
			_subscriptions.addAll(added);
			sticky = new HashMap<Integer, Object>(_sticky);
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		for (final Subscription s : added) {
			if (sticky.containsKey(s.tag)) {
				final Object data = sticky.get(s.tag);
				if (accepts(s, data)) {
					Runnable r = () -> invoke(s, data);
					if (s.mode == XulThreadMode.ASYNC) {
						_asyncExecutor.execute(r);
					} else {
						handler.post(r);
					}
				}
			}
		}
	}

	public synchronized void unregister(Object obj) {
		_subscriptions.removeIf(s -> s.target == obj);
	}

	private static boolean accepts(Subscription s, Object data) {
		return data == null || s.method.getParameterTypes()[0].isInstance(data);
	}

	private void invoke(Subscription s, Object data) {
		if (!_subscriptions.contains(s)) {
			return;
		}
		try {
			s.method.invoke(s.target, data);
		} catch (Exception e) {
			XulLog.e(TAG, "subscriber of tag ", s.tag, " failed: ", e.getCause() != null ? e.getCause() : e);
		}
	}

	/** Runs on the main looper: MAIN subscribers are called here, ASYNC ones on the background thread. */
	private void deliver(int tag, final Object data, boolean sticky) {
		if (sticky) {
			synchronized (this) {
				_sticky.put(tag, data);
			}
		}
		for (final Subscription s : _subscriptions) {
			if (s.tag != tag || !accepts(s, data)) {
				continue;
			}
			if (s.mode == XulThreadMode.ASYNC) {
				_asyncExecutor.execute(() -> invoke(s, data));
			} else {
				invoke(s, data);
			}
		}
	}

	/**
	 * One message: delivered after the delay, then repeat - 1 more times every interval; each
	 * repetition is scheduled only after the previous one has run.
	 */
	public static class MessageHelper {
		private int _tag;
		private Object _data;
		private long _delay;
		private long _interval;
		private int _repeat = 1;
		private volatile boolean _canceled;
		private Handler _handler;
		private Runnable _task;

		public MessageHelper setTag(int tag) {
			_tag = tag;
			return this;
		}

		public MessageHelper setData(Object data) {
			_data = data;
			return this;
		}

		public MessageHelper setDelay(long delay) {
			_delay = delay;
			return this;
		}

		public MessageHelper setInterval(long interval) {
			_interval = interval;
			return this;
		}

		public MessageHelper setRepeat(int repeat) {
			_repeat = repeat;
			return this;
		}

		public void post() {
			schedule(false);
		}

		/** Also keeps the message so that subscribers registering later receive it. */
		public void postSticky() {
			schedule(true);
		}

		public void cancel() {
			_canceled = true;
			if (_handler != null) {
				_handler.removeCallbacks(_task);
			}
		}

		private void schedule(final boolean sticky) {
			final int[] left = {Math.max(_repeat, 1)};
			_handler = new Handler(Looper.getMainLooper());
			_task = new Runnable() {
				@Override
				public void run() {
					if (_canceled) {
						return;
					}
					_default.deliver(_tag, _data, sticky);
					if (--left[0] > 0 && !_canceled) {
						_handler.postDelayed(this, _interval);
					}
				}
			};
			_handler.postDelayed(_task, _delay);
		}
	}
}
