// Stand-in for Play services' Task, as far as the Firebase stand-in uses it: a result that is
// already there, handed to each success listener at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Calls back before returning; Play services posts the call to the main thread.
        listener.onSuccess(result);
        return this;
    }
}
