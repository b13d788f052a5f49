/*
 * Loads im_global.prop once per process and exposes typed getters and server-host lookups over it.
 * The file comes from app-private storage or from the bundled assets, whichever carries the higher
 * version. A version is the integer on the first line of a companion file with the .sig suffix.
 * Any failure while loading leaves the properties empty, so get returns null and the typed getters
 * fall back to their defaults. Each host getter picks one of two numbered keys based on the
 * current time.
 */
package com.lanvavik.sdk.im;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Properties;

public class ImSdkProp {
    private static final String TAG = ImSdkProp.class.getSimpleName();

    private static final String PROP_FILE = "im_global.prop";

    /**
     * Key prefixes. getRandomHost appends a number from 1 to the limit to form the actual property
     * key.
     */
    private static final String USER_SYSTEM_URL = "user_host";
    private static final String MESSAGE_SYSTEM_URL = "message_host";
    private static final String RELATION_SYSTEM_URL = "relation_host";
    private static final String UPLOAD_SYSTEM_URL = "upload_host";

    public static final String SIG_EXT = ".sig";

    private static final boolean DEBUG = false;

    private static ImSdkProp mGlobalProp;

    private final Properties mProperties = new Properties();

    /**
     * Double-checked lazy singleton. The first caller's application context is the one used to
     * load the file.
     */
    public static ImSdkProp getInstance(Context context) {
        if (mGlobalProp == null) {
            synchronized (ImSdkProp.class) {
                if (mGlobalProp == null) {
                    mGlobalProp = new ImSdkProp(context.getApplicationContext());
                }
            }
        }

        return mGlobalProp;
    }

    /**
     * Reads the file once. Every error is swallowed, so construction never fails and leaves the
     * properties empty instead.
     */
    private ImSdkProp(Context context) {
        InputStream is = null;

        try {
            is = openLatestFile(context, PROP_FILE);
            mProperties.load(is);
        } catch (Exception e) {
            // Ignore!
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    // Ignore!
                }
            }
        }
    }

    /**
     * Lists storage volumes through reflection on StorageManager and returns filename inside the
     * first volume whose state is mounted. Returns null when no volume is mounted or the
     * reflective calls fail. An empty volume list also gives null, because volumeList[0] throws
     * and the exception is caught.
     */
    public static File getExternalStorageFile(Context context, String filename) {
        StorageManager manager = (StorageManager) context.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
        Method getVolumeList;
        Method getVolumeState;

        try {
            getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
            Object[] volumeList = (Object[]) getVolumeList.invoke(manager);
            // The getPath method is looked up on the first volume's class and reused for every
            // volume.
            Method getPath = volumeList[0].getClass().getMethod("getPath");

            for (Object object : volumeList) {
                String path = (String) getPath.invoke(object);
                Object state = getVolumeState.invoke(manager, path);

                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    return new File(path, filename);
                }
            }
        } catch (Exception e) {
            // Hidden StorageManager API not available
        }

        return null;
    }

    /**
     * Version codes compare as ints. For example, a local signature of 5 against an asset
     * signature of 7 opens the asset, while 9 against 7 opens the local file. A missing local file
     * counts as version 0.
     */
    public static InputStream openLatestFile(Context context, String filename) throws IOException {
        String path = context.getFileStreamPath(filename).getAbsolutePath();
        int localPropsFileVersionCode = getFileVersionCode(path, false);
        int assetPropsFileVersionCode = getAssetVersionCode(context, filename);

        // Local file wins when its version is not older than the asset's
        if (localPropsFileVersionCode >= assetPropsFileVersionCode) {
            return new FileInputStream(path);
        } else {
            return context.getAssets().open(filename);
        }
    }

    /**
     * Reads the first line of the asset named fileName plus .sig and parses it as an int. A
     * missing asset, an empty file (readLine returns null, so trim throws) or a non-numeric line
     * all yield 0.
     */
    public static int getAssetVersionCode(Context context, String fileName) {
        BufferedReader reader = null;
        String version = null;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName + SIG_EXT)));
            version = reader.readLine().trim();
        } catch (Exception e) {
            // Ignore
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e2) {
            }
        }

        try {
            if (version != null) {
                return Integer.parseInt(version);
            }
        } catch (Exception e) {
            // Ignore
        }

        return 0;
    }

    /**
     * Uses the same parsing as getAssetVersionCode, but reads path plus .sig from the file system.
     * With isApus false, a missing data file returns 0 without opening the signature. With isApus
     * true, the signature is read even when the data file is absent.
     */
    public static int getFileVersionCode(String path, boolean isApus) {
        if (!isApus && !(new File(path).exists())) {
            return 0;
        }
        BufferedReader reader = null;
        String version = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path + SIG_EXT)));
            version = reader.readLine().trim();
        } catch (Exception e) {
            // Ignore
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        try {
            if (version != null) {
                return Integer.parseInt(version);
            }
        } catch (Exception e) {
            // Ignore
        }

        return 0;
    }

    public String get(final String key) {
        return mProperties.getProperty(key);
    }

    /**
     * The default is handed to getProperty as text, so a missing key parses back to defVal. A
     * value that is present but unparsable also gives defVal; for example getLong("x", 3) on "abc"
     * returns 3.
     */
    public long getLong(final String key, long defVal) {
        String val = mProperties.getProperty(key, String.valueOf(defVal));

        try {
            defVal = Long.parseLong(val);
        } catch (Exception e) {
            // Ignore!
        }

        return defVal;
    }

    public int getInt(final String key, int defVal) {
        String val = mProperties.getProperty(key, String.valueOf(defVal));

        try {
            defVal = Integer.parseInt(val);
        } catch (Exception e) {
            // Ignore
        }

        return defVal;
    }

    /**
     * Unlike its siblings, this getter returns the parsed value directly, and its fallback widens
     * the long default to double.
     */
    public double getDouble(final String key, long defVal) {
        String val = mProperties.getProperty(key, String.valueOf(defVal));

        try {
            return Double.parseDouble(val);
        } catch (Exception e) {
            // Ignore
        }

        return defVal;
    }

    public float getFloat(final String key, float defVal) {
        String val = mProperties.getProperty(key, String.valueOf(defVal));

        try {
            defVal = Float.parseFloat(val);
        } catch (Exception e) {
            // Ignore
        }

        return defVal;
    }

    /**
     * Picks the key base plus a number from 1 to limit. With limit 2, a time of 1001 ms gives 1001
     * % 2 + 1 = 2, so the key is base2. The limit must be positive, because a zero limit makes the
     * modulo throw ArithmeticException. Returns null if that numbered key is absent.
     */
    protected String getRandomHost(String base, int limit) {
        long offset = System.currentTimeMillis() % limit + 1;
        return get(base + offset);
    }

    public String getUserServerHost() {
        return getRandomHost(USER_SYSTEM_URL, 2);
    }

    public String getMessageServerHost() {
        return getRandomHost(MESSAGE_SYSTEM_URL, 2);
    }

    public String getRelationServerHost() {
        return getRandomHost(RELATION_SYSTEM_URL, 2);
    }

    public String getUploadServerHost() {
        return getRandomHost(UPLOAD_SYSTEM_URL, 2);
    }
}
