/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding and carries the ciphertext as uppercase
 * hex. enDesCrypt goes from text to UTF-8 bytes, then to a key and cipher, then to hex; deDesCrypt
 * runs the same path backwards. Both sides need the same key string, and the IV always comes from
 * PUBLIC_KEY. Any failure yields an empty string instead of an exception.
 */
package com.zj.appframework.tools;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**DES加密算法
 * Block Cipher 分块加密
 * Stream Cipher 流加密
 * Block Cipher -> Feedback Cipher(Stream Cipher) 将分块加密变为流加密
 */
public class DESUtil {

    // 默认密钥,同时用作CBC模式的向量,须为8字节
    public static final String PUBLIC_KEY="CHANGEME";

    /**
     * 生成密钥
     * @param plainText  明文seed,也可以作密钥
     * @return
     */
    private static Key getKeyByPlainText(String plainText ) throws NoSuchAlgorithmException {
        // Key bytes use the platform default charset. An empty string makes SecretKeySpec throw,
        // so null is returned, and the cipher init that follows then fails.
        byte[] keyData = plainText.getBytes();
        SecretKeySpec secretKey = null;
        try {
            secretKey = new SecretKeySpec(keyData,"DES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secretKey;
    }

    private static String byteToHex( byte[] bytes ){
        StringBuffer p = new StringBuffer();
        for( int i = 0 ; i < bytes.length ; i ++ ){
            // Masking maps a signed byte to 0..255, so each byte gives one or two hex digits: -1
            // gives ff, and 10 gives a, which is padded to 0a.
            String hexString = Integer.toHexString( bytes[i] & 0xFF ) ;
            if ( hexString.length() != 2 ){
                p.append('0').append(hexString);
            }else {
                p.append(hexString);
            }
        }
        return new String(p);
    }

    private static byte[] hexToByte(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len /2 ];
        for (int index = 0; index < len / 2; index++) {
            // Each pair of digits becomes one byte, and an odd last digit is dropped. "FF" parses
            // to 255, which the cast turns into -1. Both letter cases parse, so the uppercase
            // output of enDesCrypt decodes directly.
            bytes[index] = (byte) Integer.parseInt(hexString.substring(index * 2, index * 2 +2), 16);
        }
        return bytes;
    }

    /**
     * 加密
     * @param secretKey
     * @param rawData 源数据
     * @return 加密后的Cipher密文
     */
    private static byte[] doEncrypt(Key secretKey, byte[] rawData) {
        byte[] encryptData = null;
        try{
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // The IV is PUBLIC_KEY whatever key is passed, which matches doDecrypt. Padding rounds
            // up to whole 8-byte blocks, so 21 bytes of input become 24 bytes of output.
            IvParameterSpec iv = new IvParameterSpec(PUBLIC_KEY.getBytes("UTF-8"));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey,iv);
            // 取加密结果
            encryptData = cipher.doFinal(rawData);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return encryptData;

    }

    /**
     * 解密
     * @param secretKey
     * @param encryptData
     * @return
     */
    private static byte[] doDecrypt(Key secretKey,byte[] encryptData){
        // 还原密文
        byte[] decryptData = null;
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(PUBLIC_KEY.getBytes("UTF-8"));
            // A wrong key usually makes doFinal throw a padding error, which leaves the result
            // null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey,iv);
            //取得源数据
            decryptData = cipher.doFinal(encryptData);
        }catch (Exception e){
            e.printStackTrace();
        }
        return decryptData;
    }



// 加密方法
    public static String enDesCrypt(String srcStr) throws NoSuchAlgorithmException {
         return  enDesCrypt(srcStr,PUBLIC_KEY);

    }

    public static String enDesCrypt(String srcStr,String key) throws NoSuchAlgorithmException {
        Key tempKey = getKeyByPlainText(key);
        String encryptStr = "";
        try{
            byte[] orgData = srcStr.getBytes("UTF8");
            // A null result from doEncrypt makes byteToHex throw inside this try, so an empty
            // string is returned.
            byte[] encrypData = doEncrypt(tempKey,orgData);
            encryptStr = byteToHex(encrypData).toUpperCase();
        }catch (Exception e){
            e.printStackTrace();
        }
        return encryptStr;
    }

// 解密方法
    public static String deDesCrypt(String srcStr) throws NoSuchAlgorithmException {
        return deDesCrypt(srcStr,PUBLIC_KEY);
    }

    public static String deDesCrypt(String srcStr,String key) throws NoSuchAlgorithmException {
        String orgStr = "";
        try {
            Key tempKey = getKeyByPlainText(key);
            // Bad hex, or a null decrypt result passed to new String, throws inside this try and
            // gives an empty string.
            byte[] decryptData = doDecrypt(tempKey,hexToByte(srcStr));
            orgStr = new String(decryptData,"UTF8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return orgStr;
    }

    public static void main(String[] args){
        // Seven CJK characters are 21 UTF-8 bytes, padded to 24, so 48 hex characters are printed.
        String srcData = "啊啊啊啊啊啊啊";
        try {
            String encryptData = DESUtil.enDesCrypt(srcData);
            System.out.println("加密前："+encryptData);

            String decryptData = DESUtil.deDesCrypt(encryptData);
            System.out.println("解密后："+decryptData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


}
