/*
 * Checks through the package manager that this package declares exactly one BOOT_COMPLETED
 * receiver, MABootBroadcastReceiver, and that CheckNotificationsReceiver is not exported. It then
 * calls each receiver's onReceive directly after signing in. The run passes as long as neither
 * call throws.
 */
package com.veldavan.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.veldavan.android.AppTestBase;

import java.util.List;

import org.junit.Test;

public class ReceiversTest extends AppTestBase {

    /** Both receivers are declared in the manifest, the boot one for BOOT_COMPLETED, and both run. */
    @Test
    public void receiversAreRegisteredAndRun() throws Exception {
        PackageManager pm = app.getPackageManager();
        // setPackage limits the query to this app's own receivers, so receivers from other
        // packages cannot affect the count.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        List<ResolveInfo> found = pm.queryBroadcastReceivers(boot, 0);
        assertEquals(1, found.size());
        assertEquals(MABootBroadcastReceiver.class.getName(), found.get(0).activityInfo.name);
        ComponentName check = new ComponentName(app, CheckNotificationsReceiver.class);
        assertFalse(pm.getReceiverInfo(check, 0).exported);

        // Signing in first means both receivers run with a stored session.
        signedIn("Eva");
        new MABootBroadcastReceiver().onReceive(app, boot);
        new CheckNotificationsReceiver().onReceive(app, new Intent().setComponent(check));
    }
}
