package com.velvitec.medievalandroid.graphics;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences-backed store; writes gather in one shared Editor and reach storage only when
 * synchronize() runs.
 */
public class RMSDepot {
    private static RMSDepot        instance;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor    editor = null;

    private RMSDepot(Context context) {
        sharedPreferences = context.getSharedPreferences("RMSDepot", Context.MODE_PRIVATE);
    }

    /**
     * Only the first Context is used; later calls return the existing instance unchanged.
     */
    public static RMSDepot createSingleton(Context context) {
        if (instance == null)
            instance = new RMSDepot(context);
        return instance;
    }

    /**
     * @return The instance of this class.
     */
    public static RMSDepot instance() {
        // createSingleton must have run first, otherwise every access fails here.
        if (instance == null) {
            throw new RuntimeException("Must init RMSDepot!");
        }

        return instance;
    }

    /**
     * Inserts an int record into the RMS.
     * 
     * @param record
     *            int record to be inserted.
     * @param key
     *            key of the record.
     */
    public void saveInt(int record, String key) {
        this.getEditor().putInt(key, record);
    }

    /**
     * Loads an int record.
     * 
     * @return The int record which has been loaded.
     */
    public int loadInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Loads a long record.
     * 
     * @return The long record which has been loaded.
     */
    public long loadLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Inserts a String record into the RMS.
     * 
     * @param record
     *            String record to be inserted.
     * @param key
     *            key of the record.
     */
    public void saveString(String record, String key) {
        this.getEditor().putString(key, record);
    }

    /**
     * Inserts a long record into the RMS.
     * 
     * @param record
     *            long record to be inserted.
     * @param key
     *            key of the record.
     */
    public void saveLong(long record, String key) {
        this.getEditor().putLong(key, record);
    }

    /**
     * Loads a String record.
     * 
     * @param key
     *            key of the record to be retrieved.
     * @return The String record which has been loaded.
     */
    public String loadString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Inserts a Java-Object record into the RMS.
     * 
     * @param record
     *            Object record to be inserted.
     * @param key
     *            key of the record.
     */
    public void saveArray(Object record, String key) {
        // Serializes the object with Java serialization and stores it as a Base64 string; any
        // failure is printed and the key is left unchanged.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(record);
            out.flush();

            // Get the bytes of the serialized object
            byte[] bufferArray = bos.toByteArray();

            out.close();
            bos.close();

            // loadArray decodes with the same DEFAULT flag.
            String recordString = Base64.encodeToString(bufferArray, Base64.DEFAULT);

            this.getEditor().putString(key, recordString);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Loads an Object-record.
     * 
     * @return The Object-record which has been loaded.
     */
    public Object loadArray(String key) {
        Object o = null;

        try {
            // A missing key and an empty stored string both give null, as does any decode or
            // deserialization failure.
            String bufferArrayStringBase64 = sharedPreferences.getString(key, "");
            if (bufferArrayStringBase64.equals(""))
                o = null;
            else {
                byte[] buf = Base64.decode(bufferArrayStringBase64, Base64.DEFAULT);

                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                ObjectInputStream in = new ObjectInputStream(bis);
                o = in.readObject();
                in.close();
                bis.close();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            o = null;
        }

        return o;
    }

    /**
     * Saves all the data which is still in the cache into the persistent store.
     * 
     */
    public void synchronize() {
        // commit() writes synchronously; dropping the editor makes the next save start a fresh
        // one.
        this.getEditor().commit();
        editor = null;
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
        return editor;
    }

}
