// Stand-in for Google Play services' com.google.android.gms.tasks.Task: an already finished task
// with a result or a failure. Listeners run on the activity's main thread, posted as the library
// does, never inside the call that adds them.
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {
    private final T result;
    private final Exception failure;

    /** The stand-in's own way to make a finished task: exactly one of result or failure is used. */
    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (failure == null) activity.getMainExecutor().execute(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (failure != null) activity.getMainExecutor().execute(() -> listener.onFailure(failure));
        return this;
    }
}
