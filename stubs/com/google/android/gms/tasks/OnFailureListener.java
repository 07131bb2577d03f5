// Stand-in for Google Play services' OnFailureListener: given a failed Task's exception.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
