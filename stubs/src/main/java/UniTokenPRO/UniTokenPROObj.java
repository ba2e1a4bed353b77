/*
 * Imitates the dongle library in plain Java with one token in a single slot, and keeps its state
 * in static fields under the class lock, so every instance sees the same library, sessions and
 * keys. A caller initializes once, opens a handle on the slot, and logs on before the AES calls
 * work. Encryption and decryption take exactly one 16-byte block. Pulling the token out through
 * setPlugged drops every open handle.
 */
package UniTokenPRO;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor's native wrapper of the USB dongle. It plays one dongle in one slot,
 * with a hardware id and AES-128 keys that are random for each run, and answers the UT__ calls the
 * plug-in makes: 0 is success, anything else an error code. Out-parameters are one-element arrays.
 * RSA is refused, as the plug-in does not support it.
 */
@SuppressWarnings("squid:S100")
public class UniTokenPROObj {

    public static final int ERR_INVALID_PARAMETER = 0xC0000002;
    public static final int ERR_INVALID_HANDLE = 0xC0000003;
    public static final int ERR_NOT_LOGGED_ON = 0xC0000005;
    public static final int ERR_NO_MORE_KEYS = 0xC0000007;
    public static final int ERR_BUFFER_TOO_SMALL = 0xC0000008;
    public static final int ERR_NOT_SUPPORTED = 0xC0000009;
    public static final int ERR_NOT_INITIALIZED = 0xC0000010;
    public static final int ERR_ALREADY_INITIALIZED = 0xC0000011;

    private static final long SLOT_ID = 1;
    private static final int LIBRARY_VERSION = 0x0203;
    private static final int KEY_COUNT = 4;
    private static final long FIRST_KEY_HANDLE = 0x100;

    /** The dongle and the library state are one per process, like the device and the DLL. */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long HARDWARE_ID = 100_000 + RANDOM.nextInt(900_000_000);
    private static final byte[][] KEYS = new byte[KEY_COUNT][16];
    private static final Map<Long, Session> SESSIONS = new HashMap<>();
    private static boolean initialized;
    private static boolean plugged = true;
    private static long nextHandle = 1;

    static {
        for (byte[] key : KEYS) {
            RANDOM.nextBytes(key);
        }
    }

    /**
     * Plugs the dongle in or pulls it out, as a test does by hand: while it is out the slot list is
     * empty, and every handle that was open is gone.
     */
    public static void setPlugged(boolean plugged) {
        synchronized (UniTokenPROObj.class) {
            UniTokenPROObj.plugged = plugged;
            if (!plugged) {
                SESSIONS.clear();
            }
        }
    }

    /** One open device handle. */
    private static final class Session {
        boolean loggedOn;
        int keyCursor = -1;
    }

    public int UT__Initialize() {
        synchronized (UniTokenPROObj.class) {
            if (initialized) {
                return ERR_ALREADY_INITIALIZED;
            }
            initialized = true;
            return 0;
        }
    }

    public int UT__GetLibraryVersion() {
        return LIBRARY_VERSION;
    }

    public int UT__GetTokenList(long[] slotIdList, long[] tokenCount) {
        synchronized (UniTokenPROObj.class) {
            if (!initialized) {
                return ERR_NOT_INITIALIZED;
            }
            if (tokenCount[0] < 1 || slotIdList.length < 1) {
                return ERR_BUFFER_TOO_SMALL;
            }
            tokenCount[0] = plugged ? 1 : 0;
            slotIdList[0] = SLOT_ID;
            return 0;
        }
    }

    public int UT__OpenDevice(long slotId, long[] handle) {
        synchronized (UniTokenPROObj.class) {
            if (!initialized) {
                return ERR_NOT_INITIALIZED;
            }
            if (!plugged || slotId != SLOT_ID) {
                return ERR_INVALID_PARAMETER;
            }
            handle[0] = nextHandle++;
            SESSIONS.put(handle[0], new Session());
            return 0;
        }
    }

    public int UT__CloseDevice(long handle) {
        synchronized (UniTokenPROObj.class) {
            return SESSIONS.remove(handle) == null ? ERR_INVALID_HANDLE : 0;
        }
    }

    public int UT__Logon(long handle, long userLevel, byte[] pin) {
        synchronized (UniTokenPROObj.class) {
            Session session = SESSIONS.get(handle);
            if (session == null) {
                return ERR_INVALID_HANDLE;
            }
            if (pin == null || pin.length == 0 || pin[0] == 0) {
                return ERR_INVALID_PARAMETER;
            }
            session.loggedOn = true;
            return 0;
        }
    }

    public int UT__Logoff(long handle) {
        synchronized (UniTokenPROObj.class) {
            Session session = SESSIONS.get(handle);
            if (session == null) {
                return ERR_INVALID_HANDLE;
            }
            session.loggedOn = false;
            return 0;
        }
    }

    public int UT__GetID(long handle, byte[] tokenId) {
        synchronized (UniTokenPROObj.class) {
            if (!SESSIONS.containsKey(handle)) {
                return ERR_INVALID_HANDLE;
            }
            byte[] id = ("TOKEN-" + HARDWARE_ID).getBytes();
            if (tokenId.length < id.length) {
                return ERR_BUFFER_TOO_SMALL;
            }
            System.arraycopy(id, 0, tokenId, 0, id.length);
            return 0;
        }
    }

    public int UT__GetHID(long handle, long[] hardwareId) {
        synchronized (UniTokenPROObj.class) {
            if (!SESSIONS.containsKey(handle)) {
                return ERR_INVALID_HANDLE;
            }
            hardwareId[0] = HARDWARE_ID;
            return 0;
        }
    }

    public int UT__AESGetKeyCount(long handle, long[] keyCount) {
        synchronized (UniTokenPROObj.class) {
            int error = checkLoggedOn(handle);
            if (error == 0) {
                keyCount[0] = KEY_COUNT;
            }
            return error;
        }
    }

    public int UT__AESGetFirstKeyHandle(long handle, long[] keyHandle) {
        synchronized (UniTokenPROObj.class) {
            int error = checkLoggedOn(handle);
            if (error == 0) {
                SESSIONS.get(handle).keyCursor = 0;
                keyHandle[0] = FIRST_KEY_HANDLE;
            }
            return error;
        }
    }

    public int UT__AESGetNextKeyHandle(long handle, long[] keyHandle) {
        synchronized (UniTokenPROObj.class) {
            int error = checkLoggedOn(handle);
            if (error != 0) {
                return error;
            }
            Session session = SESSIONS.get(handle);
            if (session.keyCursor < 0 || session.keyCursor + 1 >= KEY_COUNT) {
                return ERR_NO_MORE_KEYS;
            }
            session.keyCursor++;
            keyHandle[0] = FIRST_KEY_HANDLE + session.keyCursor;
            return 0;
        }
    }

    public int UT__AESEncrypt(long handle, long keyHandle, byte[] data, int length, byte[] result, long[] resultLength) {
        return aes(Cipher.ENCRYPT_MODE, handle, keyHandle, data, length, result, resultLength);
    }

    public int UT__AESDecrypt(long handle, long keyHandle, byte[] data, int length, byte[] result, long[] resultLength) {
        return aes(Cipher.DECRYPT_MODE, handle, keyHandle, data, length, result, resultLength);
    }

    public int UT__RSAPubKeyEncrypt(long handle, long keyHandle, byte[] data, int length, byte[] result, long[] resultLength) {
        return ERR_NOT_SUPPORTED;
    }

    public int UT__RSAPriKeyDecrypt(long handle, long keyHandle, byte[] data, int length, byte[] result, long[] resultLength) {
        return ERR_NOT_SUPPORTED;
    }

    public int UT__LED(long handle, byte state) {
        synchronized (UniTokenPROObj.class) {
            return SESSIONS.containsKey(handle) ? 0 : ERR_INVALID_HANDLE;
        }
    }

    /** AES-128 on one 16-byte block with the key's own bytes. */
    private static int aes(int mode, long handle, long keyHandle, byte[] data, int length, byte[] result, long[] resultLength) {
        synchronized (UniTokenPROObj.class) {
            int error = checkLoggedOn(handle);
            if (error != 0) {
                return error;
            }
            long key = keyHandle - FIRST_KEY_HANDLE;
            if (key < 0 || key >= KEY_COUNT) {
                return ERR_INVALID_HANDLE;
            }
            if (length != 16 || data.length < 16 || result.length < 16) {
                return ERR_INVALID_PARAMETER;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(KEYS[(int) key], "AES"));
                cipher.doFinal(data, 0, 16, result, 0);
                resultLength[0] = 16;
                return 0;
            } catch (GeneralSecurityException e) {
                return ERR_INVALID_PARAMETER;
            }
        }
    }

    private static int checkLoggedOn(long handle) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        return session.loggedOn ? 0 : ERR_NOT_LOGGED_ON;
    }
}
