package com.mivorio.dev679314.app844633;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does Android's part for showDialog that Robolectric leaves out: a dialog that already exists
 * is prepared again with onPrepareDialog each time it is shown. Registered in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Null until the dialog has been created once; a dialog not yet created is left to
        // super.showDialog.
        Dialog dialog = getDialogById(id);
        if (dialog != null)
            reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog, args);
        return super.showDialog(id, args);
    }
}
