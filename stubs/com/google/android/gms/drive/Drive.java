/*
 * Stand-in for the entry point of Google Play services' Drive API,
 * which this host lacks and Google has shut down.
 * The client connects without sign-in, and uploaded files land as bytes in a local folder per
 * Drive folder: <files dir>/drive/<resource id>/<title>.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
