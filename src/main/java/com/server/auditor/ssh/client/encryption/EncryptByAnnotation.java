/*
 * Encrypts or decrypts, in place, the fields of an object marked with CryptField, passing each
 * value to a RealCryptor and writing the result back through reflection. Each method returns the
 * same object cast to the requested class, or null when it is not an instance of that class or the
 * cryptor returns null for a field.
 */
package com.server.auditor.ssh.client.encryption;

import com.server.auditor.ssh.client.annotations.CryptField;
import com.server.auditor.ssh.client.encryption.interfaces.RealCryptor;

import java.lang.reflect.Field;

public class EncryptByAnnotation extends BaseEncryption {

    private RealCryptor mCryptor;

    public EncryptByAnnotation(RealCryptor cryptor) {
        super();
        mCryptor = cryptor;
    }

    @SuppressWarnings("unchecked")
    public <T> T encrypt(Object obj, Class<T> cls) {

        T result = null;
        if (cls.isInstance(obj)) {
            Class<?> tmp = obj.getClass();
            // getFields covers public fields only, inherited ones included.
            Field[] fields = tmp.getFields();
            for (Field field : fields) {
                String outVal = null;
                if (field.isAnnotationPresent(CryptField.class)) {
                    try {
                        // String.valueOf turns each value into text, so a null field reaches the
                        // cryptor as "null"; an early return below leaves fields handled before it
                        // already changed on the object.
                        outVal = mCryptor.encrypt(String.valueOf(field.get(obj)));
                        // The field could not be encrypted
                        if (outVal == null)
                            return result;

                        // The result is a String, so a CryptField field of another type raises
                        // IllegalArgumentException, which is printed while the field keeps its
                        // value.
                        field.set(obj, outVal);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            result = cls.cast(obj);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T decrypt(Object obj, Class<T> cls) {

        T result = null;
        if (cls.isInstance(obj)) {
            Class<?> tmp = obj.getClass();
            // Unlike encrypt, this walks the class and each superclass and reads declared fields
            // of any visibility.
            for (; tmp != null; tmp = tmp.getSuperclass()) {
                Field fields[] = tmp.getDeclaredFields();
                for (Field field : fields) {
                    String inVal = null;
                    if (field.isAnnotationPresent(CryptField.class)) {
                        try {
                            inVal = mCryptor.decrypt(String.valueOf(field.get(obj)));
                            // The field could not be decrypted
                            if (inVal == null)
                                return result;

                            field.set(obj, inVal);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached only when every marked field gave a non-null result, so the returned object
            // has all such fields replaced.
            result = cls.cast(obj);
        }
        return result;
    }

}
