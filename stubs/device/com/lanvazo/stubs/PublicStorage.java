package com.lanvazo.stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stand-in for the phone's public external storage (Environment.getExternalStoragePublicDirectory),
 * registered in robolectric.properties. Android gives new File(storage, type), so "/LanvaZo/" is a
 * folder of the storage; Robolectric's ShadowEnvironment resolves it as a Path, and an absolute
 * name then escapes its temp folder to /LanvaZo at the root of the real disk. This drops the
 * leading separators and leaves the rest to Robolectric (a folder under its temp dir).
 */
@Implements(Environment.class)
public class PublicStorage extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return ShadowEnvironment.getExternalStoragePublicDirectory(type == null ? null : type.replaceFirst("^/+", ""));
    }
}
