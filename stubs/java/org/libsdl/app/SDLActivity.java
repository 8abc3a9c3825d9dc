package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for SDL2's Android SDLActivity: it keeps the activity and loads its libraries, and no more.
 * The native program, its surface and its JNI calls are not here.
 */
public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        loadLibraries();
    }

    public void loadLibraries() {
        for (String lib : getLibraries())
            SDL.loadLibrary(lib, this);
    }

    protected String[] getLibraries() {
        return new String[]{ "SDL2", "main" };
    }

    protected String getMainSharedObject() {
        String[] libs = getLibraries();
        return getApplicationInfo().nativeLibraryDir + "/lib" + libs[libs.length - 1] + ".so";
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
