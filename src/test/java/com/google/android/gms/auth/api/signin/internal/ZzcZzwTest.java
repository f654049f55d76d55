/*
 * Robolectric tests of the sign-in calls on zzc and of the parcel reader zzw. The first test
 * builds a client whose single map entry holds a zzd made from the shared options, then checks the
 * sign-in intent's action and options extra, and checks that the result read back from the intent
 * and the sign-out, revoke and silent sign-in calls all report no success. The second test writes
 * a parcel by hand with header(), which reserves a header word, and close(), which fills that word
 * in, then checks which fields zzw reads back and that it stops at the end of the data.
 */
package com.google.android.gms.auth.api.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZzcZzwTest {
    private final GoogleSignInOptions options = new GoogleSignInOptions();
    private final GoogleApiClient client = new GoogleApiClient(RuntimeEnvironment.getApplication(), Map.of(Auth.zzdyf, new zzd(options)));
    private final zzc api = new zzc();

    @Test
    public void zzcCallsReturnThroughStandIns() {
        Intent intent = api.getSignInIntent(client);
        assertEquals(zze.ACTION_SIGN_IN, intent.getAction());
        // assertSame requires the very options instance in the extra, not an equal copy.
        assertSame(options, intent.getParcelableExtra(zze.EXTRA_OPTIONS, GoogleSignInOptions.class));
        assertFalse(api.getSignInResultFromIntent(intent).getStatus().isSuccess());
        assertFalse(api.signOut(client).await().isSuccess());
        assertFalse(api.revokeAccess(client).await().isSuccess());
        assertFalse(api.silentSignIn(client).await().getStatus().isSuccess());
    }

    @Test
    public void zzwReadsFieldsAndSkipsUnknownOne() {
        Parcel parcel = Parcel.obtain();
        // The object header is opened first and closed last with id 0, so its size covers all
        // three fields.
        int object = header(parcel);
        int field = header(parcel);
        parcel.writeString("com.example.app");
        // The fields are written with ids 2, 9 and 5, out of numeric order.
        close(parcel, field, 2);
        field = header(parcel);
        parcel.writeLong(42L);
        close(parcel, field, 9);
        field = header(parcel);
        options.writeToParcel(parcel, 0);
        close(parcel, field, 5);
        close(parcel, object, 0);
        // Rewinds to the start; without this, reading would begin at the end of the data.
        parcel.setDataPosition(0);

        SignInConfiguration config = (SignInConfiguration) new zzw().createFromParcel(parcel);
        assertEquals("com.example.app", config.consumerPkgName);
        assertNotNull(config.googleSignInOptions);
        // Reading stopped exactly at the end, so the field with id 9, which no assertion reads,
        // was passed over by its size.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void zzwNewArray() {
        assertEquals(3, ((SignInConfiguration[]) new zzw().newArray(3)).length);
    }

    // Writes a placeholder header and returns its offset.
    private static int header(Parcel parcel) {
        int at = parcel.dataPosition();
        // Reserves 4 bytes, which close() later overwrites in place.
        parcel.writeInt(0);
        return at;
    }

    // Fills the header at `at` with id | size << 16, size being the bytes written after it.
    private static void close(Parcel parcel, int at, int id) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(at);
        // The size counts the bytes after the 4-byte header. For a header at 8 with the data
        // ending at 48, size is 48 - 8 - 4 = 36 and the word is id | 36 << 16, that is id +
        // 2359296.
        parcel.writeInt(id | (end - at - 4) << 16);
        // Moves back to the end so that the next write appends instead of overwriting field data.
        parcel.setDataPosition(end);
    }
}
