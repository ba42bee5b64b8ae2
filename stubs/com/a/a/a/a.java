package com.a.a.a;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the weak handler library (not served by any registry): a Handler on the creating
 * thread's looper. The posted runnables are held strongly by this object only; the message queue
 * gets wrappers that reference them weakly, so a queued runnable does not keep its owner alive
 * once the owner (and this handler) is gone. a(Runnable) = post, a(Runnable, long) = postDelayed,
 * b(Runnable) = removeCallbacks.
 */
public class a {
    private final Handler handler;
    private final List<Entry> pending = new ArrayList<>();

    public a() {
        Looper looper = Looper.myLooper();
        // With no looper on the calling thread this falls back to the main looper. The library's
        // WeakHandler builds a plain Handler there, which throws.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public final boolean a(Runnable r) {
        return handler.post(wrap(r));
    }

    public final boolean a(Runnable r, long delayMillis) {
        return handler.postDelayed(wrap(r), delayMillis);
    }

    public final void b(Runnable r) {
        if (r == null) {
            return;
        }
        synchronized (pending) {
            Iterator<Entry> it = pending.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (e.target == r) {
                    handler.removeCallbacks(e.wrapper);
                    it.remove();
                }
            }
        }
    }

    private Runnable wrap(Runnable r) {
        if (r == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        Entry e = new Entry(r);
        e.wrapper = new WeakRunnable(this, e);
        synchronized (pending) {
            pending.add(e);
        }
        return e.wrapper;
    }

    private boolean take(Entry e) {
        synchronized (pending) {
            return pending.remove(e);
        }
    }

    private static final class Entry {
        final Runnable target;
        WeakRunnable wrapper;

        Entry(Runnable target) {
            this.target = target;
        }
    }

    private static final class WeakRunnable implements Runnable {
        private final WeakReference<a> owner;
        private final WeakReference<Entry> entry;

        WeakRunnable(a owner, Entry entry) {
            this.owner = new WeakReference<>(owner);
            this.entry = new WeakReference<>(entry);
        }

        @Override
        public void run() {
            a o = owner.get();
            Entry e = entry.get();
            if (o == null || e == null || !o.take(e)) {
                return;
            }
            e.target.run();
        }
    }
}
