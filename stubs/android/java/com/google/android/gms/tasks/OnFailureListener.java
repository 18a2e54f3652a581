// Stand-in for Google Play services' com.google.android.gms.tasks.OnFailureListener: only the member
// DriverLoginView calls (through a lambda), for the sign-in stand-in's Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception error);
}
