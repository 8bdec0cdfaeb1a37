package com.mibevel.PrimaryClassPhone.tool.ebook;

import android.app.admin.DeviceAdminReceiver;

/** The device-admin component the e-book screen asks for to lock the screen. */
public class LockReceiver extends DeviceAdminReceiver {
}
