/*
 * Lifecycle-aware event bus keyed by name. Each name maps to a Subject holding the latest value
 * and a version counter, and a subject is created the first time a name is posted to or observed.
 * Setting a value delivers it to observers whose owner is at least STARTED; an observer whose
 * owner returns to STARTED later catches up on the latest value only. post runs delivery on the
 * main thread, while postNow runs it on the caller's thread.
 */
package com.galsatro.app;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.LinkedList;

public class EventBus {

    public static final EventBus instance = new EventBus();
    public final HashMap<String, Subject> subjects;
    public final Handler handler;

    public static void post(String name, Object args){
        getInstance().postOnMain(name, args);
    }

    public static void postNow(String name, Object args){
        getInstance().dispatch(name, args);
    }

    public static EventBus getInstance(){
        return instance;
    }

    public EventBus() {
        subjects = new HashMap<>();
        handler = new Handler(Looper.getMainLooper());
    }

    public static void observe(LifecycleOwner owner, String name, Listener listener){
        getInstance().subscribe(owner, name, listener);
    }

    /**
     * Creates the subject on first use, so it never returns null and dispatch's null check never
     * fails.
     */
    public final Subject getSubject(String name) {
        Subject subject;
        if (!subjects.containsKey(name)) {
            subject = new Subject(name);
            subjects.put(name, subject);
        }else{
            subject = subjects.get(name);
        }
        return subject;
    }

    /**
     * Runs at once when already on the main thread; otherwise queues the dispatch on the
     * main-looper handler.
     */
    public void postOnMain(String name, Object args){
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            dispatch(name, args);
        }else{
            handler.post(()->dispatch(name, args));
        }
    }

    public void dispatch(String name, Object args) {
        Subject subject = getSubject(name);
        if (subject != null) {
            subject.setValue(args);
        }
    }

    public void subscribe(LifecycleOwner owner, String name, Listener listener) {
        Subject subject = getSubject(name);
        subject.addObserver2(owner, listener, false);
    }

    public void subscribeSticky(LifecycleOwner owner, String name, Listener listener) {
        Subject subject = getSubject(name);
        subject.addObserver2(owner, listener, true);
    }

    public interface Listener {
        void onEvent(String message, Object res);
    }

    public static class Subject {
        public LinkedList<Subject.ObserverWrapper> observers;
        /**
         * 值
         */
        public Object value;
        /**
         * 值的版本号
         */
        public long version;
        public final String name;
        public Subject(String name){
            version = -1;
            observers = new LinkedList<>();
            this.name = name;
        }

        /**
         * Plain subscribe starts lastVersion at -1, so any value already posted (version ≥ 0) is
         * delivered once the owner is active. The sticky variant starts at the current version, so
         * only later posts are delivered. Because active starts true, an owner that is already
         * STARTED gets nothing here; delivery waits for the next post.
         */
        public void addObserver2(LifecycleOwner owner, EventBus.Listener listener, boolean isSticky) {
            Subject.ObserverWrapper wrapper = new Subject.ObserverWrapper(owner, listener);
            wrapper.lastVersion = isSticky ? version : -1;
            wrapper.listener = listener;
            observers.add(wrapper);
            wrapper.setActive(wrapper.isActive());
        }


        /**
         * Delivers each version at most once per wrapper. Example: version 2 and lastVersion 1
         * delivers and sets lastVersion to 2, so a second call does nothing.
         */
        public void dispatchTo(Subject.ObserverWrapper wrapper) {
            if (wrapper.lastVersion < version) {
                //记录新的版本号
                wrapper.lastVersion = version;
                wrapper.listener.onEvent(name, value);
            }
        }

        /**
         * version starts at -1, so the first post makes it 0. Inactive wrappers are skipped and
         * later receive only the newest value, not the ones posted in between.
         */
        public void setValue(Object obj) {
            value = obj;
            version ++;
            for (Subject.ObserverWrapper wrapper : observers) {
                if (wrapper.isActive()) {
                    dispatchTo(wrapper);
                }
            }
        }

        public class ObserverWrapper implements LifecycleEventObserver {
            public final LifecycleOwner owner;
            public boolean active;
            public EventBus.Listener listener;

            // 版本控制，保证唯一性
            public long lastVersion;

            public ObserverWrapper(LifecycleOwner owner, EventBus.Listener listener) {
                active = true;
                lastVersion = -1;
                this.owner = owner;
                this.listener = listener;
                // Registering with the lifecycle may call onStateChanged right away to catch up
                // with the owner's current state.
                owner.getLifecycle().addObserver(this);
            }

            public void setActive(final boolean value) {
                if (active != value) {
                    active = value;
                    if (active) {
                        dispatchTo(this);
                    }
                }
            }

            public boolean isActive() {
                return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            }

            /**
             * When the target state is DESTROYED, the wrapper detaches from the lifecycle and from
             * the subject's list. Any other event recomputes active, and turning active delivers a
             * missed value.
             */
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                if (event.getTargetState() == Lifecycle.State.DESTROYED) {
                    this.owner.getLifecycle().removeObserver(this);
                    setActive(false);
                    observers.remove(this);
                } else {
                    setActive(isActive());
                }
            }
        }
    }
}
