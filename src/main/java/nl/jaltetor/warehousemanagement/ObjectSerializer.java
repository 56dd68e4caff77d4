package nl.jaltetor.warehousemanagement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ObjectSerializer {
    /** The classes of the lists that SettingsProvider stores; no other class is read back. */
    private static final List<String> READABLE = Arrays.asList("java.util.ArrayList", "java.lang.Integer", "java.lang.Number");

    /**
     * Serialize any Serializable object to a String.
     * 
     * @param obj the object (instanceof Serializable)
     * @return a String representing the object, an empty String if obj is null
     */
    public static String serialize(Serializable obj) throws IOException {
        // Null becomes "", and deserialize turns "" back into null, so null round-trips.
        if (obj == null) return "";
        try {
            ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
            objStream.writeObject(obj);
            objStream.close();
            return encodeBytes(serialObj.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Deserialize a stored list (given as a String of bytes).
     * 
     * @param str the String representing the object
     * @return the Object, or null when it holds a class outside READABLE
     */
    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) return null;
        try {
            ByteArrayInputStream serialObj = new ByteArrayInputStream(
                    decodeBytes(str));
            ObjectInputStream objStream = new ObjectInputStream(serialObj) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!READABLE.contains(desc.getName())) throw new InvalidClassException(desc.getName(), "not a stored list");
                    return super.resolveClass(desc);
                }
            };
            return objStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encode the bytes as letters 'a'-'p', two per byte, which is easier to put into a URL, charset-friendly, etc.
     * 
     * @param bytes the bytes to encode
     * @return the encoded String
     */
    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two letters, high nibble then low, offset from 'a'. For example
            // 0x3F gives "dp". The & 0xF drops sign extension, so (byte) 0xF0 gives "pa".
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }

        return strBuf.toString();
    }

    /**
     * Decode the String that encoded with encodeBytes(byte[] bytes)
     * 
     * @param str the String (encoded with encodeBytes(byte[] bytes))
     * @return the decoded bytes
     */
    public static byte[] decodeBytes(String str) {
        // Expects even length; for odd length, bytes[i / 2] runs past the array and throws
        // ArrayIndexOutOfBoundsException. Letters outside 'a' to 'p' are not checked.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            // The compound assignment narrows back to byte. For example "pp": 15 << 4 = 240 stores
            // as -16, and adding 15 gives -1, which is 0xFF.
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }
}
