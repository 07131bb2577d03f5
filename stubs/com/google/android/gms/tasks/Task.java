// Stand-in for Google Play services' Task: a task that has already finished, with a result or an
// exception, and hands it to each listener as soon as the listener is added.
package com.google.android.gms.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        // The listener is called at once in the caller here. The real Task posts it to the main
        // thread.
        listener.onComplete(this);
        return this;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull Activity activity,
                                               @NonNull OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    @NonNull
    public Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            listener.onSuccess(result);
        }
        return this;
    }

    @NonNull
    public Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener) {
        if (!isSuccessful()) {
            listener.onFailure(exception);
        }
        return this;
    }
}
