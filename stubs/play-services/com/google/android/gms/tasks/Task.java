// Stand-in for Play services' Task (see README): complete from the start, with
// a result or an exception; its listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final TResult mResult;
    private final Exception mException;

    public Task(TResult result) {
        mResult = result;
        mException = null;
    }

    public Task(Exception exception) {
        mResult = null;
        mException = exception;
    }

    public boolean isSuccessful() { return mException == null; }

    public TResult getResult() {
        // A failed task throws IllegalStateException here, whereas Play services' Task throws
        // RuntimeExecutionException.
        if (mException != null) throw new IllegalStateException(mException);
        return mResult;
    }

    public Exception getException() { return mException; }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        final Task<TResult> task = this;
        mMain.post(new Runnable() {
            @Override
            public void run() { listener.onComplete(task); }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<TResult> listener) {
        if (isSuccessful()) {
            mMain.post(new Runnable() {
                @Override
                public void run() { listener.onSuccess(mResult); }
            });
        }
        return this;
    }
}
