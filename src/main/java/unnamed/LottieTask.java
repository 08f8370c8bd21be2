/*
 * Holds the single result of a computation and delivers it to success or failure callbacks. The
 * Callable runs inline, or on a shared cached thread pool through TaskFuture, or the task is built
 * around a ready value. Each of these paths ends in setResult, which stores the result once and
 * notifies listeners on the main thread. Listeners added after the result exists are called at
 * once, so subscribing before or after completion both work.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

@SuppressWarnings("unchecked")
public class LottieTask {
   public static Executor executor = Executors.newCachedThreadPool(new LottieThreadFactory());
   public final Set successListeners = new LinkedHashSet(1);
   public final Set failureListeners = new LinkedHashSet(1);
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Volatile because a pool thread writes it in setResult while the main thread reads it in
    * notifyListenersNow and in the add methods.
    */
   public volatile TaskResult result = null;

   /**
    * With runNow true, the callable runs on the calling thread and any Throwable becomes a failed
    * TaskResult. No listener can exist yet, so the outcome reaches listeners only through the
    * immediate call in the add methods. Otherwise the callable is queued and the constructor
    * returns at once.
    */
   public LottieTask(Callable task, boolean runNow) {
      if (runNow) {
         try {
            this.setResult((TaskResult)task.call());
         } catch (Throwable e) {
            this.setResult(new TaskResult(e));
         }
      } else {
         executor.execute(new LottieTask.TaskFuture(this, task));
      }
   }

   public LottieTask(Callable task) {
      this(task, false);
   }

   public LottieTask(Object result) {
      this.setResult(new TaskResult(result));
   }

   public static void setResultFromTask(LottieTask task, TaskResult result) {
      task.setResult(result);
   }

   public final void notifyListeners() {
      if (Looper.myLooper() == Looper.getMainLooper()) {
         this.notifyListenersNow();
      } else {
         LottieTask self = this;
         // Off the main thread, notification is posted to the main looper, so listeners notified
         // through setResult run there.
         this.mainHandler.post(() -> {
            self.notifyListenersNow();
         });
      }

   }

   public final void notifyListenersNow() {
      TaskResult currentResult = this.result;
      if (currentResult != null) {
         // A result with a non-null value counts as success. Any other result sends its exception
         // to the failure listeners.
         if (currentResult.getValue() != null) {
            this.notifySuccessListeners(currentResult.getValue());
         } else {
            this.notifyFailureListeners(currentResult.getException());
         }
      }
   }

   public final synchronized void notifySuccessListeners(Object t) {
      // Iterates over a copy, so a callback may add or remove listeners without disturbing this
      // loop.
      ArrayList listeners = new ArrayList(this.successListeners);
      int size = listeners.size();

      for(int i = 0; i < size; ++i) {
         ((ResultCallback)listeners.get(i)).onResult(t);
      }

   }

   public final synchronized void notifyFailureListeners(Throwable t) {
      ArrayList listeners = new ArrayList(this.failureListeners);
      if (listeners.isEmpty()) {
         // With no failure listener, the error is only logged as a warning and is not rethrown.
         Log2.logWarnWithThrowable("Lottie encountered an error but no failure listener was added:", t);
      } else {
         int size = listeners.size();

         for(int i = 0; i < size; ++i) {
            ((ResultCallback)listeners.get(i)).onResult(t);
         }

      }
   }

   public synchronized LottieTask addSuccessListener(ResultCallback listener) {
      TaskResult currentResult = this.result;
      // A listener added after success is called at once on the caller's thread. It is also kept,
      // in insertion order, for any later notification.
      if (currentResult != null && currentResult.getValue() != null) {
         Object value = currentResult.getValue();
         listener.onResult(value);
      }

      this.successListeners.add(listener);
      return this;
   }

   public synchronized LottieTask addFailureListener(ResultCallback listener) {
      TaskResult currentResult = this.result;
      if (currentResult != null && currentResult.getException() != null) {
         listener.onResult(currentResult.getException());
      }

      this.failureListeners.add(listener);
      return this;
   }

   public synchronized LottieTask removeSuccessListener(ResultCallback listener) {
      this.successListeners.remove(listener);
      return this;
   }

   public synchronized LottieTask removeFailureListener(ResultCallback listener) {
      this.failureListeners.remove(listener);
      return this;
   }

   public final void setResult(TaskResult result) {
      // A second result is reported and discarded, so the first result and its notification stand.
      if (this.result != null) {
         Errors.report("A task may only be set once.");
      } else {
         this.result = result;
         this.notifyListeners();
      }
   }

   public TaskResult getResult() {
      return this.result;
   }

   public static class TaskFuture extends FutureTask {
      public LottieTask owner;

      public TaskFuture(LottieTask owner, Callable callable) {
         super(callable);
         this.owner = owner;
      }

      @Override
      public void done() {
         try {
            // A cancelled future sets no result, so no listener is ever called.
            if (this.isCancelled()) {
               return;
            }

            try {
               LottieTask.setResultFromTask(this.owner, (TaskResult)this.get());
            } catch (InterruptedException | ExecutionException e) {
               LottieTask.setResultFromTask(this.owner, new TaskResult(e));
            }
         } finally {
            this.owner = null;
         }

      }
   }
}
