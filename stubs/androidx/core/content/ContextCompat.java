// Stand-in for androidx.core's ContextCompat: hands the permission check on to the framework.
package androidx.core.content;

import android.content.Context;

import androidx.annotation.NonNull;

public class ContextCompat {

    public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
        return context.checkSelfPermission(permission);
    }
}
