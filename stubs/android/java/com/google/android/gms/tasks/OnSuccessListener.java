// Stand-in for Play services' OnSuccessListener (not served on Maven Central): see Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
